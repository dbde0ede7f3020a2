/*
 * Static helpers that the widget service uses to build click intents, pick level images and clock
 * digits, read battery and Wi-Fi state, and push RemoteViews to the home screen. No state is kept
 * apart from the two fixed digit arrays. Most methods reject a null Context with
 * IllegalArgumentException before using it.
 */
package com.lenovo.safe.powercenter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.ui.SplashActivity;
import com.lenovo.safe.powercenter.util.PowerUtils;

/**
 * For widget helper tool,used for decompose the main function.
 */
final class WidgetHelper {

    static final String ACTION_REFRESH_ALL = "com.lenovo.safe.powercenter.intent.action.REFRESH_ALL4X1";
    static final String ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE = "com.lenovo.safe.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE";

    /**
     * Codes passed to WidgetUpdateService.updateViews; only UPDATE_ALL, BATTERY, WIFI, DATA and
     * SIM have their own case there, so MODE and REMAINTIME redraw just the remaining time.
     */
    static final int ACTION_UPDATE_ALL = 100;
    static final int ACTION_UPDATE_BATTERY = 4;
    static final int ACTION_UPDATE_WIFI = 1;
    static final int ACTION_UPDATE_DATA = 2;
    static final int ACTION_UPDATE_SIM = 3;
    static final int ACTION_UPDATE_MODE = 5;

    static final int ACTION_UPDATE_REMAINTIME = 0;


    static final String WIFI_STATE = "wifi_state";

    /**
     * Digits shown when the hour needs three or more places, giving a display of 99:59.
     */
    private static final int[] maxHourDigits = new int[]{9, 9,};
    private static final int[] maxMinuteDigits = new int[]{5, 9,};

    static PendingIntent createClearPendingIntent(Context context,
                                                  int requestCode) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // FLAG_UPDATE_CURRENT keeps one pending intent per request code and refreshes its extras
        // instead of creating another one.
        Intent intent = new Intent(context, ClearAnimatorActivity.class);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets the level drawable id.
     *
     * @param context the context
     * @param level   the level
     * @return the level drawable id
     */
    static int getLevelDrawableId(Context context, int level) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        level = PowerUtils.roundToStep(level);
        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable named widget_level_ plus the rounded level
        // exists, and that 0 is handed on to the caller.
        return res.getIdentifier("widget_level_" + level, "drawable",
                context.getPackageName());
    }

    /**
     * Creates the launch pending intent.
     *
     * @param context the context
     * @return the pending intent
     */
    static PendingIntent createLaunchPendingIntent(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("fromWidget", true);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and no flags, an existing matching pending intent is returned
        // unchanged.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Format saved time.
     *
     * @param context the context
     * @param oldTime the old time
     * @return the string
     */
    static String formatSavedTime(Context context, int[] oldTime) {
        int savedTime = PowerUtils.elapsedMinutes(context, oldTime);
        // A negative difference is taken by its size, so a change in either direction shows as a
        // positive duration.
        if (savedTime < 0) {
            // Reduced
            savedTime = Math.abs(savedTime);
        }

        // A zero difference is replaced by a value from PowerUtils.randomDie before formatting.
        if (savedTime <= 0) {
            savedTime = PowerUtils.randomDie();
        }

        return PowerUtils.formatDuration(context, savedTime);
    }

    /**
     * Load battery time.
     *
     * @param context the context
     * @return the int[]
     */
    static int[] loadBatteryTime(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        int[] BatteryTime = RemainTimeHelper.getSavedTimeRemain(context);
        // A missing or 0:0 saved value triggers one recalculation through EnduranceCalculator; the
        // stored value is then read again and returned without a second check.
        if (BatteryTime == null || (BatteryTime[0] == 0 && BatteryTime[1] == 0)) {
            EnduranceCalculator mCal = new EnduranceCalculator(context);
            mCal.updateRemainTime();
            BatteryTime = RemainTimeHelper.getSavedTimeRemain(context);
        }
        return BatteryTime;
    }

    /**
     * Wifi is enabled.
     *
     * @param context the context
     * @return the boolean
     */
    static boolean isWifiEnabled(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        boolean enabled = wm.isWifiEnabled();

        return enabled;
    }

    /**
     * Update widget.
     *
     * @param context the context
     */
    static void updateWidget(final Context context,
                             final RemoteViews remoteViews, final Class<?> widget) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        ComponentName componentName = new ComponentName(context, widget);
        try {
            AppWidgetManager widgetManager = AppWidgetManager
                    .getInstance(context);
            // Updating by ComponentName replaces the views of every placed instance of the given
            // provider; runtime errors are logged and swallowed.
            widgetManager.updateAppWidget(componentName, remoteViews);
        } catch (RuntimeException e) {
            Log.e("WidgetHelper", e.getMessage(), e);
        }
    }

    static int[] splitDigits(int hour) {
        // hour / 10 >= 10 holds from 100 upward, so any three-digit hour shows as 99. For example,
        // 7 gives {0,7} and 23 gives {2,3}.
        if (hour / 10 >= 10) {
            return maxHourDigits;
        } else {
            final int leftHour = hour / 10;
            final int rightHour = hour % 10;
            return new int[]{leftHour, rightHour};
        }
    }

    static int[] splitTime(int hour, int minute) {
        // The cap tests the hour, not the minute, to match splitDigits: from hour 100 upward the
        // minutes read 59. Otherwise 7 minutes give {0,7} and 45 give {4,5}.
        if (hour / 10 >= 10) {
            return maxMinuteDigits;
        } else {
            final int leftMinute = minute / 10;
            final int rightMinute = minute % 10;
            return new int[]{leftMinute, rightMinute};
        }
    }
}
