/*
 * Overrides setText so that each image tag in non-null text is covered by an ImageSpan of the
 * named drawable. The drawable is looked up by name in the app's own package and scaled to the
 * current text size, keeping its aspect ratio. The tag characters stay in the text under the span,
 * and the result is passed on as a spannable buffer.
 */
package com.calvoria.helpers.customs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that shows each [img src=NAME/] tag of its text as the drawable NAME, sized to the
 * text. A tag naming no drawable stays as text.
 */
public class QuoteTextView extends AppCompatTextView {

    /**
     * Group 1 captures the drawable name, made only of letters, digits and underscores.
     */
    private static final Pattern IMG_TAG = Pattern.compile("\\[img src=([A-Za-z0-9_]+)/\\]");

    public QuoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) {
            super.setText(null, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = IMG_TAG.matcher(text);
        while (matcher.find()) {
            int resId = getResources().getIdentifier(matcher.group(1), "drawable",
                    getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so the tag is left as plain
            // text.
            if (resId == 0) {
                continue;
            }
            Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
            if (drawable == null) {
                continue;
            }
            // Example: a text size of 48 px and a 100x50 drawable give height 48 and width
            // 48*100/50 = 96. A drawable with no intrinsic height is drawn square.
            int height = (int) getTextSize();
            int width = drawable.getIntrinsicHeight() > 0
                    ? height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : height;
            drawable.setBounds(0, 0, width, height);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), matcher.start(),
                    matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(builder, BufferType.SPANNABLE);
    }
}
