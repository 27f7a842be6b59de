/*
 * Contract for pagers that expose per-page CardViews and a base elevation.
 */
package com.calvoria.adapter;

import android.support.v7.widget.CardView;

public interface CardItemAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();
    CardView getCardViewAt(int position);
    int getCount();
}
