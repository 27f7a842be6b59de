/*
 * Loads each named font from the assets at fonts/NAME.ttf on its first request and keeps it in a
 * static map for every later call.
 */
package com.calvoria.helpers.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts/NAME.ttf, each loaded once.
 */
public class FontSettings {
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    /**
     * Synchronized because the shared HashMap is read and written here, so a name is loaded at
     * most once even when several threads ask.
     */
    public static synchronized Typeface getFont(Context context, String name) {
        Typeface typeface = CACHE.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            CACHE.put(name, typeface);
        }
        return typeface;
    }
}
