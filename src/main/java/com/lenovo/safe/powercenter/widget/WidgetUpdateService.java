/*
 * Keeps the 4x1 home screen widget in step with battery, Wi-Fi, mobile data, SIM and
 * remaining-time state while running as a foreground service. onCreate builds one RemoteViews and
 * registers an inner receiver. Each broadcast the receiver accepts becomes an update code for
 * updateViews, which writes the matching views plus the remaining time and pushes the whole
 * RemoteViews through WidgetHelper.updateWidget. The receiver keeps a screenOn flag that blocks
 * most partial updates while the screen is off, and the screen-on broadcast then rebuilds
 * everything. Each start command broadcasts ACTION_REFRESH_ALL, which the same receiver turns into
 * a full refresh.
 */
package com.lenovo.safe.powercenter.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.BatteryNotifier;

/**
 * Service for update the widget UI.
 * <p/>
 * Receive BroadcastIntent from external to produce correctly update notify.
 */
public class WidgetUpdateService extends Service {
    private static final String TAG = "WidgetUpdateService";
    private BatteryMonitor batteryStatus = null;
    private ModeSettings stateReader = null;
    /**
     * Starts true and is changed only by the screen on and screen off broadcasts.
     */
    private boolean screenOn = true;
    private StateReceiver stateReceiver = null;
    /**
     * Reused across partial updates and replaced on a full update; it is null only before onCreate
     * and after onDestroy.
     */
    private RemoteViews remoteViews = null;
    /**
     * Cached Wi-Fi state, read in onStartCommand and replaced by the Wi-Fi state broadcast's
     * extra; updateWifiState draws from this field rather than asking WifiManager.
     */
    private boolean wifiEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logToLogcat(TAG, "onCreate");
        startForeground(2007, BatteryNotifier.createLaunchNotification(this));
        stateReader = new ModeSettings(this);
        batteryStatus = BatteryMonitor.getInstance();
        remoteViews = buildRemoteViews();

        // The receiver is registered last, after batteryStatus, stateReader and remoteViews exist,
        // because every broadcast it handles can reach updateViews, which uses all three.
        stateReceiver = new StateReceiver();
        stateReceiver.registerSelf(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering comes first, so no broadcast can reach updateViews once remoteViews is
        // null.
        if (stateReceiver != null) {
            stateReceiver.unregisterSelf();
            stateReceiver = null;
        }

        remoteViews = null;

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_STICKY;
        AppLog.logToLogcat(TAG, "onStartCommand");
        // A null intent, as on a sticky restart, skips the refresh and returns START_STICKY.
        if (intent != null) {
            wifiEnabled = WidgetHelper.isWifiEnabled(getApplicationContext());
            AppLog.logToLogcat(TAG, "onStartCommand");
            // The full refresh happens later, through this service's own receiver handling
            // ACTION_REFRESH_ALL; onCreate has already registered it.
            sendBroadcast(new Intent(WidgetHelper.ACTION_REFRESH_ALL));
            result = super.onStartCommand(intent, result, startId);
        }
        return result;
    }

    public final void updateViews(int action) {
        switch (action) {
            // A full update builds fresh RemoteViews, so actions queued on the old object are
            // dropped; it then writes every part, pushes, and returns without reaching the shared
            // tail below.
            case WidgetHelper.ACTION_UPDATE_ALL:
                remoteViews = null;
                remoteViews = buildRemoteViews();
                updateBatteryLevel(remoteViews);
                updateWifiState(remoteViews);
                updateDataState(remoteViews);
                updateSimState(remoteViews);
                updateRemainTime(remoteViews);
                WidgetHelper.updateWidget(getApplicationContext(), remoteViews,
                        WidgetProvider.class);
                return;
            case WidgetHelper.ACTION_UPDATE_BATTERY:
                updateBatteryLevel(remoteViews);
                break;
            case WidgetHelper.ACTION_UPDATE_WIFI:
                updateWifiState(remoteViews);
                break;
            case WidgetHelper.ACTION_UPDATE_DATA:
                updateDataState(remoteViews);
                break;
            case WidgetHelper.ACTION_UPDATE_SIM:
                updateSimState(remoteViews);
                break;
            // Any other code, such as ACTION_UPDATE_MODE or ACTION_UPDATE_REMAINTIME, changes no
            // part here and only redraws the remaining time below.
            default:
                break;
        }
        // Each partial update also redraws the remaining time, then pushes the whole accumulated
        // RemoteViews, not just the views that changed.
        updateRemainTime(remoteViews);
        WidgetHelper.updateWidget(getApplicationContext(), remoteViews,
                WidgetProvider.class);
    }

