/*
 * Exercises the battery status screen's calibrate button together with BatteryRecalibrateService.
 * Helpers send a battery broadcast or write the firmware's setting, then drain the main looper so
 * receivers and observers run before they return; the recalibrate service test reuses them. A test
 * builds the activity, creates the service it asked for, feeds it battery states, and then taps
 * the button and reads the dialog it shows.
 */
package com.lenovo.safe.powercenter.battery.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.lenovo.safe.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scale is always 100, so the level is a percent: level 10 means 10%. The broadcast is not
     * sticky, so only receivers registered at that moment get it.
     */
    static void battery(Context context, int level, int status) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's calibration state, as the phone's firmware writes it. */
    static void calibrationState(Context context, int state) {
        Settings.System.putInt(context.getContentResolver(), "BatteryCalistatus", state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling lets the dialog that the click posts be created; the cast assumes the latest dialog
     * is an AlertDialog.
     */
    private AlertDialog tapCalibrate(BatteryStatusActivity activity) {
        activity.findViewById(R.id.btn_turn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void calibrationStartedWhileLowAndChargingEndsWithTheCompletionNotification() {
        // Starts from the idle state so the screen offers a new calibration.
        calibrationState(app, 0);
        BatteryStatusActivity activity = Robolectric.buildActivity(BatteryStatusActivity.class).setup().get();
        // Robolectric doesn't run the services an activity starts, so the one the screen asked for
        // is taken from the queue and created with its intent.
        Robolectric.buildService(BatteryRecalibrateService.class, shadowOf(app).getNextStartedService()).create();
        // Low at 10% and charging: both condition lines are expected to light up.
        battery(app, 10, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(activity.findViewById(R.id.first_layout_text).isActivated());
        assertTrue(activity.findViewById(R.id.second_title_text).isActivated());

        AlertDialog dialog = tapCalibrate(activity);
        assertEquals(app.getString(R.string.str_check_warning_04), shadowOf(dialog).getMessage().toString());
        // Confirming and idling lets the button's text change to show the running calibration with
        // the level from the broadcast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calibrating, battery at 10%", ((Button) activity.findViewById(R.id.btn_turn)).getText().toString());

        // Idle to calibrating to done; the user started this one, so a completion notification
        // appears, unlike the recalibrate service test where nobody started it.
        calibrationState(app, 1);
        calibrationState(app, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.str_check_warning_06),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void withoutTheChargerTheButtonOnlyTellsWhatIsMissing() {
        BatteryStatusActivity activity = Robolectric.buildActivity(BatteryStatusActivity.class).setup().get();
        // Discharging at the same 10% leaves the charger line unlit.
        battery(app, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(activity.findViewById(R.id.second_title_text).isActivated());

        AlertDialog dialog = tapCalibrate(activity);
        assertEquals(app.getString(R.string.str_check_warning_03), shadowOf(dialog).getMessage().toString());
        // The negative button is hidden, so the dialog only reports what is missing and offers no
        // way to start calibrating.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
