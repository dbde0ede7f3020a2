/*
 * Shows an image view as an overlay bubble that the user can tap or drag. onTouchEvent tracks the
 * touch in screen coordinates, less the status bar height, and moves the window once the drag
 * passes a slop that depends on density. On release it either fires the stored click listener for
 * a tap, or snaps the bubble to the left or right edge, with further snapping to the top or bottom
 * inside bands near them. rawX and rawY are public so BubbleController can place its detail panel
 * at the last touch point. While the view is attached, a receiver handles CLOSE_SHORTCUT_VIEW by
 * hiding the detail panel.
 */
package com.lenovo.safe.powercenter.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lenovo.safe.powercenter.PowerCenterApplication;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.util.AppLog;

public final class ShortcutBubbleView extends ImageView {
    /**
     * Last touch position, with y measured from the top of the visible frame;
     * BubbleController.toggleDetailPanel reads it.
     */
    public float rawX;
    public float rawY;
    private final Context appContext = getContext().getApplicationContext();
    private View.OnClickListener clickListener;
    /**
     * Position at ACTION_DOWN, compared with later positions to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Touch point inside the view at ACTION_DOWN; subtracting it keeps the grip point under the
     * finger while moving.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private int statusBarHeight = 0;
    private final WindowManager windowManager = ((WindowManager) getContext().getApplicationContext().getSystemService("window"));
    /**
     * Updated in place on every drag step and release, then passed to updateViewLayout.
     */
    private final WindowManager.LayoutParams windowParams = ((PowerCenterApplication) getContext().getApplicationContext()).getLayoutParams();
    /**
     * The constructor sets it to bounds-only, so decodeResource fills outHeight without producing
     * a bitmap.
     */
    private final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
    /**
     * Hides only the detail panel, through the service's controller, and tells listeners to close
     * the detail page; the bubble itself stays.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.lenovo.safe.powercenter.action.CLOSE_SHORTCUT_VIEW".equals(action)) {
                    PowerCenterService.getBubbleController().hideDetailPanel();
                    ShortcutBubbleView.this.appContext.sendBroadcast(new Intent("com.lenovo.safe.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
                }
            }
        }
    };

    public ShortcutBubbleView(Context context) {
        super(context);
        this.boundsOptions.inJustDecodeBounds = true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame is taken as the status bar height and subtracted
        // from raw y so that y matches window coordinates.
        this.statusBarHeight = rect.top;
        this.rawX = motionEvent.getRawX();
        this.rawY = motionEvent.getRawY() - ((float) this.statusBarHeight);
        float density = getResources().getDisplayMetrics().density;
        // Slop in px is 5 by default, 6 at density 2 (5 × 4/3, truncated) and 20 above density 2.
        int touchSlop = 5;
        if (density == 2.0f) {
            touchSlop = (int) (5.0f * ((2.0f * density) / 3.0f));
        }
        if (density > 2.0f) {
            touchSlop = 20;
        }
        AppLog.logToLogcat("nnn", new StringBuilder("statusBarHeight").append(this.statusBarHeight).toString());
        switch (motionEvent.getAction()) {
            // Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE.
            case 0:
                this.touchOffsetX = motionEvent.getX();
                this.touchOffsetY = motionEvent.getY();
                this.downRawX = this.rawX;
                this.downRawY = this.rawY;
                break;
            case 1:
                // A release within the slop of the down point counts as a tap, but the bubble is
                // still snapped afterwards.
                if (Math.abs(this.rawX - this.downRawX) < ((float) touchSlop) && Math.abs(this.rawY - this.downRawY) < ((float) touchSlop) && this.clickListener != null) {
                    this.clickListener.onClick(this);
                }
                this.windowParams.x = (int) (this.rawX - this.touchOffsetX);
                this.windowParams.y = (int) (this.rawY - this.touchOffsetY);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                float screenDensity = getResources().getDisplayMetrics().density;
                // Snap the bubble to the nearest side of the screen
                if (this.windowParams.x < screenWidth / 2) {
                    AppLog.logToLogcat("nnn", "windowManagerParams.x < width");
                    setImageResource(R.drawable.shortcut_bubble_left);
                    this.windowParams.x = 0;
                } else {
                    AppLog.logToLogcat("nnn", "windowManagerParams.x >= width");
                    setImageResource(R.drawable.shortcut_bubble_right);
                    this.windowParams.x = screenWidth;
                }
                // Snap band size depends on screen width: above 1000 px gives 400, 720 gives 300,
                // 480 gives 200 and under 350 gives 150.
                int radius = screenWidth > 1000 ? 400 : (screenWidth >= 1000 || screenWidth <= 600) ? (screenWidth >= 600 || screenWidth <= 350) ? screenWidth < 350 ? 150 : 0 : 200 : 300;
                BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.shortcut_bubble, this.boundsOptions);
                int bubbleHeight = this.boundsOptions.outHeight;
                // Scales the bitmap height at density 2 and above; for example, outHeight 90 at
                // density 3 gives 180.
                if (screenDensity >= 2.0f) {
                    bubbleHeight = (int) (((float) this.boundsOptions.outHeight) * ((2.0f * screenDensity) / 3.0f));
                }
                // Bottom band: at 1920 by 1080 (radius 400) with a 180 px bubble, the band starts
                // at 1920 − 274 − 400 = 1246, so any y from 1246 up to 1516 moves to 1920.
                if (this.windowParams.y >= (screenHeight - (screenHeight / 7)) - radius && this.windowParams.y < ((screenHeight - (screenHeight / 7)) - radius) + ((bubbleHeight * 3) / 2)) {
                    this.windowParams.y = screenHeight;
                }
                // Top band: with radius 400 and a 180 px bubble, any y strictly between 220 and
                // 400 moves to 0.
                if (radius - bubbleHeight < this.windowParams.y && this.windowParams.y < radius) {
                    this.windowParams.y = 0;
                }
                this.windowManager.updateViewLayout(this, this.windowParams);
                // Resetting the offsets stops a later move without a new down from reusing the old
                // grip point.
                this.touchOffsetY = 0.0f;
                this.touchOffsetX = 0.0f;
                return true;
            case 2:
                // Moves within the slop return false and leave the bubble in place, so a shaky tap
                // still counts as a tap on release.
                if (Math.abs(this.rawX - this.downRawX) < ((float) touchSlop) && Math.abs(this.rawY - this.downRawY) < ((float) touchSlop)) {
                    return false;
                }
                this.windowParams.x = (int) (this.rawX - this.touchOffsetX);
                this.windowParams.y = (int) (this.rawY - this.touchOffsetY);
                // The neutral image shows while dragging; the release step picks the left or right
                // image.
                setImageResource(R.drawable.shortcut_bubble);
                this.windowManager.updateViewLayout(this, this.windowParams);
                break;
        }
        return true;
    }

    @Override
    public final void setOnClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    @Override
    protected final void onAttachedToWindow() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lenovo.safe.powercenter.action.CLOSE_SHORTCUT_VIEW");
        // Registered on the application context for as long as the view is attached.
        this.appContext.registerReceiver(this.closeReceiver, intentFilter);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is caught and printed so detaching goes on.
        try {
            if (this.closeReceiver != null) {
                this.appContext.unregisterReceiver(this.closeReceiver);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}
