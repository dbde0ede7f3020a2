/*
 * Tests the alarm monitor screen against AlarmMonitorService's ILenovoAlarmManagerService, reached
 * the way the system's alarm manager reaches it, by binding with the interface's action. A package
 * the alarm manager asks about through checkAlarmPermissin appears in the screen's list, and
 * ticking its row changes what the next query returns. The list loads off the main thread, so
 * waitFor polls and idles until the screen shows it.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.batterymanage.ILenovoAlarmManagerService;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorActivityTest {

    /** The service as the system's alarm manager binds it, by its action. */
    static ILenovoAlarmManagerService bindAlarmService() {
        // The bind action matches the descriptor passed to queryLocalInterface, which returns the
        // local object, so calls go straight to the service without parceling.
        Intent bind = new Intent("android.service.batterymanage.ILenovoAlarmManagerService");
        return (ILenovoAlarmManagerService) Robolectric.buildService(AlarmMonitorService.class, bind).create().get()
                .onBind(bind).queryLocalInterface("android.service.batterymanage.ILenovoAlarmManagerService");
    }

    /**
     * Only the package name and flags are set; passing 0 makes it an ordinary, non-system app.
     */
    static void installApp(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the screens' background loads are done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; after that it returns even if done is
        // still false, and the next assertion fails. Each round idles the looper so results posted
        // back from the background run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appTheAlarmManagerAsksAboutIsListedAndTickingItStopsItsWakeups() throws Exception {
        installApp("com.android.deskclock", 0);
        ILenovoAlarmManagerService alarms = bindAlarmService();
        // Before anything is ticked, the app's wakeups are allowed.
        assertTrue(alarms.checkAlarmPermissin("com.android.deskclock", AlarmManager.RTC_WAKEUP));

        AlarmMonitorActivity activity = Robolectric.buildActivity(AlarmMonitorActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.appalalrlist);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Do not stop", ((TextView) list.getChildAt(0).findViewById(R.id.item_app_tips)).getText().toString());

        // No idling follows the click, so the next query shows that the click applies the change
        // at once.
        list.getChildAt(0).findViewById(R.id.itemcheck).performClick();
        assertFalse(alarms.checkAlarmPermissin("com.android.deskclock", AlarmManager.RTC_WAKEUP));
    }

    @Test
    public void anAppAskedAboutWhileTheListIsEmptyLeavesTheScreenRunning() throws Exception {
        // Nothing is installed here, so the list loads empty and the empty text shows.
        AlarmMonitorActivity activity = Robolectric.buildActivity(AlarmMonitorActivity.class).setup().get();
        final TextView empty = activity.findViewById(R.id.alarm_empty_textview);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The package asked about is not installed in this test; the screen has to keep running
        // rather than finish.
        bindAlarmService().checkAlarmPermissin("com.android.deskclock", AlarmManager.RTC_WAKEUP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
