/*
 * Drives BatteryRecalibrateService through the firmware's calibration setting and checks what it
 * leaves in its preference file. BatteryStatusActivityTest's helpers write the setting or send a
 * battery broadcast and then idle the main looper, so the service has handled each change before
 * the next line runs. The three cases are a fall back to idle, a finish the user didn't start, and
 * a state the service only picks up on a later battery broadcast.
 */
package com.lenovo.safe.powercenter.battery.status;

import static com.lenovo.safe.powercenter.battery.status.BatteryStatusActivityTest.battery;
import static com.lenovo.safe.powercenter.battery.status.BatteryStatusActivityTest.calibrationState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;

import com.lenovo.safe.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The calibration states the service follows: 0 idle or interrupted, 1 calibrating, 2 done. */
@RunWith(RobolectricTestRunner.class)
public class BatteryRecalibrateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the service keeps its state in, with the keys
     * "key_battery_app_check" and "key_battery_calistatus".
     */
    private final PreferenceStore store = new PreferenceStore(app, "system_battery_calistatus");

    @Test
    public void calibrationFallingBackToIdleWarnsThatItWasInterrupted() {
        // Marks the calibration as started by the user; the assertion at the end expects the
        // service to clear this flag.
        store.putBoolean("key_battery_app_check", true);
        Robolectric.buildService(BatteryRecalibrateService.class).create();
        calibrationState(app, 1);
        calibrationState(app, 0);
        assertEquals(app.getString(R.string.str_check_warning_05), ShadowToast.getTextOfLatestToast());
        assertFalse(store.getBoolean2("key_battery_app_check"));
    }

    @Test
    public void calibrationTheUserDidNotStartEndsWithoutANotification() {
        Robolectric.buildService(BatteryRecalibrateService.class).create();
        // No check flag is set here, so reaching state 2 stores the state but posts no
        // notification.
        calibrationState(app, 1);
        calibrationState(app, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(2, store.getInt2("key_battery_calistatus"));
    }

    @Test
    public void aBatteryChangeCatchesAStateSetBeforeTheServiceWatched() {
        // The setting is written before the service exists, so its observer never sees the change;
        // only the battery broadcast that follows leads it to store 1.
        calibrationState(app, 1);
        Robolectric.buildService(BatteryRecalibrateService.class).create();
        battery(app, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(1, store.getInt2("key_battery_calistatus"));
    }
}
