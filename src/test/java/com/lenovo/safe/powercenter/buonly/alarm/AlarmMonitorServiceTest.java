/*
 * Robolectric tests that bind the alarm-management service and drive the alarm monitor and history
 * screens against it. Each test installs fake apps and binds the service through
 * AlarmMonitorActivityTest's helpers. It then checks one of three things: the whitelist answers,
 * the bulk block and allow buttons, or the history list reached by clicking a monitor row. The
 * service state is shared with the activities. Permissions changed by the buttons are read back
 * through checkAlarmPermissin, and triggers reported through notifyAlarmTriger show up in the
 * history list. Clicks are followed by idling the main looper or by waitFor, so the queued work
 * finishes before the asserts run.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import static com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorActivityTest.bindAlarmService;
import static com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorActivityTest.installApp;
import static com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.service.batterymanage.ILenovoAlarmManagerService;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The alarm policy rules the service answers to the system, and the screens that change them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorServiceTest {

    @Test
    public void systemAppsAndTheAppItselfAreWhitelistedUnlessSystemAppsAreToBeShown() throws Exception {
        // FLAG_SYSTEM marks the first package as a system app, and flags 0 make the second a plain
        // user app.
        installApp("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.example.game", 0);
        ILenovoAlarmManagerService alarms = bindAlarmService();
        // The service answers with an int, 1 for whitelisted and 0 for not; the app's own package
        // counts as whitelisted.
        assertEquals(1, alarms.isPkgInWhiteList("com.example.system"));
        assertEquals(1, alarms.isPkgInWhiteList("com.lenovo.safe.powercenter"));
        assertEquals(0, alarms.isPkgInWhiteList("com.example.game"));

        // The override is read on a later call, since the already bound service answers 0 for the
        // system app afterwards.
        ShadowSystemProperties.override("ps.alarm.sysapp.show", "1");
        assertEquals(0, alarms.isPkgInWhiteList("com.example.system"));
    }

    @Test
    public void stopAllAndAllowAllChangeEveryApp() throws Exception {
        ILenovoAlarmManagerService alarms = bindAlarmService();
        // Both packages ask before the activity is built, and the later asserts expect the bulk
        // buttons to reach each of them.
        alarms.checkAlarmPermissin("com.example.a", AlarmManager.RTC_WAKEUP);
        alarms.checkAlarmPermissin("com.example.b", AlarmManager.ELAPSED_REALTIME_WAKEUP);
        AlarmMonitorActivity activity = Robolectric.buildActivity(AlarmMonitorActivity.class).setup().get();

        // The click's work is queued, so the looper is idled before the service is asked again.
        activity.findViewById(R.id.offall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarms.checkAlarmPermissin("com.example.a", AlarmManager.RTC_WAKEUP));
        // Blocking holds for the whole app: a different alarm type (RTC) is refused too.
        assertFalse(alarms.checkAlarmPermissin("com.example.b", AlarmManager.RTC));

        activity.findViewById(R.id.selectall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.checkAlarmPermissin("com.example.a", AlarmManager.RTC_WAKEUP));
        assertTrue(alarms.checkAlarmPermissin("com.example.b", AlarmManager.RTC));
    }

    @Test
    public void aRowOpensItsHistoryWhichShowsBlockedAlarmsUntilCleared() throws Exception {
        installApp("com.example.a", 0);
        ILenovoAlarmManagerService alarms = bindAlarmService();
        alarms.checkAlarmPermissin("com.example.a", AlarmManager.RTC_WAKEUP);
        // Reports a trigger for the app whose alarm was checked just above, so the history screen
        // has one record.
        alarms.notifyAlarmTriger("com.example.a", AlarmManager.RTC_WAKEUP, 0, 7, 60000L);
        AlarmMonitorActivity monitor = Robolectric.buildActivity(AlarmMonitorActivity.class).setup().get();
        final ListView apps = monitor.findViewById(R.id.appalalrlist);
        // The list fills after the activity is set up, so the test polls until a row exists before
        // clicking it.
        waitFor(() -> apps.getChildCount() > 0);
        apps.performItemClick(apps.getChildAt(0), 0, 0);

        // The intent the row click started is replayed to build the history activity with the same
        // extras.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlarmHistoryActivity history = Robolectric.buildActivity(AlarmHistoryActivity.class, opened).setup().get();
        final ListView rows = history.findViewById(R.id.apphistorylist);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("Alarm blocked",
                ((TextView) rows.getChildAt(0).findViewById(R.id.history_alram_action_result)).getText().toString());

        // Clearing the logs empties the list later, which is why the count is polled.
        history.findViewById(R.id.clean_logs).performClick();
        waitFor(() -> rows.getCount() == 0);
        assertEquals(0, rows.getCount());
    }
}
