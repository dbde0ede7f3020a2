/*
 * Drives the battery tab end to end. It starts with Wi-Fi off and sends a battery change, then
 * checks the level, the time-left label and the remaining time drawn as four digit images against
 * the time stored in recordPrefs. After that it taps the Wi-Fi shortcut and the smart settings
 * entry. PowerCenterService is created before the activity is set up, and the looper is idled
 * after each broadcast so receivers have run before views are read.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.PowerCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CapacityMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Battery tab: a battery broadcast shows level and time left; Wi-Fi and smart entry taps. */
    @Test
    public void batteryBroadcastAndShortcutTaps() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi is turned off and a sticky DISABLED state is left behind, so the tab starts by
        // showing the off state.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        Robolectric.buildService(PowerCenterService.class).create();
        CapacityMainActivity tab = Robolectric.buildActivity(CapacityMainActivity.class).setup().get();

        // Level and status use the plain "level" and "status" keys; idling delivers the broadcast
        // before the texts are read.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("55", text(tab, R.id.battery_level));
        assertEquals(tab.getString(R.string.battery_remain_time), text(tab, R.id.textview_period_lable));
        String stored = app.getSharedPreferences("recordPrefs", 0).getString("time_remain", "");
        String[] hm = stored.split(":");
        // A stored "0:0" is rejected so that a zero time cannot pass the digit comparison.
        assertNotEquals("0:0", stored);
        // time_remain is stored unpadded as "h:m"; both parts are padded here to match the digit
        // images, for example "2:5" becomes "02:05".
        assertEquals(String.format("%02d:%02d", Integer.parseInt(hm[0]), Integer.parseInt(hm[1])), shownTime(tab));

        tab.findViewById(R.id.textview_wifi).performClick();
        // The tap enables Wi-Fi at once, but the icon only changes when the ENABLED state
        // broadcast arrives and is idled through.
        assertEquals(true, wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        TextView wifiView = tab.findViewById(R.id.textview_wifi);
        assertEquals(R.drawable.shortcut_wifi_on, shadowOf(wifiView.getCompoundDrawables()[1]).getCreatedFromResId());

        tab.findViewById(R.id.smart_settings).performClick();
        assertEquals(SmartSettingNewActiviy.class.getName(),
                shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The four digit images of the time left, read back as "hh:mm". */
    private String shownTime(Activity activity) {
        int[] ids = {R.id.imageview_hour_front, R.id.imageview_hour_rear, R.id.imageview_minute_front,
                R.id.imageview_minute_rear};
        StringBuilder time = new StringBuilder();
        for (int id : ids) {
            AnimationDrawable digit = (AnimationDrawable) activity.findViewById(id).getBackground();
            // The last frame of each digit's animation is the digit it settles on, and the part of
            // its resource entry name after "number_" is that digit.
            int res = shadowOf(digit.getFrame(digit.getNumberOfFrames() - 1)).getCreatedFromResId();
            time.append(app.getResources().getResourceEntryName(res).substring("number_".length()));
            if (id == R.id.imageview_hour_rear) {
                time.append(':');
            }
        }
        return time.toString();
    }
}
