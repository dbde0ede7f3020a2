/*
 * Shows a clear animation in a full-screen system alert window, centered over a given screen
 * rectangle, and later takes it down. Two static fields hold the state that all calls share: the
 * animation view, and the absolute layout that wraps it and is added to the window manager.
 * showOverlay does nothing while an overlay exists, so at most one is on screen at a time.
 * removeOverlay clears both fields so that a later showOverlay can add a new one.
 * ClearAnimationLayout calls hideAnimation and then removeOverlay once its frames have played.
 */
package com.lenovo.safe.powercenter.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

/**
 * Helper class to manager the clean app view add or remove to window.
 */
public final class CleanAppViewManager {
    /**
     * Cleared only by removeOverlay, right after the view has been detached from the wrapper
     * layout.
     */
    private static View animationView = null;
    private static View overlayView = null;

    /**
     * Show overlay in sourceView center.
     *
     * @param context         context param.
     * @param sourceViewLocal source view local rect in screen.
     * @param view            view will be showed.
     */
    public synchronized static void showOverlay(Context context,
                                                Rect sourceViewLocal, ClearAnimationLayout view) {
        if (overlayView != null) {
            return;
        }

        if (animationView == null) {
            animationView = view;
        }
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        overlayView = new AbsoluteLayout(context);
        ((AbsoluteLayout) overlayView).addView(animationView);

        // Positioning is posted because the view has no width or height until it has been laid
        // out; the runnable then moves it so that its center sits on the center of
        // sourceViewLocal.
        animationView.post(new ViewPositionRunnable(sourceViewLocal,
                animationView));
        AbsoluteLayout.LayoutParams lpAbs = (AbsoluteLayout.LayoutParams) animationView
                .getLayoutParams();

        WindowManager.LayoutParams lpWin = new WindowManager.LayoutParams();
        lpWin.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lpWin.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;
        lpWin.format = PixelFormat.TRANSLUCENT;
        // A width and height of -1 (MATCH_PARENT) make the window cover the screen, so the inner
        // layout's x and y alone place the animation.
        lpWin.width = -1;
        lpWin.height = -1;
        lpWin.gravity = Gravity.CENTER;
        lpWin.x = lpAbs.x;
        lpWin.y = lpAbs.y;

        wm.addView(overlayView, lpWin);

    }

    /**
     * Hide the animation view.
     */
    public static void hideAnimation() {
        if (animationView != null) {
            animationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hide the view from window.
     *
     * @param context context param.
     */
    public synchronized static void removeOverlay(Context context) {
        if (animationView == null) {
            return;
        }
        if (overlayView == null) {
            return;
        }
        if (!(overlayView instanceof ViewGroup)) {
            return;
        }

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        try {
            ((ViewGroup) overlayView).removeView(animationView);
            animationView = null;
            wm.removeView(overlayView);
            overlayView = null;
        } catch (Exception e) {
            Log.e("CleanAppViewManager", e.getMessage(), e);
        }
    }

    private static final class ViewPositionRunnable implements Runnable {
        private final Rect rect;
        private final View view;

        public ViewPositionRunnable(Rect rect, View view) {
            this.rect = rect;
            this.view = view;
        }

        @Override
        public final void run() {
            // Example: a source rect (100,200)-(300,400) has center (200,300), so an 80x60 view
            // with a visible frame top of 50 gets left 160 and top 300 - 30 - 50 = 220.
            // Subtracting visible.top turns the screen y into a y within the window's content
            // area.
            Rect visible = new Rect();
            view.getWindowVisibleDisplayFrame(visible);
            final int centerX = rect.centerX();
            final int centerY = rect.centerY();

            int left = centerX - view.getWidth() / 2;
            int top = centerY - view.getHeight() / 2 - visible.top;

            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view
                    .getLayoutParams();
            lp.x = left;
            lp.y = top;
            view.setLayoutParams(lp);
        }
    }
}
