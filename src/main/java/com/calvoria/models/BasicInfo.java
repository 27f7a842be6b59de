package com.calvoria.models;

/**
 * A row of the about screen: icon name, title, body, text direction and an optional target.
 */
public class BasicInfo {
    private String icon;
    private String title;
    private String body;
    private String dir;
    private IntentData intentData;

    public BasicInfo(String icon, String title, String body, String dir, IntentData intentData) {
        this.icon = icon;
        this.title = title;
        this.body = body;
        this.dir = dir;
        this.intentData = intentData;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDir() {
        return dir;
    }

    public IntentData getIntentData() {
        return intentData;
    }
}
