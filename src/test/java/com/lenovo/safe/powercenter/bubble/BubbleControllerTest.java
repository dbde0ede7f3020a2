/*
 * Follows the shortcut bubble from PowerCenterService through the window manager. With the
 * shortcut setting on, creating the service adds a ShortcutBubbleView overlay; a tap on it starts
 * DetailShortcutActivity, whose DetailPanel becomes the second overlay. The panel's first child
 * toggles Wi-Fi, and a touch on the panel finishes the activity and removes the panel while the
 * bubble stays. Overlays are read from the shadow window manager's list of added views, in the
 * order they were added.
 */
package com.lenovo.safe.powercenter.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleControllerTest {

    @Test
    public void tappingTheBubbleOpensTheTogglePanelAndTouchingOutsideClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service is created, since the bubble is looked up right after creation
        // and idling.
        new ModeSettings(app).setShortcut(true);
        Robolectric.buildService(PowerCenterService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShortcutBubbleView bubble = (ShortcutBubbleView) overlays(wm).get(0);

        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and at the same point (10, 300) make a tap rather than a
        // drag.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300, 0));
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailShortcutActivity.class.getName(), tapped.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DetailShortcutActivity.class, tapped).setup().get();
        DetailPanel panel = (DetailPanel) overlays(wm).get(1);
        assertEquals(5, panel.getChildCount());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The check compares against the starting state, so it holds whichever default the shadow
        // Wi-Fi has.
        boolean wifiOn = wifi.isWifiEnabled();
        panel.getChildAt(0).performClick();
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        // Sent straight to onTouchEvent at (300, 40); after idling, the activity is finishing, the
        // panel is gone and the bubble is still shown.
        panel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertEquals(false, overlays(wm).contains(panel));
        assertTrue(BubbleController.isBubbleShown());
    }

    /**
     * Only views still added are listed, which is why a removed panel is no longer found.
     */
    private static List<View> overlays(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }
}
