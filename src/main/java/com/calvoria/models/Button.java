package com.calvoria.models;

/**
 * An extra product button: its label, colour (hex) and link.
 */
public class Button {
    private String title;
    private String color;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public String getUrl() {
        return url;
    }
}
