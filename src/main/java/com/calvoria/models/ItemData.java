package com.calvoria.models;

/**
 * A list or detail record: service, product, blog or news post, or a portfolio project opened on
 * its own (then with shareUrl, videos and images).
 */
public class ItemData {
    private int id;
    private String title;
    private String desc;
    private String date;
    private String category;
    private String imageUrl;
    private String price;
    private String url;
    private Button[] buttons;
    private String shareUrl;
    private Video[] videos;
    private Images[] images;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getUrl() {
        return url;
    }

    public Button[] getButtons() {
        return buttons;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public Video[] getVideos() {
        return videos;
    }

    public Images[] getImages() {
        return images;
    }
}
