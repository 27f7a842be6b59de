/*
 * Keeps DrawerArrowDrawable as the base so a drawer toggle can use it, but replaces the drawing
 * with one icon-font glyph. The parent's own paint carries the typeface, so the parent's setColor
 * also colours the glyph. The size starts at the parent's intrinsic width and can be switched to
 * the action bar size. The actual drawing goes to FontIconDrawable.drawGlyph with the current
 * bounds.
 */
package com.calvoria.helpers.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * A drawer toggle icon (for ActionBarDrawerToggle) that draws an icon-font glyph instead of the
 * hamburger arrow.
 */
public class FontArrowDrawable extends DrawerArrowDrawable {
    private final Context context;
    private final String glyph;
    private int size;

    public FontArrowDrawable(Context context, String glyph, Typeface typeface) {
        super(context);
        this.context = context;
        this.glyph = glyph;
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(typeface);
        // Both intrinsic dimensions return this one value, giving a square.
        size = super.getIntrinsicWidth();
    }

    public FontArrowDrawable colorRes(@ColorRes int colorRes) {
        setColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    /**
     * This changes only the reported intrinsic size; the glyph follows whatever bounds the host
     * sets.
     */
    public FontArrowDrawable actionBarSize() {
        size = Utilities.dpToPx(context, FontIconDrawable.ACTION_BAR_ICON_DP);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    /**
     * Without a call to super, the parent's bars are never drawn, and nothing here reads the
     * toggle's progress.
     */
    @Override
    public void draw(Canvas canvas) {
        FontIconDrawable.drawGlyph(canvas, getBounds(), glyph, getPaint());
    }
}
