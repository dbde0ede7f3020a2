/*
 * Taps each row of the common settings screen and checks the preference, root shell command,
 * notification or started activity that each tap produces. It then opens the more-settings screen
 * and toggles the key backlight there. The two setup writes make the optional rows appear, and
 * RootShellLog is marked before the taps so that only the commands they ran are searched.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.RootShellLog;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingActivityTest {

    @Test
    public void rowTapsToggleAndStoreTheirSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone with key backlight control, so the more-settings row is offered.
        Settings.System.putInt(app.getContentResolver(), "button_brightness_mode", 2);
        SharedPreferences prefs = app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        // An old version was found on this phone, so the app-enable row is offered.
        prefs.edit().putInt("buVersionChecked", 1).commit();
        CommonSettingActivity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();

        // since(mark) returns only the shell lines written after this point.
        int mark = RootShellLog.lines().size();
        // The app-enable tap enables the three listed packages in a single shell line.
        settings.findViewById(R.id.app_enable).performClick();
        settings.findViewById(R.id.layout_notification).performClick();
        settings.findViewById(R.id.preference_smart_endurance).performClick();
        settings.findViewById(R.id.more_settings_list).performClick();

        assertTrue(prefs.getBoolean("appEnableSwitch", false));
        assertTrue(RootShellLog.since(mark).contains(
                "pm enable com.lenovo.powersaving;pm enable com.android.savepower;pm enable com.battery.view;"));
        assertTrue(prefs.getBoolean("notificationSwitch", false));
        assertTrue(((PowerCheckBoxPreference) settings.findViewById(R.id.layout_notification)).isChecked());
        // Turning notifications on posts the ongoing notification under id 2004.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2004));
        // Read with true as the default, so the check fails unless the tap stored false.
        assertFalse(prefs.getBoolean("smart_endurance", true));
        // The more-settings tap only records the start; the activity is built from that intent
        // below.
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(MorePowerSettingActivity.class.getName(), more.getComponent().getClassName());

        MorePowerSettingActivity morePower = Robolectric.buildActivity(MorePowerSettingActivity.class, more).setup().get();
        morePower.findViewById(R.id.layout_key_back_light_swicher).performClick();
        // The key backlight tap changes button_brightness_mode from 2 to 1 and checks the row.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "button_brightness_mode", 0));
        assertTrue(((PowerCheckBoxPreference) morePower.findViewById(R.id.layout_key_back_light_swicher)).isChecked());
    }
}
