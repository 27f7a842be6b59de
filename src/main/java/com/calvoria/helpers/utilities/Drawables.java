/*
 * Builds backgrounds from one colour int: a two-stop gradient that follows the locale's layout
 * direction, and state lists for checked, pressed or focused feedback. Each darker shade comes
 * from the one shared blend in darker.
 */
package com.calvoria.helpers.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

/**
 * Backgrounds made from one colour.
 */
public class Drawables {

    /** Toolbar background: the colour fading to a darker shade towards the end side. */
    public static Drawable getGradientFor(Context context, @ColorInt int color) {
        // The direction is read from the configuration's locale field, whose deprecation warning
        // is suppressed.
        @SuppressWarnings("deprecation")
        boolean rtl = TextUtilsCompat.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale)
                == ViewCompat.LAYOUT_DIRECTION_RTL;
        // The darker stop always lands on the end side: right under left-to-right, left under
        // right-to-left.
        return new GradientDrawable(rtl ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color, darker(color)});
    }

    /** Transparent, with the colour behind a checked or pressed item (drawer items). */
    public static Drawable getHighlightDrawableFor(@ColorInt int color) {
        // A StateListDrawable uses the first entry that matches, so the empty state set must stay
        // last or it would match every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(color));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /** A button background: the colour, darker while pressed or focused. */
    public static Drawable getSelectableDrawableFor(@ColorInt int color) {
        // Pressed and focused share the darker colour, and the plain colour is the catch-all last
        // entry.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(darker(color)));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(darker(color)));
        states.addState(new int[]{}, new ColorDrawable(color));
        return states;
    }

    /**
     * Blends in 20 % black, so each RGB channel drops to 80 % (0xFF becomes 0xCC) and alpha moves
     * towards opaque.
     */
    private static int darker(@ColorInt int color) {
        return ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
    }
}
