/*
 * Drives NightModeActivity's night-range dialog in Robolectric and checks three results of
 * confirming it: the two rows of the schedule provider, the broadcasts the application sent and
 * the alarms it set. Setup fakes the device model, clears the cached static romType, registers
 * SchedulePowerProvider under the com.android.settings authority and adds a receiver for each
 * alert action. Each test builds the activity, then calls setRange, which opens the dialog, sets
 * both hours, confirms and drains the main looper. Assertions read the provider back through
 * schedule() as a flat array of four ints per row.
 */
package com.lenovo.safe.powercenter.endurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.ui.NightModeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Lenovo phone whose Settings app keeps the power schedule (SchedulePowerProvider: on at 7:00, off
 * at 23:00) and receives its alerts; night mode was left on "power off" (timing mode 5).
 */
@RunWith(RobolectricTestRunner.class)
public class PowerOnOffSettingTest {
    /**
     * Action of the alarm that powerOffAlarmSet looks for among the scheduled alarms' saved
     * intents.
     */
    private static final String POWER_OFF = "com.android.settings.schpwronoff.PWR_OFF_ALERT";
    /**
     * Action that broadcastActions is checked for: it is sent only when the model takes the
     * schedule path.
     */
    private static final String POWER_ON = "com.android.settings.schpwronoff.PWR_ON_ALERT";
    private Application app;

    @Before
    public void lenovoPhoneWithSchedule() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built; otherPhonesKeepTheirSchedule sets a different model
        // first, and then both the range text and the schedule come out differently.
        ShadowBuild.setModel("Lenovo K900");
        // Clearing the cached value makes the class act as in a fresh process, so it reads the
        // model set above rather than one kept from an earlier test.
        ReflectionHelpers.setStaticField(PowerOnOffSetting.class, "romType", null); // a new process
        // schedule() queries this authority, so this provider answers both the activity's reads
        // and the test's checks.
        Robolectric.setupContentProvider(SchedulePowerProvider.class, "com.android.settings");
        // Each receiver's class name is simply the action string; with the intent filter, a
        // package-manager lookup for either action finds a receiver in the settings package.
        for (String action : new String[] {POWER_OFF, POWER_ON}) {
            ComponentName receiver = new ComponentName("com.android.settings", action);
            shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(action));
        }
        // Timing mode 5 is the "power off" night mode named in the class comment;
        // otherNightModeTurnsScheduleOff moves the spinner away from it.
        app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("smart_setting_ctrl", true).putInt("timing_mode", 5).commit();
    }

    @Test
    public void nightRangeSetsPowerSchedule() {
        NightModeActivity screen = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        TextView range = (TextView) screen.findViewById(R.id.nightmode_range);
        // The range runs from the power-off row's 23:00 to the power-on row's 7:00, so the start
        // time shown comes from row 2 and the end time from row 1.
        assertEquals(app.getString(R.string.smart_nightmode_range, "23:00", "7:00"), range.getText().toString());

        setRange(screen, 22, 6);

        // Row 1 (power on) now holds the end hour 6 and row 2 (power off) the start hour 22, both
        // enabled: _id, hour, minutes, enabled for each row.
        assertArrayEquals(new int[] {1, 6, 0, 1, 2, 22, 0, 1}, schedule());
        assertTrue(broadcastActions().contains(POWER_ON));
        assertTrue(powerOffAlarmSet());
    }

    @Test
    public void otherNightModeTurnsScheduleOff() {
        NightModeActivity screen = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        setRange(screen, 22, 6);

        ((Spinner) screen.findViewById(R.id.spinner_sleepMode)).setSelection(0);
        // setSelection only posts the selection callback; idling runs it before the schedule is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The hours set just before are kept, but both rows now have enabled 0 and no power-off
        // alarm remains.
        assertArrayEquals(new int[] {1, 6, 0, 0, 2, 22, 0, 0}, schedule());
        assertFalse(powerOffAlarmSet());
    }

    @Test
    public void otherPhonesKeepTheirSchedule() {
        // With this model the screen shows its own 0:30 to 6:00 range, and confirming 22 to 6
        // leaves the provider's rows at 7 and 23, still enabled.
        ShadowBuild.setModel("Pixel");
        NightModeActivity screen = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        TextView range = (TextView) screen.findViewById(R.id.nightmode_range);
        assertEquals(app.getString(R.string.smart_nightmode_range, "0:30", "6:00"), range.getText().toString());

        setRange(screen, 22, 6);

        assertArrayEquals(new int[] {1, 7, 0, 1, 2, 23, 0, 1}, schedule());
        assertFalse(broadcastActions().contains(POWER_ON));
    }

    /** Taps the range, picks the hours and confirms. */
    private static void setRange(NightModeActivity screen, int startHour, int endHour) {
        // The click makes the activity call showDialog; the dialog built for that id is fetched on
        // the next line.
        screen.findViewById(R.id.nightmode_range).performClick();
        // Robolectric's showDialog asks onCreateDialog(int) only; the phone asks onCreateDialog(int, Bundle).
        AlertDialog dialog = (AlertDialog) screen.onCreateDialog(shadowOf(screen).getLastShownDialogId(), null);
        // show() creates the dialog's content, and findViewById only finds the two TimePickers
        // after that.
        dialog.show();
        ((TimePicker) dialog.findViewById(R.id.timepicker_starttime)).setCurrentHour(startHour);
        ((TimePicker) dialog.findViewById(R.id.timepicker_endtime)).setCurrentHour(endHour);
        // The positive button applies the chosen range; the work it posts runs when the looper is
        // idled next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** _id, hour, minutes, enabled of each row. */
    private int[] schedule() {
        // The provider ignores the uri and the selection and returns every row ordered by _id, so
        // row 1 comes before row 2.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.settings/schpwr/"),
                new String[] {"_id", "hour", "minutes", "enabled"}, null, null, null);
        // Four columns per row: two rows give eight ints.
        int[] rows = new int[c.getCount() * 4];
        for (int i = 0; i < rows.length; i++) {
            // Move the cursor at the start of each group of four; i % 4 is then the column index
            // within the projection, e.g. i = 5 reads column 1 (hour) of the second row.
            if (i % 4 == 0) {
                c.moveToNext();
            }
            rows[i] = c.getInt(i % 4);
        }
        c.close();
        return rows;
    }

    /**
     * Actions of all the intents the application has broadcast so far, in the order they were
     * sent.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * True as soon as any scheduled alarm's PendingIntent holds an intent with the POWER_OFF
     * action; false if none does.
     */
    private boolean powerOffAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (POWER_OFF.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
