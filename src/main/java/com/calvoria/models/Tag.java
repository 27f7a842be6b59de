package com.calvoria.models;

/**
 * A platform a portfolio project was made for.
 */
public class Tag {
    private String platform;

    public Tag(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }
}
