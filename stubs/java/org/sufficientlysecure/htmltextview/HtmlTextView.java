/*
 * Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView (html-textview library), not the
 * real library: shows HTML through Html.fromHtml with clickable links.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows html (null as empty); imageGetter gives the drawables of its img tags.
     */
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        setText(Html.fromHtml(html != null ? html : "", imageGetter, null));
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
