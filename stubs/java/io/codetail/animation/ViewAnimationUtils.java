/*
 * Stand-in for io.codetail.animation.ViewAnimationUtils (CircularReveal library), not the real
 * library. On API 21+ the view is clipped to a circle (its outline) whose radius a ValueAnimator
 * grows; the platform's own reveal animator is not used because it ends only on the render thread,
 * which Robolectric's native graphics mode does not run. Below API 21 the view fades in.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SupportAnimator(circularClip(view, centerX, centerY, startRadius, endRadius));
        }
        return new SupportAnimator(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Animator circularClip(final View view, final int centerX, final int centerY,
                                         float startRadius, float endRadius) {
        final ValueAnimator animator = ValueAnimator.ofFloat(startRadius, endRadius);
        final ViewOutlineProvider circle = new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                int r = Math.round((Float) animator.getAnimatedValue());
                outline.setOval(centerX - r, centerY - r, centerX + r, centerY + r);
            }
        };
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.invalidateOutline();
            }
        });
        // Added before the caller's listeners, so the view has its own outline back when they run.
        animator.addListener(new AnimatorListenerAdapter() {
            private ViewOutlineProvider oldProvider;
            private boolean oldClip;

            @Override
            public void onAnimationStart(Animator animation) {
                oldProvider = view.getOutlineProvider();
                oldClip = view.getClipToOutline();
                view.setOutlineProvider(circle);
                view.setClipToOutline(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setOutlineProvider(oldProvider);
                view.setClipToOutline(oldClip);
            }
        });
        return animator;
    }
}
