package com.lenovo.safe.powercenter.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.endurance.ChargeTimeEstimator;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.util.GregorianCalendar;

public final class RemainTimeHelper {
    /**
     * Get remaining time from either saved value in preference or calculation
     * directly for a valid mode.
     * <p>
     * Note: If the given mode is a valid mode, get mode remain life time by
     * calculation.
     * 
     * @param context Context to access Application metadata
     * @param modeId Mode id to get remaining time.
     * @return Remaining time
     */
    public static int[] getRemainTimeForMode(final Context context, final int modeId) {
        int[] times;

        // Invalid mode ids fall back to the saved values, and valid ones are computed fresh.
        if (!ModeSettings.ModeIds.isValidMode(modeId)) {
            // Get value from preferences
            times = getRemainTimeFromPrefs(context);
        } else {
            // Calculate directly
            final EnduranceCalculator calEnduranceTime = new EnduranceCalculator(context);
            times = calEnduranceTime.getModeLifeRemain(modeId);
        }
        return times;
    }

    public static int[] getRemainTimeFromPrefs(final Context context) {
        int[] times;

        // Get value from preferences
        if (BatteryMonitor.getInstance().getStatus() != BatteryManager.BATTERY_STATUS_CHARGING) {
            // Since last discharging
            times = getSavedTimeRemain(context);
        } else {
            // Get charging time
            final SharedPreferences recordPrefs = context.getSharedPreferences(
                    "recordPrefs", Context.MODE_APPEND);
            final String savedChargeTime = recordPrefs.getString("charge_time_remain", "");
            // An empty value or "0:0" both mean no usable saved charge time.
            if ("".equals(savedChargeTime) || "0:0".equals(savedChargeTime)) {
                // Get the current charging time
                times = ChargeTimeEstimator.computeChargeTime(recordPrefs);
            } else {
                times = PowerUtils.parseTime(savedChargeTime);
                // A parsed hour count above 100 or any negative part counts as corrupt, so the
                // time is recomputed.
                if (times[0] < 0 || times[1] < 0 || times[0] > 100) {
                    times = ChargeTimeEstimator.computeChargeTime(recordPrefs);
                }
            }
        }

        return times;
    }

    /**
     * Get remaining time until the scheduled time of day
     * 
     * @param context Context to access Application metadata
     * @param timeType 0 for the start time, otherwise the end time
     * @return Milliseconds until that time of day
     */
    public static long getMillisUntilSchedule(final Context context, final int timeType) {
        final ModeSettings modeDb = new ModeSettings(context);
        final ModeSettings.TimingConfig config = modeDb.getTimingConfig();
        int[] saveTimeArray = null;
        if (timeType == 0) {
            // saveTimeArray[0] is startHour
            // saveTimeArray[1] is startMinute
            saveTimeArray = new int[] {
                    config.startHour(), config.startMinute()
            };
        } else {
            // saveTimeArray[0] is endHour
            // saveTimeArray[1] is endMinute
            saveTimeArray = new int[] {
                    config.endHour(), config.endMinute()
            };
        }

        final GregorianCalendar curCalendar = new GregorianCalendar();
        final int curHours = curCalendar.get(GregorianCalendar.HOUR_OF_DAY);
        final int curMinutes = curCalendar.get(GregorianCalendar.MINUTE);
        final int curSeconds = curCalendar.get(GregorianCalendar.SECOND);

        final int minutesInHour = 60;
        final int millisInSecond = 1000;

        // The target hour has passed today, so count to that time tomorrow. Example: at 22:10:00
        // with a 07:30 target, (9*60 - 10 + 30) minutes gives 34,200,000 ms.
        if (curHours > saveTimeArray[0]) {
            final int hourIn24 = 24 - curHours + saveTimeArray[0];
            return (hourIn24 * minutesInHour - curMinutes + saveTimeArray[1]) * minutesInHour
                    * millisInSecond - curSeconds * millisInSecond;
        } else if (curHours == saveTimeArray[0]) {
            if (curMinutes > saveTimeArray[1]) {
                final int minuteIn24Hour = minutesInHour * 24 - curMinutes + saveTimeArray[1];
                return minuteIn24Hour * minutesInHour * millisInSecond - curSeconds
                        * millisInSecond;
            } else if (curMinutes == saveTimeArray[1]) {
                // At exactly the target minute, the result is the next day's occurrence and never
                // 0.
                final int millisInDay = 24 * minutesInHour * minutesInHour * millisInSecond;
                return millisInDay - curSeconds * millisInSecond;
            } else {
                return (saveTimeArray[1] - curMinutes) * minutesInHour * millisInSecond
                        - curSeconds * millisInSecond;
            }
        } else {
            // The target hour is later today. Seconds are subtracted, so the result counts to the
            // start of the target minute.
            final int hourFromCurToSet = (saveTimeArray[0] - curHours) * minutesInHour
                    + saveTimeArray[1] - curMinutes;
            return hourFromCurToSet * minutesInHour * millisInSecond - curSeconds * millisInSecond;
        }
    }

    /**
     * Gets the remaining time saved in shared preferences.
     * <p>
     * Hint: If remaining time is not calculated yet, it will be calculated
     * first.
     * 
     * @param context Context to access shared preferences
     * @return Remaining time.
     */
    public static int[] getSavedTimeRemain(final Context context) {
        final SharedPreferences recordPrefs = context.getSharedPreferences(
                "recordPrefs", Context.MODE_APPEND);
        // If nothing is saved, the calculator fills the preference first and then it is read
        // again. An empty result still goes to parseTime.
        String time = recordPrefs.getString("time_remain", "");
        if (TextUtils.isEmpty(time)) {
            final EnduranceCalculator entry = new EnduranceCalculator(context);
            entry.updateRemainTime();
            time = recordPrefs.getString("time_remain", "");
        }
        return PowerUtils.parseTime(time);
    }
}
