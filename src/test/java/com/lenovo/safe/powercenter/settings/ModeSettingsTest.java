/*
 * Checks ModeSettings: ranked states read back on the scale they were written, when a live setting
 * counts as leaving the applied mode, the low-power takeover at its battery limit, and when night
 * timing may begin. Before each test it waits for the four stored modes and makes AsyncTasks run
 * on the calling thread, so writes are done before the asserts. Battery values go through
 * setBattery, which resets BatteryMonitor and reloads it so the static low-power check sees the
 * new level and status.
 */
package com.lenovo.safe.powercenter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ModeInfoDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One ModeSettings over the application serves all the steps of a test.
     */
    private final ModeSettings settings = new ModeSettings(app);

    @Before
    public void awaitModes() throws InterruptedException {
        // Polls up to 500 times at 10 ms for the mode table to hold four rows.
        for (int i = 0; i < 500 && new ModeInfoDao(app).countModeInfos() != 4; i++) {
            Thread.sleep(10);
        }
        // Each AsyncTask now runs inline, so a setter's background work is finished when the
        // setter returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void rankedStatesAreWrittenAndReadBackOnTheSameScale() {
        // Brightness takes ranks 1 to 5 and timeout ranks 1 to 6; each rank written must read back
        // unchanged.
        for (int rank = 1; rank <= 5; rank++) {
            settings.setModeState("brightness", rank);
            assertEquals(rank, settings.getModeStateValue("brightness"));
        }
        for (int rank = 1; rank <= 6; rank++) {
            settings.setModeState("timeout", rank);
            assertEquals(rank, settings.getModeStateValue("timeout"));
        }
    }

    @Test
    public void modeCountsAsChangedWhenALiveSettingLeavesIt() {
        settings.applyMode(2);
        // Runs what applyMode posted; directly afterwards nothing differs from mode 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isModeChanged(true));
        // The ring mode belongs to the custom mode only.
        settings.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(settings.isModeChanged(true));
        settings.setModeState("wifi", 1);
        // Wi-Fi state 1 differs from what mode 2 applied, so the mode now counts as changed.
        assertTrue(settings.isModeChanged(true));
    }

    @Test
    public void lowPowerTakesOverAtItsLimitAndGivesTheModeBack() {
        app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).edit().putBoolean("smart_setting_ctrl", true)
                .putBoolean("smart_low_switch", true).putBoolean("smart_timing_switch", false).commit();
        // The window from one to two hours ahead keeps timing inactive, together with
        // smart_timing_switch being off.
        settings.setTiming(at(60), at(120), 1);
        setBattery(30, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(ModeSettings.isLowPowerLevelReached(30));
        setBattery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // With the level at 30, a limit of 30 is reached while discharging but not while charging,
        // and a limit of 29 is not reached, so the level may equal the limit.
        assertTrue(ModeSettings.isLowPowerLevelReached(30));
        assertFalse(ModeSettings.isLowPowerLevelReached(29));
        settings.applyMode(3);

        // A limit equal to the current level of 30 takes over from mode 3 with mode 2 and marks
        // low power; turning the switch off gives mode 3 back.
        settings.setLowPowerLimit(30);
        assertEquals(2, settings.getCurrentMode());
        assertTrue(settings.isInLowPowerNow());

        settings.setLowPowerSwitch(false);
        assertEquals(3, settings.getCurrentMode());
    }

    @Test
    public void nightTimingBeginsOnlyOutsideLowPower() {
        app.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE).edit().putBoolean("smart_setting_ctrl", true)
                .putBoolean("smart_low_switch", true).commit();
        setBattery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        settings.setTiming(at(-60), at(60), 1);
        assertTrue(settings.isTimingRangeActive());
        // At 50% the window from an hour ago to an hour ahead is active, and one begin-timing
        // broadcast has been sent.
        assertEquals(1, beginTimingBroadcasts());

        setBattery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        settings.setLowPowerLimit(20);
        assertFalse(settings.isTimingRangeActive());
        settings.setTiming(at(-60), at(60), 1);
        // At 20% with a limit of 20 low power holds, so setting the same window again sends no
        // further broadcast and the cumulative count stays 1.
        assertEquals(1, beginTimingBroadcasts());
    }

    private void setBattery(int level, int status) {
        BatteryMonitor.reset();
        settings.setBatteryLevel(level);
        settings.setBatteryStatus(status);
        // BatteryMonitor is reset and reloaded after the writes so that the static checks read the
        // new level and status.
        BatteryMonitor.getInstance().loadSettings(app);
    }

    private int beginTimingBroadcasts() {
        int count = 0;
        // The shadow keeps every broadcast since the test began, so this count is cumulative, not
        // per call.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("com.lenovo.safe.powercenter.MODE_ALARM_BEGIN_TIMING".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static String at(int minutesFromNow) {
        // Formats now plus the offset as "H:mm" with an unpadded hour, for example at(-60) at
        // 14:30 gives "13:30"; the offset is multiplied as a long.
        return new SimpleDateFormat("H:mm").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }
}
