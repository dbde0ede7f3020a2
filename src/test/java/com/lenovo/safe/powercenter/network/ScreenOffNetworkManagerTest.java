/*
 * Exercises the screen-off network rules through a created PowerCenterService that receives the
 * sent broadcasts. Setup turns on the smart control and the screen-off network switch and starts
 * with mobile data enabled. Screen off schedules an alarm with the action
 * action_screen_off_network_gprs; firing it turns data off, and an unlock turns data back on. A
 * running package stored in NetworkDbHelper stops the alarm from being set, and screen on before
 * the alarm fires cancels it.
 */
package com.lenovo.safe.powercenter.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lenovo.safe.powercenter.server.PowerCenterService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The screen-off network rules, run through PowerCenterService as the phone's broadcasts reach it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffNetworkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void screenOffNetworkSwitchedOnAndServiceRunning() {
        // Both the smart control and screen_lock_networkshutdown must be on for the rules to act.
        app.getSharedPreferences("smartPrefs", 0).edit().putBoolean("smart_setting_ctrl", true)
                .putInt("screen_lock_networkshutdown", 1).commit();
        // Data starts enabled so that turning it off can be seen.
        shadowOf(telephony).setDataEnabled(true);
        // Only create() is called; the tests rely on the receivers the service holds after
        // creation.
        Robolectric.buildService(PowerCenterService.class).create();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to receivers on the main looper before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pending screen-off check of mobile data, or null when none is set. */
    private PendingIntent dataCheck() {
        // Finds the alarm by the action of the intent saved in its PendingIntent; null means none
        // is scheduled, or it was cancelled.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if ("action_screen_off_network_gprs".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void idleDataIsTurnedOffAfterScreenOffAndBackOnWhenUnlocked() throws Exception {
        broadcast(Intent.ACTION_SCREEN_OFF);
        // send() fires the check at once instead of waiting out the alarm; the idle lets the
        // resulting work run.
        dataCheck().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(telephony.isDataEnabled());

        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(telephony.isDataEnabled());
    }

    @Test
    public void aRunningStoredAppKeepsTheNetwork() {
        // The stored package is also the only running process, so screen off leaves the network
        // alone and sets no alarm.
        new NetworkDbHelper(app).addItem("com.example.chat");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.chat";
        process.pkgList = new String[] {"com.example.chat"};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(dataCheck());
        assertTrue(telephony.isDataEnabled());
    }

    @Test
    public void screenOnBeforeTheCheckCancelsIt() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen on arrives before the alarm fires and removes it.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(dataCheck());
        assertTrue(telephony.isDataEnabled());
    }
}
