/*
 * Stores the power-saving switches, thresholds and schedules in shared preferences. It also reads
 * and writes the live device settings that make up a power mode: Wi-Fi, mobile data, Bluetooth,
 * airplane, brightness, rotation, timeout, ringer, vibration, sync and GPS. A mode is a map from
 * the ten ids in ModeIds to small integer codes; getModeStateValue turns live settings into codes
 * and setModeState turns codes back into settings. applyMode loads a mode's codes from
 * ModeInfoDao, stores it as "currentMode", broadcasts the change and applies the codes on a
 * background task or inline. Low-power and night-timing logic decide when backupModes saves the
 * live states and when restoreBackupMode returns to them.
 */
package com.lenovo.safe.powercenter.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.IWindowManager;

import com.lenovo.device.DeviceInfo;
import com.lenovo.device.service.ServiceManagerWrapper;
import com.lenovo.device.sim.SimManager;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.buonly.cleanup.Flags;
import com.lenovo.safe.powercenter.endurance.BrightnessModulator;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.endurance.FrameworkHelper;
import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.ui.WindowBrightnessActivity;
import com.lenovo.safe.powercenter.util.BatteryNotifier;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModeSettings implements Flags {
	/**
	 * The caller's context, used for every preference file, system service, content resolver
	 * access, broadcast and activity start in this class.
	 */
	protected Context context = null;
	/**
	 * The "smartPrefs" file, opened once in the constructor; it holds the feature switches,
	 * thresholds, the current mode id and the saved network and volume values.
	 */
	protected SharedPreferences prefs = null;

	public ModeSettings(final Context context) {
		this.context = context;
		this.prefs = this.context.getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the current mode id (default 4) under "backup_mode" and the code of every mode id into
	 * "backupPrefs", which restoreBackupMode reads back. All values go out in a single commit.
	 */
	public final void backupModes() {
		final SharedPreferences backup_prefs = this.context.getSharedPreferences(
				"backupPrefs", Context.MODE_PRIVATE);
		final int curMode = prefs.getInt("currentMode", 4);
		final PowerManager powerManager = FrameworkHelper.getPowerManager(context);
		// While the screen is off, Wi-Fi and data are taken from "back_wifi" and "back_data" as
		// recorded by backupNetworkStates (0 if never recorded) instead of the live state; every
		// other id always uses the live code.
		final boolean isScreenOn = powerManager.isScreenOn();
		final String s = "backupModeConfig      curMode  = " + curMode;
		final SharedPreferences.Editor edit = backup_prefs.edit();

		edit.putInt("backup_mode", curMode);
		final List<String> modeList = ModeIds.getModeIds();
		for (final String key : modeList) {
			// Read for every id even when the stored value replaces it, so the data lookup still
			// sends its "dataconnectoff" broadcast on each backup.
			final int status = getModeStateValue(key);
			if (isScreenOn == true) {
				edit.putInt(key, status);
			} else {
				if ("wifi".equals(key) == true) {
					edit.putInt("wifi", prefs.getInt("back_wifi", 0));
				} else if ("data".equals(key) == true) {
					edit.putInt("data", prefs.getInt("back_data", 0));
				} else {
					edit.putInt(key, status);
				}
			}
		}
		edit.commit();
	}

	/**
	 * Records the live Wi-Fi and data codes, writing each key only when it differs from what is
	 * stored; an absent value reads as 0, so a live 0 is then not written. Example: stored
	 * back_data 1 and live data 0 rewrites only back_data, to 0.
	 */
	public final void backupNetworkStates() {
		final int wifiState = getModeStateValue("wifi");
		final int dataState = getModeStateValue("data");
		final int preWifiState = prefs.getInt("back_wifi", 0);
		final int preDataState = prefs.getInt("back_data", 0);

		if (wifiState != preWifiState) {
			PrefsUtil.putInt(prefs.edit(), "back_wifi", wifiState);
		}
		if (dataState != preDataState) {
			PrefsUtil.putInt(prefs.edit(), "back_data", dataState);
		}
	}

	public final boolean isAppEnabled() {
		return prefs.getBoolean("appEnableSwitch", false);
	}

	/**
	 * Returns the platform ringer mode code, which is also the "ringtone" code in mode maps and is
	 * passed unchanged to setRingerMode.
	 */
	public final int getRingerMode() {
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		return manager.getRingerMode();
	}

	public final int getBatteryLevel() {
		return prefs.getInt("batteryLevel", 0);
	}

	public final int getBatteryStatus() {
		return prefs.getInt("batteryStatus", BatteryManager.BATTERY_STATUS_UNKNOWN);
	}

	/**
	 * Master switch, off by default. Each *SmartOn method below is its own feature switch ANDed
	 * with this one, so turning it off disables all of them while each feature keeps its own
	 * setting.
	 */
	public final boolean isSmartSettingOn() {
		return prefs.getBoolean("smart_setting_ctrl", false);
	}

	public final boolean isLowerPowerShown() {
		return prefs.getBoolean("smart_lowerpower_show", true);
	}

	public final boolean isBrightnessSmartOn() {
		return isBrightnessModulationOn() && isSmartSettingOn();
	}

	public final boolean isBrightnessModulationOn() {
		return prefs.getBoolean("brightness_modulation", true);
	}

	public final boolean isBtSmartOn() {
		return isBtSaveOn() && isSmartSettingOn();
	}

	public final boolean isBtSaveOn() {
		return prefs.getBoolean("BTsave_switch", true);
	}

	/**
	 * Defaults to 30 when unset, as do the GPS and Wi-Fi timeouts.
	 */
	public final int getBtTimerOut() {
		return prefs.getInt("BT_timer_out", 30);
	}

	/**
	 * Offered only when the STAY_ON_WHILE_PLUGGED_IN setting exists (getStayOnState returns -1
	 * when absent) and the SDK level is below 17.
	 */
	public final boolean isStayAwakeSupported() {
		return (this.getStayOnState() != -1)
				&& (android.os.Build.VERSION.SDK_INT < 17);
	}

	/**
	 * The classicPhone* values default to -1, false or null, so callers can tell a value that was
	 * never saved from a saved 0.
	 */
	public final boolean isClassicPhoneActivating() {
		return prefs.getBoolean("classicPhoneActivating", false);
	}

	public final int getClassicBluetoothState() {
		return prefs.getInt("classicPhoneBlueToothState", -1);
	}

	public final int getClassicPreData() {
		return prefs.getInt("classicPhonePreData", -1);
	}

	public final int getClassicGpsState() {
		return prefs.getInt("classicPhoneGpsState", -1);
	}

	public final boolean isClassicScreenSaverOn() {
		return prefs.getBoolean("classicPhoneScreenSaverState", false);
	}

	public final int getClassicFlightModeState() {
		return prefs.getInt("classicPhoneflightmodeState", -1);
	}

	public final int getClassicFloatButtonState() {
		return prefs.getInt("classicPhonefloatbuttonState", -1);
	}

	public final int getClassicWideTouchState() {
		return prefs.getInt("classicPhonewidetouchState", -1);
	}

	public final int getClassicTotalWideTouchState() {
		return prefs.getInt("classicPhoneTotalwidetouchState", -1);
	}

	public final int getClassicPreWifi() {
		return prefs.getInt("classicPhonePreWifi", -1);
	}

	public final String getClassicDatabasePath() {
		return prefs.getString("classicPhoneDatabasePath", null);
	}

	public final boolean isAlarmSmartOn() {
		return isAlarmSwitchOn() && isSmartSettingOn();
	}

	/**
	 * Stored as an int rather than a boolean: any non-zero value is on and the default 0 is off.
	 * clear_app_switch and cpu_freq_modulation use the same encoding but default to 1, so they are
	 * on.
	 */
	public final boolean isAlarmSwitchOn() {
		return prefs.getInt("alarm_switch", 0) != 0;
	}

	public final boolean isClearAppSmartOn() {
		return isClearAppSwitchOn() && isSmartSettingOn();
	}

	public final boolean isClearAppSwitchOn() {
		return prefs.getInt("clear_app_switch", 1) != 0;
	}

	public final boolean isWakelockSmartOn() {
		return isWakelockSwitchOn() && isSmartSettingOn();
	}

	public final boolean isWakelockSwitchOn() {
		return prefs.getInt("wakelock_switch", 0) != 0;
	}

	public final boolean isCpuFreqSmartOn() {
		return isCpuFreqSwitchOn() && isSmartSettingOn();
	}

	public final boolean isCpuFreqSwitchOn() {
		return prefs.getInt("cpu_freq_modulation", 1) != 0;
	}

	/**
	 * The mode id last applied, 4 when nothing has been stored. Mode 4 is also the only mode in
	 * which applyModeStates changes the ringer and isModeChanged compares it.
	 */
	public final int getCurrentMode() {
		return prefs.getInt("currentMode", 4);
	}

	/**
	 * Builds a fresh map of live codes for all ten ids, so callers may remove entries from it
	 * freely. The "data" lookup sends its broadcast on every call.
	 */
	public final Map<String, Integer> getCurrentModeStates() {
		final List<String> modeList = ModeIds.getModeIds();
		final Map<String, Integer> map = new HashMap<String, Integer>(modeList.size());

		for (final String key : modeList) {
			final int value = getModeStateValue(key);
			map.put(key, value);
		}

		return map;
	}

	public final boolean isNetworkDisableOn() {
		return prefs.getInt("disable_network_switch", 0) != 0;
	}

	public final boolean isGpsSmartOn() {
		return isGpsSaveOn() && isSmartSettingOn();
	}

	public final boolean isGpsSaveOn() {
		return prefs.getBoolean("GPSsave_switch", false);
	}

	public final int getGpsTimerOut() {
		return prefs.getInt("GPS_timer_out", 30);
	}

	public final boolean isInterceptScreenOn() {
		return prefs.getBoolean("intercept_screen_on", false);
	}

	/**
	 * True only when the system value is 0 or 1; an absent setting (read as -2), any other value
	 * or any exception gives false. setButtonBrightnessMode(false) writes 2, which reads as off
	 * here while hasButtonBrightnessMode still reports the feature.
	 */
	public final boolean isButtonBrightnessModeOn() {
		boolean isOn = false;
		try {
			final int result = Settings.System.getInt(context.getContentResolver(),
					"button_brightness_mode", -2);
			if ((result == 0) || (result == 1)) {
				isOn = true;
			} else {
				isOn = false;
			}
		} catch (Exception e) {
			Log.e("ModeSettings", e.getMessage(), e);
		}
		return isOn;
	}

	/**
	 * Reads the animation scales at indices 0 and 1 through the window manager binder and reports
	 * on if either is non-zero after truncation to int. Example: scales 0.5 and 0 truncate to 0
	 * and 0, giving false. A failed binder call leaves that scale at 0.
	 */
	public static boolean isWindowAnimationOn() {
		IWindowManager mWindowManager = IWindowManager.Stub
				.asInterface(ServiceManagerWrapper.getService("window"));
		int default_value_window = 0;
		int default_value_trans = 0;
		boolean status;
		try {
			default_value_window = (int) mWindowManager.getAnimationScale(0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			default_value_trans = (int) mWindowManager.getAnimationScale(1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if ((default_value_window == 0) && (default_value_trans == 0)) {
			status = false;
		} else {
			status = true;
		}
		AppLog.logToLogcat("ModeSettings", "WindowAni get status :" + status);
		return status;
	}

	/**
	 * Writes the same scale to both indices, 2 when on and 0 when off. Binder and permission
	 * failures are only printed, so the call can end without any effect.
	 */
	public static void setWindowAnimation(Boolean on) {
		AppLog.logToLogcat("ModeSettings", "WindowAni set to :" + on);
		IWindowManager mWindowManager = IWindowManager.Stub
				.asInterface(ServiceManagerWrapper.getService("window"));
		float default_value_window = on ? 2 : 0;
		try {
			mWindowManager.setAnimationScale(0, default_value_window);
			mWindowManager.setAnimationScale(1, default_value_window);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The threshold defaults to 20 and is compared with the battery level in
	 * isLowPowerLevelReached; the mode to apply defaults to 2 and the switch to true.
	 */
	public final LowPowerConfig getLowPowerConfig() {
		final int low_value = prefs.getInt("lowPowerLimitCapacity", 20);
		final int low_mode = prefs.getInt("lowPowerMode", 2);
		final boolean isOn = prefs.getBoolean("smart_low_switch", true);

		return new LowPowerConfig(low_value, low_mode, isOn);
	}

	/**
	 * Parses "timing_start" (default "00:30") and "timing_end" (default "06:00") with
	 * PowerUtils.parseTime, taking index 0 as hour and index 1 as minute. The mode to apply inside
	 * the window defaults to 2.
	 */
	public final TimingConfig getTimingConfig() {
		int[] spilt = null;
		
		final String timing_start = prefs.getString("timing_start", "00:30");
		spilt = PowerUtils.parseTime(timing_start);
		final String timing_end = prefs.getString("timing_end", "06:00");
		final int[] end_time_spilt = PowerUtils.parseTime(timing_end);		
		final int timing_mode = prefs.getInt("timing_mode", 2);

		return new TimingConfig(spilt[0], spilt[1], end_time_spilt[0], end_time_spilt[1], timing_mode);
	}

	public final boolean isNightTimingOn() {
		return isTimingSwitchOn() && isSmartSettingOn();
	}

	public final boolean isTimingSwitchOn() {
		return prefs.getBoolean("smart_timing_switch", true);
	}

	public final boolean isNotificationOn() {
		return prefs.getBoolean("notificationSwitch", false);
	}

	/**
	 * Reads Settings.Global from API 17 on and Settings.System before that; a negative SDK value
	 * reads nothing and returns 0.
	 */
	public final int getAirplaneModeValue() {
		int i = 0;
		final int number = DeviceInfo.getSdkVersion();
		if (number >= 17) {
			i = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		} else if (number >= 0) {
			i = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		}
		return i;
	}

	public final boolean isLowPowerSmartOn() {
		return isLowPowerSwitchOn() && isSmartSettingOn();
	}

	public final boolean isLowPowerSwitchOn() {
		return prefs.getBoolean("smart_low_switch", false);
	}

	public final String getCpuScalingDriver() {
		return prefs.getString("cpuCurScalingDriver", null);
	}

	/**
	 * Kept in "versionInfoPrefs", a file separate from the feature switches, as are the app
	 * version code and the desktop shortcut flag.
	 */
	public final int getRootServiceVersion() {
		final SharedPreferences versionPrefs = context.getSharedPreferences("versionInfoPrefs",
				Context.MODE_PRIVATE);
		return versionPrefs.getInt("rootserviceJarVersionCode", 0);
	}

	public final boolean isScreenLockNetSmartOn() {
		return isScreenLockNetShutdownOn() && isSmartSettingOn();
	}

	public final boolean isScreenLockNetShutdownOn() {
		return prefs.getInt("screen_lock_networkshutdown", 0) != 0;
	}

	public static boolean isUnsupported() {
		final boolean status = false;
		return status;
	}

	/**
	 * Returns null unless both the package name and the activity name are non-empty, so a launcher
	 * saved only in part counts as none.
	 */
	public final ComponentName getSelectedLauncher() {
		final String pkg = prefs.getString("selectedLauncherPkgName", "");
		final String acti = prefs.getString("selectedLauncherActivityName", "");
		ComponentName cmp = null;
		if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(acti)) {
			cmp = new ComponentName(pkg, acti);
		}
		return cmp;
	}

	public final boolean isShortcutOn() {
		return prefs.getBoolean("shortcutEnableSwitch", false);
	}

	/**
	 * An absent setting counts as on (default 1); only exactly 1 is on.
	 */
	public final boolean isMobileServiceOn() {
		return Settings.System.getInt(context.getContentResolver(), "mtelephony_service_state", 1) == 1;
	}

	public final boolean isBacklightSmartOn() {
		return isBacklightSwitchOn() && isSmartSettingOn();
	}

	public final boolean isBacklightSwitchOn() {
		return prefs.getBoolean("smart_backlight", true);
	}

	public final boolean isEnduranceOn() {
		return prefs.getBoolean("smart_endurance", true);
	}

	/**
	 * Turns one live setting into the integer code used in mode maps; an unknown id returns 0.
	 * Wi-Fi, autosync and gps give 0/1, vibrator, airplane and brightness_mode give the raw
	 * setting, and ringtone gives the ringer mode.
	 */
	public final int getModeStateValue(final String param) {
		int value = 0;

		if ("timeout".equals(param) == true) {
			int timeout = 0;
			// Ranks the screen-off timeout from 1 to 6 by upper bound: at most 15 s gives 1, 30 s
			// gives 2, 60 s gives 3, 2 min gives 4, 5 min gives 5, and longer or -1 gives 6.
			// Example: 45000 ms falls in the 60000 bucket and gives 3, which
			// ScreenTimeout.toTimeoutMillis writes back as 60000.
			timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
			if (timeout == -1) {
				value = 6;
			} else if (timeout <= 15000) {
				value = 1;
			} else if (timeout <= 30000) {
				value = 2;
			} else if (timeout <= 60000) {
				value = 3;
			} else if (timeout <= 120000) {
				value = 4;
			} else if (timeout <= 300000) {
				value = 5;
			} else {
				value = 6;
			}
		} else if ("wifi".equals(param) == true){
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			value = wifiManager.isWifiEnabled() ? 1 : 0;
		} else if ("autosync".equals(param) == true) {
			value = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
		} else if ("bluetooth".equals(param) == true) {
			value = this.getBluetoothState();
		} else if ("vibrator".equals(param) == true) {
			value = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		} else if ("autorotate".equals(param) == true) {
			// Without smart rotation the accelerometer rotation flag is returned as is.
			if (PowerCenterService.smartRotationSupported == false) {
				AppLog.logToLogcat("ModeSettings", "PowerCenterService.IS_SMART_ROTATION_ON false");
				value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			} else {
				// Smart-rotation values are remapped to match what setModeState writes: stored 3
				// gives 0, 0 gives 2 and 2 gives 1. Example: setModeState("autorotate", 1) writes
				// 2, which reads back here as 1.
				value = Settings.System.getInt(context.getContentResolver(), "screen_smart_rotation", 0);
				AppLog.logToLogcat("ModeSettings", "Settings.System.getInt(mContext.getContentResolver(), SCREEN_SMART_ROTATION, 0) " + value);
				if (value == 3) {
					value = 0;
				} else if (value == 0) {
					value = 2;
				} else if (value == 2) {
					value = 1;
				} else {
					// any other smart rotation value is reported as 0
					value = 0;
				}
			}
		} else if ("brightness".equals(param) == true) {
			// Automatic brightness is code 5 whatever the level. A manual level is bucketed: below
			// 80 gives 1, below 160 gives 2, below 255 gives 3, and 255 or more gives 4. The
			// levels setModeState writes (10, 80, 160, 255) therefore read back as the codes 1 to
			// 4 that produced them.
			if (Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
					== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				value = 5;
			} else {
				final int brightValue = getScreenBrightness();
				if (brightValue < 80) {
					value = 1;
				} else if (brightValue < 160) {
					value = 2;
				} else if (brightValue < 255) {
					value = 3;
				} else {
					value = 4;
				}
			}
		} else if ("airplane".equals(param) == true) {
			final int number = DeviceInfo.getSdkVersion();
			if (number >= 17) {
				value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
			} else if (number >= 0) {
				value = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			}
		} else if ("data".equals(param) == true) {
			// Every data read also broadcasts "dataconnectoff" with the connection state, forced
			// to 0 while the mobile service setting is off. The returned code applies the same
			// rule with a fresh query.
			final SimManager dataWrapper = new SimManager(context);
			int dataViewState = dataWrapper.getDataConnectionState();
			if (isMobileServiceOn() == false) {
				dataViewState = 0;
			}
			final Intent i = new Intent();
			i.setAction("dataconnectoff");
			i.putExtra("datastate", dataViewState);
			context.sendBroadcast(i);

			value = isMobileServiceOn() ? dataWrapper.getDataConnectionState() : 0;
		} else if ("gps".equals(param) == true) {
			final boolean locationProviderEnabled = Settings.Secure.isLocationProviderEnabled(
					context.getContentResolver(), LocationManager.GPS_PROVIDER);
			value = locationProviderEnabled ? 1 : 0;
		} else if ("brightness_mode".equals(param) == true) {
			value = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} else if ("ringtone".equals(param) == true) {
			value = getRingerMode();
		}

		return value;
	}

	/**
	 * Raw manual brightness level, 0 when the setting is absent.
	 */
	public final int getScreenBrightness() {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	/**
	 * 3 is the AC and USB plug flags together (1|2), which setStayOnPluggedIn writes when turned
	 * on.
	 */
	public final boolean isStayOnPluggedAlways() {
		return this.getStayOnState() == 3;
	}

	public final int getVersionCode() {
		final SharedPreferences versionPrefs = context.getSharedPreferences("versionInfoPrefs",
				Context.MODE_PRIVATE);

		return versionPrefs.getInt("version_code", 0);
	}

	/**
	 * -1 when no version has been marked as ignored.
	 */
	public final int getIgnoreVersion() {
		return prefs.getInt("ignoreVersion", -1);
	}

	public final boolean isWifiSaveSmartOn() {
		return isWifiSaveOn() && isSmartSettingOn();
	}

	public final boolean isWifiSaveOn() {
		return prefs.getBoolean("wifisave_switch", false);
	}

	public final int getWifiTimerOut() {
		return prefs.getInt("wifi_timer_out", 30);
	}

	/**
	 * Reports whether the live settings have drifted from the stored codes of the current mode.
	 * Airplane is never compared, autosync and bluetooth are compared only when isFullMatchMode is
	 * true, and ringtone only in mode 4. Any exception, or a mode with no stored row (an empty
	 * map), gives false.
	 */
	public final boolean isModeChanged(final boolean isFullMatchMode) {
		final String TAG = "ModeSettings";
		AppLog.logToLogcat(TAG,"isCurModeChanged check");
		try {
			final int cur_mode = prefs.getInt("currentMode", 4);
			AppLog.logToLogcat(TAG,"cur_mode is " + cur_mode);
			final Map<String, Integer> smartMode = this.getModeStateMap(cur_mode);
			smartMode.remove("airplane");
			final Map<String, Integer> curStateMap = this.getCurrentModeStates();
			curStateMap.remove("airplane");
			if (isFullMatchMode == false) {
				AppLog.logToLogcat(TAG, "isCurModeChanged check  !isFullMatchMode");
				smartMode.remove("autosync");
				smartMode.remove("bluetooth");
				curStateMap.remove("autosync");
				curStateMap.remove("bluetooth");
			}
			if (cur_mode != 4) {
				AppLog.logToLogcat(TAG, "isCurModeChanged check cur_mode != DEFAULT_MODE");
				smartMode.remove("ringtone");
				curStateMap.remove("ringtone");
			}

			AppLog.logToLogcat(TAG,"smartMode: " + smartMode);
			AppLog.logToLogcat(TAG,"curStateMap: " + curStateMap);
			for (final Map.Entry<String, Integer> entry : smartMode.entrySet()) {
				final String param = entry.getKey();
				// Both maps are built from the same ten ids with the same removals applied, so
				// every key in smartMode is also present here.
				final Integer curValue = curStateMap.get(param);
				final Integer smartValue = entry.getValue();

				// Data is skipped when the data type is below 1. A stored 1 against a live 2
				// counts as a match, mirroring setModeState, which writes 2 for a requested 1 on
				// some configurations.
				if ("data".equals(param) == true) {
					final SimManager dataWrapper = new SimManager(context);
					if (dataWrapper.getDataType() < 1) {
						continue;
					}
					if ((smartValue.intValue() == 1) && (curValue.intValue() == 2)) {
						continue;
					}
				}

				if (curValue.intValue() != smartValue.intValue()) {
					AppLog.logToLogcat(TAG,"isCurModeChanged check curValue.intValue() != smartValue.intValue()");
					AppLog.logToLogcat(TAG,"isCurModeChanged check curValue.intValue() != smartValue.intValue() " + curValue.intValue() + "|||" + smartValue.intValue());
					return true;
				}
			}
		} catch (Exception exception1) {
			AppLog.logToLogcat(TAG,"isCurModeChanged check Exception");
		}
		AppLog.logToLogcat(TAG,"isCurModeChanged check false");

		return false;
	}

	public final boolean isDesktopShortcutOn() {
		final SharedPreferences versionPrefs = context.getSharedPreferences("versionInfoPrefs",
				Context.MODE_PRIVATE);
		return versionPrefs.getBoolean("desktopShorcut", false);
	}

	/**
	 * True only when the low-power feature and master switch are on, the battery is at or below
	 * the threshold and not charging, and the current mode is the configured low-power mode.
	 * Reaching the threshold alone is what shouldEnterLowPower checks.
	 */
	public final boolean isInLowPowerNow() {
		boolean result = false;
		final boolean isLowOn = this.isLowPowerSmartOn();
		if (isLowOn == true) {
			final LowPowerConfig lowValue = this.getLowPowerConfig();
			final boolean isLowPowerNow = ModeSettings.isLowPowerLevelReached(lowValue.getValue());
			final int curMode = prefs.getInt("currentMode", 4);
			final boolean isModeMatch = curMode == lowValue.getMode();
			result = isLowPowerNow && isModeMatch;
		}

		return result;
	}

	/**
	 * Reads the BatteryMonitor singleton, not the "batteryLevel" preference. Example: threshold 20
	 * with level 20 and discharging gives true; level 21, or level 15 while charging, gives false.
	 */
	public static boolean isLowPowerLevelReached(final int lv) {
		final BatteryMonitor info = BatteryMonitor.getInstance();

		return (info.getLevel() <= lv) && (info.isCharging() == false);
	}

	/**
	 * True when night timing and the master switch are on, the current mode is the timing mode,
	 * and isWithinTimeWindow accepts the configured window.
	 */
	public final boolean isNightModeActive() {
		boolean result = false;

		final boolean isNightModeOn = this.isNightTimingOn();
		if (isNightModeOn == true) {
			result = this.isTimingMatchCurrent();
		}

		return result;
	}

	/**
	 * Two device models, matched by Build.MODEL, always report false. Elsewhere the setting must
	 * exist and hold a value from 0 to 2; an absent setting reads as -5 and fails.
	 */
	public final boolean hasButtonBrightnessMode() {
		boolean result = false;
		if ((!"Lenovo A850".equals(android.os.Build.MODEL)) && (!"Lenovo A766".equals(android.os.Build.MODEL))) {
			final int i = Settings.System.getInt(context.getContentResolver(),
					"button_brightness_mode", -5);
			if ((i < 3) && (i >= 0)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Unlike isInLowPowerNow, this ignores which mode is current, so it is already true before the
	 * low-power mode has been applied.
	 */
	public final boolean shouldEnterLowPower() {
		boolean result = false;

		final boolean isLowOn = this.isLowPowerSmartOn();
		if (isLowOn == true) {
			final LowPowerConfig lowValue = this.getLowPowerConfig();
			result = ModeSettings.isLowPowerLevelReached(lowValue.getValue());
		}

		return result;
	}

	/**
	 * Both codes must be 0. Example: Wi-Fi 0 with data 2 gives false. The data read also sends its
	 * broadcast.
	 */
	public final boolean isNetworkDisabled() {
		final int wifiState = getModeStateValue("wifi");
		final int dataState = getModeStateValue("data");
		final String s = "isNetWorkDisabled  wifiState = " + wifiState + "  dataState = " + dataState;
		return (wifiState == 0) && (dataState == 0);
	}

	public final boolean isScreenOffCleanNoticeOn() {
		return prefs.getBoolean("noticeScreenOffCleanResult", true);
	}

	public static boolean isAltaiPlatform() {
		return DeviceInfo.getProjectName().equals("altai");
	}

	/**
	 * Only the first compared platform string gives true; the other two and any unlisted value
	 * give false.
	 */
	public static boolean isMtkPlatform() {
		boolean result = false;

		final String platform = DeviceInfo.getHardwarePlatform();
		if (platform.equals("mtk")) {
			result = true;
		} else if (platform.equals("qcom")) {
			result = false;
		} else if (platform.equals("intel")) {
			result = false;
		}

		return result;
	}

	public final boolean isDeviceSupported() {
		return DeviceInfo.isBatteryCalibrationNeeded(context);
	}

	public static boolean isDeviceCompatible(final Context mContext) {
		return DeviceInfo.isSystemApp(mContext);
	}

	/**
	 * The night range counts only while low power is not in effect, so low power takes precedence
	 * over the schedule.
	 */
	public final boolean isTimingRangeActive() {
		final boolean isTimingOn = isNightTimingOn();
		final boolean isInLowPower = isInLowPowerNow();
		final boolean isInNightModeRange = EnduranceCalculator.isWithinTimeWindow(this.getTimingConfig());

		return isTimingOn && (!isInLowPower) && isInNightModeRange;
	}

	/**
	 * Sent when low power starts and when the timing switch is turned off.
	 */
	private void sendEndTimingBroadcast() {
		final Intent timingEndIntent = new Intent("com.lenovo.safe.powercenter.MODE_ALARM_END_TIMING");
		context.sendBroadcast(timingEndIntent);
	}

	/**
	 * Publishes the mode id both in the system settings table as "powerCurrentMode" and as an
	 * extra on the mode-change broadcast.
	 */
	private void sendModeChangeBroadcast(final int curMode) {
		Settings.System.putInt(context.getContentResolver(), "powerCurrentMode", curMode);

		final Intent intent = new Intent("com.lenovo.safe.powercenter.intent.action.ACTION_MODE_CHANGE");
		intent.putExtra("currentMode", curMode);
		context.sendBroadcast(intent);
	}

	/**
	 * Restores the ring and notification volumes saved by backupVolumes; each defaults to 0 if it
	 * was never saved. FLAG_ALLOW_RINGER_MODES lets the volume change also switch the ringer mode.
	 */
	public final void restoreVolumes() {
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		manager.setStreamVolume(
				AudioManager.STREAM_NOTIFICATION,
				prefs.getInt("audioNotificationValue", 0),
				AudioManager.FLAG_ALLOW_RINGER_MODES);
		manager.setStreamVolume(
				AudioManager.STREAM_RING,
				prefs.getInt("audioRingValue", 0),
				AudioManager.FLAG_ALLOW_RINGER_MODES);
	}

	/**
	 * A "backup_mode" of -1 means no backup was taken, and then nothing changes. Otherwise
	 * currentMode is stored and broadcast before the states are applied, so applyModeStates sees
	 * the restored mode when it decides about the ringer. Ids missing from the backup are applied
	 * as 0.
	 */
	public final void restoreBackupMode() {
		final SharedPreferences backup_prefs = this.context.getSharedPreferences(
				"backupPrefs",
				Context.MODE_APPEND);
		final int preMode = backup_prefs.getInt("backup_mode", -1);
		if (preMode != -1) {
			PrefsUtil.putInt(prefs.edit(), "currentMode", preMode);
			this.sendModeChangeBroadcast(preMode);
			final List<String> modeList = ModeIds.getModeIds();
			final Map<String, Integer> backupMap = new HashMap<String, Integer>(modeList.size());
			for (final String key : modeList) {
				final int param = backup_prefs.getInt(key, 0);
				backupMap.put(key, param);
			}
			this.applyModeStatesAsync(backupMap);
			final String s = "restoreBackupMode   mode = " + preMode;
		}
	}

	/**
	 * Restores the backup unless the timing switch is on and isWithinTimeWindow accepts the
	 * window. It then always calls sendTimingBeginBroadcast, which fires only when night timing is
	 * on and low power is not in effect.
	 */
	public final void applyNightMode() {
		final TimingConfig nightMode = this.getTimingConfig();
		if ((EnduranceCalculator.isWithinTimeWindow(nightMode) == false) && isTimingSwitchOn()) {
			this.restoreBackupMode();
		} else if (!isTimingSwitchOn()) {
			this.restoreBackupMode();
		}
		sendTimingBeginBroadcast();
	}

	/**
	 * Saves the current ring and notification volumes for restoreVolumes.
	 */
	public final void backupVolumes() {
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		PrefsUtil.putInts(
				prefs.edit(),
				new String[]{ "audioRingValue", "audioNotificationValue" },
				new int[]{ manager.getStreamVolume(AudioManager.STREAM_RING),
						manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) } );
	}

	public final void setAppEnabled(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "appEnableSwitch", isOn);
	}

	public final void setRingerMode(final int modeId) {
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		manager.setRingerMode(modeId);
	}

	public final void setBatteryLevel(final int level) {
		PrefsUtil.putInt(prefs.edit(), "batteryLevel", level);
	}

	public final void setBatteryStatus(final int status) {
		PrefsUtil.putInt(prefs.edit(), "batteryStatus", status);
	}

	/**
	 * Stores the switch in every case. The modulator is started or stopped only when root has been
	 * obtained; without root only the preference changes.
	 */
	public final void setBrightnessModulation(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "brightness_modulation", isOn);
		if (RootTools.isObtainRoot()) {
			final BrightnessModulator mBrightnessModulation = new BrightnessModulator();
			if (isOn) {
				mBrightnessModulation.startModulation(this.context);
			} else {
				mBrightnessModulation.stopModulation(this.context);
			}
		}
	}

	public final void setBtSave(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "BTsave_switch", isOn);
	}

	public final void setBtTimerOut(final int time) {
		PrefsUtil.putInt(prefs.edit(), "BT_timer_out", time);
	}

	public final void setClassicPhoneActivating(final boolean isActivated) {
		PrefsUtil.putBoolean(prefs.edit(), "classicPhoneActivating", isActivated);
	}

	public final void setClassicBluetoothState(final int state) {
		PrefsUtil.putInt(prefs.edit(), "classicPhoneBlueToothState", state);
	}

	public final void setClassicGpsState(final int state) {
		PrefsUtil.putInt(prefs.edit(), "classicPhoneGpsState", state);
	}

	public final void setClassicPreWifiData(final int wifi, final int data) {
		PrefsUtil.putInts(
				prefs.edit(),
				new String[]{ "classicPhonePreWifi", "classicPhonePreData" },
				new int[]{ wifi, data } );
	}

	public final void setClassicFlightModeState(final int state) {
		PrefsUtil.putInt(prefs.edit(), "classicPhoneflightmodeState", state);
	}

	public final void setClassicTouchStates(final int float_button, final int wide_touch, final int total_wide_touch) {
		PrefsUtil.putInts(
				prefs.edit(),
				new String[]{ "classicPhonefloatbuttonState", "classicPhonewidetouchState", "classicPhoneTotalwidetouchState" },
				new int[]{ float_button, wide_touch, total_wide_touch } );
	}

	public final void resetClassicScreenSaver() {
		PrefsUtil.putBoolean(prefs.edit(), "classicPhoneScreenSaverState", false);
	}

	public final void setClassicDatabasePath(final String path) {
		PrefsUtil.putString(prefs.edit(), "classicPhoneDatabasePath", path);
	}

	public final void setAlarmSwitch(final int value) {
		PrefsUtil.putInt(prefs.edit(), "alarm_switch", value);
	}

	public final void setClearAppSwitch(final int value) {
		PrefsUtil.putInt(prefs.edit(), "clear_app_switch", value);
	}

	public final void setWakelockSwitch(final int value) {
		PrefsUtil.putInt(prefs.edit(), "wakelock_switch", value);
	}

	public final void setCpuFreqSwitch(final int value) {
		PrefsUtil.putInt(prefs.edit(), "cpu_freq_modulation", value);
	}

	public final void setSmartSetting(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "smart_setting_ctrl", isOn);
	}

	public final void setCpuScalingDriver(final String type) {
		PrefsUtil.putString(prefs.edit(), "cpuCurScalingDriver", type);
	}

	public final void markDesktopShortcut() {
		final SharedPreferences versionPrefs = context.getSharedPreferences("versionInfoPrefs",
				Context.MODE_PRIVATE);
		PrefsUtil.putBoolean(versionPrefs.edit(), "desktopShorcut", true);
	}

	public final void setDisableNetwork(final int value) {
		PrefsUtil.putInt(prefs.edit(), "disable_network_switch", value);
	}

	public final void setGpsSave(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "GPSsave_switch", isOn);
	}

	public final void setGpsTimerOut(final int time) {
		PrefsUtil.putInt(prefs.edit(), "GPS_timer_out", time);
	}

	public final void setInterceptScreenOn(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "intercept_screen_on", isOn);
	}

	/**
	 * Writes 1 for on and 2 for off; both lie in the 0 to 2 range that hasButtonBrightnessMode
	 * accepts.
	 */
	public final void setButtonBrightnessMode(final boolean isOn) {
		Settings.System.putInt(context.getContentResolver(),
				"button_brightness_mode",
				isOn ? 1 : 2);
	}

	/**
	 * After storing the mode, low power is applied at once if the battery is already at or below
	 * the threshold.
	 */
	public final void setLowPowerMode(final int mode) {
		PrefsUtil.putInts(
				prefs.edit(),
				new String[]{ "lowPowerMode" },
				new int[]{ mode } );
		this.restoreIfLowPower();
	}

	/**
	 * A new threshold may put the device into low power at once. If it does not, applyNightMode
	 * may restore the backup and sends the begin-timing broadcast subject to that method's checks.
	 */
	public final void setLowPowerLimit(final int lv) {
		PrefsUtil.putInts(
				prefs.edit(),
				new String[]{ "lowPowerLimitCapacity" },
				new int[]{ lv } );
		final boolean isActive = this.restoreIfLowPower();
		if (!isActive) {
			applyNightMode();
		}
	}

	/**
	 * Stores the window and the mode, then calls sendTimingBeginBroadcast, which fires only if its
	 * own conditions hold.
	 */
	public final void setTiming(final String start, final String end, final int mode) {
		PrefsUtil.putStrings(
				prefs.edit(),
				new String[]{ "timing_start", "timing_end" },
				new String[]{ start, end } );
		PrefsUtil.putInt(prefs.edit(), "timing_mode", mode);
		this.sendTimingBeginBroadcast();
	}

	/**
	 * Turning timing off sends the end broadcast. The backed-up mode is restored only if the
	 * device is in the timing mode inside the window and the battery is above the low-power
	 * threshold; that threshold check ignores the low-power switch.
	 */
	public final void setTimingSwitch(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "smart_timing_switch", isOn);
		if (isOn) {
			sendTimingBeginBroadcast();
		} else {
			this.sendEndTimingBroadcast();
			final LowPowerConfig lowValue = this.getLowPowerConfig();

			if ((this.isTimingMatchCurrent()) && (!ModeSettings.isLowPowerLevelReached(lowValue.getValue()))) {
				this.restoreBackupMode();
			}
		}
	}

	/**
	 * Nothing is sent while isInLowPowerNow is true, so an active low-power mode is not replaced
	 * by the night schedule.
	 */
	public final void sendTimingBeginBroadcast() {
		final boolean isNightMode = this.isNightTimingOn();
		if (isNightMode == true) {
			final boolean isInLowPower = this.isInLowPowerNow();
			if (isInLowPower == false) {
				final Intent intent = new Intent();
				intent.setAction("com.lenovo.safe.powercenter.MODE_ALARM_BEGIN_TIMING");
				context.sendBroadcast(intent);
			}
		}
	}

	public final void setNoticeScreenOff(final boolean isNotice) {
		PrefsUtil.putBoolean(prefs.edit(), "noticeScreenOffCleanResult", isNotice);
	}

	/**
	 * The ongoing notification is updated right after the preference is stored.
	 */
	public final void setNotification(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "notificationSwitch", isOn);
		final BatteryNotifier notification = new BatteryNotifier(context);
		notification.setOngoingEnabled(isOn);
	}

	public final void setRootServiceVersion(final int latestVersionCode) {
		final SharedPreferences versionPrefs = context.getSharedPreferences("versionInfoPrefs",
				Context.MODE_PRIVATE);
		PrefsUtil.putInt(versionPrefs.edit(), "rootserviceJarVersionCode", latestVersionCode);
	}

	public final void setScreenLockNetShutdown(final int value) {
		PrefsUtil.putInt(prefs.edit(), "screen_lock_networkshutdown", value);
	}

	public final void setScreenSaver(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "screenSaverEnableSwitch", isOn);
	}

	public final void setSelectedLauncher(final String pkgName, final String acName) {
		PrefsUtil.putStrings(
				prefs.edit(),
				new String[]{ "selectedLauncherPkgName", "selectedLauncherActivityName" },
				new String[]{ pkgName, acName } );
	}

	public final void setShortcut(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "shortcutEnableSwitch", isOn);
	}

	public final void setBacklight(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "smart_backlight", isOn);
	}

	public final void setEndurance(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "smart_endurance", isOn);
	}

	/**
	 * When turning off, isInLowPowerNow must be read before the switch is stored, because it would
	 * report false afterwards. If low power was in effect, applyNightMode either restores the
	 * backup or leaves the timing mode in place.
	 */
	public final void setLowPowerSwitch(final boolean isOn) {
		if (isOn) {
			PrefsUtil.putBoolean(prefs.edit(), "smart_low_switch", isOn);
			this.restoreIfLowPower();
		} else {
			final boolean isInLowPowerModeNow = this.isInLowPowerNow();
			PrefsUtil.putBoolean(prefs.edit(), "smart_low_switch", isOn);
			if (isInLowPowerModeNow) {
				this.applyNightMode();
			}
		}
	}

	/**
	 * Applies one mode code to the live setting, the inverse of getModeStateValue; unknown ids are
	 * ignored. The airplane, vibrator and autorotate branches write only when the code differs
	 * from the live value.
	 */
	public final void setModeState(final String param, final int value) {
		if ("airplane".equals(param) == true) {
			// Airplane is written only when the value changes and the app is a legacy or system
			// app. The change is then broadcast to registered receivers only.
			if ((value != this.getModeStateValue("airplane"))
					&& DeviceInfo.isLegacyOrSystemApp(context)) {
				int number = DeviceInfo.getSdkVersion();
				if (number >= 17) {
					Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, value);
				} else if (number >= 0) {
					Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, value);
				}
				Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
				intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				intent.putExtra("state", value == 1);
				context.sendBroadcast(intent);
			}
		} else if ("wifi".equals(param) == true) {
			// Failures are printed, and the caller goes on to apply the remaining ids.
			try {
				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					wifiManager.setWifiEnabled(value != 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("autosync".equals(param) == true) {
			// Only exactly 1 turns master sync on; any other code turns it off.
			ContentResolver.setMasterSyncAutomatically(value == 1);
		} else if ("bluetooth".equals(param) == true) {
			try {
					final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					if (defaultAdapter != null) {
						// 0 disables Bluetooth and any other code enables it; devices without an
						// adapter are skipped.
						if (value == 0) {
							defaultAdapter.disable();
						} else {
							defaultAdapter.enable();
						}
					}
			} catch (final Exception e3) {
				Log.e("ModeSettings", e3.getMessage(), e3);
			}
		} else if ("vibrator".equals(param) == true) {
			if (value != this.getModeStateValue("vibrator")) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, value);
			}
		} else if ("autorotate".equals(param) == true) {
			if (value != this.getModeStateValue("autorotate")) {
				if (PowerCenterService.smartRotationSupported == false) {
					Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", value);
				} else {
					// Inverse of the read remapping: code 1 writes 2, 0 writes 3 and 2 writes 0.
					// Any other code writes nothing.
					if (value == 1) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 2);
					} else if (value == 0) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 3);
					} else if (value == 2) {
						Settings.System.putInt(context.getContentResolver(), "screen_smart_rotation", 0);
					}
				}
			}
		} else if ("brightness".equals(param) == true) {
			int brightValue = 10;

			boolean isAuto = false;
			// Codes 1 to 4 map to manual levels 10, 80, 160 and 255, and 5 to automatic. Any other
			// code falls back to level 10. In the intent extras, -1 marks automatic.
			switch (value) {
			case 1:
				brightValue = 10;
				break;
			case 2:
				brightValue = 80;
				break;
			case 3:
				brightValue = 160;
				break;
			case 4:
				brightValue = 255;
				break;
			case 5:
				isAuto = true;
				break;
			default:
				brightValue = 10;
			}

			if (isAuto) {
				brightValue = -1;
			}

			if (brightValue != -1) {
				Settings.System.putInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL );
				Settings.System.putInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS,
						brightValue );
			} else {
				Settings.System.putInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC );
			}
			// The same intent, addressed to WindowBrightnessActivity, is first broadcast and then
			// used to start that activity with the new values.
			Intent dialog = new Intent();
			dialog.putExtra("auto", isAuto);
			dialog.putExtra("brightness", brightValue);
			dialog.setClass(context.getApplicationContext(), WindowBrightnessActivity.class);
			context.sendBroadcast(dialog);
			// NEW_TASK is needed because the context may not be an activity.
			dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		} else if ("timeout".equals(param) == true) {
			// Ranks 1 to 5 give 15 s up to 5 min; rank 6 or any other value gives 10 min.
			int timeValue = ScreenTimeout.toTimeoutMillis(value);
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeValue);
		} else if ("data".equals(param) == true) {
			final SimManager dataWrapper = new SimManager(context);
			// A data type below 1 leaves data untouched. With data type 2 and
			// SimManager.isMtkPlatform() true, a requested 1 is applied as 2, which isModeChanged
			// accepts as a match.
			if (dataWrapper.getDataType() >= 1) {
				if ((dataWrapper.getDataType() == 2) && SimManager.isMtkPlatform()
						&& (value == 1)) {
					dataWrapper.applyState(2);
				} else {
					dataWrapper.applyState(value);
				}
			}
		} else if ("gps".equals(param) == true) {
			try {
				// For five device models, matched by Build.MODEL, the location settings screen is
				// opened instead of writing the provider. Any exception also falls back to that
				// screen, so the user switches GPS there.
				if (("Lenovo K900".equals(android.os.Build.MODEL)) || ("Lenovo K900_ROW".equals(android.os.Build.MODEL))
						|| ("Lenovo A850".equals(android.os.Build.MODEL))
						|| ("Lenovo S898t".equals(android.os.Build.MODEL))
						|| ("Lenovo S950".equals(android.os.Build.MODEL))) {
					Intent gpsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					context.startActivity(gpsIntent);
				} else {
					Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
							LocationManager.GPS_PROVIDER, value != 0);
				}
			} catch (Exception e2) {
				Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				context.startActivity(i);
				Log.e("ModeSettings", e2.getMessage(), e2);
			}
		} else if ("ringtone".equals(param) == true) {
			// The code is passed unchanged to AudioManager.setRingerMode.
			this.setRingerMode(value);
		}
	}

	/**
	 * Same write as the GPS branch of setModeState, but without the model list or the
	 * settings-screen fallback; failures are only logged.
	 */
	public final void setGpsProvider(int value) {
		try {
			Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER,
					value != 0);
		} catch (Exception e) {
			Log.e("ModeSettings", e.getMessage(), e);
		}
	}

	/**
	 * 3 keeps the screen on for both AC and USB power (plug flags 1|2); 0 turns stay-on off.
	 */
	public final void setStayOnPluggedIn(final boolean isOn) {
		Settings.System.putInt(
				context.getContentResolver(),
				Settings.System.STAY_ON_WHILE_PLUGGED_IN,
				isOn ? 3 : 0);
	}

	public final void setVersionCode(final int version) {
		final SharedPreferences versionPrefs = context.getSharedPreferences(
				"versionInfoPrefs", Context.MODE_PRIVATE);
		PrefsUtil.putInt(versionPrefs.edit(), "version_code", version);
	}

	public final void setIgnoreVersion(final int version) {
		PrefsUtil.putInt(prefs.edit(), "ignoreVersion", version);
	}

	public final void setWifiSave(final boolean isOn) {
		PrefsUtil.putBoolean(prefs.edit(), "wifisave_switch", isOn);
	}

	public final void setWifiTimerOut(final int time) {
		PrefsUtil.putInt(prefs.edit(), "wifi_timer_out", time);
	}

	/**
	 * If shouldEnterLowPower is true, applies the low-power mode without refreshing the
	 * notification and returns true; otherwise it changes nothing and returns false.
	 */
	private boolean restoreIfLowPower() {
		boolean changed = false;
		if (shouldEnterLowPower()) {
			applyLowPowerMode(false);
			changed = true;
		}
		return changed;
	}

	/**
	 * Optionally refreshes the notification, ends any night timing, and backs up the live states
	 * only when isWithinTimeWindow is false. It then applies the low-power mode and reports the
	 * start to analytics. The backup must come before applyMode, because afterwards the live
	 * states are already the low-power ones.
	 */
	public final void applyLowPowerMode(final boolean isNotification) {
		final LowPowerConfig lowValue = this.getLowPowerConfig();
		if (isNotification) {
			final BatteryNotifier notification = new BatteryNotifier(context);
			notification.refreshOngoing();
		}
		sendEndTimingBroadcast();

		final boolean isInNightModeRange = EnduranceCalculator.isWithinTimeWindow(this.getTimingConfig());
		if (isInNightModeRange == false) {
			this.backupModes();
		}
		this.applyMode(lowValue.getMode());
		
		AnalyticsReporter.getInstance().trackStartLowPowerMode();
	}

	/**
	 * currentMode is stored before the states are applied, so the ringer rule in applyModeStates
	 * uses the new mode. An unknown mode or a missing row gives an empty map: currentMode is still
	 * stored and broadcast, but no setting changes.
	 */
	public final void applyMode(final int curMode) {
		PrefsUtil.putInt(prefs.edit(), "currentMode", curMode);
		this.sendModeChangeBroadcast(curMode);
		this.applyModeStatesAsync(this.getModeStateMap(curMode));
	}

	/**
	 * getDefaultAdapter returns null on devices without Bluetooth. The resulting exception, and
	 * any other failure, fall back to the BLUETOOTH_ON system setting.
	 */
	private int getBluetoothState() {
		int i = 0;
		try {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter.isEnabled()) {
				i = 1;
			}
		} catch (final Exception e) {
			i = Settings.System.getInt(
					context.getContentResolver(), 
					Settings.System.BLUETOOTH_ON,
					0 );
		}
		return i;
	}

	/**
	 * Copies a mode's stored codes from ModeInfoDao into a new mutable map with the same ten ids
	 * as ModeIds. An id outside 1 to 5, or a mode with no stored row, gives an empty map.
	 */
	private Map<String, Integer> getModeStateMap(final int param) {
		if (ModeIds.isValidMode(param) == false) {
			return new HashMap<String, Integer>(0);
		}
		final String TAG = "ModeSettings";
		AppLog.logToLogcat(TAG,"getModeStateMap(final int param) "+param);
		Map<String, Integer> map = null;
		final ModeInfoDao modeDB = new ModeInfoDao(context);
		final ModeInfo modeInfo = modeDB.queryModeInfo(param);
		if (modeInfo == null) {
			return new HashMap<String, Integer>(0);
		}
		map = new HashMap<String, Integer>(10);
		map.put("bluetooth", modeInfo.getBluetooth());
		map.put("airplane", modeInfo.getAirplane());
		map.put("brightness", modeInfo.getBrightness());
		map.put("autorotate", modeInfo.getAutoRotate());
		map.put("timeout", modeInfo.getTimeout());
		map.put("ringtone", modeInfo.getRingtone());
		map.put("vibrator", modeInfo.getVibrator());
		map.put("autosync", modeInfo.getAutoSync());
		map.put("wifi", modeInfo.getWifi());
		map.put("data", modeInfo.getData());

		return map;
	}

	/**
	 * -1 marks the setting as absent, which isStayAwakeSupported relies on.
	 */
	private int getStayOnState() {
		return Settings.System.getInt(
				context.getContentResolver(), Settings.System.STAY_ON_WHILE_PLUGGED_IN, -1);
	}

	/**
	 * The current mode must equal the timing mode as well as the window matching, so time alone
	 * does not count while another mode is active.
	 */
	private boolean isTimingMatchCurrent() {
		final TimingConfig config = this.getTimingConfig();
		final int curMode = prefs.getInt("currentMode", 4);

		return (curMode == config.mode()) && EnduranceCalculator.isWithinTimeWindow(config);
	}

	/**
	 * The ringer changes only when the current mode is 4; every other id is always applied. Maps
	 * containing "airplane" (full mode maps and backups) follow ModeIds order: Bluetooth first,
	 * airplane second, then the rest, with Wi-Fi and data last. Other maps follow HashMap
	 * iteration order. Runs on the AsyncTask worker or on the caller's thread.
	 */
	private void applyModeStates(final Map<String, Integer> map) {
		if (map != null) {
			boolean isImmutableMode = false;
			if (getCurrentMode() != 4) {
				isImmutableMode = true;
			}

			if (map.containsKey("airplane")) {
				final List<String> modeList = ModeIds.getModeIds();
				for (final String key : modeList) {
					if (map.containsKey(key) == true) {
						if (("ringtone".equals(key) == true) && isImmutableMode) {
							continue;
						}
						this.setModeState(key, map.get(key).intValue());
					}
				}
			} else {
				for (final Map.Entry<String, Integer> entry : map.entrySet()) {
					if (("ringtone".equals(entry.getKey()) == true) && isImmutableMode) {
						continue;
					}
					synchronized (entry) {
						this.setModeState(entry.getKey(), entry.getValue().intValue());
					}
				}
			}
		}
	}

	/**
	 * A null or empty map does nothing, not even the refresh broadcast. With the screen on, the
	 * states are applied on an AsyncTask worker and the UI refresh broadcast follows on the main
	 * thread. With the screen off, they are applied on the calling thread and the refresh is sent
	 * right after.
	 */
	private void applyModeStatesAsync(final Map<String, Integer> map) {
		if ((map != null) && (map.size() >= 1)) {

			final PowerManager powerManager = FrameworkHelper.getPowerManager(context);
			final boolean isScreenOn = powerManager.isScreenOn();
			if (isScreenOn == true) {
				final SettingTask settingTask = new SettingTask(context);
				settingTask.execute(new Map[]{ map });
			} else {
				this.applyModeStates(map);
				context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
			}
		}
	}

	/**
	 * Raw AsyncTask carrying a single map in params[0]. As an inner class it calls applyModeStates
	 * on the enclosing ModeSettings.
	 */
	private final class SettingTask extends AsyncTask {
		private Context context = null;

		public SettingTask(final Context context) {
			this.context = context;
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Map[] maps = (Map[]) params;
			ModeSettings.this.applyModeStates(maps[0]);

			return null;
		}

		/**
		 * Runs on the main thread after doInBackground has returned, so the refresh broadcast
		 * always follows the applied settings.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			this.context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
		}
	}

	/**
	 * Holds the night window as hour and minute pairs from PowerUtils.parseTime, plus the mode id
	 * to apply inside it; there are no setters.
	 */
	public static final class TimingConfig {
		private int mode = 2;
		private int startHour;
		private int endHour;
		private int startMinute;
		private int endMinute;

		public TimingConfig(final int startHour, final int startMin, 
				final int endHour, final int endMin, final int modeType) {
			this.startHour = startHour;
			this.endHour = endHour;
			this.startMinute = startMin;
			this.endMinute = endMin;
			this.mode = modeType;
		}

		public final int endHour() {
			return this.endHour;
		}

		public final int endMinute() {
			return this.endMinute;
		}

		public final int mode() {
			return this.mode;
		}

		public final int startHour() {
			return this.startHour;
		}

		public final int startMinute() {
			return this.startMinute;
		}
	}

	/**
	 * getValue is the battery level threshold compared in isLowPowerLevelReached, and getMode is
	 * the mode id that applyLowPowerMode applies.
	 */
	public static final class LowPowerConfig {
		private final boolean enabled = false;
		private int mode = 2;
		private boolean switchOn = false;
		private int value = 20;

		public LowPowerConfig(final int value, final int modeType, final boolean isSwitchOn) {
			this.mode = modeType;
			this.value = value;
			this.switchOn = isSwitchOn;
		}

		public final int getMode() {
			return mode;
		}

		public final int getValue() {
			return value;
		}
	}

	public abstract static class ModeIds {
		/**
		 * Built on first request and then shared by every caller; the code here only reads it. Its
		 * order fixes the order in which applyModeStates applies full mode maps.
		 */
		private static List<String> modeNames = null;

		public static synchronized List<String> getModeIds() {
			if (modeNames == null) {
				final List<String> list = new ArrayList<String>(9);
				list.add("bluetooth");
				list.add("airplane");
				list.add("brightness");
				list.add("autorotate");
				list.add("timeout");
				list.add("ringtone");
				list.add("autosync");
				list.add("vibrator");
				list.add("wifi");
				list.add("data");
				modeNames = list;
			}
			return modeNames;
		}

		/**
		 * A null context throws IllegalArgumentException before any lookup.
		 */
		public static String getModeName(final Context context, final int modeId) {
			if (context == null) {
				throw new IllegalArgumentException();
			}
			// An invalid id is shifted by one before the lookup: 0 becomes 1 and gives the alarm
			// name, while 6 becomes 7 and throws like any other unknown id.
			final int id = isValidMode(modeId) ? modeId : modeId + 1;

			String name;
			switch (id) {
			case 1:
				name = context.getString(R.string.mode_alarm);
				break;
			case 2:
				name = context.getString(R.string.mode_call);
				break;
			case 3:
				name = context.getString(R.string.mode_online);
				break;
			case 4:
				name = context.getString(R.string.mode_mine);
				break;
			case 5:
				name = context.getString(R.string.mode_shutdown);
				break;
			default:
				throw new IllegalArgumentException();
			}

			return name;
		}

		/**
		 * Valid mode ids are exactly 1 to 5.
		 */
		public static boolean isValidMode(final int modeType) {
			return (modeType == 1)
					|| (modeType == 4)
					|| (modeType == 3)
					|| (modeType == 2)
					|| (modeType == 5);
		}
	}

	/**
	 * Inverse of the timeout ranking in getModeStateValue, used by setModeState for "timeout".
	 */
	public static final class ScreenTimeout {
		public static int toTimeoutMillis(final int rank) {
			int timeValue = 600000;
			switch (rank) {
			case 1:
				timeValue = 15000;
				break;
			case 2:
				timeValue = 30000;
				break;
			case 3:
				timeValue = 60000;
				break;
			case 4:
				timeValue = 120000;
				break;
			case 5:
				timeValue = 300000;
				break;
			default:
				break;
			}

			return timeValue;
		}
	}
}