    private RemoteViews buildRemoteViews() {
        // Sets the layout and both click targets: the battery area opens SplashActivity and the
        // clear button opens ClearAnimatorActivity.
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.widget_main_41);
        Context context = getApplicationContext();
        remoteViews.setOnClickPendingIntent(R.id.battery_zone,
                WidgetHelper.createLaunchPendingIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.onekey_clear,
                WidgetHelper.createClearPendingIntent(context, 0));
        return remoteViews;
    }

    private void updateBatteryLevel(RemoteViews remoteViews) {
        final int level = batteryStatus.getLevel();
        int levelResId = WidgetHelper.getLevelDrawableId(getApplicationContext(),
                level);
        // levelResId is 0 when no drawable matches the rounded level.
        remoteViews.setImageViewResource(R.id.widget_level, levelResId);
        // While charging, the percentage text is hidden and charging_sign is shown; otherwise
        // the percentage text is shown.
        if (batteryStatus.isCharging()) {
            remoteViews.setViewVisibility(R.id.battery_level, View.GONE);
            remoteViews.setViewVisibility(R.id.battery_level_suffix, View.GONE);
            remoteViews.setViewVisibility(R.id.charging_sign, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.battery_level, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_level_suffix, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.charging_sign, View.GONE);
            remoteViews.setTextViewText(R.id.battery_level, String.valueOf(level));
        }
    }

    private void updateDataState(RemoteViews remoteViews) {

        int data = stateReader.getModeStateValue("data");
        Log.d("common", "updateDataStateView,data:" + data);
        // 0 is off; 1 to 3 show the data icon as on; other values leave it unchanged.
        switch (data) {
            case 0:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_off);
                break;
            case 1:
            case 2:
            case 3:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_on);
                break;
            default:
                break;
        }
    }

    private void updateRemainTime(RemoteViews remoteViews) {
        // Only the caption depends on the charging state; the digits below are drawn the same way
        // in both cases.
        if (batteryStatus.isCharging()) {
            remoteViews.setTextViewText(R.id.battery_life_type,
                    getString(R.string.charging_estimate));
        } else {
            remoteViews.setTextViewText(R.id.battery_life_type,
                    getString(R.string.battery_remain_time));
        }

        // Hour and minute are read as elements 0 and 1 of the saved array.
        int remainTime[] = RemainTimeHelper.getRemainTimeFromPrefs(this);

        AppLog.logToLogcat(TAG, " 4X1 showRemainTime:" + remainTime[0] + ":" + remainTime[1]);
        int remainTimeHour = remainTime[0], remainTimeMin = remainTime[1];

        // Example: 5 h 7 min gives hours {0,5} and minutes {0,7}, drawn as 05:07, while 120 h
        // shows as 99:59.
        int hours[] = WidgetHelper.splitDigits(remainTimeHour);
        int minutes[] = WidgetHelper.splitTime(remainTimeHour, remainTimeMin);

        final int leftHour = hours[0];
        final int rightHour = hours[1];
        final int leftMinute = minutes[0];
        final int rightMinute = minutes[1];

        // Levels up to 20 use the low digit images and 21 and above the high ones. Each digit's
        // image id is the id of that set's 0 image plus the digit, so the ten digit drawables of a
        // set need consecutive resource ids from 0 to 9.
        if (batteryStatus.getLevel() <= 20) {
            remoteViews.setImageViewResource(R.id.battery_value_first,
                    R.drawable.widget2_low_digit_0_legence + leftHour);
            remoteViews.setImageViewResource(R.id.battery_value_second,
                    R.drawable.widget2_low_digit_0_legence + rightHour);
            remoteViews.setImageViewResource(R.id.battery_value_colon,
                    R.drawable.widget2_low_digit_dian);
            remoteViews.setImageViewResource(R.id.battery_value_third,
                    R.drawable.widget2_low_digit_0_legence + leftMinute);
            remoteViews.setImageViewResource(R.id.battery_value_fourth,
                    R.drawable.widget2_low_digit_0_legence + rightMinute);
        } else {
            remoteViews.setImageViewResource(R.id.battery_value_first,
                    R.drawable.widget2_high_digit_0_legence + leftHour);
            remoteViews.setImageViewResource(R.id.battery_value_second,
                    R.drawable.widget2_high_digit_0_legence + rightHour);
            remoteViews.setImageViewResource(R.id.battery_value_colon,
                    R.drawable.widget2_high_digit_dian);
            remoteViews.setImageViewResource(R.id.battery_value_third,
                    R.drawable.widget2_high_digit_0_legence + leftMinute);
            remoteViews.setImageViewResource(R.id.battery_value_fourth,
                    R.drawable.widget2_high_digit_0_legence + rightMinute);
        }
    }

    private void updateSimState(RemoteViews remoteViews) {
        // Reads the boolean sim_state from recordPrefs, which counts as off when unset; the phone
        // and message icons always change together.
        SharedPreferences pref = getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
        boolean enabled = pref.getBoolean("sim_state", false);
        if (enabled) {
            remoteViews.setImageViewResource(R.id.widget_phone, R.drawable.small_phone_on);
            remoteViews.setImageViewResource(R.id.widget_message, R.drawable.small_message_on);
        } else {
            remoteViews.setImageViewResource(R.id.widget_phone, R.drawable.small_phone_off);
            remoteViews.setImageViewResource(R.id.widget_message, R.drawable.small_message_off);
        }
    }

    private void updateWifiState(RemoteViews remoteViews) {
        if (wifiEnabled) {
            remoteViews.setImageViewResource(R.id.widget_wifi, R.drawable.small_wifi_on);
        } else {
            remoteViews.setImageViewResource(R.id.widget_wifi, R.drawable.small_wifi_off);
        }
    }

    /**
     * Turns each broadcast the widget reacts to into an update code; the checks run in order, and
     * most return after the first match.
     */
    private final class StateReceiver extends BroadcastReceiver {
        static final String ACTION_UPDATE_BATTERY_STATE = "com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE";
        static final String ACTION_UPDATE_WIFI_STATE = "com.lenovo.safe.powercenter.UPDATE_WIFI_STATE";
        static final String ACTION_UPDATE_DATA_STATE = "com.lenovo.safe.powercenter.UPDATE_DATA_STATE";
        static final String ACTION_UPDATE_SIM_STATE = "com.lenovo.safe.powercenter.UPDATE_SIM_STATE";
        static final String ACTION_MODE_CHANGE = "com.lenovo.safe.powercenter.intent.action.ACTION_MODE_CHANGE";

        static final String ACTION_UPDATE_BRIGHTNESS_STATE = "com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE";
        static final String ACTION_UPDATE_BLUETOOTH_STATE = "com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE";
        static final String ACTION_UPDATE_SYNC_STATE = "com.lenovo.safe.powercenter.UPDATE_SYNC_STATE";
        static final String ACTION_UPDATE_TIMEOUT_STATE = "com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE";
        static final String ACTION_UPDATE_VIRATOR_STATE = "com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE";
        static final String ACTION_UPDATE_ROTATE_STATE = "com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE";
        static final String ACTION_UPDATE_GPS_STATE = "com.lenovo.safe.powercenter.UPDATE_GPS_STATE";
        static final String ACTION_UPDATE_REMAINTIME_STATE = "com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE";


        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A configuration change takes down any clear animation overlay and updates nothing.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                CleanAppViewManager.removeOverlay(context);
                return;
            }

            // System connectivity changes refresh only the data icon, and only while the screen is
            // on.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (screenOn) {
                    updateViews(WidgetHelper.ACTION_UPDATE_DATA);
                }
                return;
            }


            // Screen off only records the state; the action then matches none of the checks below.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
            }
            // Screen on triggers a full refresh to catch up on updates skipped while the screen
            // was off; no return follows, but the action matches nothing further down.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
                updateViews(WidgetHelper.ACTION_UPDATE_ALL);
            }


            // While the screen is off, these broadcasts are dropped without any update.
            if (screenOn) {
                if (ACTION_UPDATE_BATTERY_STATE.equals(action)) {
                    updateViews(WidgetHelper.ACTION_UPDATE_BATTERY);
                    return;
                }

                if (ACTION_UPDATE_DATA_STATE.equals(action)) {
                    updateViews(WidgetHelper.ACTION_UPDATE_DATA);
                    return;
                }

                if (ACTION_MODE_CHANGE.equals(action)) {
                    updateViews(WidgetHelper.ACTION_UPDATE_MODE);
                    return;
                }

                // Each of these eight actions sends the remaining-time broadcast and redraws only
                // the remaining time.
                if (ACTION_UPDATE_BRIGHTNESS_STATE.equals(action)
                        || ACTION_UPDATE_BLUETOOTH_STATE.equals(action)
                        || ACTION_UPDATE_SYNC_STATE.equals(action)
                        || ACTION_UPDATE_TIMEOUT_STATE.equals(action)
                        || ACTION_UPDATE_VIRATOR_STATE.equals(action)
                        || ACTION_UPDATE_ROTATE_STATE.equals(action)
                        || ACTION_UPDATE_GPS_STATE.equals(action)
                        || ACTION_UPDATE_REMAINTIME_STATE.equals(action)) {

                    AppLog.logToLogcat(TAG, " 4X1 ACTION_UPDATE_REMAINTIME_STATE:");
                    sendBroadcast(new Intent(WidgetHelper.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE));

                    updateViews(WidgetHelper.ACTION_UPDATE_REMAINTIME);
                    return;
                }

            }

            // SIM state is handled whatever the screen state: the views change only while the
            // screen is on, but the data state broadcast is sent either way and comes back to this
            // receiver, which drops it while the screen is off.
            if (ACTION_UPDATE_SIM_STATE.equals(action)) {

                if (screenOn) {
                    updateViews(WidgetHelper.ACTION_UPDATE_SIM);
                }

                // Update the data view,so send this broadcast.
                {
                    Intent dataIntent = new Intent(ACTION_UPDATE_DATA_STATE);
                    sendBroadcast(dataIntent);
                }
                return;
            }

            if (ACTION_UPDATE_WIFI_STATE.equals(action)) {
                // The Wi-Fi state is stored even with the screen off, so the next full refresh
                // draws it correctly; a missing extra counts as off.
                wifiEnabled = intent.getBooleanExtra(WidgetHelper.WIFI_STATE, false);
                if (screenOn) {
                    updateViews(WidgetHelper.ACTION_UPDATE_WIFI);
                }
                return;
            }

            // A refresh-all request redraws everything, whatever the screen state.
            if (WidgetHelper.ACTION_REFRESH_ALL.equals(action)) {
                updateViews(WidgetHelper.ACTION_UPDATE_ALL);
                return;
            }
        }

        /**
         * Register self to android system.
         */
        final void registerSelf(Context context) {
            // The filter must list every action that onReceive checks; any action left out here is
            // never delivered.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_UPDATE_BATTERY_STATE);
            filter.addAction(ACTION_UPDATE_WIFI_STATE);
            filter.addAction(ACTION_UPDATE_DATA_STATE);
            filter.addAction(ACTION_UPDATE_SIM_STATE);
            filter.addAction(ACTION_MODE_CHANGE);

            filter.addAction(ACTION_UPDATE_BRIGHTNESS_STATE);
            filter.addAction(ACTION_UPDATE_BLUETOOTH_STATE);
            filter.addAction(ACTION_UPDATE_SYNC_STATE);
            filter.addAction(ACTION_UPDATE_TIMEOUT_STATE);
            filter.addAction(ACTION_UPDATE_VIRATOR_STATE);
            filter.addAction(ACTION_UPDATE_ROTATE_STATE);

            filter.addAction(ACTION_UPDATE_GPS_STATE);
            filter.addAction(ACTION_UPDATE_REMAINTIME_STATE);

            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WidgetHelper.ACTION_REFRESH_ALL);

            context.registerReceiver(this, filter);
        }

        /**
         * Unregister self from android system.
         */
        final void unregisterSelf() {
            // Unregisters through the enclosing service, so this works only when registerSelf was
            // given that service as its context, as onCreate does.
            unregisterReceiver(this);
        }
    }
}
