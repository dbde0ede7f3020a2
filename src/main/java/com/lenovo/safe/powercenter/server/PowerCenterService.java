/*
 * Runs as a foreground service that reacts to battery, screen, radio, call and settings changes
 * and turns them into power-saving actions. A single ScreenReceiver takes most system broadcasts,
 * and the alarms this class sets come back to it as broadcasts too. The six
 * SettingContentObservers post numbered messages to MainHandler, and the CallStateListener posts
 * to it as well. Work done at screen off (app clearing, wakelock release, the CPU step, stopping
 * brightness modulation) is undone at USER_PRESENT. When a call or a DownloadManager wakelock
 * blocks an action, it is parked as a flag in smartPrefs and replayed when the call ends or the
 * download completes. Timed mode switches use a start/stop alarm pair, and the low-power and
 * timing prompts share one overlay slot with a 20-second default.
 */
package com.lenovo.safe.powercenter.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorService;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.safe.powercenter.cpu.CpuFrequencyManager;
import com.lenovo.safe.powercenter.download.UpgradeManager;
import com.lenovo.safe.powercenter.endurance.BrightnessModulator;
import com.lenovo.safe.powercenter.endurance.ChargeTimeEstimator;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.endurance.EnduranceRecorder;
import com.lenovo.safe.powercenter.endurance.FrameworkHelper;
import com.lenovo.safe.powercenter.network.ScreenOffNetworkManager;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.settings.EventLogger;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.ui.SettingContentObserver;
import com.lenovo.safe.powercenter.util.AppClearTask;
import com.lenovo.safe.powercenter.util.BatteryNotifier;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerSavingManager;
import com.lenovo.safe.powercenter.util.PowerUtils;
import com.lenovo.safe.powercenter.wakelock.WakelockTools;
import com.lenovo.safe.powercenter.bubble.BubbleController;

import java.util.Timer;
import java.util.TimerTask;

public class PowerCenterService extends Service{
    /**
     * Static so other components can reach it through getBubbleController; it holds the instance
     * built in onCreate and is null before onCreate and after onDestroy.
     */
    private static BubbleController bubbleController = null;
    private final String smartRotationKey = "screen_smart_rotation";
    private ScreenOffNetworkManager networkController = null;
    private Context appContext;
    private SettingContentObserver rotateObserver;
    private AlarmManager alarmManager = null;
    private AppClearTask appCleaner = null;
    private SettingContentObserver brightnessModeObserver = null;
    private BrightnessModulator rootManager = null;
    private SettingContentObserver brightnessObserver = null;
    private ScreenReceiver screenReceiver = null;
    private ChargeTimeEstimator batteryStateHandler = null;
    private PendingIntent clearAppIntent = null;
    private Intent alarmMonitorIntent = null;
    /**
     * Pending 60-second wakelock release; it is set whenever switchClearWakelockAlarm schedules
     * one and is cleared only by cancelClearWakelockTask.
     */
    private PowerCenterService.WakelockTimerTask wakelockTask = null;
    /**
     * Cached result of CpuFrequencyManager.getCoreCount for isCpuStepOn; 0 means not read yet.
     */
    private int cpuCores = 0;
    private SettingContentObserver dataObserver = null;
    private PendingIntent disableNetworkIntent = null;
    private EnduranceCalculator stateRefresher = null;
    private EnduranceRecorder chargeNotifier = null;
    private PendingIntent stopModeAlarmIntent = null;
    private MainHandler handler = null;
    /**
     * True until the first BATTERY_CHANGED that reaches the low-power checks. That first pass only
     * tests whether the level is already at the threshold, and later passes look for a drop to it
     * or a crossing of it.
     */
    private boolean lowPowerPending = true;
    private DownloadReceiver downloadReceiver = null;
    /**
     * Single overlay slot shared by the low-power and timing dialogs. Each show method returns
     * early while it is set, so at most one of the two dialogs is on screen; messages 33 and 44
     * and DialogClickListener clear it.
     */
    private View lowPowerDialogView = null;
    private ModeSettings modeSettings = null;
    private BatteryNotifier notifier = null;
    private PackageAddRemovedReceiver packageReceiver = null;
    private PowerManager powerManager = null;
    private SharedPreferences recordPrefs = null;
    /**
     * Gates the screen-off work in ScreenReceiver; see ScreenState for the values.
     */
    private PowerCenterService.ScreenState screenState = null;
    /**
     * Last known mobile service state, seeded in onStartCommand; SERVICE_STATE compares against it
     * so that UPDATE_SIM_STATE goes out only on a change.
     */
    private boolean simStateOn;
    private View mainDialogView = null;
    private SharedPreferences smartPrefs = null;
    private PendingIntent startModeAlarmIntent = null;
    private TelephonyManager telephonyManager = null;
    private PowerCenterService.CallStateListener callStateListener = null;
    private SettingContentObserver timeoutObserver = null;
    private SettingContentObserver hapticObserver = null;
    /**
     * Last known Wi-Fi enabled state, seeded in onStartCommand; WIFI_STATE_CHANGED broadcasts
     * UPDATE_WIFI_STATE only when the new state differs from it.
     */
    private boolean wifiStateOn;
    /**
     * Set when the charge-complete notice is shown, so it appears at most once per connection;
     * ACTION_POWER_DISCONNECTED clears it.
     */
    private boolean modeTriggered = false;
    public static boolean smartRotationSupported = false;

    public PowerCenterService() {

    }

    public static BubbleController getBubbleController() {
        return bubbleController;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService callers get no binder; the service is driven only by
        // start commands, broadcasts and the static accessors.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logToLogcat("CenterService", "onCreate ");
        // Goes foreground first, under notification id 2007, before any other setup runs.
        this.startForeground(2007, BatteryNotifier.createLaunchNotification(this));
        this.appContext = this.getApplicationContext();
        this.networkController = new ScreenOffNetworkManager(this.appContext);
        this.screenState = new PowerCenterService.ScreenState();
        this.modeSettings = new ModeSettings(this);
        this.alarmManager = (AlarmManager)this.getSystemService("alarm");
        // Mode 0 is MODE_PRIVATE. smartPrefs holds the deferral flags call_delay_timing,
        // call_delay_low, stream_delay_timing and stream_delay_low plus dataSubscriberId;
        // recordPrefs holds app_factor_enable and sim_state.
        this.smartPrefs = this.getSharedPreferences("smartPrefs", 0);
        this.recordPrefs = this.getSharedPreferences("recordPrefs", 0);
        this.powerManager = FrameworkHelper.getPowerManager(this);
        this.telephonyManager = (TelephonyManager)this.getSystemService("phone");
        this.notifier = new BatteryNotifier(this.appContext);
        // Built with the no-argument Handler constructor on the thread running onCreate, so every
        // message and observer callback is handled on that looper. It must exist before the
        // observers below are created with it.
        this.handler = new MainHandler();
        this.batteryStateHandler = new ChargeTimeEstimator(this);
        this.stateRefresher = new EnduranceCalculator(this);
        this.chargeNotifier = new EnduranceRecorder(this);
        this.screenReceiver = new PowerCenterService.ScreenReceiver();
        // The setting is read with -1 as the default for when the key is absent.
        int filter = Settings.System.getInt(this.appContext.getContentResolver(), "screen_smart_rotation", -1);
        if(filter == -1) {
            smartRotationSupported = false;
        } else {
            smartRotationSupported = false;
        }

        // One receiver takes both platform broadcasts and this service's own alarm actions
        // (MODE_ALARM_*, CLEAR_APP, CLEAR_WAKELOCK, DISABLE_NETWORK), so the alarms set later only
        // take effect while this registration is live.
        BroadcastReceiver receiver = this.screenReceiver;
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("android.intent.action.BATTERY_CHANGED");
        filter1.addAction("android.intent.action.SCREEN_ON");
        filter1.addAction("android.intent.action.SCREEN_OFF");
        filter1.addAction("android.intent.action.USER_PRESENT");
        filter1.addAction("android.intent.action.LOCALE_CHANGED");
        filter1.addAction("com.lenovo.safe.powercenter.MODE_ALARM_BEGIN_TIMING");
        filter1.addAction("com.lenovo.safe.powercenter.MODE_ALARM_END_TIMING");
        filter1.addAction("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START");
        filter1.addAction("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP");
        filter1.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        filter1.addAction("android.intent.action.TIME_SET");
        filter1.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter1.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter1.addAction("com.lenovo.safe.powercenter.CLEAR_DOWN");
        filter1.addAction("com.lenovo.safe.powercenter.SILENT_DOWNLOAD");
        filter1.addAction("com.lenovo.safe.powercenter.SMART_REFRESH_UI");
        filter1.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
        filter1.addAction("android.location.PROVIDERS_CHANGED");
        filter1.addAction("android.intent.action.AIRPLANE_MODE");
        filter1.addAction("android.intent.action.DATA_DEFAULT_SIM");
        filter1.addAction("android.intent.action.SERVICE_STATE");
        filter1.addAction("com.lenovo.safe.powercenter.DISABLE_NETWORK");
        filter1.addAction("com.lenovo.safe.powercenter.CLEAR_APP");
        filter1.addAction("com.lenovo.safe.powercenter.CLEAR_WAKELOCK");
        filter1.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        filter1.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter1.addAction("com.lenovo.safe.powercenter.SCREEN_SAVER_CLOSED");
        filter1.addAction("android.net.wifi.STATE_CHANGE");
        filter1.addAction("action_screen_off_network_wifi");
        filter1.addAction("action_screen_off_network_gprs");
        this.registerReceiver(receiver, filter1);
        this.downloadReceiver = new PowerCenterService.DownloadReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.lenovo.safe.powercenter.action.DOWNLOAD_APP_FROM_SUS");
        // Registered through LocalBroadcastManager, so only senders in this process reach
        // DownloadReceiver.
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.downloadReceiver, intentFilter1);
        Uri dataUri = Settings.Secure.getUriFor("mobile_data");
        Uri brightnessUri = Settings.System.getUriFor("screen_brightness");
        Uri hapticUri = Settings.System.getUriFor("haptic_feedback_enabled");
        Uri rotateUri = Settings.System.getUriFor("accelerometer_rotation");
        Uri timeoutUri = Settings.System.getUriFor("screen_off_timeout");
        Uri timeoutUri2 = Settings.System.getUriFor("screen_brightness_mode");

