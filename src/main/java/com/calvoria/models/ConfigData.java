package com.calvoria.models;

/**
 * One app setting sent by getOp update.
 */
public class ConfigData {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
