package com.calvoria.models;

/**
 * A category shown as a floating action menu entry.
 */
public class FabData {
    private int id;
    private String title;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