        // rotateSmartUri is resolved only when smartRotationSupported is true; otherwise
        // rotateObserver watches accelerometer_rotation instead.
        Uri rotateSmartUri = null;
        if( smartRotationSupported )
            rotateSmartUri = Settings.System.getUriFor("screen_smart_rotation");

        // Each observer is built with handler and the MainHandler case number for its setting: 36
        // data, 31 brightness, 34 haptic, 35 rotation, 37 timeout and 32 brightness mode. Cases 31
        // and 32 share one branch.
        this.dataObserver = new SettingContentObserver(this.handler, 36);
        this.brightnessObserver = new SettingContentObserver(this.handler, 31);
        this.hapticObserver = new SettingContentObserver(this.handler, 34);
        this.rotateObserver = new SettingContentObserver(this.handler, 35);
        this.timeoutObserver = new SettingContentObserver(this.handler, 37);
        this.brightnessModeObserver = new SettingContentObserver(this.handler, 32);
        this.getContentResolver().registerContentObserver(dataUri, false, this.dataObserver);
        this.getContentResolver().registerContentObserver(brightnessUri, false, this.brightnessObserver);
        this.getContentResolver().registerContentObserver(hapticUri, false, this.hapticObserver);

        if( smartRotationSupported )
            this.getContentResolver().registerContentObserver( rotateSmartUri, false, this.rotateObserver);
        else
            this.getContentResolver().registerContentObserver(rotateUri, false, this.rotateObserver);

