package com.lenovo.safe.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetMoreActivityTest {

    @Test
    public void tilesFlipTheirSwitchesAndCycleTheirSteps() {
        Activity more = Robolectric.buildActivity(WidgetMoreActivity.class).setup().get();
        ModeSettings settings = new ModeSettings(more);
        WifiManager wifi = (WifiManager) more.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is read before the taps because its tile flips it whatever its starting state.
        boolean wifiOn = wifi.isWifiEnabled();
        settings.setSmartSetting(true);
        // These start values fix where each tile's cycle lands after one tap.
        settings.setModeState("brightness", 5);
        settings.setModeState("timeout", 2);

        int[] tiles = {R.id.widget_shortcut_wifi_layout, R.id.widget_shortcut_brightness_layout, R.id.widget_shortcut_timeout_layout,
                R.id.widget_shortcut_rotate_layout, R.id.widget_shortcut_bluetooth_layout, R.id.widget_shortcut_vibration_layout,
                R.id.widget_shortcut_cpu_layout};
        // Each tile is tapped exactly once.
        for (int tile : tiles) {
            more.findViewById(tile).performClick();
        }

        assertEquals(!wifiOn, wifi.isWifiEnabled());
        // One tap wraps brightness from step 5 back to 1, and moves timeout from 2 to 3, which is
        // drawn with the two-minute icon.
        assertEquals(1, settings.getModeStateValue("brightness"));
        assertEquals(3, settings.getModeStateValue("timeout"));
        assertEquals(R.drawable.shortcut_timeout_2m, imageOf(more, R.id.widget_shortcut_timeout));
        assertEquals(1, settings.getModeStateValue("autorotate"));
        assertEquals(R.drawable.shortcut_rotation_on, imageOf(more, R.id.widget_shortcut_rotation));
        assertEquals(1, settings.getModeStateValue("bluetooth"));
        assertEquals(1, settings.getModeStateValue("vibrator"));
        // The CPU tile switches smart CPU frequency off and shows the off icon.
        assertEquals(false, settings.isCpuFreqSmartOn());
        assertEquals(R.drawable.shortcut_cpu_set_off, imageOf(more, R.id.widget_shortcut_cpu));
    }

    private static int imageOf(Activity activity, int id) {
        // Compares the resource id the drawable was created from, not its pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
