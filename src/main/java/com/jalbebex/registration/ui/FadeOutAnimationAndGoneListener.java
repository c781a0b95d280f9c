/*
 * An animation listener tied to one view: when the animation ends it sets the view GONE, so the
 * view no longer takes layout space; start and repeat do nothing.
 */
package com.jalbebex.registration.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) when its fade-out animation ends.
 */
public class FadeOutAnimationAndGoneListener implements Animation.AnimationListener {

    private final View view;

    public FadeOutAnimationAndGoneListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