        this.getContentResolver().registerContentObserver(timeoutUri, false, this.timeoutObserver);
        // timeoutUri2 holds the screen_brightness_mode URI, which is why it is paired with
        // brightnessModeObserver.
        this.getContentResolver().registerContentObserver(timeoutUri2, false, this.brightnessModeObserver);
        this.packageReceiver = new PackageAddRemovedReceiver();
        this.registerReceiver(this.packageReceiver, PackageAddRemovedReceiver.createIntentFilter());
        this.callStateListener = new PowerCenterService.CallStateListener();
        // Both service-state and call-state events are requested, but CallStateListener overrides
        // only onCallStateChanged.
        this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);
        this.rootManager = new BrightnessModulator();
        // Brightness modulation runs only with root. It is stopped at screen off and started again
        // at USER_PRESENT.
        if(RootTools.isObtainRoot()) {
            this.rootManager.startModulation(this);
        }

        SettingUtils.enableSmartBrightness(this);
        // Re-armed on every creation, so the first battery change after a restart again runs the
        // at-threshold check.
        this.lowPowerPending = true;
        this.appCleaner = new AppClearTask(this.appContext);

        bubbleController = new BubbleController(this.appContext);
        // The shortcut bubble is shown only when it is not already showing and the shortcut
        // setting is on.
        if (!BubbleController.isBubbleShown() && this.modeSettings.isShortcutOn()) {
            bubbleController.showShortcutBubble();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver and listener is null-checked and then nulled, so a second teardown pass
        // does not unregister twice.
        if(this.screenReceiver != null) {
            this.unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }

        // The observers are unregistered without checks because onCreate always creates and
        // registers all six.
        this.getContentResolver().unregisterContentObserver(this.dataObserver);
        this.getContentResolver().unregisterContentObserver(this.brightnessObserver);
        this.getContentResolver().unregisterContentObserver(this.hapticObserver);
        this.getContentResolver().unregisterContentObserver(this.rotateObserver);
        this.getContentResolver().unregisterContentObserver(this.timeoutObserver);
        this.getContentResolver().unregisterContentObserver(this.brightnessModeObserver);
        if(this.downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if(this.packageReceiver != null) {
            this.unregisterReceiver(this.packageReceiver);
            this.packageReceiver = null;
        }

        if(this.callStateListener != null) {
            this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
            this.callStateListener = null;
        }

        // Pending timer tasks and alarms are cancelled so that no CLEAR_APP,
        // MODE_ALARM_TIMING_START or MODE_ALARM_TIMING_STOP broadcast arrives after the receiver
        // is gone.
        this.cancelClearWakelockTask();
        this.cancelModeAlarms();
        this.cancelClearAppAlarm();
        // BatteryMonitor is a process-wide singleton, so its state is reset here rather than
        // ending with the service.
        BatteryMonitor.getInstance().resetState();
        BatteryMonitor.reset();
        if(this.mainDialogView != null) {
            WindowHelper.removeOverlayView(this, this.mainDialogView);
            this.mainDialogView = null;
        }

        if(this.lowPowerDialogView != null) {
            WindowHelper.removeOverlayView(this, this.lowPowerDialogView);
            this.lowPowerDialogView = null;
        }

        if(this.appCleaner != null) {
            this.appCleaner.removeResultView(this.appContext);
        }

        // Stopped only when root is held and the modulator exists, which matches the condition
        // under which onCreate started it.
        if(RootTools.isObtainRoot() && this.rootManager != null) {
            this.rootManager.stopModulation(this);
            this.rootManager = null;
        }

        // The static reference is cleared after hiding, so getBubbleController returns null once
        // the service is gone.
        if (BubbleController.isBubbleShown() && this.modeSettings.isShortcutOn()) {
            bubbleController.hideShortcutBubble();
        }
        bubbleController = null;

        AppLog.logToLogcat("CenterService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is START_STICKY. A null intent arrives when the system restarts a sticky service, and
        // the refresh work is skipped in that case.
        int state = 1;
        if(intent == null) {
            return state;
        } else {
            // Seeds the Wi-Fi and mobile baselines that the WIFI_STATE_CHANGED and SERVICE_STATE
            // branches compare against.
            WifiManager wm = (WifiManager)this.getSystemService("wifi");
            this.wifiStateOn = wm.isWifiEnabled();
            this.simStateOn = this.modeSettings.isMobileServiceOn();
            // The timing-begin broadcast is requested whenever either mode alarm is missing, for
            // example on the first start, when both PendingIntents are still null.
            if(this.startModeAlarmIntent == null || this.stopModeAlarmIntent == null) {
                this.modeSettings.sendTimingBeginBroadcast();
            }

            // The ongoing notification is refreshed only once BatteryMonitor reports a nonzero
            // level.
            if(0 != BatteryMonitor.getInstance().getLevel()) {
                this.notifier.refreshOngoing();
            }

            // Flags 1 is passed to the base class in place of the received flags, and its return
            // value becomes the result.
            state = super.onStartCommand(intent, 1, startId);
            return state;
        }
    }

    /**
     * The screen-off CPU step (message 9) and its restore at unlock apply with the CPU smart
     * switch on, root obtained and more than one core; the core count is read once.
     */
    private boolean isCpuStepOn() {
        if(this.modeSettings.isCpuFreqSmartOn() && RootTools.isObtainRoot()) {
            // The core count is read on first use. If getCoreCount returns 0, it is read again on
            // every call.
            if(this.cpuCores == 0) {
                this.cpuCores = CpuFrequencyManager.getCoreCount();
            }
            return this.cpuCores > 1;
        }
        return false;
    }

    private void cancelClearAppAlarm() {
        if(this.clearAppIntent != null) {
            this.alarmManager.cancel(this.clearAppIntent);
            this.clearAppIntent = null;
        }
    }

    private void cancelClearWakelockTask() {
        if(this.wakelockTask != null) {
            this.wakelockTask.cancel();
            this.wakelockTask = null;
        }
    }

    /**
     * Cancels both timing alarms and also drops notification 2001; either PendingIntent may
     * already be null.
     */
    private void cancelModeAlarms() {
        if(this.startModeAlarmIntent != null) {
            this.alarmManager.cancel(this.startModeAlarmIntent);
            this.startModeAlarmIntent = null;
        }

        if(this.stopModeAlarmIntent != null) {
            this.alarmManager.cancel(this.stopModeAlarmIntent);
            this.stopModeAlarmIntent = null;
        }

        this.notifier.cancelNotification(2001);
    }

    /**
     * Used for the not-charging statuses 3, 4 and 5. The remaining time is always recomputed, but
     * the charge-stop steps run only when BatteryMonitor reports that charging has stopped.
     */
    private void handleBatteryStatus(int batteryStatus) {
        this.stateRefresher.updateRemainTime();
        if(BatteryMonitor.getInstance().hasStoppedCharging()) {
            // Resetting the plug type to 0 means the next charging intent with any nonzero plug
            // type counts as pluggedChanged in ScreenReceiver, so onChargeStart fires again.
            BatteryMonitor.getInstance().setPlugged(0);
            this.notifier.cancelNotification(2003);
            this.batteryStateHandler.onChargeStop(batteryStatus);
            ModeSettings.isUnsupported();
        }
    }

    /**
     * Fills the low-power dialog text with the configured threshold value from getLowPowerConfig.
     * Listener type 2 makes the positive button apply low-power mode.
     */
    private void showLowPowerDialog() {
        if(this.lowPowerDialogView == null) {
            PowerCenterService.DialogClickListener clickListener = new PowerCenterService.DialogClickListener(2);
            View view = ((LayoutInflater)this.getSystemService("layout_inflater")).inflate(R.layout.power_dialog, null);
            view.findViewById(R.id.power_dialog_positive_btn).setOnClickListener(clickListener);
            view.findViewById(R.id.power_dialog_negative_btn).setOnClickListener(clickListener);
            ModeSettings.LowPowerConfig config = (new ModeSettings(this)).getLowPowerConfig();
            String content = this.getString(R.string.dialog_low_text, new Object[]{Integer.valueOf(config.getValue())});
            TextView textView = (TextView)view.findViewById(R.id.power_dialog_notify);
            textView.setText(content);
            this.lowPowerDialogView = view;
            WindowHelper.addOverlayView(this, this.lowPowerDialogView);
        }
    }

    /**
     * The wakelock release is scheduled only when the wakelock smart switch is on and root is
     * held; otherwise nothing happens.
     */
    private void scheduleWakelockClear() {
        boolean isSwichOn = this.modeSettings.isWakelockSmartOn();
        AppLog.logToLogcat("CenterService", "clear wakelock status: " + isSwichOn);
        boolean isRooted = RootTools.isObtainRoot();
        if(isSwichOn && isRooted) {
            this.switchClearWakelockAlarm(true);
        }
    }

    /**
     * Type 0 is RTC_WAKEUP. The fire time is now plus getMillisUntilSchedule(this, 1), and the
     * broadcast arrives as MODE_ALARM_TIMING_STOP. Request code 0 is shared with the other alarms
     * here, but the distinct actions keep the PendingIntents apart.
     */
    private void scheduleModeStopAlarm() {
        Intent intent = new Intent("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP");
        this.stopModeAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        long millisUntilSchedule = RemainTimeHelper.getMillisUntilSchedule(this, 1);
        this.alarmManager.set(0, System.currentTimeMillis() + millisUntilSchedule, this.stopModeAlarmIntent);
    }

    /**
     * With startModeNow the start alarm fires 1000 ms from now. Otherwise it fires at now plus
     * getMillisUntilSchedule(this, 0). In both cases it delivers MODE_ALARM_TIMING_START.
     */
    private void scheduleModeAlarm(boolean startModeNow) {
        Intent intent = new Intent("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START");
        this.startModeAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        long triggerTime = 1000L;
        if(!startModeNow) {
            triggerTime = RemainTimeHelper.getMillisUntilSchedule(this, 0);
        }

        this.alarmManager.set(0, System.currentTimeMillis() + triggerTime, this.startModeAlarmIntent);
        this.notifier.cancelNotification(2001);
    }

    /**
     * Uses the same overlay slot as the low-power dialog. Listener type 1 runs finishTimingMode on
     * the positive button and reschedules the start alarm on the negative one.
     */
    private void showTimingDialog() {
        if(this.lowPowerDialogView == null) {
            PowerCenterService.DialogClickListener clickListener = new PowerCenterService.DialogClickListener(1);
            View view = ((LayoutInflater)this.getSystemService("layout_inflater")).inflate(R.layout.power_dialog, null);
            view.findViewById(R.id.power_dialog_positive_btn).setOnClickListener(clickListener);
            view.findViewById(R.id.power_dialog_negative_btn).setOnClickListener(clickListener);
            String content = this.getString(R.string.dialog_timing_text);
            TextView textView = (TextView)view.findViewById(R.id.power_dialog_notify);
            textView.setText(content);
            this.lowPowerDialogView = view;
            WindowHelper.addOverlayView(this, this.lowPowerDialogView);
        }
    }

    /**
     * Backs up the current modes before switching so that MODE_ALARM_TIMING_STOP can restore them.
     * It then arms the stop alarm and redraws the ongoing notification.
     */
    private void finishTimingMode() {
        this.modeSettings.backupModes();
        ModeSettings.TimingConfig config = this.modeSettings.getTimingConfig();
        int deliverMode = config.mode();
        // Timing mode 5 is never passed to applyMode; for it, notification 2001 is cancelled 5
        // seconds later through message 1212.
        if(5 != deliverMode) {
            this.modeSettings.applyMode(deliverMode);
        }

        this.scheduleModeStopAlarm();
        this.notifier.refreshOngoing();
        if(5 == this.modeSettings.getTimingConfig().mode()) {
            this.handler.sendEmptyMessageDelayed(1212, 5000L);
        }

        AnalyticsReporter.getInstance().trackStartNightMode();
    }

    /**
     * When enabled, CLEAR_APP fires 20000 ms later, and ScreenReceiver then calls
     * appCleaner.startClean.
     */
    private void switchClearAppAlarm(boolean isEnableAlarm) {
        if(isEnableAlarm) {
            long triggerAtMillis = 20000L;
            Intent intent = new Intent("com.lenovo.safe.powercenter.CLEAR_APP");
            this.clearAppIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            this.alarmManager.set(0, System.currentTimeMillis() + triggerAtMillis, this.clearAppIntent);
        } else {
            this.cancelClearAppAlarm();
        }

    }

    /**
     * The started intent is kept in alarmMonitorIntent so that a later disable can stop that
     * service; disabling with no saved intent does nothing.
     */
    private void switchClearAlarmService(boolean isEnableAlarm) {
        AppLog.logToLogcat("CenterService", "switchClearAlarm    isEnable = " + isEnableAlarm);
        if(isEnableAlarm) {
            this.alarmMonitorIntent = new Intent(this.appContext, AlarmMonitorService.class);
            this.startService(this.alarmMonitorIntent);
        } else if(this.alarmMonitorIntent != null) {
            this.stopService(this.alarmMonitorIntent);
            this.alarmMonitorIntent = null;
        }

    }

    /**
     * Each enable creates a new Timer and runs WakelockTimerTask once after 60000 ms. The task is
     * stored so that USER_PRESENT or onDestroy can cancel it.
     */
    private void switchClearWakelockAlarm(boolean isEnableAlarm) {
        AppLog.logToLogcat("CenterService", "switchClearWakelockAlarm    isEnable = " + isEnableAlarm);
        if(isEnableAlarm) {
            long delay = 60000L;
            Timer timer = new Timer();
            this.wakelockTask = new PowerCenterService.WakelockTimerTask();
            timer.schedule(this.wakelockTask, delay);
        } else {
            this.cancelClearWakelockTask();
        }

    }

    /**
     * Call state 1 is ringing and 2 is off-hook. An action is deferred only when a call is active
     * and timing mode equals 1. With the screen on and the flag set, the dialog is shown and
     * message 44 applies low-power mode after 20 s if the dialog is still up. With the screen off,
     * a DownloadManager wakelock parks stream_delay_low, and a deferring call parks
     * call_delay_low. Otherwise low-power mode is applied at once.
     */
    private void handleLowPowerState(boolean isSwichWhenScreenOn ) {
        if(this.powerManager.isScreenOn()) {
            if(isSwichWhenScreenOn) {
                if(WakelockTools.isDownloadManagerHolding(this)) {
                    this.showLowPowerDialog();
                    this.handler.sendEmptyMessageDelayed(44, 20000L);
                } else if(this.telephonyManager.getCallState() != 2 && this.telephonyManager.getCallState() != 1 || this.modeSettings.getTimingConfig().mode() != 1) {
                    this.showLowPowerDialog();
                    this.handler.sendEmptyMessageDelayed(44, 20000L);
                } else {
                    PrefsUtil.putInts(this.smartPrefs.edit(), new String[]{"call_delay_low"}, new int[]{1});
                }
            }
        } else if(WakelockTools.isDownloadManagerHolding(this)) {
            PrefsUtil.putInt(this.smartPrefs.edit(), "stream_delay_low", 1);
        } else if(this.telephonyManager.getCallState() != 2 && this.telephonyManager.getCallState() != 1 || this.modeSettings.getTimingConfig().mode() != 1) {
            this.modeSettings.applyLowPowerMode(true);
        } else {
            PrefsUtil.putInts(this.smartPrefs.edit(), new String[]{"call_delay_low"}, new int[]{1});
        }

    }

    /**
     * Runs on the looper that onCreate ran on. It receives the observer codes 31 to 37, the dialog
     * timeouts 33 and 44, the deferred replays 14 and 15, the notification cancels 1, 2, 3 and
     * 1212, the CPU step 9 and the upgrade check 2000.
     */
    private final class MainHandler extends Handler {
        private MainHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            // Every message, including unknown codes, first recomputes the remaining time.
            PowerCenterService.this.stateRefresher.updateRemainTime();
            switch(msg.what) {
            case 1:
                PowerCenterService.this.notifier.cancelNotification(2003);
                break;
            case 2:
                PowerCenterService.this.notifier.cancelNotification(2002);
                break;
            case 3:
                PowerCenterService.this.notifier.cancelNotification(2005);
                break;
            // Posted 20 s after screen off and removed at USER_PRESENT, so the step is skipped
            // when the user unlocks within that window. The work runs on a new thread rather than
            // on the handler's looper.
            case 9:
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        PowerCenterService callctx = PowerCenterService.this;
                        if(callctx != null) {
                            String platform = CpuFrequencyManager.getScalingDriver();
                            // Only scaling drivers that pass isMsmPlatform or isExynosPlatform are
                            // stepped; any other driver is just logged.
                            if(!CpuFrequencyManager.isMsmPlatform(platform) && !CpuFrequencyManager.isExynosPlatform(platform)) {
                                AppLog.logToLogcat("CpuFMStrategy", "modulate cpu  dont support  platform = " + platform);
                            } else {
                                boolean isSamsung = CpuFrequencyManager.isExynosPlatform(platform);
                                // Frequency files count as usable if they are already writable or
                                // if grantFrequencyWriteAccess succeeds; when both fail, the step
                                // stops after a log line.
                                boolean setScalingFailed = !CpuFrequencyManager.isCpufreqWritable(callctx, isSamsung)
                                        && !CpuFrequencyManager.grantFrequencyWriteAccess(callctx, isSamsung);

                                if(setScalingFailed) {
                                    AppLog.logToLogcat("CpuFMStrategy", "modulate  cpu  setScalingFileRoot  failed");
                                } else if(!isSamsung) {
                                    // On the non-isSamsung path, min and max are both pinned to
                                    // the middle index.
                                    int curCpuFreq = CpuFrequencyManager.getMiddleIndex();
                                    CpuFrequencyManager.setFrequencyRangeForPlatform(callctx, platform, curCpuFreq, curCpuFreq);
                                } else {
                                    // On the isSamsung path, the current governor is saved in
                                    // ModeSettings so that USER_PRESENT can restore it. The
                                    // governor is switched to userspace unless it already is, and
                                    // only then pinned to getIndexOneFifth. An empty governor
                                    // string aborts the step.
                                    String curFreqMode = CpuFrequencyManager.getScalingGovernor();
                                    if(TextUtils.isEmpty(curFreqMode)) {
                                        AppLog.logToLogcat("CpuFMStrategy", "modulate cpu   samsung  failed to get curFreqMode ");
                                    } else {
                                        (new ModeSettings(callctx)).setCpuScalingDriver(curFreqMode);
                                        boolean setFreqModeFailed = !"userspace".equals(curFreqMode) && !CpuFrequencyManager.setScalingGovernor(callctx, "userspace");
                                        if(setFreqModeFailed) {
                                            AppLog.logToLogcat("CpuFMStrategy", "modulate cpu  samsung  setFreqMode  failed");
                                        } else {
                                            int curCpuFreq = CpuFrequencyManager.getIndexOneFifth();
                                            CpuFrequencyManager.setFrequencyRangeForPlatform(callctx, platform, curCpuFreq, curCpuFreq);
                                        }
                                    }
                                }
                            }

                        } else {
                            throw new IllegalArgumentException();
                        }
                    }
                })).start();
                break;
            // Replays a timing switch that was deferred by a call; it runs only if the timing
            // range is still active when the call ends.
            case 14:
                if(PowerCenterService.this.modeSettings.isTimingRangeActive()) {
                    PowerCenterService.this.finishTimingMode();
                }
                break;
            // Replays a low-power switch that was deferred by a call, re-checking
            // shouldEnterLowPower first.
            case 15:
                if(PowerCenterService.this.modeSettings.shouldEnterLowPower()) {
                    PowerCenterService.this.modeSettings.applyLowPowerMode(true);
                }
                break;
            case 31:
            case 32:
                PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE"));
                PowerCenterService.this.notifier.refreshOngoing();
                break;
            // Timing dialog left unanswered for 20 s: the timing mode is applied as if accepted.
            // If the dialog was already dismissed, the view is null and nothing happens.
            case 33:
                if(PowerCenterService.this.lowPowerDialogView != null) {
                    PowerCenterService.this.finishTimingMode();
                    WindowHelper.removeOverlayView(PowerCenterService.this, PowerCenterService.this.lowPowerDialogView);
                    PowerCenterService.this.lowPowerDialogView = null;
                }
                break;
            case 34:
                PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE"));
                PowerCenterService.this.notifier.refreshOngoing();
                break;
            case 35:
                PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE"));
                PowerCenterService.this.notifier.refreshOngoing();
                break;
            case 36:
                PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_DATA_STATE"));
                PowerCenterService.this.notifier.refreshOngoing();
                break;
            case 37:
                PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE"));
                PowerCenterService.this.notifier.refreshOngoing();
                break;
            // Low-power dialog left unanswered for 20 s: low-power mode is applied and the overlay
            // is removed; it does nothing once the slot is empty.
            case 44:
                if(PowerCenterService.this.lowPowerDialogView != null) {
                    PowerCenterService.this.modeSettings.applyLowPowerMode(true);
                    WindowHelper.removeOverlayView(PowerCenterService.this, PowerCenterService.this.lowPowerDialogView);
                    PowerCenterService.this.lowPowerDialogView = null;
                }
                break;
            case 1212:
                PowerCenterService.this.notifier.cancelNotification(2001);
                break;
            // Posted 20 s after a Wi-Fi connection. The upgrade check runs only if Wi-Fi is still
            // connected and no upgrade is in progress.
            case 2000:
                if(PowerUtils.isWifiConnected(PowerCenterService.this.appContext) && !UpgradeManager.isUpgrading()) {
                    UpgradeManager.checkUpgrade(PowerCenterService.this.appContext, 2);
                }
                break;
            default:
                break;
            }

        }
    }

    /**
     * Starts at 1. SCREEN_OFF does its work only while the value is not 0 and then sets 0;
     * USER_PRESENT sets 1 and SCREEN_ON sets 0. For example: off runs the work (0), on without
     * unlock keeps 0, a second off skips the backup and clearing steps, and unlock sets 1 again.
     */
    private final class ScreenState {
        private int screenState;

        private ScreenState() {
            this.screenState = 1;
        }

        public final boolean isScreenOn() {
            return this.screenState == 0;
        }

        public final void setScreenState(int state) {
            this.screenState = state;
        }
    }

    private final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public final void onCallStateChanged(int state, String activityname) {
            // State 0 is idle and 1 is ringing. On idle each parked call flag is cleared before
            // its replay message (14 or 15) is sent, so a later idle event does not replay it
            // twice.
            switch(state) {
                case 0:
                    int inCall = PowerCenterService.this.smartPrefs.getInt("call_delay_timing", 0);
                    int lowState = PowerCenterService.this.smartPrefs.getInt("call_delay_low", 0);
                    if(inCall == 1) {
                        PrefsUtil.putInt(PowerCenterService.this.smartPrefs.edit(), "call_delay_timing", 0);
                        PowerCenterService.this.handler.sendEmptyMessage(14);
                    }

                    if(lowState == 1) {
                        PrefsUtil.putInts(PowerCenterService.this.smartPrefs.edit(), new String[]{"call_delay_low"}, new int[]{0});
                        PowerCenterService.this.handler.sendEmptyMessage(15);
                    }
                    break;
                case 1:
                    // An incoming call removes the clean-result view, but only when the screen-off
                    // clean notice is enabled.
                    if(PowerCenterService.this.modeSettings.isScreenOffCleanNoticeOn() && PowerCenterService.this.appCleaner != null) {
                        PowerCenterService.this.appCleaner.removeResultView(PowerCenterService.this.appContext);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Dispatches on the action string. Battery and screen transitions carry most of the logic; the
     * radio, GPS, sync and airplane-mode actions mostly recompute the remaining time, send an
     * UPDATE_* broadcast and redraw the ongoing notification.
     */
    private final class ScreenReceiver extends BroadcastReceiver {
        private ScreenReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("android.intent.action.BATTERY_CHANGED".equals(action)) {
                BatteryMonitor monitor = BatteryMonitor.getInstance();
                int oldLevel = monitor.getLevel();
                int newLevel;
                // The charge counter is preferred when available; otherwise the level extra is
                // used, falling back to the stored level so that a missing extra reads as no
                // change.
                if(monitor.isChargeCounterAvailable()) {
                    newLevel = BatteryMonitor.readChargeCounter();
                } else {
                    newLevel = intent.getIntExtra("level", oldLevel);
                }

                // Status 2 is charging. A missing status extra gives 1, which falls into none of
                // the handled cases below.
                int newBatteryStatus = intent.getIntExtra("status", 1);
                boolean plugged = newBatteryStatus == 2;
                int pluggedType = 0;
                boolean pluggedChanged = false;
                if(plugged) {
                    pluggedType = intent.getIntExtra("plugged", 0);
                    // A plug type of 0 is ignored, so a charging intent without a plug extra never
                    // counts as a plug change.
                    if(pluggedType != 0 && pluggedType != monitor.getPlugged()) {
                        monitor.setPlugged(pluggedType);
                        pluggedChanged = true;
                    }
                }

                // The intent is ignored entirely, low-power checks included, when the level and
                // status match the stored values and the plug type did not change. For example, 57
                // going to 58 with the same status is processed, while a repeated 58 is skipped.
                boolean unchanged = monitor.getLevel() == newLevel && monitor.getStatus() == newBatteryStatus;
                if(pluggedChanged || !unchanged) {
                    // The stored level is left unchanged when
                    // BatteryMonitor.isFullAtLevel(newLevel) holds; the status is stored either
                    // way.
                    if(!monitor.isFullAtLevel(newLevel)) {
                        monitor.setLevel(newLevel);
                    }

                    monitor.setStatus(newBatteryStatus);
                    int batteryLevel = monitor.getLevel();
                    EnduranceRecorder.batteryLevel = batteryLevel;
                    PowerCenterService.this.batteryStateHandler.updateBatteryStatus(batteryLevel, intent.getIntExtra("voltage", 0));
                    if(plugged) {
                        // Charge-start handling runs on a new plug type or when BatteryMonitor
                        // reports that charging has started. Notification 2003 is cancelled 2 s
                        // later through message 1.
                        if(pluggedChanged || BatteryMonitor.getInstance().hasStartedCharging()) {
                            ModeSettings.isUnsupported();
                            PowerCenterService.this.batteryStateHandler.onChargeStart(pluggedType);
                            PowerCenterService.this.handler.sendEmptyMessageDelayed(1, 2000L);
                            AnalyticsReporter.getInstance().trackStartCharging();
                        }

                        PowerCenterService.this.batteryStateHandler.onLevelChanged();
                        PowerCenterService.this.chargeNotifier.stopConsumeTracking();
                    } else {
                        // Status 3 and 4 (discharging, not charging) start consumption tracking.
                        // Status 5 (full) ends it and shows the charge-complete notice once per
                        // connection, cancelling notification 2002 2 s later.
                        switch(newBatteryStatus) {
                        case 3:
                        case 4:
                            PowerCenterService.this.handleBatteryStatus(newBatteryStatus);
                            PowerCenterService.this.chargeNotifier.startConsumeTracking();
                            PowerCenterService.this.chargeNotifier.updateBatteryRecord();
                            break;
                        case 5:
                            PowerCenterService.this.batteryStateHandler.onLevelChanged();
                            PowerCenterService.this.handleBatteryStatus(newBatteryStatus);
                            if(BatteryMonitor.getInstance().isFull() && !PowerCenterService.this.modeTriggered) {
                                PowerCenterService.this.modeTriggered = true;
                                PowerCenterService.this.notifier.showChargingCompleted(PowerCenterService.this.appContext);
                                PowerCenterService.this.handler.sendEmptyMessageDelayed(2, 2000L);
                                PowerCenterService.this.batteryStateHandler.onChargeFull();
                            }

                            PowerCenterService.this.chargeNotifier.stopConsumeTracking();
                            break;
                        default:
                            break;
                        }
                    }

                    // Everything from here on runs for every processed battery change, whichever
                    // status branch was taken above.
                    PrefsUtil.putInt(PowerCenterService.this.recordPrefs.edit(), "app_factor_enable", 1);
                    PowerCenterService.this.notifier.refreshOngoing();
                    PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_BATTERY_STATE"));
                    ModeSettings.LowPowerConfig config = PowerCenterService.this.modeSettings.getLowPowerConfig();
                    int changed = config.getValue();
                    int nextMode = config.getMode();
                    boolean popupAlert = false;
                    // The low-power logic runs only when the smart setting switch is on and the
                    // low-power dialog setting allows it; otherwise it logs and returns.
                    if(!PowerCenterService.this.modeSettings.isSmartSettingOn()) {
                        AppLog.logToLogcat("CenterService", "mModeSettings.getSmartSettingCtrlSwitch is false,return, dont pop up low powerlog");
                    } else {
                        if(!PowerCenterService.this.modeSettings.isLowerPowerShown()) {
                            AppLog.logToLogcat("CenterService", "mModeSettings.getLowerPowerAlertDialog is false,return, dont pop up low powerlog");
                            return;
                        }

                        // The first processed change consumes lowPowerPending and fires when the
                        // level is already at the threshold and the current mode differs from the
                        // low-power mode. popupAlert then skips the drop and cross checks for this
                        // intent.
                        if(PowerCenterService.this.lowPowerPending) {
                            PowerCenterService.this.lowPowerPending = false;
                            if(ModeSettings.isLowPowerLevelReached(changed) && nextMode != PowerCenterService.this.modeSettings.getCurrentMode()) {
                                if(PowerCenterService.this.modeSettings.isLowPowerSmartOn()) {
                                    PowerCenterService.this.handleLowPowerState(true);
                                }
                                popupAlert = true;
                            }
                        }

                        if(popupAlert) {
                            AppLog.logToLogcat("CenterService", "isMeetPowerLowOnceStarted activated");
                        } else {
                            // Inside the threshold, a drop to the value prompts with the dialog
                            // (handleLowPowerState(true)). A crossing below it applies low-power
                            // mode without a prompt (false). Both require the low-power smart
                            // switch to be on and the current mode to differ from the target mode.
                            if(ModeSettings.isLowPowerLevelReached(changed)) {
                                int state = PowerCenterService.this.modeSettings.getCurrentMode();
                                BatteryMonitor lowMonitor = BatteryMonitor.getInstance();
                                if(lowMonitor.hasDroppedTo(changed) && state != nextMode) {
                                    AppLog.logToLogcat("CenterService", "isNotifyAtLowPoint  activated");
                                    if(PowerCenterService.this.modeSettings.isLowPowerSmartOn()) {
                                        PowerCenterService.this.handleLowPowerState(true);
                                    }
                                } else if(lowMonitor.hasCrossedLevel(changed) && state != nextMode
                                        && PowerCenterService.this.modeSettings.isLowPowerSmartOn()) {
                                    AppLog.logToLogcat("CenterService", "isNotifyBelowLower  activated");
                                    PowerCenterService.this.handleLowPowerState(false);
                                }
                            } else {
                                BatteryMonitor riseMonitor = BatteryMonitor.getInstance();
                                // Above the threshold, a rise to the threshold plus 10 (for
                                // example 20 becomes 30) cancels notification 2001 and calls
                                // applyNightMode.
                                int bt = changed+10;
                                if(riseMonitor.hasRoseTo(bt)) {
                                    PowerCenterService.this.notifier.cancelNotification(2001);
                                    PowerCenterService.this.modeSettings.applyNightMode();
                                }
                            }
                        }
                    }
                }
            } else if("android.intent.action.SCREEN_OFF".equals(action)) {
                AppLog.logToLogcat("CenterService", "ActionScreenOff");
                // Screen-off work runs only while screenState is not 0; see ScreenState.
                if(!PowerCenterService.this.screenState.isScreenOn()) {
                    PowerCenterService.this.screenState.setScreenState(0);
                    AppLog.logToLogcat("CenterService", "operateScreenOff");
                    // Network states and modes are backed up before the clearing steps change
                    // anything.
                    PowerCenterService.this.modeSettings.backupNetworkStates();
                    PowerCenterService.this.modeSettings.backupModes();
                    boolean clearAppOn = PowerCenterService.this.modeSettings.isClearAppSmartOn();
                    AppLog.logToLogcat("CenterService", "clear app clear switchon status: " + clearAppOn);
                    if(clearAppOn) {
                        PowerCenterService.this.switchClearAppAlarm(true);
                    }

                    PowerCenterService.this.scheduleWakelockClear();
                    boolean alarmOn = PowerCenterService.this.modeSettings.isAlarmSmartOn();
                    AppLog.logToLogcat("CenterService", "clear ALARM switchon status: " + alarmOn);
                    if(alarmOn) {
                        PowerCenterService.this.switchClearAlarmService(true);
                    }

                    if(RootTools.isObtainRoot()) {
                        PowerCenterService.this.rootManager.stopModulation(PowerCenterService.this);
                    }

                    // The CPU step is delayed by 20 s so that a quick unlock can remove message 9
                    // before it runs.
                    if(PowerCenterService.this.isCpuStepOn()) {
                        PowerCenterService.this.handler.sendEmptyMessageDelayed(9, 20000L);
                    }

                    SettingUtils.disableSmartBrightness(PowerCenterService.this);
                }

                // Screen-lock network handling runs on every SCREEN_OFF, even when the screen-off
                // work above was skipped.
                if(PowerCenterService.this.modeSettings.isScreenLockNetSmartOn()) {
                    PowerCenterService.this.networkController.onScreenLock();
                }
            } else if("android.intent.action.SCREEN_ON".equals(action)) {
                AppLog.logToLogcat("CenterService", "ActionScreenOn");
                // This sets 0, the same value SCREEN_OFF sets, so the screen-off work only runs
                // again after USER_PRESENT.
                PowerCenterService.this.screenState.setScreenState(0);
                ModeSettings.isUnsupported();
                if(PowerCenterService.this.modeSettings.isScreenLockNetSmartOn()) {
                    PowerCenterService.this.networkController.cancelScreenOffAlarms();
                }

                // Each enabled Wi-Fi, Bluetooth or GPS saver starts its monitor and checks the
                // radio at once when the screen comes on.
                boolean isCurWifiSaveChecked = PowerCenterService.this.modeSettings.isWifiSaveSmartOn();
                if(isCurWifiSaveChecked) {
                    PowerSavingManager.getInstance().startWifiMonitor(PowerCenterService.this.appContext);
                    PowerSavingManager.getInstance().checkWifi();
                }

                boolean isCurBTchecked = PowerCenterService.this.modeSettings.isBtSmartOn();
                if(isCurBTchecked) {
                    PowerSavingManager.getInstance().startBluetoothMonitor(PowerCenterService.this.appContext);
                    PowerSavingManager.getInstance().checkBluetooth();
                }

                boolean isCurGPSchecked = PowerCenterService.this.modeSettings.isGpsSmartOn();
                if(isCurGPSchecked) {
                    PowerSavingManager.getInstance().startGpsMonitor(PowerCenterService.this.appContext);
                    PowerSavingManager.getInstance().checkGps();
                }
            } else if("android.intent.action.USER_PRESENT".equals(action)) {
                AppLog.logToLogcat("CenterService", "ActionUserPresent");
                // Unlock re-arms the screen-off work and restarts brightness modulation and smart
                // brightness.
                PowerCenterService.this.screenState.setScreenState(1);
                AppLog.logToLogcat("CenterService", "operateScreenOn");
                if(RootTools.isObtainRoot()) {
                    PowerCenterService.this.rootManager.startModulation(PowerCenterService.this);
                }

                SettingUtils.enableSmartBrightness(PowerCenterService.this);
                // With the smart setting on, the pending wakelock task, the alarm monitor service
                // and the clear-app alarm are cancelled, and the result of any clean is shown.
                if(PowerCenterService.this.modeSettings.isSmartSettingOn()) {
                    PowerCenterService.this.modeSettings.isNetworkDisableOn();
                    PowerCenterService.this.switchClearWakelockAlarm(false);
                    PowerCenterService.this.switchClearAlarmService(false);
                    PowerCenterService.this.switchClearAppAlarm(false);
                    AppLog.logToLogcat("CenterService", "prepare to show clean result");
                    PowerCenterService.this.appCleaner.showCleanResult(PowerCenterService.this.appContext);
                }

                boolean restoreCpu = PowerCenterService.this.isCpuStepOn();

                if(restoreCpu) {
                    // The pending step is removed first so that a restore started within the 20 s
                    // window is not followed by a late step.
                    PowerCenterService.this.handler.removeMessages(9);
                    (new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            PowerCenterService callctx = PowerCenterService.this;
                            if(callctx == null) {
                                throw new IllegalArgumentException();
                            }
                            String platform = CpuFrequencyManager.getScalingDriver();
                            if(CpuFrequencyManager.isMsmPlatform(platform) || CpuFrequencyManager.isExynosPlatform(platform)) {
                                boolean isSamsung = CpuFrequencyManager.isExynosPlatform(platform);
                                boolean setScalingFailed = !CpuFrequencyManager.isCpufreqWritable(callctx, isSamsung)
                                        && !CpuFrequencyManager.grantFrequencyWriteAccess(callctx, isSamsung);
                                if(setScalingFailed) {
                                    AppLog.logToLogcat("CpuFMStrategy", "modulate  cpu  setScalingFileRoot  failed");
                                } else {
                                    // The restore widens the range to getLastIndex and
                                    // getZeroFrequencyFlag, undoing the pinned min and max.
                                    CpuFrequencyManager.setFrequencyRangeForPlatform(callctx, platform, CpuFrequencyManager.getLastIndex(),
                                            CpuFrequencyManager.getZeroFrequencyFlag());
                                    // On the isSamsung path the saved governor is put back and
                                    // then cleared. An empty saved value means no step changed the
                                    // governor, so nothing is restored.
                                    if(isSamsung) {
                                        ModeSettings settings = new ModeSettings(callctx);
                                        String preFreqMode = settings.getCpuScalingDriver();
                                        if(!TextUtils.isEmpty(preFreqMode)) {
                                            AppLog.logToLogcat("CpuFMStrategy",
                                                    "restoreCpu  setFreqMode   isSucess = "
                                                    + CpuFrequencyManager.setScalingGovernor(callctx, preFreqMode) + " preFreqMode = " + preFreqMode);
                                            settings.setCpuScalingDriver(null);
                                        }
                                    }
                                }
                            }
                        }
                    })).start();
                }

                // Screen-lock network changes made at SCREEN_OFF are reversed after unlock.
                if(PowerCenterService.this.modeSettings.isScreenLockNetSmartOn()) {
                    PowerCenterService.this.networkController.recoverNetworkStatus();
                }
            } else if("action_screen_off_network_wifi".equals(action)) {
                if(PowerCenterService.this.modeSettings.isScreenLockNetSmartOn()) {
                    PowerCenterService.this.networkController.onWifiAlarm(intent);
                }
            } else if("action_screen_off_network_gprs".equals(action)) {
                if(PowerCenterService.this.modeSettings.isScreenLockNetSmartOn()) {
                    PowerCenterService.this.networkController.onGprsAlarm(intent);
                }
            } else if("com.lenovo.safe.powercenter.MODE_ALARM_BEGIN_TIMING".equals(action)) {
                // sameMode with no active window means the timing period is over, so the alarms
                // are cancelled and the backed-up mode restored. A differing mode inside the
                // window starts in about 1 s. Every other case schedules the next window start,
                // and sameMode inside the window also arms the stop alarm.
                ModeSettings.TimingConfig config = PowerCenterService.this.modeSettings.getTimingConfig();
                boolean timingActive = EnduranceCalculator.isWithinTimeWindow(config);
                boolean sameMode = PowerCenterService.this.modeSettings.getCurrentMode() == config.mode();
                if(sameMode && !timingActive) {
                    PowerCenterService.this.cancelModeAlarms();
                    PowerCenterService.this.modeSettings.restoreBackupMode();
                }

                PowerCenterService.this.scheduleModeAlarm(!sameMode && timingActive);
                if(sameMode && timingActive) {
                    PowerCenterService.this.scheduleModeStopAlarm();
                }
            } else if("com.lenovo.safe.powercenter.MODE_ALARM_END_TIMING".equals(action)) {
                PowerCenterService.this.cancelModeAlarms();
            } else if("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_START".equals(action)) {
                // The start alarm re-checks the night timing switch and the time window, so an
                // alarm arriving after the window has passed does nothing.
                if(PowerCenterService.this.modeSettings.isNightTimingOn()) {
                    ModeSettings settings = new ModeSettings(PowerCenterService.this);
                    if(EnduranceCalculator.isWithinTimeWindow(settings.getTimingConfig())) {
                        // With the screen on, and unless the timing mode is 5, the user is asked
                        // through the timing dialog, and message 33 applies the mode after 20 s.
                        // The screen-off path applies it directly. Both paths defer on a
                        // DownloadManager wakelock or an active call, as in handleLowPowerState.
                        if(PowerCenterService.this.powerManager.isScreenOn() && settings.getTimingConfig().mode() != 5) {
                            if(WakelockTools.isDownloadManagerHolding(PowerCenterService.this)) {
                                PowerCenterService.this.showTimingDialog();
                                PowerCenterService.this.handler.sendEmptyMessageDelayed(33, 20000L);
                            } else {
                                int callState = PowerCenterService.this.telephonyManager.getCallState();
                                if(callState != 2 && callState != 1 || PowerCenterService.this.modeSettings.getTimingConfig().mode() != 1) {
                                    PowerCenterService.this.showTimingDialog();
                                    PowerCenterService.this.handler.sendEmptyMessageDelayed(33, 20000L);
                                } else {
                                    PrefsUtil.putInts(PowerCenterService.this.smartPrefs.edit(), new String[]{"call_delay_timing"}, new int[]{1});
                                }
                            }
                        } else if(WakelockTools.isDownloadManagerHolding(PowerCenterService.this)) {
                            PrefsUtil.putInt(PowerCenterService.this.smartPrefs.edit(), "stream_delay_timing", 1);
                        } else {
                            int callState = PowerCenterService.this.telephonyManager.getCallState();
                            if(callState != 2 && callState != 1 || PowerCenterService.this.modeSettings.getTimingConfig().mode() != 1) {
                                PowerCenterService.this.finishTimingMode();
                            } else {
                                PrefsUtil.putInts(PowerCenterService.this.smartPrefs.edit(), new String[]{"call_delay_timing"}, new int[]{1});
                            }
                        }
                    }
                }
            } else if("com.lenovo.safe.powercenter.MODE_ALARM_TIMING_STOP".equals(action)) {
                // Restores the modes backed up by finishTimingMode and then arms the next start
                // alarm, so the start/stop pair keeps repeating.
                EventLogger.logEvent(PowerCenterService.this.appContext, "RestoreNightMode");
                PowerCenterService.this.modeSettings.restoreBackupMode();
                AppLog.logToLogcat("CenterService", "restoreFromNightMode   restoreBackupMode");
                PowerCenterService.this.scheduleModeAlarm(false);
            } else if("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                // Parked actions are replayed only once DownloadManager no longer holds a
                // wakelock. Each flag is reset after its check, whether or not the action ran.
                if(!WakelockTools.isDownloadManagerHolding(PowerCenterService.this)) {
                    int delayTiming = PowerCenterService.this.smartPrefs.getInt("stream_delay_timing", 0);
                    int delayLow = PowerCenterService.this.smartPrefs.getInt("stream_delay_low", 0);
                    if(delayTiming == 1) {
                        if(PowerCenterService.this.modeSettings.isTimingRangeActive()) {
                            PowerCenterService.this.finishTimingMode();
                        }

                        PrefsUtil.putInt(PowerCenterService.this.smartPrefs.edit(), "stream_delay_timing", 0);
                    }

                    if(delayLow == 1) {
                        if(PowerCenterService.this.modeSettings.shouldEnterLowPower()) {
                            PowerCenterService.this.modeSettings.applyLowPowerMode(true);
                        }

                        PrefsUtil.putInts(PowerCenterService.this.smartPrefs.edit(), new String[]{"stream_delay_low"}, new int[]{0});
                    }

                    // With the screen off, the wakelock release is rescheduled, and
                    // DISABLE_NETWORK is set for 20 s later if network disabling is on and the
                    // network is not already disabled.
                    if(!PowerCenterService.this.powerManager.isScreenOn()) {
                        AppLog.logToLogcat("CenterService", "responseDownloadFinished  will disable net and clear wakelock");
                        PowerCenterService.this.scheduleWakelockClear();
                        if(PowerCenterService.this.modeSettings.isNetworkDisableOn() && !PowerCenterService.this.modeSettings.isNetworkDisabled()) {
                            PowerCenterService.this.disableNetworkIntent = PendingIntent.getBroadcast(PowerCenterService.this, 0, new Intent("com.lenovo.safe.powercenter.DISABLE_NETWORK"), 0);
                            PowerCenterService.this.alarmManager.set(0, System.currentTimeMillis() + 20000L, PowerCenterService.this.disableNetworkIntent);
                        }
                    }
                }
            } else if("android.intent.action.TIME_SET".equals(action)) {
                // A clock change moves the timing windows, so the timing-begin broadcast is
                // requested again.
                PowerCenterService.this.modeSettings.sendTimingBeginBroadcast();
            } else {
                int state1;
                boolean on;
                if("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                    // Wi-Fi state 3 is enabled; every other state counts as off for the comparison
                    // against wifiStateOn.
                    state1 = intent.getIntExtra("wifi_state", 0);
                    if(state1 == 3) {
                        if(PowerCenterService.this.modeSettings.isWifiSaveSmartOn()) {
                            PowerSavingManager.getInstance().startWifiMonitor(PowerCenterService.this.appContext);
                        }

                        on = true;
                    } else {
                        on = false;
                    }

                    if(on != PowerCenterService.this.wifiStateOn) {
                        PowerCenterService.this.stateRefresher.updateRemainTime();
                        Intent wifiIntent = new Intent("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
                        wifiIntent.putExtra("wifi_state", on);
                        PowerCenterService.this.sendBroadcast(wifiIntent);
                        PowerCenterService.this.notifier.onWifiStateChanged(on);
                        PowerCenterService.this.wifiStateOn = on;
                    }
                } else if("android.net.wifi.STATE_CHANGE".equals(action)) {
                    // Each connection event posts message 2000 for 20 s later.
                    if(PowerUtils.isWifiConnected(context)) {
                        PowerCenterService.this.handler.sendEmptyMessageDelayed(2000, 20000L);
                    }

                    WifiManager wifiManager = (WifiManager)PowerCenterService.this.appContext.getSystemService("wifi");
                    // Only when Wi-Fi is enabled: a disconnect restarts the Wi-Fi monitor and a
                    // connect stops it. This branch reads the networkInfo extra without a null
                    // check.
                    if(wifiManager.getWifiState() == 3) {
                        NetworkInfo.State wifiInfo = ((NetworkInfo)intent.getParcelableExtra("networkInfo")).getState();
                        if(wifiInfo == NetworkInfo.State.DISCONNECTED) {
                            PowerSavingManager.getInstance().startWifiMonitor(PowerCenterService.this.appContext);
                        } else if(wifiInfo == NetworkInfo.State.CONNECTED) {
                            PowerSavingManager.getInstance().stopWifi();
                        }
                    }
                } else {
                    if("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                        state1 = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                        // Bluetooth 12 is on and 10 is off. Other transitional states are ignored,
                        // so the update broadcast goes out only for settled states.
                        if(state1 == 12 || state1 == 10) {
                            if(PowerCenterService.this.modeSettings.isBtSmartOn()) {
                                if(state1 == 12) {
                                    PowerSavingManager.getInstance().startBluetoothMonitor(PowerCenterService.this.appContext);
                                } else if(state1 == 10) {
                                    PowerSavingManager.getInstance().stopBluetooth();
                                }
                            }

                            PowerCenterService.this.stateRefresher.updateRemainTime();
                            Intent intent2 = new Intent("com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE");
                            PowerCenterService.this.sendBroadcast(intent2);
                            PowerCenterService.this.notifier.refreshOngoing();
                        }
                    } else if("com.lenovo.safe.powercenter.CLEAR_DOWN".equals(action)) {
                        // Unlike SMART_REFRESH_UI, this broadcast does not recompute the remaining
                        // time before sending UPDATE_REMAINTIME_STATE.
                        PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE"));
                        PowerCenterService.this.notifier.refreshOngoing();
                    } else if("com.lenovo.safe.powercenter.SMART_REFRESH_UI".equals(action)) {
                        PowerCenterService.this.stateRefresher.updateRemainTime();
                        PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE"));
                        PowerCenterService.this.notifier.refreshOngoing();
                    } else if("android.location.PROVIDERS_CHANGED".equals(action)) {
                        PowerCenterService.this.stateRefresher.updateRemainTime();
                        PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_GPS_STATE"));
                        PowerCenterService.this.notifier.refreshOngoing();
                        boolean isCurGPSchecked = PowerCenterService.this.modeSettings.isGpsSmartOn();
                        if (isCurGPSchecked) {
                            PowerSavingManager.getInstance().startGpsMonitor(PowerCenterService.this.appContext);
                        }
                    } else if("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)) {
                        PowerCenterService.this.stateRefresher.updateRemainTime();
                        PowerCenterService.this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.UPDATE_SYNC_STATE"));
                        PowerCenterService.this.notifier.refreshOngoing();
                    } else if("android.intent.action.AIRPLANE_MODE".equals(action)) {
                        PowerCenterService.this.stateRefresher.updateRemainTime();
                        Intent simIntent = new Intent("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
                        // The SIM state extra is read from ModeSettings at that moment, not from
                        // simStateOn.
                        simIntent.putExtra("sim_state", PowerCenterService.this.modeSettings.isMobileServiceOn());
                        PowerCenterService.this.sendBroadcast(simIntent);
                        PowerCenterService.this.notifier.refreshOngoing();
                    } else {
                        if("android.intent.action.DATA_DEFAULT_SIM".equals(action)) {
                            long simid = intent.getLongExtra("simid", 0L);
                            // A simid of 0, which is also the default for a missing extra, is not
                            // stored.
                            if(simid != 0L) {
                                PrefsUtil.putLong(PowerCenterService.this.smartPrefs.edit(), "dataSubscriberId", simid);
                            }
                        } else if("android.intent.action.SERVICE_STATE".equals(action)) {
                            int serviceState = intent.getIntExtra("state", 0);
                            on = serviceState == 0;
                            // The system setting is rewritten on every SERVICE_STATE (state 0
                            // writes 1, anything else 0), while the saved pref and the broadcast
                            // change only when the state differs from simStateOn.
                            Settings.System.putInt(PowerCenterService.this.getContentResolver(), "mtelephony_service_state", !on ? 0 : 1);
                            if(on != PowerCenterService.this.simStateOn) {
                                PowerCenterService.this.stateRefresher.updateRemainTime();
                                PrefsUtil.putBoolean(PowerCenterService.this.recordPrefs.edit(), "sim_state", on);
                                PowerCenterService.this.simStateOn = on;
                                Intent simIntent = new Intent("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
                                simIntent.putExtra("sim_state", on);
                                PowerCenterService.this.sendBroadcast(simIntent);
                                PowerCenterService.this.notifier.refreshOngoing();
                            }
                        } else if("com.lenovo.safe.powercenter.DISABLE_NETWORK".equals(action)) {
                            // Nothing is done for this action here.
                        } else if("com.lenovo.safe.powercenter.CLEAR_APP".equals(action)) {
                            AppLog.logToLogcat("CenterService", "ACTION_CLEAR_APP");
                            PowerCenterService.this.appCleaner.startClean(PowerCenterService.this.appContext, 0);
                        } else if("com.lenovo.safe.powercenter.CLEAR_WAKELOCK".equals(action)) {
                            AppLog.logToLogcat("CenterService", "PowerIntent.ACTION_CLEAR_WAKELOCK");
                            // Wakelocks are released on a new thread, and only while the screen is
                            // off and root is held.
                            if(!PowerCenterService.this.powerManager.isScreenOn() && RootTools.isObtainRoot()) {
                                (new Thread() {
                                    @Override
                                    public final void run() {
                                        WakelockTools.releaseWakelocks(PowerCenterService.this);
                                    }
                                }).start();
                            }
                        } else if("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
                            AppLog.logToLogcat("CenterService", "ACTION_POWER_DISCONNECTED");
                            // Clearing modeTriggered allows the charge-complete notice to appear
                            // again on the next full charge.
                            PowerCenterService.this.modeTriggered = false;
                            BatteryMonitor.getInstance().setConnected(false);
                        } else if("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
                            AppLog.logToLogcat("CenterService", "ACTION_POWER_CONNECTED");
                            BatteryMonitor.getInstance().setConnected(true);
                        } else if("android.intent.action.LOCALE_CHANGED".equals(action)) {
                            // The ongoing notification is rebuilt so its text follows the new
                            // locale.
                            PowerCenterService.this.notifier.refreshOngoing();
                        }
                    }
                }
            }

        }
    }

    /**
     * dialogAction 1 belongs to the timing dialog and 2 to the low-power dialog; it picks what
     * each button does.
     */
    private final class DialogClickListener implements View.OnClickListener {
        private final int dialogAction;

        public DialogClickListener(int which) {
            this.dialogAction = which;
        }

        @Override
        public final void onClick(View view) {
            // A positive press leaves message 33 or 44 queued, but clearing the view at the end
            // turns that message into a no-op. A negative press on the timing dialog removes 33
            // and pushes the start alarm to the next window; on the low-power dialog it removes
            // 44.
            switch(view.getId()) {
            case R.id.power_dialog_positive_btn:
                if(this.dialogAction == 1) {
                    PowerCenterService.this.finishTimingMode();
                } else if(this.dialogAction == 2) {
                    PowerCenterService.this.modeSettings.applyLowPowerMode(true);
                } else if(this.dialogAction == 3) {
                    Log.d("PowerCenterService", "pop up low power and set to true");
                    PowerCenterService.this.modeSettings.setLowPowerSwitch(true);
                }
                break;
            case R.id.power_dialog_negative_btn:
                if(this.dialogAction == 1) {
                    PowerCenterService.this.handler.removeMessages(33);
                    PowerCenterService.this.scheduleModeAlarm(false);
                } else if(this.dialogAction == 2) {
                    PowerCenterService.this.handler.removeMessages(44);
                }
                break;
            default:
                break;
            }

            // Every press, whichever button, closes the shared overlay slot so that a later dialog
            // can be shown.
            if(PowerCenterService.this.lowPowerDialogView != null) {
                WindowHelper.removeOverlayView(PowerCenterService.this, PowerCenterService.this.lowPowerDialogView);
                PowerCenterService.this.lowPowerDialogView = null;
            }
        }
    }

    /**
     * Receives only the local DOWNLOAD_APP_FROM_SUS action and passes its extras to
     * UpgradeManager.downloadApp.
     */
    private final class DownloadReceiver extends BroadcastReceiver {
        private DownloadReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lenovo.safe.powercenter.action.DOWNLOAD_APP_FROM_SUS".equals(action)) {
                // A missing fileSize reads as 0 and missing string extras as null; they are passed
                // on without checks.
                long fileSize = intent.getLongExtra("fileSize", 0L);
                String apkName = intent.getStringExtra("apkName");
                String fileUrl = intent.getStringExtra("url");
                String pkgName = intent.getStringExtra("packageName");
                String channel = intent.getStringExtra("channelkey");
                String pakId = intent.getStringExtra("packageId");
                UpgradeManager.downloadApp(PowerCenterService.this, fileUrl, apkName, fileSize, pkgName, channel, pakId);
            }

        }
    }

    /**
     * Runs once on its own Timer thread 60 s after scheduling.
     */
    private final class WakelockTimerTask extends TimerTask {
        private WakelockTimerTask() {
        }

        @Override
        public final void run() {
            AppLog.logToLogcat("CenterService", "ClearWakelockTimerTask");
            // Screen and root state are checked again at run time, because the user may have
            // unlocked after the task was scheduled and before USER_PRESENT cancelled it.
            if(PowerCenterService.this.powerManager != null && !PowerCenterService.this.powerManager.isScreenOn() && RootTools.isObtainRoot()) {
                WakelockTools.releaseWakelocks(PowerCenterService.this);
            }

        }
    }
}
