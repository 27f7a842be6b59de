package com.calvoria.models;

/**
 * A search result and where it leads.
 */
public class SearchData {
    private String title;
    private String body;
    private IntentData intentData;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public IntentData getIntentData() {
        return intentData;
    }
}
