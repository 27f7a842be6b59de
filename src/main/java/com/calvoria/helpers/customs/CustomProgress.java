/*
 * An indeterminate ProgressBar whose spinner is tinted with ColorUtil's white colour. SRC_IN keeps
 * the drawable's shape and alpha but replaces its colour.
 */
package com.calvoria.helpers.customs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.calvoria.helpers.utilities.ColorUtil;

public class CustomProgress extends ProgressBar {

    public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setColor(context);
    }

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(context);
    }

    public CustomProgress(Context context) {
        super(context);
        setColor(context);
    }
    /**
     * Each constructor calls this after super, so the tint applies whether the bar is built in
     * code or inflated from XML.
     */
    private void setColor(Context context){
        setIndeterminate(true);
        getIndeterminateDrawable().setColorFilter(ColorUtil.getInstance(context).getWhiteColor(), PorterDuff.Mode.SRC_IN);
    }
}
