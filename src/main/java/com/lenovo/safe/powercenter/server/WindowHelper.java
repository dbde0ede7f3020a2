package com.lenovo.safe.powercenter.server;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public final class WindowHelper {
    /**
     * Add a view to window manager.
     * 
     * @param context Context whose window manager will be used.
     * @param view View to be added as application tip.
     */
    public static void addOverlayView(final Context context, final View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }

        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final int width = WindowManager.LayoutParams.WRAP_CONTENT;
        final int height = WindowManager.LayoutParams.WRAP_CONTENT;
        // TYPE_SYSTEM_ALERT windows need the system alert window permission, otherwise addView
        // throws.
        final int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key input still reaches the window underneath.
        final int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        final int format = PixelFormat.TRANSPARENT;
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width,
                height, windowType, flag, format);
        // Gravity must be set before addView; changing it later needs updateViewLayout.
        layoutParams.gravity = Gravity.CENTER;

        // Align to center
        windowManager.addView(view, layoutParams);
    }

    /**
     * Remove a view from window manager.
     * 
     * @param context Context whose window manager will be used.
     * @param view View to be removed as application tip.
     */
    public static void removeOverlayView(final Context context, final View view) {
        if (view == null || context == null) {
            throw new IllegalArgumentException();
        }

        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // removeView throws if the view was never added to this window manager.
        windowManager.removeView(view);
    }
}
