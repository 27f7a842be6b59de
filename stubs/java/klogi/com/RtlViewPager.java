/*
 * Stand-in for klogi.com.RtlViewPager (rtl-viewpager library), not the real library: a plain
 * support ViewPager, pages keep their left-to-right order in right-to-left layouts.
 */
package klogi.com;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
