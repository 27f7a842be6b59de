package com.calvoria.helpers.transformations;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.calvoria.adapter.CardItemAdapter;

/**
 * Raises (elevation) and, when scaling is enabled, enlarges the card of the page in view; the
 * cards beside it go back to the base elevation and size as they leave.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float SCALE_GAIN = 0.1f;

    private final CardItemAdapter adapter;
    private boolean scalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardItemAdapter adapter) {
        this.adapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Page `position` shows (1 - offset) of itself, the next page offset; the rest show none.
        for (int i = 0; i < adapter.getCount(); i++) {
            float shown = 0f;
            if (i == position) {
                shown = 1f - positionOffset;
            } else if (i == position + 1) {
                shown = positionOffset;
            }
            CardView card = adapter.getCardViewAt(i);
            if (card != null) {
                float base = adapter.getBaseElevation();
                card.setCardElevation(base + base * (CardItemAdapter.MAX_ELEVATION_FACTOR - 1) * shown);
                float scale = scalingEnabled ? 1f + SCALE_GAIN * shown : 1f;
                card.setScaleX(scale);
                card.setScaleY(scale);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The cards follow the scroll offsets in onPageScrolled.
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The cards follow the scroll offsets in onPageScrolled.
    }

    @Override
    public void transformPage(View page, float position) {
        // The cards are reached through the adapter in onPageScrolled, which sees every page.
    }
}
