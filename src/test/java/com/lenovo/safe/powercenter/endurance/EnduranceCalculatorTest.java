package com.lenovo.safe.powercenter.endurance;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.settings.ModeSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The figures of EnduranceCalculator for the "default" device of assets/consumption: base draw 19
 * (idle 120 x 0.1 + sleep 8 x 0.9), calibration ratio 0.99, 2000 mAh.
 */
@RunWith(RobolectricTestRunner.class)
public class EnduranceCalculatorTest {
    /**
     * Each test gets a fresh application, so the preferences and settings written below start
     * empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ModeSettings settings = new ModeSettings(app);

    /** A phone with the screen at 100 of 255, a 15 s timeout, airplane mode on and all else off. */
    @Before
    public void quietPhone() throws InterruptedException {
        // The app's startup thread computes and stores a figure of its own; it ends by starting
        // the service.
        for (int i = 0; i < 200 && shadowOf(app).getNextStartedService() == null; i++) {
            // The wait is capped at 200 x 50 ms = 10 s. If the service never starts, setup goes on
            // and the startup figure may land on top of the ones under test.
            Thread.sleep(50);
        }
        // The expected figures rest on the "default" device's consumption table being loaded
        // before any calculator is built.
        DeviceConsumption.loadConsumptionConfig(app);
        // commit() writes synchronously, so these values are in place before the first figure is
        // computed.
        app.getSharedPreferences("recordPrefs", 0).edit().putInt("app_factor_enable", 0)
                .putInt("clear_factor", 0).commit();
        app.getSharedPreferences("smartPrefs", 0).edit().putBoolean("smart_endurance", false)
                .putBoolean("smart_setting_ctrl", false).putInt("clear_app_switch", 1)
                .putInt("wakelock_switch", 0).putInt("screen_lock_networkshutdown", 0).commit();
        // Manual brightness mode, so the level of 100 below is the one counted.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(resolver, "mtelephony_service_state", 0);
        // Airplane mode on leaves out the radio's draw. The first test switches it off to show
        // that draw.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, 0);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ContentResolver.setMasterSyncAutomatically(false);
        // At 100% the low-battery divisor, which applies at 20% and below, plays no part.
        level(100);
    }

    @Test
    public void remainTimeFollowsSettingsAndLevel() {
        // Screen (100 x 2000 / 255) / 10 = 78, timeout 6 x 1 / 4 = 1: 2000 / 98 x 0.99 = 20.20 h.
        assertEquals("20:12", remainTime());
        // 17:31 is 17.52 h, so 2000 x 0.99 / 17.52 = 113: leaving airplane mode adds about 15 to
        // the 98.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals("17:31", remainTime());
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // 16:46 is 16.77 h, so 1980 / 16.77 = 118: Wi-Fi adds 20, the same figure the mode test
        // uses.
        assertEquals("16:46", remainTime());
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Auto brightness counts a level of 60, less the power mode's 1: 46, timeout 10 min 9.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        // 19 + 46 + 9 = 74, and 1980 / 74 = 26.76 h, shown as 26:45.
        assertEquals("26:45", remainTime());
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        // At 20% and below the figure is divided by 1.1 for each percent under 20.
        level(10);
        // 200 mAh x 0.99 / 98 = 121 min, divided by 1.1^10 = 2.59, gives 46.7 min. Minutes are
        // cut, not rounded, and not zero-padded.
        assertEquals("0:46", remainTime());
    }

    @Test
    public void smartSavingAddsOnePercentOrAMinute() {
        settings.setSmartSetting(true);
        // One percent more than 20.20 h is 20.41 h, shown as 20:24.
        assertEquals("20:24", remainTime());
        level(2);
        // At 2% the figure is 24.2 min / 1.1^18 = 4.4 min. One percent of that is under a minute,
        // so a whole minute is added instead.
        assertEquals("0:5", remainTime());
        settings.setSmartSetting(false);
        assertEquals("0:4", remainTime());
    }

    @Test
    public void modeFiguresUseTheStoredMode() {
        ContentValues mode = new ContentValues();
        mode.put("_id", 7);
        mode.put("mode_name", "mode_test");
        mode.put("brightness", 3);
        mode.put("timeout", 2);
        mode.put("wifi", 1);
        mode.put("airplane", 1);
        // Answers are {hours, minutes}. 1980 / 167 = 11.86 h, that is 11 h 51 min; the base 19
        // alone gives 104.2 h, that is 104 h 12 min.
        new ModeInfoDao(app).insert("mode_infos", mode);
        // Rank 3 is a level of 160: 125, timeout 3, Wi-Fi 20, base 19 = 167.
        assertArrayEquals(new int[] {11, 51}, new EnduranceCalculator(app).getModeLifeRemain(7));
        // No such mode: the base draw alone.
        assertArrayEquals(new int[] {104, 12}, new EnduranceCalculator(app).getModeLifeRemain(99));
    }

    @Test
    public void historyIsBlendedInFromFiftyRecords() {
        app.getSharedPreferences("smartPrefs", 0).edit().putBoolean("smart_endurance", true).commit();
        // The records below are all at 50%, the level set here.
        EnduranceRecorder.batteryLevel = 50;
        // Fifty records leave the figure as the settings give it.
        records(50);
        assertEquals("20:12", remainTime());
        // 100 records of 300 s at 50% give 4 h 10 min with a weight of 20: 72720 s x 0.8 + 15000 s x 0.2.
        records(50);
        assertEquals("16:59", remainTime());
        // Past 500 records the weight stays at 100, so the history alone gives 4 h 10 min.
        records(401);
        assertEquals("4:10", remainTime());
    }

    private void level(int level) {
        // The monitor is reset first, so getInstance() gives one that loads the level just stored.
        BatteryMonitor.reset();
        settings.setBatteryLevel(level);
        BatteryMonitor.getInstance().loadSettings(app);
    }

    private void records(int count) {
        ContentValues[] rows = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new ContentValues();
            rows[i].put("percent", 50);
            rows[i].put("consume", 300);
        }
        new EnduranceDatabase(app).insertAll("endurance_table", rows);
    }

    private String remainTime() {
        // The calculator stores its figure as "h:m" under time_remain, and the figure is read back
        // from there.
        new EnduranceCalculator(app).updateRemainTime();
        return app.getSharedPreferences("recordPrefs", 0).getString("time_remain", "");
    }
}
