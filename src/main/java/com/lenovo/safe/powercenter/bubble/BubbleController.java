/*
 * Places a draggable shortcut bubble and a full-screen detail panel as overlay windows through the
 * WindowManager, and removes them again. showShortcutBubble has to run first, because it stores
 * the WindowManager in the static field that the hide methods check. toggleDetailPanel also reads
 * the bubble's last touch point. The bubble view and the WindowManager are static, so all
 * instances share them and each new controller replaces the current bubble reference. Hiding the
 * bubble also hides the panel and broadcasts BUBBLE_CLOSE_DETAIL_PAGE.
 */
package com.lenovo.safe.powercenter.bubble;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.safe.powercenter.PowerCenterApplication;
import com.lenovo.safe.powercenter.R;

public final class BubbleController {
    /**
     * Static and set only in showShortcutBubble; while it is null, both hide methods do nothing.
     */
    private static WindowManager windowManager;
    /**
     * Static, so each new BubbleController overwrites it; it is null after hideShortcutBubble
     * until the next showShortcutBubble.
     */
    private static ShortcutBubbleView bubbleView = null;
    /**
     * A tap on the bubble opens DetailShortcutActivity; ShortcutBubbleView calls this listener
     * from its own touch handling instead of the normal View click dispatch.
     */
    private final View.OnClickListener bubbleClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(BubbleController.this.context.getApplicationContext(), DetailShortcutActivity.class);
            // NEW_TASK is required because the context here may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BubbleController.this.context.startActivity(intent);
        }
    };
    private WindowManager.LayoutParams bubbleParams = null;
    private DetailPanel detailPanel;
    private final Context context;

    /**
     * Returns false when no bubble view exists, for example after hideShortcutBubble has cleared
     * it.
     */
    public static boolean isBubbleShown() {
        return bubbleView == null ? false : bubbleView.isShown();
    }

    public BubbleController(Context context) {
        this.context = context;
        bubbleView = new ShortcutBubbleView(this.context);
    }

    /**
     * Acts only when a panel is on screen and the WindowManager is known; clearing the field lets
     * toggleDetailPanel build a fresh panel next time.
     */
    public final void hideDetailPanel() {
        if (this.detailPanel != null && this.detailPanel.isShown() && windowManager != null) {
            this.detailPanel.setVisibility(View.GONE);
            this.detailPanel.removeAllViews();
            windowManager.removeView(this.detailPanel);
            this.detailPanel = null;
        }
    }

    /**
     * Removing the bubble also removes its panel and broadcasts BUBBLE_CLOSE_DETAIL_PAGE so
     * listeners can close the detail page; the static view is cleared so the next show creates a
     * new one.
     */
    public final void hideShortcutBubble() {
        if (bubbleView != null && bubbleView.isShown() && windowManager != null) {
            bubbleView.setVisibility(View.GONE);
            windowManager.removeView(bubbleView);
            bubbleView = null;
            hideDetailPanel();
            this.context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
        }
    }

    public final void showShortcutBubble() {
        windowManager = (WindowManager) this.context.getSystemService("window");
        // ShortcutBubbleView reads its window params through this same application getter when it
        // moves the bubble.
        WindowManager.LayoutParams layoutParams = ((PowerCenterApplication) this.context).getLayoutParams();
        this.bubbleParams = layoutParams;
        // TYPE_PHONE is a system overlay that needs the system-alert-window permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        this.bubbleParams.format = PixelFormat.RGBA_8888;
        this.bubbleParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Screen height sits in x only long enough to derive y, so the bubble starts at the left
        // edge two fifths of the way down; for example, a 1920 px high screen gives y = 768.
        this.bubbleParams.x = this.context.getResources().getDisplayMetrics().heightPixels;
        this.bubbleParams.y = (this.bubbleParams.x * 2) / 5;
        this.bubbleParams.x = 0;
        this.bubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.bubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Both branches set the left-facing image, which matches x = 0.
        if (bubbleView == null) {
            bubbleView = new ShortcutBubbleView(this.context);
            bubbleView.setImageResource(R.drawable.shortcut_bubble_left);
        } else {
            bubbleView.setImageResource(R.drawable.shortcut_bubble_left);
        }
        // ShortcutBubbleView stores this listener and fires it when a release counts as a tap.
        bubbleView.setOnClickListener(this.bubbleClickListener);
        windowManager.addView(bubbleView, this.bubbleParams);
    }

    /**
     * Toggles the panel: a visible panel is removed the same way hideDetailPanel removes it, and
     * otherwise a new one is built and added, which reads bubbleView and so needs it non-null.
     */
    public final void toggleDetailPanel() {
        if (this.detailPanel != null && this.detailPanel.isShown() && windowManager != null) {
            this.detailPanel.setVisibility(View.GONE);
            this.detailPanel.removeAllViews();
            windowManager.removeView(this.detailPanel);
            this.detailPanel = null;
            return;
        }
        // The panel gets a 40 by 40 px rectangle centred on the bubble's last touch point; for
        // example, rawX 100 and rawY 500 give (80, 480, 120, 520).
        this.detailPanel = new DetailPanel(new Rect((int) (bubbleView.rawX - 20.0f), (int) (bubbleView.rawY - 20.0f), (int) (bubbleView.rawX + 20.0f), (int) (bubbleView.rawY + 20.0f)), this.context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Unlike the wrap-content bubble, the panel is centred and fills the whole screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(this.detailPanel, layoutParams);
    }
}
