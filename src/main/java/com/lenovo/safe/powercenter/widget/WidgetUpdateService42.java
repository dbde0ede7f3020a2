/*
 * Keeps a 4x2 home-screen widget in step with battery level, remaining-time estimate, Wi-Fi,
 * mobile data, SIM, brightness, screen timeout and ringer mode, and handles taps on its buttons.
 * buildViews wires each button to a broadcast that ActionReceiver catches in this same service.
 * The receiver changes the setting, shows a toast, and calls refreshByFlag. refreshByFlag runs the
 * matching update methods on the shared remoteViews object, then pushes that object to the widget.
 * onCreate must assign context before building views and registers the receiver, and onDestroy
 * unregisters it. The screenOn, pendingDataSave and awaitingWifiState flags carry state between
 * separate broadcasts.
 */
package com.lenovo.safe.powercenter.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lenovo.device.sim.SimManager;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.util.BatteryNotifier;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.MultiSimHelper;
import com.lenovo.safe.powercenter.util.PowerUtils;
import com.lenovo.safe.powercenter.util.ShortcutIcons;

public class WidgetUpdateService42 extends Service {
    private final int      constFive   = 5;
    private final int      constFour   = 4;
    private boolean        pendingDataSave          = false; // 当前是否正在更改数据模式
    private boolean        awaitingWifiState      = false; // 当前是否开启或关闭Wifi, 用来判断toast显示
    private BatteryMonitor batteryMonitor  = null;
    private int[]          dataTimes            = null; // 数据切换前时间
    private ModeSettings   modeSettings;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread. Its messages therefore run on the same thread as the receiver and can share
     * these fields without locking.
     */
    private final Handler  handler           = new Handler() { // 该Handler是在处理数据切换
        @Override
        public final void handleMessage(Message msg) {
            // Runs 200 ms after a data tap. It clears the pending flag if no connectivity or
            // data-state broadcast has already done so, so a later broadcast is not treated as the
            // result of that tap.
            if (pendingDataSave && dataTimes != null) {
                pendingDataSave = false;

                int oldState = lastDataState;
                int newState = modeSettings.getModeStateValue("data");
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ActionReceiver actionReceiver   = null;
    /**
     * Set from the UPDATE_WIFI_STATE extra or queried in onStartCommand, and read only by
     * updateWifiView. The widget shows the last value received, not a live query.
     */
    private boolean        wifiEnabled;
    /**
     * The single RemoteViews that every update method writes into. Partial refreshes add calls to
     * it, and a full refresh replaces it with a fresh one from buildViews.
     */
    private RemoteViews    remoteViews       = null;
    private Context        context;
    private final int      constSeven         = 7;
    /**
     * Remaining-time estimate captured when the Wi-Fi button is tapped. It is held until the radio
     * reports enabled or disabled, then formatted into the toast.
     */
    private int[]          wifiTimes;
    private final int      constSix          = 6;
    /**
     * Starts true, so refreshes work before any screen broadcast arrives. While it is false, most
     * state broadcasts skip their widget refresh, and SCREEN_ON does one full refresh to catch up.
     */
    private boolean        screenOn         = true;
    private final int constThree = 3;
    /**
     * Data-connection state read from SimManager at the moment of the data tap, kept for
     * comparison once the switch completes.
     */
    private int lastDataState = 0;

    /**
     * Registered without a handler, so onReceive runs on the main thread. It dispatches on the
     * action string, and the first matching branch wins.
     */
    private final class ActionReceiver extends BroadcastReceiver {

        private ActionReceiver() {
        }

        @Override
        public final void onReceive(Context context2, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // A configuration change, such as rotation or locale, removes the overlay through
                // CleanAppViewManager before anything else runs.
                CleanAppViewManager.removeOverlay(context2);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Connectivity changes refresh only the data icon, and only while the screen is
                // on.
                if (screenOn) {
                    refreshByFlag(2);
                }
                // A connectivity change that arrives while a data tap is pending ends the pending
                // state early, before the handler's 200 ms message.
                if (pendingDataSave && dataTimes != null) {
                    pendingDataSave = false;

                    int oldState = lastDataState;
                    int currentState = modeSettings.getModeStateValue("data");
                }
            } else if ("com.lenovo.safe.powercenter.UPDATE_SIM_STATE".equals(action)) {
                // 刷新短信，拨号，数据图标
                if (screenOn) {
                    // A SIM change refreshes the phone and message icons. It then re-broadcasts
                    // UPDATE_DATA_STATE, which returns to this receiver, so the data icon also
                    // reflects the new SIM.
                    refreshByFlag(3);
                }
                Intent updateDataIntent = new Intent("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
                sendBroadcast(updateDataIntent);
            } else if ("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action)) {
                // A missing "wifi_state" extra counts as off, so the widget shows Wi-Fi disabled.
                wifiEnabled = intent.getBooleanExtra("wifi_state", false);
                if (screenOn) {
                    refreshByFlag(1);
                }
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE".equals(action)) {
                // 点击后先得到原来的时间
                awaitingWifiState = true; // 打开toast显示
                // The new Wi-Fi mode is derived from the current value through PowerUtils.signOf.
                // The estimate is captured before setModeState, so the later toast formats the
                // time from before the switch.
                int result = PowerUtils.signOf(modeSettings.getModeStateValue("wifi"));
                wifiTimes = WidgetHelper.loadBatteryTime(context2);
                modeSettings.setModeState("wifi", result);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Only broadcasts that follow a widget tap produce a toast. Wi-Fi changes made
                // elsewhere leave awaitingWifiState false and are ignored here.
                if (awaitingWifiState) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    if (wifiTimes != null) {
                        // Intermediate states, such as enabling or disabling, match neither case.
                        // They leave awaitingWifiState set, so the next broadcast is checked
                        // again. The toast appears once the radio settles.
                        switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            showWifiToast(true, WidgetHelper.formatSavedTime(context, wifiTimes));
                            awaitingWifiState = false;
                            break;

                        case WifiManager.WIFI_STATE_DISABLED:
                            showWifiToast(false, WidgetHelper.formatSavedTime(context, wifiTimes));
                            awaitingWifiState = false;
                            break;
                        }
                        
                    }
                }
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE".equals(action)) {
                // ShortcutIcons.cycleRingMode changes the ringer mode. The icon update comes later
                // from the system's RINGER_MODE_CHANGED_ACTION broadcast, which maps to flag 7.
                ShortcutIcons.cycleRingMode(context2);
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_SHOW_MORE".equals(action)) {
                Intent intent2 = new Intent(context2, WidgetMoreActivity.class);
                // NEW_TASK is needed because the activity is started from a service context, which
                // has no task of its own. CLEAR_TOP reuses an existing instance instead of
                // stacking a second one.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (screenOn) {
                    refreshByFlag(2);
                }
                if (pendingDataSave && dataTimes != null) {
                    pendingDataSave = false;

                    int oldState2 = lastDataState;
                    int currentState2 = modeSettings.getModeStateValue("data");
                }
            } else if ("com.lenovo.safe.powercenter.UPDATE_SIM_STATE".equals(action)) {
                // 刷新短信，拨号，数据图标
                if (screenOn) {
                    refreshByFlag(3);
                }
                Intent updateDataIntent2 = new Intent("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
                sendBroadcast(updateDataIntent2);
            } else if ("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action)) {
                wifiEnabled = intent.getBooleanExtra("wifi_state", false);
                if (screenOn) {
                    refreshByFlag(1);
                }
            } else if ("com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)) {
                // Refreshes the data icon. If a tap is pending, this clears the flag just as a
                // connectivity change does.
                if (screenOn) {
                    refreshByFlag(2);
                }
                // 数据模式
                if (pendingDataSave && dataTimes != null) {
                    pendingDataSave = false;

                    int oldState3 = lastDataState;
                    int currentState3 = modeSettings.getModeStateValue("data");
                }
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE".equals(action)) {
                // A mode value of 1 for "airplane" blocks the toggle with a toast, and no state
                // change is attempted.
                if (1 == modeSettings.getModeStateValue("airplane")) {
                    Toast.makeText(context, context.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // On a multi-SIM phone the tap is refused only when neither slot 0 nor slot 1
                    // is ready. If either slot is ready, the code goes on to check the default
                    // TelephonyManager SIM state below.
                    MultiSimHelper mMultiSimHelper = MultiSimHelper.getInstance(context);
                    // 判断是否是双卡手机和双卡手机状态
                    if (mMultiSimHelper.isMultiSim()
                            && TelephonyManager.SIM_STATE_READY != mMultiSimHelper.getSimState(0)
                            && TelephonyManager.SIM_STATE_READY != mMultiSimHelper.getSimState(1)) {
                        Toast.makeText(context,
                            context.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        TelephonyManager telManager = (TelephonyManager)context2.getSystemService(
                            Context.TELEPHONY_SERVICE);
                        int state = telManager.getSimState();
                        if (TelephonyManager.SIM_STATE_READY != state) {
                            Toast.makeText(context,
                                context.getString(R.string.plz_close_airplane_mode_or_insert_sim_card),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            // Order matters here. The pending flag, lastDataState and the estimate
                            // are all set before setModeState, so broadcasts triggered by the
                            // switch find the pending state already in place.
                            int modeState = modeSettings.getAirplaneModeValue();
                            pendingDataSave = true;
                            SimManager manager = new SimManager(context);
                            int oldState = manager.getDataConnectionState();
                            lastDataState = oldState;
                            // SimManager.nextState picks the next state from the current one, and
                            // that result is what gets stored under the "data" mode.
                            int result = manager.nextState(oldState);
                            dataTimes = WidgetHelper.loadBatteryTime(context2);
                            modeSettings.setModeState("data", result);
                            // When the connection state is -1 or the airplane value is 1, a toast
                            // is shown after setModeState has already run. The delayed message is
                            // still posted below.
                            if (oldState != -1 && modeState != 1) {
                                // A 2 to 3 step writes state 3 into remoteViews right away. It
                                // becomes visible on the next updateWidget push from any refresh.
                                if (oldState == 2 && result == constThree) {
                                    updateDataStateView(result);
                                }
                            } else {
                                Toast.makeText(context, R.string.plz_close_airplane_mode_or_insert_sim_card,
                                    Toast.LENGTH_SHORT).show();
                            }

                            // This guarantees the pending flag is cleared after 200 ms even if no
                            // connectivity broadcast arrives.
                            handler.sendEmptyMessageDelayed(0, 200);
                        }
                    }
                }
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE".equals(action)) {
                // The estimate is read before cycling brightness, so formatSavedTime receives the
                // values from before the change.
                int[] times2 = WidgetHelper.loadBatteryTime(context2);
                ShortcutIcons.cycleBrightness(getApplicationContext());
                String time = WidgetHelper.formatSavedTime(context2, times2);
                int bState = modeSettings.getModeStateValue("brightness");
                // States 1 to 5 index names[0] to names[4]. For example, state 3 shows names[2]
                // with the "shorter" string. States 1 and 5 use the "longer" string, and any other
                // state shows no toast. The duration 0 used below is the value of
                // Toast.LENGTH_SHORT.
                String names[] = context.getResources().getStringArray(R.array.screen_brightness_entries);
                // Toast
                if (bState == 1) { // 关闭
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_longer, context
                                    .getString(R.string.prompt_brightness), names[0], time), 0).show();
                } else if (bState == 2) { // 30%
                    // Toast(30%)
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_shorter, context
                                    .getString(R.string.prompt_brightness), names[1], time), 0).show();
                } else if (bState == 3) { // 60%
                    // Toast(60%)
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_shorter, context
                                    .getString(R.string.prompt_brightness), names[2], time), 0).show();
                } else if (bState == 4) { // 最大
                    // Toast(100%)
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_shorter, context
                                    .getString(R.string.prompt_brightness), names[3], time), 0).show();
                } else if (bState == 5) { // 自动
                    // Toast(Auto)
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_longer, context
                                    .getString(R.string.prompt_brightness), names[4], time), 0).show();
                }
                // Writes the new icon and text colour into remoteViews. They appear on the next
                // updateWidget push.
                updateBrightnessView();
            } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE".equals(action)) {
                // As with brightness, the estimate is taken before ShortcutIcons.cycleTimeout
                // changes the setting.
                int[] times3 = WidgetHelper.loadBatteryTime(context2);
                ShortcutIcons.cycleTimeout(context2);
                int timeoutState = modeSettings.getModeStateValue("timeout");
                String time3 = WidgetHelper.formatSavedTime(context2, times3);

                String name = context.getString(R.string.prompt_timeout);
                int stringResId = ShortcutIcons.timeoutPromptString(timeoutState);
                // Timeout state 1 uses the "longer" message, and every other state uses "shorter".
                // The label comes from ShortcutIcons.timeoutPromptString for the new state.
                if (timeoutState == 1) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_longer, name,
                                    context.getString(stringResId), time3), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            context,
                            context.getString(R.string.shortcut_status_change_shorter, name,
                                    context.getString(stringResId), time3), Toast.LENGTH_SHORT).show();
                }

                // Updates the cached view only. The push to the widget waits for the next
                // refreshByFlag.
                updateTimeoutView();
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // Ringer changes refresh the widget even while the screen is off, unlike most
                // other state broadcasts.
                refreshByFlag(7);
            } else if ("com.lenovo.safe.powercenter.intent.action.REFRESH_ALL4X2".equals(action)) {
                refreshByFlag(FLAG_UPDATE_ALL);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Only the flag changes here. Nothing is pushed while the screen is off.
                screenOn = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;

                // A full rebuild brings in every change skipped while the screen was off.
                refreshByFlag(FLAG_UPDATE_ALL);
            } else {
                // 可见时再刷新
                if (screenOn) {
                    if ("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE".equals(action)) {
                        // Flag 0 matches no case in refreshByFlag, so only the battery-life digits
                        // are redrawn and pushed.
                        refreshByFlag(0);
                    } else if ("com.lenovo.safe.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE".equals(action)) {
                        refreshByFlag(0);
                    } else if ("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE".equals(action)) {
                        refreshByFlag(FLAG_BATTERY_STATE);
                    } else if ("com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)) {
                        refreshByFlag(2);
                    } else if ("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
                        refreshByFlag(FLAG_BRIGHTNESS_STATE);
                    } else if ("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
                        refreshByFlag(FLAG_TIMEOUT_STATE);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported. The service is driven only by start commands and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logToLogcat("WidgetUpdateService42", "onCreate");
        // Enters the foreground first, with a fixed notification id and the launch notification
        // from BatteryNotifier, so the service is kept running while it serves the widget.
        startForeground(2007, BatteryNotifier.createLaunchNotification(this));

        // context must be set before buildViews, because every PendingIntent and the launch and
        // clear intents are created from it.
        context = getApplicationContext();
        modeSettings = new ModeSettings(this);
        // BatteryMonitor is a shared instance. Its level and charging state feed both the battery
        // icon and the remaining-time digits.
        batteryMonitor = BatteryMonitor.getInstance();
        remoteViews = buildViews();

        actionReceiver = new ActionReceiver();
        ActionReceiver localReceiver = actionReceiver; 
        // Every action registered here must also be matched in onReceive to have any effect. The
        // click actions must match those wired up in buildViews.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
        filter.addAction("com.lenovo.safe.powercenter.intent.action.ACTION_MODE_CHANGE");
        // 刷新4*2插件
        filter.addAction("com.lenovo.safe.powercenter.intent.action.REFRESH_ALL4X2");

        // 更新亮度按钮
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
        // 更新超时按钮
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
        // 更新电池模块的续航时间
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE");

        // 响应一些按钮点击
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE");
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_ROTATION_STATE");
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE");
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

        // 屏幕开关决定是否刷新
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // 更新铃声模式
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE");
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGET_SHOW_MORE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.lenovo.safe.powercenter.action.ACTION_WIDGETSERVICE_UPDATE_REMAIN_TIME_STATE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and newer the receiver is registered as not exported. Only this app's own
            // broadcasts and system broadcasts reach it, which still covers the widget's click
            // intents.
            registerReceiver(localReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding the app's own signature permission reach the receiver.
            registerReceiver(localReceiver, filter, "com.lenovo.safe.powercenter.permission.WIDGET_ACTION", null);
        }
    }

    @Override
    public void onDestroy() {
        if (actionReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Nulling the field means a repeated onDestroy skips this step.
            this.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        // Drops the cached views so that later work does not reuse them.
        remoteViews = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each real start re-reads the Wi-Fi state and broadcasts REFRESH_ALL4X2. The receiver
        // handles that with a full rebuild, so starting the service always redraws the whole
        // widget.
        if (null != intent) {
            wifiEnabled = WidgetHelper.isWifiEnabled(context);
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.intent.action.REFRESH_ALL4X2"));
            return super.onStartCommand(intent, 1, startId);
        }
        // A null intent is what the system delivers when it restarts a sticky service. Nothing is
        // refreshed in that case, and START_STICKY keeps the same restart behaviour.
        return START_STICKY;
    }

    /**
     * Chosen outside the 0 to 8 range used by single-view flags, so it never collides with them.
     */
    private static final int FLAG_UPDATE_ALL       = 100;

    private static final int FLAG_BATTERY_STATE    = 4;

    private static final int FLAG_BRIGHTNESS_STATE = 6;

    private static final int FLAG_TIMEOUT_STATE    = 8;

    /**
     * 根据状态更新
     */
    public final void refreshByFlag(int fMark) {

        // 更新4*2插件所有按钮的状态
        if (fMark == FLAG_UPDATE_ALL) {
            // Replacing remoteViews throws away every call built up by earlier partial refreshes.
            // The new object carries only the click intents, and the update calls below then fill
            // in every view.
            remoteViews = null;
            remoteViews = buildViews();
            updateBatteryView();
            updateWifiView();
            updateDataView();
            updateSimView();
            updateBrightnessView();
            updateTimeoutView();
            // The ringer mode is read from ModeSettings at refresh time, not taken from the
            // broadcast that triggered it.
            updateRingtoneView(modeSettings.getRingerMode());
            // 更新电池模块的续航时间
            updateBatteryLifeView();
            // Pushes the rebuilt views, then returns so the shared tail below does not run a
            // second time.
            WidgetHelper.updateWidget(context, remoteViews, WidgetProvider42.class);

            return;
        }

        // 已根据不同状态更新
        switch (fMark) {
            // Flags map to views as follows: 1 Wi-Fi, 2 data, 3 SIM, 4 battery, 6 brightness, 7
            // ringer, 8 timeout. For example, refreshByFlag(3) redraws the SIM icons, then the
            // battery-life digits, then pushes.
            case 1:
                updateWifiView();
                break;

            case 2:
                updateDataView();
                break;

            case 3:
                updateSimView();
                break;

            case FLAG_BATTERY_STATE:
                updateBatteryView();
                break;

            case FLAG_BRIGHTNESS_STATE:
                updateBrightnessView();
                break;

            case 7:
                updateRingtoneView(modeSettings.getRingerMode());
                break;

            case FLAG_TIMEOUT_STATE:
                updateTimeoutView();
                break;

            // Any other value, such as 0 or 5, updates no single view. The call still redraws the
            // remaining-time digits and pushes the widget.
            default:
            }

        // 无论何种状态都更新续航时间
        updateBatteryLifeView();
        // Pushes the whole cached RemoteViews, including calls from earlier partial refreshes, to
        // every WidgetProvider42 instance through WidgetHelper.
        WidgetHelper.updateWidget(context, remoteViews, WidgetProvider42.class);
    }

    private RemoteViews buildViews() {
        String packageName = getPackageName();
        // Builds the layout and attaches every click handler. No state is shown yet; the update
        // methods fill that in.
        RemoteViews rViews = new RemoteViews(packageName, R.layout.widget_main_42);

        // The battery area and one-key clear button get PendingIntents from WidgetHelper. The
        // clear intent is created with argument 1.
        rViews.setOnClickPendingIntent(R.id.battery_zone, WidgetHelper.createLaunchPendingIntent(context));

        rViews.setOnClickPendingIntent(R.id.onekey_clear, WidgetHelper.createClearPendingIntent(context, 1));
        
        // Wi-Fi
        Intent wifiIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_WIFI_STATE");
        // Each button's PendingIntent has its own action and request code (3, 4, 5, 7, 6 and 8
        // below). FLAG_UPDATE_CURRENT therefore replaces only that button's earlier intent. All of
        // these broadcasts go to ActionReceiver.
        PendingIntent wifiPendingIntent = PendingIntent.getBroadcast(context, 3, wifiIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_wifi_layout, wifiPendingIntent);

        // Internet
        Intent dataIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_DATA_STATE");
        PendingIntent dataPendingIntent = PendingIntent.getBroadcast(context, 4, dataIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_data_layout, dataPendingIntent);

        // Brightness
        Intent brightIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_BRIGHTNESS_STATE");
        PendingIntent brightPendingIntent = PendingIntent.getBroadcast(context, 5,
                brightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_brightness_layout, brightPendingIntent);

        // timeout
        Intent timeoutIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_TIMEOUT_STATE");
        PendingIntent timeoutPendingIntent = PendingIntent.getBroadcast(context, 7,
                timeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_timeout_layout, timeoutPendingIntent);

        // ringtone
        Intent ringtoneIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_UPDATE_RINGTONE_STATE");
        PendingIntent ringtonePendingIntent = PendingIntent.getBroadcast(context, 6,
                ringtoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_ringtone_layout, ringtonePendingIntent);

        // more
        Intent moreIntent = new Intent("com.lenovo.safe.powercenter.action.ACTION_WIDGET_SHOW_MORE");
        PendingIntent morePendingIntent = PendingIntent.getBroadcast(context, 8, moreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rViews.setOnClickPendingIntent(R.id.widget_shortcut_more, morePendingIntent);

        // Returned without any state applied. Callers must run the update methods before pushing,
        // or the widget shows layout defaults.
        return rViews;
    }

    private void updateBatteryView() {
        // The level picks the battery drawable through WidgetHelper.getLevelDrawableId, whether or
        // not the phone is charging.
        final int level = batteryMonitor.getLevel();
        final int drawableId = WidgetHelper.getLevelDrawableId(context, level);

        remoteViews.setImageViewResource(R.id.widget_level, drawableId);

        // While charging, the numeric level and its suffix are hidden and the charging sign is
        // shown. When not charging, the number is shown again and its text is refreshed.
        if (batteryMonitor.isCharging()) {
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

    private void updateBrightnessView() {
        int brightIconId = R.drawable.shortcut_brightness_min;
        // States 1 to 5 each pick an icon. State 1 keeps the minimum icon and black text, and
        // states 2 to 5 use blue text. Any other value keeps the minimum icon and leaves the text
        // colour unchanged.
        final int bState = modeSettings.getModeStateValue("brightness");
        if (bState == 1) { // 关闭
            remoteViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.black_settingtext));
        } else if (bState == 2) { // 30%
            remoteViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.blue_settingtext));
            brightIconId = R.drawable.shortcut_brightness_30percent;
        } else if (bState == 3) { // 60%
            remoteViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.blue_settingtext));
            brightIconId = R.drawable.shortcut_brightness_60percent;
        } else if (bState == 4) { // 最大
            remoteViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.blue_settingtext));
            brightIconId = R.drawable.shortcut_brightness_max;
        } else if (bState == 5) { // 自动
            remoteViews.setTextColor(R.id.widget_brightness_text, getResources().getColor(R.color.blue_settingtext));
            brightIconId = R.drawable.shortcut_brightness_auto;
        }

        remoteViews.setImageViewResource(R.id.widget_shortcut_brightness, brightIconId);
    }

    private void updateDataView() {
        // Reads the stored "data" mode and draws it. The data tap uses updateDataStateView
        // directly with the freshly computed state.
        int result = modeSettings.getModeStateValue("data");
        updateDataStateView(result);
    }
    /**
     * 更新data图标，文字
     */
    private void updateDataStateView(int dataStatus) {
        Log.d("common","updateDataStateView,data:"+dataStatus);
        // -1 and 0 both draw the off icons with black text. 1, 2 and 3 draw the on icons with blue
        // text and pick one of three shortcut images. Any other value leaves the data views
        // unchanged.
        switch (dataStatus) {
            case -1:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_off);
                remoteViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.shortcut_data_off);
                remoteViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.black_settingtext));
                break;

            case 0:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_off);
                remoteViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.shortcut_data_off);
                remoteViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.black_settingtext));
                break;

            case 1:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_on);
                remoteViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.shortcut_data_on);
                remoteViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.blue_settingtext));
                break;

            case 2:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_on);
                remoteViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.shortcut_data_on_1);
                remoteViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.blue_settingtext));
                break;

            case 3:
                remoteViews.setImageViewResource(R.id.widget_gprs, R.drawable.small_data_on);
                remoteViews.setImageViewResource(R.id.widget_shortcut_data, R.drawable.shortcut_data_on_2);
                remoteViews.setTextColor(R.id.widget_data_text, getResources().getColor(R.color.blue_settingtext));
                break;

        }
    }

    /**
     * 更新电池模块的续航时间
     */
    private void updateBatteryLifeView() {
        if (batteryMonitor.isCharging()) {
            // The label above the digits switches between the charging estimate and the remaining
            // time, depending on whether the phone is charging.
            remoteViews.setTextViewText(R.id.battery_life_type, getString(R.string.charging_estimate));
        } else {
            remoteViews.setTextViewText(R.id.battery_life_type, getString(R.string.battery_remain_time));
        }

        // Elements 0 and 1 of the stored remaining time are used. Element 0 is split into the
        // first two digits by splitDigits. splitTime derives the last two digits from both
        // elements.
        int[] elapsedTime = RemainTimeHelper.getRemainTimeFromPrefs(this);
        int remainTime = elapsedTime[0];
        
        int minute = elapsedTime[1];
        int[] remainTimeDigits = WidgetHelper.splitDigits(remainTime);
        int[] elapsedTimeDigits = WidgetHelper.splitTime(remainTime, minute);
        int remainTimeFirth = remainTimeDigits[0];
        int remainTimeSecond = remainTimeDigits[1];
        int remainTimeThird = elapsedTimeDigits[0];
        int remainTimeFourth = elapsedTimeDigits[1];
        // 电量低时使用低电量数字图片
        if (batteryMonitor.getLevel() <= 20) {
            // Each digit image is the zero drawable's id plus the digit. For example, digit 7 uses
            // widget2_low_digit_0 + 7, so the ten digit drawables must have consecutive ids. A
            // level of 20 or below picks the low set, and 21 picks the high set.
            remoteViews.setImageViewResource(R.id.battery_value_first, R.drawable.widget2_low_digit_0 + remainTimeFirth);
            remoteViews.setImageViewResource(R.id.battery_value_second, R.drawable.widget2_low_digit_0 + remainTimeSecond);
            remoteViews.setImageViewResource(R.id.battery_value_colon, R.drawable.widget2_low_digit_dian);
            remoteViews.setImageViewResource(R.id.battery_value_third, R.drawable.widget2_low_digit_0 + remainTimeThird);
            remoteViews.setImageViewResource(R.id.battery_value_fourth, R.drawable.widget2_low_digit_0 + remainTimeFourth);
        } else {
            remoteViews.setImageViewResource(R.id.battery_value_first, R.drawable.widget2_high_digit_0 + remainTimeFirth);
            remoteViews.setImageViewResource(R.id.battery_value_second, R.drawable.widget2_high_digit_0 + remainTimeSecond);
            remoteViews.setImageViewResource(R.id.battery_value_colon, R.drawable.widget2_high_digit_dian);
            remoteViews.setImageViewResource(R.id.battery_value_third, R.drawable.widget2_high_digit_0 + remainTimeThird);
            remoteViews.setImageViewResource(R.id.battery_value_fourth, R.drawable.widget2_high_digit_0 + remainTimeFourth);
        }
    }

    private void updateRingtoneView(int ringModel) {
        int rTextColor = R.color.blue_settingtext;
        // Ringer mode 0 gets black text and any other mode gets blue. The icon for every mode
        // comes from ShortcutIcons.soundShortcutIcon.
        if (ringModel == 0) {
            rTextColor = R.color.black_settingtext;
        }
        remoteViews.setTextColor(R.id.widget_ringtone_text, getResources().getColor(rTextColor));
        remoteViews.setImageViewResource(R.id.widget_shortcut_ringtone,
                ShortcutIcons.soundShortcutIcon(ringModel));
    }

    private void updateSimView() {
        // The SIM icons follow the "sim_state" flag in the "recordPrefs" preferences, not a live
        // telephony query. If the flag was never written, it defaults to false and the off icons
        // are shown.
        boolean simState = getSharedPreferences("recordPrefs",
                Context.MODE_PRIVATE).getBoolean("sim_state", false);
        if (simState) {
            remoteViews.setImageViewResource(R.id.widget_phone, R.drawable.small_phone_on);
            remoteViews.setImageViewResource(R.id.widget_message, R.drawable.small_message_on);
        } else {
            remoteViews.setImageViewResource(R.id.widget_phone, R.drawable.small_phone_off);
            remoteViews.setImageViewResource(R.id.widget_message, R.drawable.small_message_off);
        }
    }

    /**
     * 定时中心按钮
     */
    private void updateTimeoutView() {
        // Timeout state 1 gets black text and every other state blue.
        // ShortcutIcons.timeoutShortcutIcon maps the state to its icon.
        final int timeoutState = modeSettings.getModeStateValue("timeout");
        switch (timeoutState) { // 关闭
            case 1:
                remoteViews.setTextColor(R.id.widget_timeout_text, getResources().getColor(
                        R.color.black_settingtext));
                break;
            default:
                remoteViews.setTextColor(R.id.widget_timeout_text, getResources().getColor(
                        R.color.blue_settingtext));
                break;
        }

        final int timeoutIconId = ShortcutIcons.timeoutShortcutIcon(timeoutState);
        remoteViews.setImageViewResource(R.id.widget_shortcut_timeout, timeoutIconId);
    }

    /**
     * 无线网络按钮
     */
    private void updateWifiView() {
        // Uses the cached wifiEnabled flag. The same flag sets the text colour, the small status
        // icon and the shortcut icon together.
        if (wifiEnabled) {
            remoteViews.setTextColor(R.id.widget_wifi_text, getResources().getColor(R.color.blue_settingtext));
            remoteViews.setImageViewResource(R.id.widget_wifi, R.drawable.small_wifi_on);
            remoteViews.setImageViewResource(R.id.widget_shortcut_wifi, R.drawable.shortcut_wifi_on);
        } else {
            remoteViews.setTextColor(R.id.widget_wifi_text, getResources().getColor(R.color.black_settingtext));
            remoteViews.setImageViewResource(R.id.widget_wifi, R.drawable.small_wifi_off);
            remoteViews.setImageViewResource(R.id.widget_shortcut_wifi, R.drawable.shortcut_wifi_off);
        }
    }


    /**
     * Picks the opened or closed message. Both put the Wi-Fi label and the formatted time into the
     * string.
     */
    private void showWifiToast(boolean isWifi, String time) {
    	if (isWifi) {
            Toast.makeText(context,
                    context.getString(R.string.widget_shortcut_has_opened,
                            context.getString(R.string.prompt_wifi), time),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context,
                    context.getString(R.string.widget_shortcut_has_closed,
                            context.getString(R.string.prompt_wifi), time),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
