/*
 * Drives the low-battery switch end to end. Preferences turn smart saving and its low-battery rule
 * on, the service is started, and the screen picks the limit and the target mode. A battery
 * broadcast at the limit then brings up the service's overlay dialog, and its OK button switches
 * the mode. The screen writes, and the service reads, the shared "smartPrefs" preferences. The
 * helper that finds the overlay's OK button is also used by the night-mode test.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.PowerCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LowerPowerActivityTest {

    @Test
    public void batteryFallingToTheChosenLimitSwitchesToTheChosenMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the start-up thread to store the four modes before anything switches to one.
        ModeCenterActivityTest.awaitModes(app);
        // AsyncTask work runs inline on the calling thread, so idling the main looper is enough
        // for its results to land.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences prefs = app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        // Smart saving with its low-battery switch on, its night switch off.
        prefs.edit().putBoolean("smart_setting_ctrl", true).putBoolean("smart_low_switch", true)
                .putBoolean("smart_timing_switch", false).commit();
        // The service is created and started before any battery broadcast is sent, since it is
        // what reacts to the level.
        Robolectric.buildService(PowerCenterService.class, new Intent(app, PowerCenterService.class)).create().startCommand(0, 1);
        // Level 31 is just above the limit of 30 chosen below, so this first reading must not
        // change the current mode.
        sendBatteryLevel(app, 31);

        LowerPowerActivity lowPower = Robolectric.buildActivity(LowerPowerActivity.class).setup().get();
        ((Spinner) lowPower.findViewById(R.id.spinner_lowCapacityCapacity)).setSelection(2);
        ((Spinner) lowPower.findViewById(R.id.spinner_lowCapacityMode)).setSelection(1);
        // Idling delivers the spinners' selection callbacks: capacity position 2 stores a limit of
        // 30, and mode position 1 stores mode 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, prefs.getInt("lowPowerLimitCapacity", 0));
        assertEquals(1, prefs.getInt("lowPowerMode", 0));
        // The current mode is still 4, because the last reading of 31 was above the limit.
        assertEquals(4, prefs.getInt("currentMode", 4));

        // At 30 the level reaches the limit; the mode is checked only after the overlay dialog's
        // OK is clicked.
        sendBatteryLevel(app, 30);
        lowPowerDialogButton(app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("currentMode", 4));
    }

    /**
     * Sends a discharging battery-change broadcast with the given level, then idles the main
     * looper so receivers run before the method returns.
     */
    private static void sendBatteryLevel(Context context, int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        context.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OK button of the service's overlay dialog. */
    static View lowPowerDialogButton(Context context) {
        // The overlay is found among the views added to the window manager, so that shadow's view
        // list is searched.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // Returns the positive button from the first added view tree that holds one, and fails if
        // no tree does.
        for (View view : windows.getViews()) {
            View button = view.findViewById(R.id.power_dialog_positive_btn);
            if (button != null) {
                return button;
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
