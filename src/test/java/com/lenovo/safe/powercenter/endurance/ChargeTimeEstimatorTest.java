package com.lenovo.safe.powercenter.endurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargeTimeEstimatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences recordPrefs = app.getSharedPreferences("recordPrefs", 0);

    /** Rough estimate from the 2000 mAh capacity: 1000 mA on AC, 400 mA on anything else. */
    @Test
    public void roughChargeTimeUsesTheFasterCurrentOnAc() {
        // Loads the 2000 mAh capacity that the rough estimate divides.
        DeviceConsumption.loadConsumptionConfig(app);
        ChargeTimeEstimator.batteryLevel = 50;
        // Type 1 is AC.
        ChargeTimeEstimator.chargeType = 1;
        // 50% of 2000 mAh is 1000 mAh; at 1000 mA that is 1 h 0 min, returned as {hours, minutes}.
        assertArrayEquals(new int[] {1, 0}, ChargeTimeEstimator.computeChargeTime(recordPrefs));
        // Stored as "h:m" with no zero padding.
        assertEquals("1:0", recordPrefs.getString("charge_time_remain", ""));
        ChargeTimeEstimator.chargeType = 2;
        // At 400 mA, 1000 mAh takes 2.5 h, giving {2, 30}.
        assertArrayEquals(new int[] {2, 30}, ChargeTimeEstimator.computeChargeTime(recordPrefs));
    }

    /**
     * A battery that last reported full below 100% (slot 102 holds that level and the time from
     * it to full) is charged only up to that level, plus the slot's time.
     */
    @Test
    public void timeToFullStopsAtTheRecordedFullLevel() throws Exception {
        PowerChargeDatabase db = new PowerChargeDatabase(app);
        // The table's rows are filled on another thread, so wait up to 5 s (250 × 20 ms) for all
        // 102.
        for (int i = 0; i < 250 && db.countRows("ac_table") != 102; i++) {
            Thread.sleep(20);
        }
        ContentValues full = new ContentValues();
        full.put("percent", 98);
        full.put("consume", 300);
        // Slot 102 says full comes at 98%, 300 s after reaching it.
        db.update("ac_table", 102, full);
        ChargeTimeEstimator estimator = new ChargeTimeEstimator(app);

        estimator.updateBatteryStatus(50, 4000);
        estimator.onChargeStart(1);
        // 40 steps of 72 s to 90%, 1421 s for 91-98%, then 300 s: 4601 s.
        assertEquals("1:16", recordPrefs.getString("charge_time_remain", ""));

        // At 98% only the slot's 300 s remains, which is 0:5.
        estimator.updateBatteryStatus(98, 4200);
        estimator.onChargeStart(1);
        assertEquals("0:5", recordPrefs.getString("charge_time_remain", ""));
    }
}
