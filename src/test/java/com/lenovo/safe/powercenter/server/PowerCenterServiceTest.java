/*
 * Drives the background service under Robolectric with the broadcasts a phone would send it (boot,
 * battery changes, screen off, unlock and its own alarm actions), then checks what the service
 * leaves in smartPrefs, the shadow alarm manager and the notification manager. Each test writes
 * switches into smartPrefs first and starts the service through startService, or from the intent
 * that boot started. It then sends broadcasts and idles the main looper so receivers have run
 * before the asserts. The helpers share the application, its smartPrefs file and the notification
 * manager, and BatteryMonitor is reset before every test.
 */
package com.lenovo.safe.powercenter.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorService;
import com.lenovo.safe.powercenter.root.RootTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Job 16: the background service as boot, the battery, the screen and its alarms drive it. */
@RunWith(RobolectricTestRunner.class)
public class PowerCenterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests set switches here before starting the service and read currentMode back with 4 as the
     * default, so an unset mode reads the same as mode 4.
     */
    private final SharedPreferences smartPrefs = app.getSharedPreferences("smartPrefs", 0);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshBattery() {
        // BatteryMonitor is reached through static calls, so its state outlives a single test;
        // without this reset, a level sent in one test would still be seen by the next.
        BatteryMonitor.reset();
    }

    private static void idle() {
        // Broadcasts are delivered through the paused main looper, so a sent broadcast has not
        // reached its receivers until the queued tasks are run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService() {
        // Runs onCreate and then onStartCommand with no flags and start id 1, as a real start
        // would; the idle then runs anything those posted.
        Robolectric.buildService(PowerCenterService.class, new Intent(app, PowerCenterService.class)).create().startCommand(0, 1);
        idle();
    }

    private void sendBattery(int level, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        // EXTRA_PLUGGED is 1 only for the charging status, so sendBattery(100,
        // BATTERY_STATUS_FULL) reports the phone as unplugged.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
        app.sendBroadcast(battery);
        idle();
    }

    private List<String> alarmActions() {
        List<String> actions = new ArrayList<String>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Reads the action of each PendingIntent now scheduled, so a test can check that an alarm
        // was set or, by its absence, that it was cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void bootStartsTheServiceWhoseNotificationShowsTheBattery() {
        // The notification switch is on before boot because the test expects the ongoing
        // notification 2004 once the service is running.
        smartPrefs.edit().putBoolean("notificationSwitch", true).commit();
        // Drops services started during application start-up, so getNextStartedService returns the
        // one the boot broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PowerCenterService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and started here from that
        // same intent.
        Robolectric.buildService(PowerCenterService.class, started).create().startCommand(0, 1);

        sendBattery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);

        Notification ongoing = shadowOf(notifications).getNotification(2004);
        // The notification's RemoteViews are inflated into a throwaway parent so that its texts
        // and the charging sign can be read like ordinary views.
        View shown = ongoing.contentView.apply(app, new FrameLayout(app));
        assertEquals("57", text(shown, R.id.notification_value));
        assertEquals(app.getString(R.string.battery_life), text(shown, R.id.notify_battery_tip));
        // At 57% and discharging, the value shows 57, the tip is the battery_life string and the
        // charging sign is GONE.
        assertEquals(View.GONE, shown.findViewById(R.id.charging_sign).getVisibility());
    }

    @Test
    public void lowBatteryEntersTheLowPowerModeWhenTheDialogTimesOut() {
        // Both the master smart switch and the low-battery switch must be on for the low level to
        // trigger a mode change.
        smartPrefs.edit().putBoolean("smart_setting_ctrl", true).putBoolean("smart_low_switch", true).commit();
        startService();

        sendBattery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Right after the 15% broadcast the mode is still the default 4; only after 20 seconds of
        // looper time does the dialog time out and mode 2 get stored.
        assertEquals(4, smartPrefs.getInt("currentMode", 4));
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);

        assertEquals(2, smartPrefs.getInt("currentMode", 4));
    }

    @Test
    public void nightTimingAlarmsApplyThenRestoreTheMode() {
        SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // Start and end are "HH:mm" strings one hour before and one hour after now, so the current
        // time lies inside the night window and starting the service schedules the start alarm.
        smartPrefs.edit().putBoolean("smart_setting_ctrl", true).putInt("timing_mode", 1)
                .putString("timing_start", hourMinute.format(new Date(now - 3600000)))
                .putString("timing_end", hourMinute.format(new Date(now + 3600000))).commit();
        startService();
        assertTrue(alarmActions().contains("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START"));

        // The alarm is fired by hand by broadcasting its action, since the shadow alarm manager
        // only records it.
        app.sendBroadcast(new Intent("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START"));
        idle();
        // The extra 20 seconds let the delayed mode change run before mode 1 is checked; handling
        // the start alarm also schedules the stop alarm.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(1, smartPrefs.getInt("currentMode", 4));
        assertTrue(alarmActions().contains("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP"));

        // Firing the stop alarm puts the mode back to 4, the value seen before the window began.
        app.sendBroadcast(new Intent("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP"));
        idle();
        assertEquals(4, smartPrefs.getInt("currentMode", 4));
    }

    @Test
    public void screenOffSchedulesTheCleanAndUnlockCancelsIt() {
        // With alarm_switch at 1, screen off schedules a CLEAR_APP alarm and starts
        // AlarmMonitorService.
        smartPrefs.edit().putBoolean("smart_setting_ctrl", true).putInt("alarm_switch", 1).commit();
        startService();
        // Clears the start of PowerCenterService itself, so the next started service is the one
        // that screen off started.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(alarmActions().contains("com.lenovo.safe.powercenter.CLEAR_APP"));
        assertEquals(AlarmMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // ACTION_USER_PRESENT, which comes on unlock, cancels the pending CLEAR_APP alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(alarmActions().contains("com.lenovo.safe.powercenter.CLEAR_APP"));
    }

    @Test
    public void screenOffWithTheCpuSwitchOnAndRootRunsTheCpuStep() throws Exception {
        smartPrefs.edit().putBoolean("smart_setting_ctrl", true).putInt("cpu_freq_modulation", 1).commit();
        // Root is acquired so the service takes the CPU step that only runs with root.
        RootTools.acquireRoot(app);
        startService();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);

        // No cpufreq files here: the step's thread reads no scaling driver and logs that it stops.
        String tag = "********CpuFMStrategy********";
        // The CPU step runs on its own thread outside the looper, so its log tag is polled up to
        // 600 times at 100 ms, about 60 seconds.
        for (int i = 0; i < 600 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ShadowLog.getLogsForTag(tag).isEmpty());
        assertEquals("modulate cpu  dont support  platform = ", ShadowLog.getLogsForTag(tag).get(0).msg);
    }

    @Test
    public void fullChargeNotificationIsCancelledByItsTap() throws Exception {
        startService();
        // A 99% charging broadcast comes first, so the full status arrives as a change from
        // charging and the completed notification 2002 is posted.
        sendBattery(99, BatteryManager.BATTERY_STATUS_CHARGING);
        sendBattery(100, BatteryManager.BATTERY_STATUS_FULL);
        Notification completed = shadowOf(notifications).getNotification(2002);

        // Sending the content intent only records an activity start; building NotificationCancel
        // from that intent runs its onCreate, after which notification 2002 is gone.
        completed.contentIntent.send();
        Robolectric.buildActivity(com.lenovo.safe.powercenter.ui.NotificationCancel.class, shadowOf(app).getNextStartedActivity()).create();

        assertNull(shadowOf(notifications).getNotification(2002));
    }
}
