/*
 * Briefly tints a TextView's text green when pos is true and red otherwise, then back to black.
 * flash builds a ValueAnimator over three ARGB keyframes, and its update listener writes each
 * interpolated colour to the view.
 */
package com.ks.cryptocurrencylive.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.widget.TextView;

public class PriceFlashAnimator {
    public static void flash(final TextView view, final boolean pos) {
        ValueAnimator animator;
        if (pos) {
            animator = ValueAnimator.ofArgb(Color.BLACK, Color.GREEN, Color.BLACK);
        } else {
            animator = ValueAnimator.ofArgb(Color.BLACK, Color.RED, Color.BLACK);
        }
        // ArgbEvaluator blends each colour channel separately, so the frames in between are real
        // mixed colours.
        animator.setEvaluator(new ArgbEvaluator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTextColor((Integer) animation.getAnimatedValue());
            }

        });
        // The 600 ms cover both halves, so the full green or red is reached at about 300 ms.
        animator.setDuration(600);

        animator.start();
    }
}
