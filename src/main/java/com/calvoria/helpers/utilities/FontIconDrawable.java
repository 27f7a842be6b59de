/*
 * Draws one glyph string in the paint's typeface, scaled to fit its bounds and centred. The
 * builder-style setters change colour or size and return this for chaining. Once a tint list is
 * set, each state change takes the colour from it, replacing the colour given through color.
 * drawGlyph is static so FontArrowDrawable can share it with its own paint.
 */
package com.calvoria.helpers.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

/**
 * One glyph of an icon font (e.g. Font Awesome) drawn centred in a square.
 */
public class FontIconDrawable extends Drawable {
    /** Size of action bar icons. */
    static final float ACTION_BAR_ICON_DP = 24f;

    private final Context context;
    private final String glyph;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays -1 until size is called; Drawable reads -1 as no intrinsic size, so the host's bounds
     * decide.
     */
    private int size = -1;
    private ColorStateList tint;

    public FontIconDrawable(Context context, String glyph, Typeface typeface) {
        this.context = context;
        this.glyph = glyph;
        paint.setTypeface(typeface);
        paint.setColor(Color.BLACK);
    }

    public FontIconDrawable color(@ColorInt int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public FontIconDrawable colorRes(@ColorRes int colorRes) {
        return color(ContextCompat.getColor(context, colorRes));
    }

    public FontIconDrawable actionBarSize() {
        return size(Utilities.dpToPx(context, ACTION_BAR_ICON_DP));
    }

    /** Width and height in pixels. */
    public FontIconDrawable size(int px) {
        size = px;
        // Also sets the bounds, so the drawable can be drawn even if no host calls setBounds.
        setBounds(0, 0, px, px);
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

    @Override
    public void draw(Canvas canvas) {
        drawGlyph(canvas, getBounds(), glyph, paint);
    }

    /** Draws the glyph as large as fits in the bounds, centred. */
    static void drawGlyph(Canvas canvas, Rect bounds, String glyph, Paint paint) {
        // Missing glyphs and zero-area bounds draw nothing.
        if (glyph == null || glyph.isEmpty() || bounds.isEmpty()) {
            return;
        }
        // Starts at the shorter side and shrinks only if the glyph is too wide: a glyph measuring
        // 60 px at size 48 in 48 px bounds gets size 48 * 48 / 60 = 38.4.
        float textSize = Math.min(bounds.width(), bounds.height());
        paint.setTextSize(textSize);
        float width = paint.measureText(glyph);
        if (width > bounds.width()) {
            paint.setTextSize(textSize * bounds.width() / width);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        Rect glyphBounds = new Rect();
        paint.getTextBounds(glyph, 0, glyph.length(), glyphBounds);
        // getTextBounds is relative to the baseline, so subtracting its centre puts the ink's
        // middle at the bounds' centre. For a box from -40 to 0, the baseline sits 20 px below the
        // centre.
        canvas.drawText(glyph, bounds.exactCenterX(), bounds.exactCenterY() - glyphBounds.exactCenterY(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The square around the glyph stays undrawn, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /** Tinting (e.g. NavigationView's item icon tint) sets the glyph colour for each state. */
    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        // Applies the tint for the current state at once and redraws only when the colour changes.
        if (updateTint(getState())) {
            invalidateSelf();
        }
    }

    @Override
    public boolean isStateful() {
        // Hosts pass state changes only to stateful drawables, so without a stateful tint
        // onStateChange is not reached.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return updateTint(state);
    }

    private boolean updateTint(int[] state) {
        if (tint == null) {
            return false;
        }
        // Unmatched states fall back to the list's default colour, and an unchanged colour returns
        // false to spare a redraw.
        int color = tint.getColorForState(state, tint.getDefaultColor());
        if (color == paint.getColor()) {
            return false;
        }
        paint.setColor(color);
        return true;
    }
}
