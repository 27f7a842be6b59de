package com.calvoria.models;

/**
 * A YouTube video of an item, with its preview image.
 */
public class Video {
    private String title;
    private String videoId;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
