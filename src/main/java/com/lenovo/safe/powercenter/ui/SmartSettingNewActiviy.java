/*
 * Shows the smart power-saving settings screen: a master switch plus per-feature rows whose on/off
 * states are read from and written to ModeSettings. onCreate inflates the layout, hides the rows
 * this device cannot use, and attaches one shared click listener and one shared checked-change
 * listener to the rows. onResume then reloads every stored state into the widgets. The click
 * listener toggles the brightness, backlight and wakelock rows in place and opens detail screens
 * for the other features. The checked-change listener saves checkbox changes and, for Wi-Fi,
 * Bluetooth and GPS, starts or stops the matching monitor, while the master switch enables or
 * disables all twelve rows together.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.device.DeviceInfo;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorActivity;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.network.NetWorkActivity;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreferenceAll;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreferenceDiv;
import com.lenovo.safe.powercenter.util.PowerSavingManager;

public class SmartSettingNewActiviy extends BatteryActivity {

	private ImageView mReturnButton = null;
	/**
	 * Created anew on each onResume. Both listeners write through it, so they rely on onResume
	 * having run before any user input arrives.
	 */
	private ModeSettings mModeSetting;
	
	private PowerCheckBoxPreferenceAll mBrightness;
	private PowerCheckBoxPreferenceAll mBackLight;
	private PowerCheckBoxPreferenceDiv mWlanSave;
	private PowerCheckBoxPreferenceDiv mBT;
	private PowerCheckBoxPreferenceDiv mGPS;
	private PowerCheckBoxPreferenceAll mWakeLock;
	private PowerCheckBoxPreferenceDiv mCleanApp;
	private PowerCheckBoxPreferenceDiv mNetShutDown;
	private PowerCheckBoxPreferenceDiv mAlarmStop;
	private PowerCheckBoxPreferenceDiv mLowPower;
	private PowerCheckBoxPreferenceDiv mNightMode;
	private PowerCheckBoxPreferenceDiv mCpuSmart;
	
	private RelativeLayout icon_cleanapp;
	private RelativeLayout icon_networkshutdown;
	private RelativeLayout icon_alarmstop;
	private RelativeLayout icon_lowpower;
	private RelativeLayout icon_nightmode;
	private RelativeLayout icon_cpu;
	private RelativeLayout icon_wifisave;
	private RelativeLayout icon_BTsave;
	private RelativeLayout icon_GPSsave;
	
	private View.OnClickListener mClickListener;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	/**
	 * Snapshots of the stored settings taken in initCheckBoxStatus; they are read back only there,
	 * to set the widgets.
	 */
	private Boolean  isSmartCtrl;
	private Boolean  ismBrightness;
	private Boolean  ismBackLight;
	private Boolean  ismWlanSave;
	private Boolean  ismBT;
	private Boolean  ismGPS;
	private Boolean  ismWakeLock;
	private Boolean  ismCleanApp;
	private Boolean  ismNetShutDown;
	private Boolean  ismAlarmStop;
	private Boolean  ismLowPower;
	private Boolean  ismNightMode;
	private Boolean  ismCpuSmart;
	
	private CheckBox mSmartCtrl;
	/**
	 * True until the first initCheckBoxStatus finishes. While it is true, the checked-change
	 * listener ignores events, so loading the stored values into the checkboxes neither writes
	 * them back nor starts monitors.
	 */
	private boolean firstInit = true;

	private SharedPreferences mFeaturePrefs = null;
	/**
	 * Intent actions that tell SmartAdvaceSettingActivity which of the Wi-Fi, Bluetooth or GPS
	 * saving settings to show.
	 */
	public static final String WLANSAVE_ACTION = "wifisave_action";
	public static final String BTSAVE_ACTION = "btsave_action";
	public static final String GPSSAVE_ACTION = "gpssave_action";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smart_settings_new);
		// initView must run before the listeners are attached below, since it assigns every view
		// field they use.
		initView();
		mClickListener = initClickListener();
		onCheckedChangeListener = initCheckListener();
		
		mSmartCtrl.setOnCheckedChangeListener(onCheckedChangeListener);
		mReturnButton.setOnClickListener(mClickListener);
		mBrightness.setOnClickListener(mClickListener);
		mBackLight.setOnClickListener(mClickListener);
		// The click listener switches on the clicked view's id, so for the divided rows the id of
		// the advanced-setting view decides which detail screen opens. The brightness, backlight
		// and wakelock rows take the click on the whole row instead.
		mWlanSave.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mBT.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mGPS.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mWakeLock.setOnClickListener(mClickListener);
		mCleanApp.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mNetShutDown.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mAlarmStop.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mLowPower.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mNightMode.getmAdanvcedSetting().setOnClickListener(mClickListener);
		mCpuSmart.getmAdanvcedSetting().setOnClickListener(mClickListener);
		
		
		// Only the master switch and the divided rows' checkboxes use the checked-change listener.
		// The brightness, backlight and wakelock rows change state through the click listener
		// instead.
		mCleanApp.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mNetShutDown.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mAlarmStop.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mLowPower.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mNightMode.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mCpuSmart.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mWlanSave.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mBT.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
		mGPS.getCheckBox().setOnCheckedChangeListener(onCheckedChangeListener);
	
	}
	
	/**
	 * Looks up every view field by id in smart_settings_new, then applies the device-dependent row
	 * visibility.
	 */
	private void initView() {
		mReturnButton = (ImageView) findViewById(R.id.return_button);

		mBrightness = (PowerCheckBoxPreferenceAll) findViewById(R.id.preference_brightness_modulation);
		mBackLight = (PowerCheckBoxPreferenceAll) findViewById(R.id.preference_smart_backlight);
		
		mWlanSave = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_wifisave);
		mBT = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_BTsave);
		mGPS = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_GPSsave);
		
		mWakeLock = (PowerCheckBoxPreferenceAll) findViewById(R.id.preference_wakelock);
		mCleanApp = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_cleanapp);
		mNetShutDown = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_networkshutdown);
		mAlarmStop = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_alarmstop);
		mLowPower = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_lowpower);
		mNightMode = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_nightmode);
		mCpuSmart = (PowerCheckBoxPreferenceDiv) findViewById(R.id.preference_cpu);
		
		icon_cleanapp = (RelativeLayout) findViewById(R.id.icon_cleanapp);
		icon_networkshutdown = (RelativeLayout) findViewById(R.id.icon_networkshutdown);
		icon_alarmstop = (RelativeLayout) findViewById(R.id.icon_alarmstop);
		icon_lowpower = (RelativeLayout) findViewById(R.id.icon_lowpower);
		icon_nightmode = (RelativeLayout) findViewById(R.id.icon_nightmode);
		icon_cpu = (RelativeLayout) findViewById(R.id.icon_cpu);
		icon_wifisave = (RelativeLayout) findViewById(R.id.icon_wifisave);
		icon_BTsave = (RelativeLayout) findViewById(R.id.icon_btsave);
		icon_GPSsave = (RelativeLayout) findViewById(R.id.icon_gpssave);
		
		mSmartCtrl = (CheckBox) findViewById(R.id.smart_setting_ctrl);
		setViewVisiable();
	}
	
	/**
	 * Wi-Fi, Bluetooth, GPS, app cleanup, network shutdown, low power and night mode are always
	 * shown. Brightness, wakelock and CPU need root, and alarm stop and backlight follow
	 * DeviceInfo flags. For example, a non-rooted device with smart brightness enabled shows the
	 * backlight row but hides brightness, wakelock and CPU, so layout_two stays visible and
	 * layout_five is gone.
	 */
	private void setViewVisiable() {
		Boolean isroot = RootTools.isObtainRoot();

		Boolean isVisiableBrightness = false;
		Boolean isVisiableBackLight = false;
		Boolean isVisiableWlanSave = true;
		Boolean isVisiableBT = true;
		Boolean isVisiableGPS = true;
		Boolean isVisiableWakeLock = false;
		Boolean isVisiableCleanAp = true;
		Boolean isVisiableNetShutDown = true;
		Boolean isVisiableAlarmStop = false;
		Boolean isVisiableLowPower = true;
		Boolean isVisiableNightMode = true;
		Boolean isVisiableCpuSmart = false;
		// Features that need root access are only shown on rooted devices
		if (isroot) {
			isVisiableBrightness = true;
			isVisiableWakeLock = true;
			isVisiableCpuSmart = true;
		} 

		if (DeviceInfo.isAlarmMonitorEnabled(this)) {
			isVisiableAlarmStop = true;
		}

		if (DeviceInfo.isSmartBrightnessEnabled(this)) {
			isVisiableBackLight = true;
		}
		findViewById(R.id.preference_brightness_modulation).setVisibility(
				isVisiableBrightness ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_smart_backlight).setVisibility(
				isVisiableBackLight ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.preference_wifisave).setVisibility(
				isVisiableWlanSave ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_BTsave).setVisibility(
				isVisiableBT ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_GPSsave).setVisibility(
				isVisiableGPS ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.preference_wakelock).setVisibility(
				isVisiableWakeLock ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_cleanapp).setVisibility(
				isVisiableCleanAp ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_networkshutdown).setVisibility(
				isVisiableNetShutDown ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_alarmstop).setVisibility(
				isVisiableAlarmStop ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_lowpower).setVisibility(
				isVisiableLowPower ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_nightmode).setVisibility(
				isVisiableNightMode ? View.VISIBLE : View.GONE);
		findViewById(R.id.preference_cpu).setVisibility(
				isVisiableCpuSmart ? View.VISIBLE : View.GONE);
		// This container shows when at least one of the brightness and backlight rows does; the
		// CPU container below follows the CPU row alone.
		findViewById(R.id.smart_setting_control_layout_two).setVisibility(
				(isVisiableBrightness || isVisiableBackLight) ? View.VISIBLE : View.GONE);
		findViewById(R.id.smart_setting_control_layout_five).setVisibility(
				isVisiableCpuSmart ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads the stored states on every resume, so settings changed while this screen was in the
	 * background show when it returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initCheckBoxStatus();
	}

	/**
	 * Reads every stored flag and pushes it into the widgets. After the first call firstInit no
	 * longer silences the listener. If a later resume sets the master switch to a state different
	 * from the one shown, setChecked fires the checked-change listener, which saves the same value
	 * again.
	 */
	private void initCheckBoxStatus() {
		mModeSetting = new ModeSettings(this);
		
		isSmartCtrl = mModeSetting.isSmartSettingOn();
		ismBrightness = mModeSetting.isBrightnessModulationOn();
		ismBackLight = mModeSetting.isBacklightSwitchOn();
		
		ismWlanSave = mModeSetting.isWifiSaveOn();
		
		ismBT = mModeSetting.isBtSaveOn();
		ismGPS = mModeSetting.isGpsSaveOn();
		
		ismWakeLock = mModeSetting.isWakelockSwitchOn();
		ismCleanApp = mModeSetting.isClearAppSwitchOn();
		ismNetShutDown = mModeSetting.isScreenLockNetShutdownOn();
		ismAlarmStop = mModeSetting.isAlarmSwitchOn();
		ismLowPower = mModeSetting.isLowPowerSwitchOn();
		ismNightMode = mModeSetting.isTimingSwitchOn();
		
		ismCpuSmart = mModeSetting.isCpuFreqSwitchOn();
		
		mSmartCtrl.setChecked(isSmartCtrl);
		// Applies the master state to all rows before their own values are set, so each row's
		// enabled state matches the loaded master switch.
		updateCheckBoxChildStatus(isSmartCtrl);
		mBrightness.setChecked(ismBrightness);
		mBackLight.setChecked(ismBackLight);
		mWakeLock.setChecked(ismWakeLock);
		mCleanApp.setClicked(ismCleanApp);
		mNetShutDown.setClicked(ismNetShutDown);
		mAlarmStop.setClicked(ismAlarmStop);
		mLowPower.setClicked(ismLowPower);
		mNightMode.setClicked(ismNightMode);
		mCpuSmart.setClicked(ismCpuSmart);
		
		mWlanSave.setClicked(ismWlanSave);
		
		mBT.setClicked(ismBT);
		mGPS.setClicked(ismGPS);
		// From here on, checkbox changes are treated as user actions and saved.
		firstInit = false;
	}

	private void updateCheckBoxChildStatus(Boolean isSmartCtrl) {
		enableLayoutIfNeeded(isSmartCtrl.booleanValue());
	}

	/**
	 * Builds the shared click listener. It also stores it in mClickListener, which onCreate then
	 * assigns again with the same object.
	 */
	private View.OnClickListener initClickListener() {
		return mClickListener = new View.OnClickListener() {
			public final void onClick(View v) {
				switch (v.getId()) {
				case R.id.return_button:
					finish();
					break;
				// Toggles the row, then saves the state it now shows; brightness and backlight
				// store a boolean.
				case R.id.preference_brightness_modulation:
					mBrightness.setChecked(!mBrightness.isChecked());
					boolean isCheckedmBrightness = mBrightness.isChecked();
					mModeSetting.setBrightnessModulation(isCheckedmBrightness);
					break;
				case R.id.preference_smart_backlight:
					mBackLight.setChecked(!mBackLight.isChecked());
					boolean isCheckedmBackLight = mBackLight.isChecked();
					mModeSetting.setBacklight(isCheckedmBackLight);
					break;
				// Each of these opens the same advanced screen, and the intent action selects
				// which setting it shows.
				case R.id.icon_wifisave:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class).setAction(WLANSAVE_ACTION));
					break;
				case R.id.icon_btsave:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class).setAction(BTSAVE_ACTION));
					break;
				case R.id.icon_gpssave:
					startActivity(new Intent(SmartSettingNewActiviy.this,
							SmartAdvaceSettingActivity.class).setAction(GPSSAVE_ACTION));
					break;
				// The wakelock setter takes an int: a row going from unchecked to checked stores
				// 1, and the reverse stores 0.
				case R.id.preference_wakelock:
					boolean isCheckMWakeLock = !mWakeLock.isChecked();
					mWakeLock.setChecked(isCheckMWakeLock);
					boolean isCheckedmWakeLock = mWakeLock.isChecked();
					mModeSetting.setWakelockSwitch(!isCheckedmWakeLock ? 0 : 1);
					break;
				// Detail screens for the divided rows; the alarm, white-list and network cases
				// also send an analytics event.
				case R.id.icon_alarmstop:
					Intent intent2 = new Intent();
					intent2.setClass(SmartSettingNewActiviy.this, AlarmMonitorActivity.class);
					startActivity(intent2);
					AnalyticsReporter.getInstance().trackConfigAlarm();
					break;
				case R.id.icon_cleanapp:
					startActivity(new Intent(SmartSettingNewActiviy.this, WhiteListActivity.class));
					AnalyticsReporter.getInstance().trackConfigWhiteListFromSmart();
					break;
				case R.id.icon_networkshutdown:
					Intent intent_network = new Intent();
					intent_network.setClass(SmartSettingNewActiviy.this, NetWorkActivity.class);
					startActivity(intent_network);
					AnalyticsReporter.getInstance().trackConfigNetWorkShutDown();
					break;
				case R.id.icon_lowpower:
					startActivity(new Intent(SmartSettingNewActiviy.this, LowerPowerActivity.class));
					break;
				case R.id.icon_nightmode:
					startActivity(new Intent(SmartSettingNewActiviy.this, NightModeActivity.class));
					break;
				case R.id.icon_cpu:
					startActivity(new Intent(SmartSettingNewActiviy.this, SmartCpuFMActivity.class));
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Builds the shared checked-change listener. It dispatches on the button's id and saves the
	 * new state through ModeSettings; for the master switch it also enables or disables every row.
	 */
	private CompoundButton.OnCheckedChangeListener initCheckListener() {
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			public final void onCheckedChanged(CompoundButton view,
					boolean isChecked) {
				// Ignore changes made while the initial state is being loaded
				if (!firstInit) {
					switch (view.getId()) {
					case R.id.smart_setting_ctrl:
						mModeSetting.setSmartSetting(isChecked);
						enableLayoutIfNeeded(isChecked);
						break;
					// The Wi-Fi, Bluetooth and GPS cases save the setting first. They then start
					// the matching PowerSavingManager monitor with the application context when it
					// is turned on, or stop it when it is turned off.
					case R.id.checkbox_wifisave:
						mModeSetting.setWifiSave(isChecked);
						if (isChecked) {
							PowerSavingManager.getInstance().startWifiMonitor(getApplicationContext());
						} else {
							PowerSavingManager.getInstance().stopWifi();
						}
						break;
					case R.id.checkbox_BTsave:
						mModeSetting.setBtSave(isChecked);
						if (isChecked) {
							PowerSavingManager.getInstance().startBluetoothMonitor(getApplicationContext());
						} else {
							PowerSavingManager.getInstance().stopBluetooth();
						}
						break;
					case R.id.checkbox_GPSsave:
						mModeSetting.setGpsSave(isChecked);
						if (isChecked) {
							PowerSavingManager.getInstance().startGpsMonitor(getApplicationContext());
						} else {
							PowerSavingManager.getInstance().stopGps();
						}
						break;
					// These setters take an int flag, so checked maps to 1 and unchecked to 0; low
					// power and night mode take the boolean directly.
					case R.id.checkbox_alarmstop:
						mModeSetting.setAlarmSwitch(!isChecked ? 0 : 1);
						break;
					case R.id.checkbox_cleanapp:
						mModeSetting.setClearAppSwitch(!isChecked ? 0 : 1);
						break;
					case R.id.checkbox_networkshutdown:
						mModeSetting.setScreenLockNetShutdown(!isChecked ? 0 : 1);
						break;
					case R.id.checkbox_lowpower:
						mModeSetting.setLowPowerSwitch(isChecked);
						break;
					case R.id.checkbox_nightmode:
						mModeSetting.setTimingSwitch(isChecked);
						break;
					case R.id.checkbox_cpu:
						mModeSetting.setCpuFreqSwitch(!isChecked ? 0 : 1);
						break;
					default:
						break;
					}

				}
			}
		};
		return listener;
	}

	/**
	 * Passes the master state to all twelve rows, including rows hidden by setViewVisiable. Called
	 * both when states load on resume and when the user flips the master switch.
	 */
	private void enableLayoutIfNeeded(boolean ison) {
		mBrightness.setPreLayoutEnable(this, ison);
		mBackLight.setPreLayoutEnable(this, ison);
		mWlanSave.setPreLayoutEnable(this, ison);
		mBT.setPreLayoutEnable(this, ison);
		mGPS.setPreLayoutEnable(this, ison);
		mWakeLock.setPreLayoutEnable(this, ison);
		mCleanApp.setPreLayoutEnable(this, ison);
		mNetShutDown.setPreLayoutEnable(this, ison);
		mAlarmStop.setPreLayoutEnable(this, ison);
		mLowPower.setPreLayoutEnable(this, ison);
		mNightMode.setPreLayoutEnable(this, ison);
		mCpuSmart.setPreLayoutEnable(this, ison);
	}
}
