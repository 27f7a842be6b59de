package com.calvoria.models;

/**
 * A spinner entry: the value it stands for and the name it shows.
 */
public class SpinnerData {
    private String value;
    private String name;

    public SpinnerData(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
