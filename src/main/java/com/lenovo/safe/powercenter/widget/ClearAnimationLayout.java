/*
 * Plays the broom frame animation once the view is attached to a window, then asks
 * CleanAppViewManager to hide and remove the overlay holding it after all frames have run.
 */
package com.lenovo.safe.powercenter.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.safe.powercenter.R;

/**
 * Layout for show clear animation.
 */
public final class ClearAnimationLayout extends LinearLayout {
    final Context context;
    private final AnimationDrawable animationDrawable;

    public ClearAnimationLayout(final Context context) {
        super(context);
        this.context = context;
        addView(inflate(context, R.layout.widget_clear, null));

        final ImageView animationView = (ImageView) findViewById(R.id.broom_animation);
        animationView.setImageResource(R.drawable.widget_broom);
        // The cast requires widget_broom to be an animation-list drawable; any other drawable type
        // makes construction throw ClassCastException.
        animationDrawable = (AnimationDrawable) animationView.getDrawable();
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Start animation
        animationDrawable.start();

        // Count the animation time.
        final int count = animationDrawable.getNumberOfFrames();
        int duration = 0;
        // Sums every frame's duration in milliseconds, so 10 frames of 100 ms each give a 1000 ms
        // delay.
        for (int i = 0; i < count; ++i) {
            duration += animationDrawable.getDuration(i);
        }

        // Post a delay task to hide this view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                CleanAppViewManager.hideAnimation();
                CleanAppViewManager.removeOverlay(context);
            }
        }, duration);
    }
}
