/*
 * Wraps one private SharedPreferences file holding the display language, the current and previous
 * push tokens, and a subscription flag. Every save uses apply, so the write reaches disk
 * asynchronously while later reads in the process already see the new value. The constructor is
 * package-private, so instances are created from this package.
 */
package com.calvoria.helpers.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small settings: display language and push token state.
 */
public class Preferences {
    private static final String FILE = "app_prefs";
    private static final String KEY_LANG = "lang";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_OLD_TOKEN = "old_token";
    private static final String KEY_SUBSCRIBED = "notification_subscription";

    private final SharedPreferences prefs;

    Preferences(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getLang() {
        // Before any saveLang, the language is "en".
        return prefs.getString(KEY_LANG, "en");
    }

    public void saveLang(String lang) {
        prefs.edit().putString(KEY_LANG, lang).apply();
    }

    /** The current push token, null before the first one arrives. */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public void saveNewToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getOldToken() {
        return prefs.getString(KEY_OLD_TOKEN, null);
    }

    /**
     * getOldToken stays null until this is first called.
     */
    public void saveOldToken(String token) {
        prefs.edit().putString(KEY_OLD_TOKEN, token).apply();
    }

    public void saveNotificationSubscription(boolean subscribed) {
        prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }
}
