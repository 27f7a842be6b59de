/*
 * A text view whose typeface is set, in both constructors, to the font FontSettings loads under
 * the name fontawesome-webfont, so its text draws with that font's glyphs.
 */
package com.calvoria.helpers.customs;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.calvoria.helpers.utilities.FontSettings;

public class TextAwesome extends AppCompatTextView {
    public TextAwesome(Context context) {
        super(context);
        init(context);
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context c) {
        setTypeface(FontSettings.getFont(c, "fontawesome-webfont"));
    }
}
