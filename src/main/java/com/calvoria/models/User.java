package com.calvoria.models;

/**
 * Who asks: the display language and the push token (Session.getUserInfo()).
 */
public class User {
    private String lang;
    private String token;

    public User(String lang, String token) {
        this.lang = lang;
        this.token = token;
    }
}
