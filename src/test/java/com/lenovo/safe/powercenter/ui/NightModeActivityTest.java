/*
 * Covers the night schedule of smart saving. A time range around the present moment is written to
 * the "smartPrefs" preferences, and the service is started; start and stop alarms must then be
 * scheduled, and the test fires them by hand through the alarm manager shadow. The first test also
 * picks the night mode on the screen, sees it stored, and confirms the switch through the
 * service's overlay dialog. The second begins with the screen off and Wi-Fi on, and checks that
 * Wi-Fi comes back when the night ends.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Looper;
import android.widget.Spinner;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.PowerCenterService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NightModeActivityTest {

    @Test
    public void nightScheduleIsStoredThenItsAlarmsApplyAndRestoreTheMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModeCenterActivityTest.awaitModes(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences prefs = app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        // Smart saving on, and a night range set earlier that holds the present time.
        String start = at(-60);
        prefs.edit().putBoolean("smart_setting_ctrl", true).putString("timing_start", start)
                .putString("timing_end", at(60)).commit();
        // The service is started only after the range is stored.
        Robolectric.buildService(PowerCenterService.class, new Intent(app, PowerCenterService.class)).create().startCommand(0, 1);

        NightModeActivity night = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        ((Spinner) night.findViewById(R.id.spinner_sleepMode)).setSelection(1);
        // Idling delivers the spinner callback: position 1 stores timing_mode 1 in place of the
        // default 2, and the stored start time is left unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("timing_mode", 2));
        assertEquals(start, prefs.getString("timing_start", ""));

        // After the start alarm the overlay dialog is shown, and the mode becomes 1 once its OK is
        // clicked.
        fireAlarm(app, "com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START");
        LowerPowerActivityTest.lowPowerDialogButton(app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("currentMode", 4));

        // The stop alarm gives back mode 4, with no dialog to confirm.
        fireAlarm(app, "com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP");
        assertEquals(4, prefs.getInt("currentMode", 1));
    }

    @Test
    public void nightBegunWithTheScreenOffGivesBackTheNetworkFromBeforeTheLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModeCenterActivityTest.awaitModes(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences prefs = app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        // timing_mode is stored directly as 1, so no screen has to be opened.
        prefs.edit().putBoolean("smart_setting_ctrl", true).putString("timing_start", at(-60))
                .putString("timing_end", at(60)).putInt("timing_mode", 1).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on before the screen goes off; that is the state expected back after the stop
        // alarm.
        wifi.setWifiEnabled(true);
        Robolectric.buildService(PowerCenterService.class, new Intent(app, PowerCenterService.class)).create().startCommand(0, 1);
        // The power manager is made non-interactive as well as the broadcast being sent, so both
        // ways of checking report the screen as off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // With the screen off no dialog is clicked: the start alarm alone switches to mode 1 and
        // turns Wi-Fi off.
        fireAlarm(app, "com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START");
        assertEquals(1, prefs.getInt("currentMode", 4));
        assertFalse(wifi.isWifiEnabled());

        fireAlarm(app, "com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP");
        assertTrue(wifi.isWifiEnabled());
    }

    private static String at(int minutesFromNow) {
        // Formats a time of day as hour without a leading zero and two-digit minutes, e.g. 9:05,
        // offset from now; minutes become milliseconds as a long.
        return new SimpleDateFormat("H:mm").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }

    private static void fireAlarm(Context context, String action) throws Exception {
        // Fires the first scheduled alarm whose PendingIntent carries the given action, then idles
        // so its receiver runs; fails if no alarm matches.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(action + " not scheduled");
    }
}
