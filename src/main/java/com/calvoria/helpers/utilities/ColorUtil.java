package com.calvoria.helpers.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import com.calvoria.helpers.session.Database;
import com.piegypt.app.R;

import java.util.Locale;

/**
 * The app's colours: the server's config colours (hex), else the defaults in colors.xml.
 */
public class ColorUtil {
    /** Alpha that addAlpha puts on a colour (70 %). */
    private static final int ALPHA = 0xB3;

    private final Context context;

    private ColorUtil(Context context) {
        this.context = context;
    }

    public static ColorUtil getInstance(Context context) {
        return new ColorUtil(context);
    }

    @ColorInt
    public int getPrimaryColor() {
        return configColor("app_primary_color", R.color.colorPrimary);
    }

    @ColorInt
    public int getAccentColor() {
        return configColor("app_accent_color", R.color.colorAccent);
    }

    @ColorInt
    public int getGrayColor() {
        return configColor("app_gray_color", R.color.colorGray);
    }

    @ColorInt
    public int getTextColor() {
        return configColor("app_text_color", R.color.colorText);
    }

    @ColorInt
    public int getWhiteColor() {
        return ContextCompat.getColor(context, R.color.white);
    }

    /** Drawer item text: primary when checked (on the gray highlight), white otherwise. */
    public ColorStateList getNavTextColorState() {
        return checkedState(getPrimaryColor(), getWhiteColor());
    }

    /** Drawer item icons, coloured like their text. */
    public ColorStateList getNavIconColorState() {
        return checkedState(getPrimaryColor(), getWhiteColor());
    }

    /** The colour, with addAlpha's lighter form while pressed. */
    public ColorStateList getSocialButtonColorState(String hex) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{getColor(addAlpha(hex)), getColor(hex)});
    }

    /** The same colour as #AARRGGBB with a 70 % alpha. */
    public String addAlpha(String hex) {
        return String.format(Locale.US, "#%08X", (ALPHA << 24) | (getColor(hex) & 0xFFFFFF));
    }

    /** Parses "#RRGGBB", "#AARRGGBB" (the # may be left out); the primary colour when unparseable. */
    @ColorInt
    public int getColor(String hex) {
        Integer color = parse(hex);
        return color != null ? color : getPrimaryColor();
    }

    private int configColor(String key, @ColorRes int def) {
        Integer color = parse(Database.getInstance(context).getConfig(key, ""));
        return color != null ? color : ContextCompat.getColor(context, def);
    }

    private static Integer parse(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return null;
        }
        hex = hex.trim();
        try {
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ColorStateList checkedState(int checked, int normal) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{checked, normal});
    }
}
