package com.calvoria.models;

/**
 * A language the server offers, with its full and short titles.
 */
public class LangData {
    private String lang;
    private String lang_title;
    private String lang_s_title;

    public String getLang() {
        return lang;
    }

    public String getLang_title() {
        return lang_title;
    }

    public String getLang_s_title() {
        return lang_s_title;
    }
}
