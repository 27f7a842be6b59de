package com.calvoria.helpers.transformations;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves registered child views of each page sideways as the page scrolls, by their own factor of
 * the page width, so they lag behind (or run ahead of) the page.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private final List<ParallaxTransformInformation> viewsToParallax = new ArrayList<>();

    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation viewInfo) {
        viewsToParallax.add(viewInfo);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        for (ParallaxTransformInformation info : viewsToParallax) {
            View view = page.findViewById(info.resource);
            if (view == null) {
                continue;
            }
            if (position > -1 && position < 0) {
                // Page leaving to the left
                view.setTranslationX(-position * (pageWidth / info.parallaxExitEffect));
            } else if (position > 0 && position < 1) {
                // Page entering from the right
                view.setTranslationX(-position * (pageWidth / info.parallaxEnterEffect));
            } else {
                view.setTranslationX(0);
            }
        }
    }

    /**
     * A view id of the page and its enter / exit factors: the view moves by the page offset
     * divided by the factor (2 = half as fast as the page).
     */
    public static class ParallaxTransformInformation {
        int resource;
        float parallaxEnterEffect;
        float parallaxExitEffect;

        public ParallaxTransformInformation(int resource, float parallaxEnterEffect, float parallaxExitEffect) {
            this.resource = resource;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }
}
