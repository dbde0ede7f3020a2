package com.lenovo.safe.powercenter.bubble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lenovo.safe.powercenter.server.PowerCenterService;

/**
 * Opened by a tap on the shortcut bubble: shows the detail panel over the screen, and closes when
 * the panel is dismissed (BUBBLE_CLOSE_DETAIL_PAGE). The panel overlay takes no keys, so the back
 * key reaches this activity and closes the panel too.
 */
public class DetailShortcutActivity extends Activity {
    /**
     * Any BUBBLE_CLOSE_DETAIL_PAGE broadcast finishes this activity, whichever panel sent it.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the panel is shown, so a close broadcast sent once it shows reaches
        // this activity.
        registerReceiver(closeReceiver, new IntentFilter("com.lenovo.safe.powercenter.BUBBLE_CLOSE_DETAIL_PAGE"));
        BubbleController controller = PowerCenterService.getBubbleController();
        // A panel left from an earlier tap is removed first, so the toggle always shows it.
        controller.hideDetailPanel();
        controller.toggleDetailPanel();
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel as well as the activity.
        PowerCenterService.getBubbleController().hideDetailPanel();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; it must run exactly once per instance.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
