/*
 * Checks the charging screen. After a plug-in broadcast it shows the time to full and the three
 * charge stages and opens the screen saver, which STOP_CHARGING then closes. It also follows the
 * stages as level and status change. Frame callbacks are paused before each test so the endless
 * animations cannot hold the looper, and sendBattery advances the clock by 100 ms after each
 * broadcast. stages() joins the three stage views into one string that the tests compare whole.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.endurance.PowerChargeDatabase;
import com.lenovo.safe.powercenter.server.PowerCenterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ChargingActvityTest {

    /**
     * The stage arrows and the screen saver animate without end; frames then wait for the clock
     * instead of each one drawing the next at once, which would keep idle() from returning.
     */
    @Before
    public void framesWaitForTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    private static void sendBattery(Application app, int level, int status, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendBroadcast(battery);
        // Advances the main looper's clock by 100 ms, so tasks posted with short delays after the
        // broadcast have run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** "charging" while the stage's arrows run, else the stage's status text. */
    private static String stages(ChargingActvity activity) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.charging_low, R.id.charging_normal, R.id.charging_full}) {
            View view = activity.findViewById(id);
            // A stage whose frame is visible reads "charging"; any other stage gives its status
            // text, such as "Waiting" or "Completed".
            sb.append(sb.length() > 0 ? " " : "").append(view.findViewById(R.id.frame).getVisibility() == View.VISIBLE
                    ? "charging" : ((TextView) view.findViewById(R.id.charging_status)).getText());
        }
        return sb.toString();
    }

    @Test
    public void plugInShowsStagesAndTimeToFullThenScreenSaverClosesOnStopCharging() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PowerChargeDatabase db = new PowerChargeDatabase(app);
        // The application's start-up thread fills the charge tables.
        for (int i = 0; i < 250 && db.countRows("ac_table") != 102; i++) {
            Thread.sleep(20);
        }
        Robolectric.buildService(PowerCenterService.class).create();
        ChargingActvity activity = Robolectric.buildActivity(ChargingActvity.class).setup().get();

        sendBattery(app, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Time to full charge", ((TextView) activity.findViewById(R.id.power_charge_text)).getText().toString());
        // AC table: 40 steps of 72 s up to 90%, then 2237 s for the slower last ten: 5117 s.
        assertEquals("1:25", app.getSharedPreferences("recordPrefs", 0).getString("charge_time_remain", ""));
        // At 50% on AC only the first stage runs and the other two wait.
        assertEquals("charging Waiting Waiting", stages(activity));

        View switcher = activity.findViewById(R.id.screen_saver_switcher);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        switcher.performClick();
        // The switcher's tap only records the start, so ScreenSaverActivity is built and set up
        // from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSaverActivity.class.getName(), started.getComponent().getClassName());
        ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class, started).setup().get();
        app.sendBroadcast(new Intent("com.lenovo.safe.powercenter.action.STOP_CHARGING"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The STOP_CHARGING broadcast finishes the screen saver.
        assertTrue(saver.isFinishing());
    }

    /** Fast charge below 80%, continuous charge to 98%, trickle from 99%; then full, then unplugged. */
    @Test
    public void stagesFollowLevelAndStatus() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(PowerCenterService.class).create();
        ChargingActvity activity = Robolectric.buildActivity(ChargingActvity.class).setup().get();
        int usb = BatteryManager.BATTERY_PLUGGED_USB;

        sendBattery(app, 85, BatteryManager.BATTERY_STATUS_CHARGING, usb);
        // 85% is past the first stage's range, so the first reads Completed and the second runs.
        assertEquals("Completed charging Waiting", stages(activity));
        sendBattery(app, 99, BatteryManager.BATTERY_STATUS_CHARGING, usb);
        assertEquals("Completed Completed charging", stages(activity));
        sendBattery(app, 100, BatteryManager.BATTERY_STATUS_FULL, usb);
        // The FULL status completes all three stages, switches the label to battery time left and
        // hides the screen saver switcher.
        assertEquals("Completed Completed Completed", stages(activity));
        assertEquals("Battery time left", ((TextView) activity.findViewById(R.id.power_charge_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_saver_switcher).getVisibility());
        sendBattery(app, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Unplugged and discharging, every stage goes back to Waiting, even at 100%.
        assertEquals("Waiting Waiting Waiting", stages(activity));
    }
}
