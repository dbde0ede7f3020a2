/*
 * Checks that picking the alarm mode in the mode center stores it as current in both the app's
 * preferences and the system settings, checks only its box, and applies that mode's Wi-Fi,
 * brightness and timeout values. Brightness is also pushed to the front window by a started
 * activity. The test builds that activity from the started intent and expects it to be finishing
 * after idling. The shared awaitModes helper, which the other mode tests use, polls the mode table
 * until four modes exist.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.ui.gadget.ModeCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ModeCenterActivityTest {

    @Test
    public void tappingAModeAppliesItsSettingsAndStoresItAsCurrent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        awaitModes(app);
        // AsyncTask work runs inline, so its effects are visible once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ModeCenterActivity modes = Robolectric.buildActivity(ModeCenterActivity.class).setup().get();
        ModeCheckBox alarm = (ModeCheckBox) modes.findViewById(R.id.alarm_mode);

        alarm.findViewById(R.id.preference_child_radiobutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ContentResolver resolver = app.getContentResolver();
        // 1 is the alarm mode's id; 4, the default here, is the id the edit test uses for the
        // custom mode.
        assertEquals(1, app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).getInt("currentMode", 4));
        assertEquals(1, Settings.System.getInt(resolver, "powerCurrentMode", 0));
        assertTrue(alarm.isChecked());
        assertFalse(((ModeCheckBox) modes.findViewById(R.id.customized_mode)).isChecked());
        // mode_alarm.xml: Wi-Fi off, brightness rank 1, timeout rank 1.
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // Brightness rank 1 is stored as 10 on the 0–255 scale, and timeout rank 1 as 15000 ms.
        assertEquals(10, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(15000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // The brightness also reaches the window in front at once.
        Intent brightness = shadowOf(app).getNextStartedActivity();
        WindowBrightnessActivity window = Robolectric.buildActivity(WindowBrightnessActivity.class, brightness).setup().get();
        // Window brightness is the setting scaled to 0..1: 10 / 255 is about 0.039, compared with
        // a 0.001 tolerance.
        assertEquals(10 / 255.0f, window.getWindow().getAttributes().screenBrightness, 0.001f);
        // Idling runs whatever the activity posted, after which it must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isFinishing());
    }

    /** The four modes are stored by the application's start-up thread. */
    static void awaitModes(Context context) throws InterruptedException {
        // Polls every 10 ms with a new ModeInfoDao and gives up silently after 500 tries, about
        // five seconds, so missing modes only show up in a caller's later checks.
        for (int i = 0; i < 500 && new ModeInfoDao(context).countModeInfos() != 4; i++) {
            Thread.sleep(10);
        }
    }
}
