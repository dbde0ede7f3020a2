/*
 * Builds the power center's main screen as a tab host with five activity-backed tabs, where a
 * radio group picks the tab and horizontal flings step one tab left or right. mCurrentTabIndex is
 * shared state for this. Radio selection, incoming intent actions and flings all keep it in step
 * with the checked button, using the order battery, consume, charge, mode, settings. onCreate also
 * starts one-off work: a background check that may run "pm disable" through RootTools on a package
 * listed in PowerSavingApps, service startup, an optional holiday image sync, and a root-only
 * desktop shortcut. onDestroy kills the process when neither the notification nor a widget is
 * active.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lenovo.safe.powercenter.IdleDetectorFeatures;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.safe.powercenter.holiday.HolidayImgSyncProxy;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.ServiceLauncher;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PowerSavingApps;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.ui.gadget.AnimationTabHost;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.WidgetUtils;
import com.lenovo.safe.powercenter.widget.WidgetProvider;
import com.lenovo.safe.powercenter.widget.WidgetProvider42;

import java.util.Iterator;
import java.util.List;

public class PowerTabActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Launcher broadcast action used to ask the home screen to install a shortcut;
	 * SHORT_CUT_EXTRA_DUP set to false in that broadcast asks it not to add a second copy.
	 */
	private final static String ACTION_SHORT_CUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private final static String SHORT_CUT_EXTRA_DUP = "duplicate";
	private static final int DIALOG_ID_DISABLE_BU_APP = 10;
	private static final String INTENT_ACTION_MODE_LIST = "com.lenovo.safe.powercenter.intent.action.ACTION_START_MODE_LIST";
	private static final String INTENT_ACTION_COMMON_SETTING =
			"com.lenovo.safe.powercenter.intent.action.ACTION_START_COMMON_SETTING";
	private static final String TAG = "TabActivity";
	/**
	 * Delay in milliseconds, 5000, between scheduling the restart alarm and its firing.
	 */
	private static final int DELAY_RESTART_APP_TIME = 5 * 1000;
	
    private RadioButton mBatteryRadioButton = null;
    private RadioButton mChargingRadioButton = null;
    private RadioButton mConsumeRadioButton = null;
    /**
     * Index of the shown tab in the order of mTabItemsArray (0 battery to 4 settings); the fling
     * handler only moves it within 0..4.
     */
    private int mCurrentTabIndex = 0;
    private SharedPreferences mFeaturePrefs = null;
    private GestureDetector mGestureDetector = null;
    private boolean mIsNewFeauresGone = false;
    /**
     * Stays true until idle detectors are found disabled; after that the settings tab icon is no
     * longer refreshed.
     */
    private boolean mIsSettingHasNewFeature = true;
    private RadioButton mModeRadioButton = null;
    private ModeSettings mModeSetting = null;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = null;
    private RadioGroup mRadioGroup = null;
    private RadioButton mSettingsRadioButton = null;
    private TabGestureListener mTabGestureListener = null;
    private AnimationTabHost mTabHost = null;
    private String[] mTabItemsArray = null;

    private HolidayImgSyncProxy mSynchip = null;
    
    
	/**
	 * Gives the gesture detector the first look at every touch; when it reports a consumed fling,
	 * the event is turned into ACTION_CANCEL before normal dispatch so child views drop the
	 * gesture instead of treating it as a tap or scroll.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector != null){
			if (mGestureDetector.onTouchEvent(event)){
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		parseIntent(intent.getAction());
	}

	/**
	 * Switches to the mode or settings tab for the two known actions and ignores any other or null
	 * action. The null guard skips calls made before initRadioButton has run or after onDestroy
	 * has cleared the buttons.
	 */
	private void parseIntent(String action){
		if (mTabGestureListener == null || mSettingsRadioButton == null || mModeRadioButton == null){
			return;
		}
		
		if (INTENT_ACTION_MODE_LIST.equals(action)){
			mTabGestureListener.setCurrentTabIndex(3);
			// Checking the button makes the RadioGroup call onCheckedChanged, which performs the
			// actual tab switch.
			mModeRadioButton.setChecked(true);
		} else if (INTENT_ACTION_COMMON_SETTING.equals(action)){
			mTabGestureListener.setCurrentTabIndex(4);
			mSettingsRadioButton.setChecked(true);
		}
	}
	
    /**
     * Maps the checked button to its tab tag, records the matching index so later flings start
     * from the right place, and reports the switch to analytics. Indices follow mTabItemsArray, so
     * "consume" is 1 and "charge" is 2, although the charge button is handled first.
     */
    public void onCheckedChanged(RadioGroup group, int checkedID) {
        // Tab changes from button presses happen with the open animation turned off, as in the
        // fling handler.
        mTabHost.setOpenAnimation(false);
        switch (checkedID) {
            case R.id.radiobutton_battery:
            	mTabGestureListener.setCurrentTabIndex(0);
                mTabHost.setCurrentTabByTag("battery");
                AnalyticsReporter.getInstance().trackSwitch2PowerCapacity();
                break;

            case R.id.radiobutton_charge:
            	mTabGestureListener.setCurrentTabIndex(2);
                mTabHost.setCurrentTabByTag("charge");
                AnalyticsReporter.getInstance().trackSwitch2PowerCharging();
                break;

            case R.id.radiobutton_consume:
            	mTabGestureListener.setCurrentTabIndex(1);
                mTabHost.setCurrentTabByTag("consume");
                AnalyticsReporter.getInstance().trackSwitch2ConsumptionRanking();
                break;

            case R.id.radiobutton_mode:
            	mTabGestureListener.setCurrentTabIndex(3);
                mTabHost.setCurrentTabByTag("mode");
                AnalyticsReporter.getInstance().trackSwitch2SaveMode();
                break;

            case R.id.radiobutton_more:
            	mTabGestureListener.setCurrentTabIndex(4);
                mTabHost.setCurrentTabByTag("settings");
                
                AnalyticsReporter.getInstance().trackSwitch2CommonSettings();
                break;

            default:
                break;
        }
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.powerctl_tab);
		initTabItems();
		
		// The listener and mTabHost must exist before initRadioButton, because checking a button
		// there fires onCheckedChanged, which uses both.
		mTabGestureListener = new TabGestureListener();
		mGestureDetector    = new GestureDetector(mTabGestureListener);
		mModeSetting        = new ModeSettings(this);
		
		initRadioButton();
		// When idle detectors are already disabled, no preference listener is registered, and
		// onResume and onDestroy skip the matching steps through the same flag.
		mIsNewFeauresGone = IdleDetectorFeatures.areIdleDetectorsDisabled(this);
		if (!mIsNewFeauresGone){
			registerFeaturePrefChangedListener();
		}
		
		// Starts the background package check unless a stored result says it is finished; any
		// dialog it raises appears after the task completes.
		disableBUVersionIfNeeded(this);
		ServiceLauncher.startServicesIfNeeded(this);

		getHolidayImg(this);
				
		Intent intent = getIntent();
		// Handles the launch intent the same way as onNewIntent, so a mode-list or settings action
		// opens directly on that tab.
		if (intent != null){
			parseIntent(intent.getAction());
		}
		
		addDestopShortcutIfNeeded();
	}
	
	/**
	 * Starts a holiday image sync only when the "enable_network" feature value counts as enabled;
	 * otherwise mSynchip stays null.
	 */
	private void getHolidayImg(Context context) {
	    boolean isNetFeatOn = PrefsUtil.FeaturePrefs.isEnabled(
	                PrefsUtil.FeaturePrefs.getFeatureInt(context, "enable_network", 
	                        Integer.MIN_VALUE));
	    AppLog.logToLogcat(TAG, "getHolidayImg: network feature  enabled = " + isNetFeatOn);
	    if (isNetFeatOn) {
            mSynchip = new HolidayImgSyncProxy(this);
            mSynchip.sync();
        }
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id){
		// Builds the notice shown after a listed package was disabled; its button removes the
		// dialog instead of dismissing it, so the next showDialog builds it anew.
		case DIALOG_ID_DISABLE_BU_APP:
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.power_disable_dialog, null);
			View btnOk = layout.findViewById(R.id.dialog_gotit_btn);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					// 10 is the value of DIALOG_ID_DISABLE_BU_APP.
					removeDialog(10);
				}
			});
			TextView txtMessage = (TextView)layout.findViewById(R.id.power_dialog_notify);
			txtMessage.setText(R.string.dialog_disable_app);
			
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs at most once successfully: the mark is saved only after the broadcast is sent, so
	 * without root nothing is recorded and the attempt repeats on the next onCreate.
	 */
	private void addDestopShortcutIfNeeded(){
		if (mModeSetting.isDesktopShortcutOn()){
			return;
		}
		
		if (RootTools.isObtainRoot()){
			Intent localIntent = new Intent(ACTION_SHORT_CUT);
			String label  = getResources().getString(R.string.classic_phone_desktop_shortcut);
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.classicphone_launcher);
			localIntent.putExtra(SHORT_CUT_EXTRA_DUP, false);
			// The shortcut launches ClassicPhoneLauncherEntrance through this main intent;
			// FLAG_ACTIVITY_NO_HISTORY keeps that activity off the back stack.
			Intent appIntent = new Intent(Intent.ACTION_MAIN);
			appIntent.addFlags(0x00800000);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			appIntent.addCategory(Intent.CATEGORY_DEFAULT);
			appIntent.setClass(this, ClassicPhoneLauncherEntrance.class);
			localIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
			localIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			localIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
			sendBroadcast(localIntent);
			mModeSetting.markDesktopShortcut();
		}
	}
	
	/**
	 * When neither the notification nor a home screen widget keeps the app visible, it saves the
	 * "isKillSelfProcess" flag and the current battery level and status, then kills its own
	 * process. Otherwise it unregisters the preference listener and clears view references.
	 */
	public void onDestroy() {
		if (!mModeSetting.isNotificationOn() && !isWidgetActive()) {
			SharedPreferences mSharedPreferences = getSharedPreferences("smartPrefs", MODE_PRIVATE);
			PrefsUtil.putBoolean(mSharedPreferences.edit(), "isKillSelfProcess", true);
			saveBatteryInfo();
			android.os.Process.killProcess(android.os.Process.myPid());
		} 
		
		if (!mIsNewFeauresGone){
			unregisterFeaturePrefChangedListener();
		}
		
		mTabItemsArray = null;
		// Removing the tab host's views and nulling the buttons makes the null guard in
		// parseIntent stop any later tab switching.
		mTabHost.destroyDrawingCache();
		mTabHost.removeAllViews();
		mRadioGroup = null;
		mBatteryRadioButton = null;
		mConsumeRadioButton = null;
		mChargingRadioButton = null;
		mModeRadioButton = null;
		mSettingsRadioButton = null;
		super.onDestroy();
	}
	
	/**
	 * Labels are reloaded from string resources on every resume. The settings icon is refreshed
	 * here as well as from the preference listener.
	 */
	public void onResume() {
		super.onResume();
		updateRadiobutton();
		
		if (!mIsNewFeauresGone){
			updateSettingNewFeatureNotify();
		}
    }
	
	/**
	 * Values below 1 mean the check is unfinished. Integer.MIN_VALUE means never run, and 0 means
	 * a first disable attempt failed. Values 1 and Integer.MAX_VALUE stop further runs.
	 */
	private void disableBUVersionIfNeeded(Context context) {
		int buVersionChecked = getSharedPreferences("smartPrefs",
								Context.MODE_PRIVATE)
								.getInt("buVersionChecked",
										Integer.MIN_VALUE);

		if (buVersionChecked < 1) {
			new BuDisableTask(context).execute();
		}

	}
	
	/**
	 * Reads preferences on the UI thread in onPreExecute, scans and disables in doInBackground,
	 * and shows the notice on the UI thread in onPostExecute only when the disable command
	 * reported success.
	 */
	private final class BuDisableTask extends AsyncTask<Void, Void, Boolean> {
		private Context context = null;
		private SharedPreferences prefs;

		protected void onPreExecute() {
			super.onPreExecute();
			prefs = getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
		}

		protected Boolean doInBackground(Void... params) {
			boolean result;
			// The state is read again here, because another run may have updated it since
			// disableBUVersionIfNeeded checked it.
			int buVersionCheckedState = prefs.getInt(
									"buVersionChecked",
									Integer.MIN_VALUE);

			// buVersionCheckedStat mean the state of BU version and disabled
			// state of BU package 
			
			if (buVersionCheckedState < 1) {
				
				PackageManager pm = context.getPackageManager();
				List<PackageInfo> list = pm.getInstalledPackages(0);
				String detectedPowerSavingPackage = null;
				if (list != null && list.size() >= 1) {
					// Walks the installed packages and compares each one with every entry in
					// PowerSavingApps. The first listed package that is installed and enabled is
					// taken, and the labeled break stops both loops.
					outer:
					for (Iterator<PackageInfo> iterator = list.iterator(); iterator
							.hasNext();) {
						PackageInfo packageInfo = iterator.next();
						String[] packages = PowerSavingApps.powerSavingPackages;
						int count = packages.length;
						for (int index = 0; index < count; index++) {
							String powerSavingPackage = packages[index];
							if (powerSavingPackage.equals(packageInfo.packageName)) {
								// Check whether the package is disabled.
								if (isAppEnabled(pm, powerSavingPackage)) {
									detectedPowerSavingPackage = powerSavingPackage;
									break outer;
								}
							}
						}
					}
				}

				// A found package is disabled through the root shell. On a first run (MIN_VALUE)
				// the stored state becomes 1 or 0 depending on the command result. On a retry
				// (state 0) it becomes 1 whatever the result, so at most two attempts are made.
				if (!TextUtils.isEmpty(detectedPowerSavingPackage)) {
					result = RootTools.executeCommandSyncResult(PowerTabActivity.this, null, "pm disable "
										+ detectedPowerSavingPackage);
					if (buVersionCheckedState == Integer.MIN_VALUE) {
						PrefsUtil.putInt(prefs.edit(),
								"buVersionChecked",
								result ? 1 : 0);
					} else {
						PrefsUtil.putInt(prefs.edit(),
								"buVersionChecked", 1);
					}					
				} else {
					// Nothing found: storing Integer.MAX_VALUE ends all future checks, and no
					// dialog is shown.
					result = false;
					PrefsUtil.putInt(prefs.edit(),
							"buVersionChecked",
							Integer.MAX_VALUE);
				}
			} else {
				result = false;
			}

			return result;
		}

		public BuDisableTask(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Counts any enabled setting other than the one numbered 2 as enabled. A package the
		 * manager does not know throws IllegalArgumentException and is treated as not enabled, so
		 * it is skipped.
		 */
		private boolean isAppEnabled(PackageManager pm, String powerSavingPackage) {
			boolean result;
			try {
				result = pm.getApplicationEnabledSetting(powerSavingPackage) != 2;
			} catch (IllegalArgumentException ignore) {
				result = false;
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			AppLog.logToLogcat(TAG, "DetectBuPkgTask  result = " + result);
			if (result) {
				showDialog(DIALOG_ID_DISABLE_BU_APP);
			}
		}

	}
	
	/**
	 * Only keys that IdleDetectorFeatures recognizes as idle detectors trigger an icon refresh;
	 * other feature preference changes are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener getPrefChangedListener() {
		return new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (IdleDetectorFeatures.isIdleDetector(key)){
					updateNewFeatureNotify();
				}
			}
		};
	}

	/**
	 * Finds the five buttons and attaches the change listener before checking any of them.
	 * Checking the charge or battery button therefore goes through onCheckedChanged, which
	 * switches to that tab and sends its analytics event. The start tab is charge while charging
	 * and battery otherwise.
	 */
	private void initRadioButton() {
		mRadioGroup = (RadioGroup) findViewById(R.id.homepage_radioGroup);
		mBatteryRadioButton = (RadioButton) findViewById(R.id.radiobutton_battery);
		mConsumeRadioButton = (RadioButton) findViewById(R.id.radiobutton_consume);
		mChargingRadioButton = (RadioButton) findViewById(R.id.radiobutton_charge);
		mModeRadioButton = (RadioButton) findViewById(R.id.radiobutton_mode);
		mSettingsRadioButton = (RadioButton) findViewById(R.id.radiobutton_more);
		mRadioGroup.setOnCheckedChangeListener(this);
		
        BatteryMonitor instance = BatteryMonitor.getInstance();
        
        if (instance.isCharging()) {
        	mTabGestureListener.setCurrentTabIndex(2);
            mChargingRadioButton.setChecked(true);
        } else {
        	mTabGestureListener.setCurrentTabIndex(0);
            mBatteryRadioButton.setChecked(true);
        }
	}
	
	private void updateRadiobutton(){
		String radioBatteryStr = getString(R.string.power_battery);
		String radioConsumeStr = getString(R.string.power_consume);
		String radioChargingStr = getString(R.string.power_charge);
		String radioModeStr = getString(R.string.power_mode);
		String radioMoreStr = getString(R.string.power_settings);

		mBatteryRadioButton.setText(radioBatteryStr);
		mConsumeRadioButton.setText(radioConsumeStr);
		mChargingRadioButton.setText(radioChargingStr);
		mModeRadioButton.setText(radioModeStr);
		mSettingsRadioButton.setText(radioMoreStr);
	}
	
	/**
	 * Tags and the index order in mTabItemsArray must match the tags in onCheckedChanged and the
	 * indices in updateTabItemState. Each tab's content is a separate activity started through an
	 * Intent.
	 */
	private void initTabItems(){
		mTabHost = (AnimationTabHost) getTabHost();
        mTabItemsArray = new String[] { "battery", "consume", "charge", "mode", "settings"};
        String batteryTab = mTabItemsArray[0];
        String consumeTab = mTabItemsArray[1];
        String chargeTab = mTabItemsArray[2];
        String modeTab = mTabItemsArray[3];
        String settingsTab = mTabItemsArray[4];

        TabHost.TabSpec batteryTabSpec = mTabHost.newTabSpec(batteryTab);
        TabHost.TabSpec consumeTabSpec = mTabHost.newTabSpec(consumeTab);
        TabHost.TabSpec chargeTabSpec = mTabHost.newTabSpec(chargeTab);
        TabHost.TabSpec modeTabSpec = mTabHost.newTabSpec(modeTab);
        TabHost.TabSpec settingsTabSpec = mTabHost.newTabSpec(settingsTab);
        
        batteryTabSpec.setContent(new Intent(this, CapacityMainActivity.class))
                      .setIndicator(batteryTab);
        consumeTabSpec.setContent(new Intent(this, ConsumptionActivity.class))
                      .setIndicator(consumeTab);
        chargeTabSpec.setContent(new Intent(this, ChargingActvity.class))
                     .setIndicator(chargeTab);
        modeTabSpec.setContent(new Intent(this, ModeCenterActivity.class))
                   .setIndicator(modeTab);
        settingsTabSpec.setContent(new Intent(this, CommonSettingActivity.class))
        			   .setIndicator(settingsTab);

        mTabHost.addTab(batteryTabSpec);
        mTabHost.addTab(consumeTabSpec);
        mTabHost.addTab(chargeTabSpec);
        mTabHost.addTab(modeTabSpec);
        mTabHost.addTab(settingsTabSpec);
	}
	
	/**
	 * True when either widget provider class has a placed instance; onDestroy uses this to decide
	 * whether to kill the process.
	 */
	private boolean isWidgetActive(){
		return (WidgetUtils.hasWidgetInstances(this, WidgetProvider.class) ||
				WidgetUtils.hasWidgetInstances(this, WidgetProvider42.class));
	}
	
	/**
	 * Keeps the listener in a field so it stays reachable while registered and can be passed back
	 * to unregister later.
	 */
	private void registerFeaturePrefChangedListener() {
		mFeaturePrefs = getSharedPreferences("featurePrefs", MODE_PRIVATE);
		mPrefsChangedListener = getPrefChangedListener();
		mFeaturePrefs.registerOnSharedPreferenceChangeListener(mPrefsChangedListener);
	}
	
	/**
	 * Saves battery state and schedules the restart broadcast before exiting, so the alarm fires
	 * after the process is gone.
	 */
	private void restartApp(){
		saveBatteryInfo();
		setRestartAlarm();
		System.runFinalization();
		System.gc();
		System.exit(0);
	}
	
	private void saveBatteryInfo(){
		// A fresh ModeSettings is used here, so this works even when the mModeSetting field is not
		// initialized.
		ModeSettings mModeSetting = new ModeSettings(this);
		BatteryMonitor instance = BatteryMonitor.getInstance();
		mModeSetting.setBatteryLevel(instance.getLevel());
		mModeSetting.setBatteryStatus(instance.getStatus());
	}
	
	private void setRestartAlarm(){
		AlarmManager mAlarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent restartIntent = new Intent("com.lenovo.safe.powercenter.action.RESTART_APP");
		// Request code 0 and flags 0 give one shared PendingIntent for this action. The RTC_WAKEUP
		// alarm fires once, 5000 ms from now, even if the device is asleep.
		PendingIntent pintent = PendingIntent.getBroadcast(this, 0 ,restartIntent, 0);
		mAlarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+DELAY_RESTART_APP_TIME,
				pintent);
	}
	
	private void unregisterFeaturePrefChangedListener() {
		// Does nothing if registration never happened or has already been undone; it clears both
		// fields so a second call is harmless.
		if (mFeaturePrefs != null && mPrefsChangedListener != null){
			mFeaturePrefs.unregisterOnSharedPreferenceChangeListener(mPrefsChangedListener);
			mFeaturePrefs = null;
			mPrefsChangedListener = null;
		}
	}
	
	private void updateNewFeatureNotify(){
		updateSettingNewFeatureNotify();
	}
	
	/**
	 * Shows the notify icon on the settings tab while idle detectors are enabled. The first time
	 * they are found disabled, it sets the plain info icon and clears mIsSettingHasNewFeature, and
	 * every later call then does nothing.
	 */
	private void updateSettingNewFeatureNotify(){
		if (mIsSettingHasNewFeature){
			boolean isNotify = !IdleDetectorFeatures.areIdleDetectorsDisabled(this);
			if (!isNotify){
				mIsSettingHasNewFeature = false;
			}
			final int drawableId = isNotify?R.drawable.tab_setting_notify:R.drawable.tab_icon_setting_info;
			mSettingsRadioButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		}
	}
	
    private final class TabGestureListener extends
    		GestureDetector.SimpleOnGestureListener {

    	private final static float GESTURE_OFFSET = 60F;
    	private final static float GESTURE_VELOCITY = 100F;
    	
		/**
		 * Example: a fling with dx = -150 and dy = 40 gives an integer quotient of |-3| = 3, so
		 * allowed is false, and at a speed above 100 it moves one tab right. With dx = 30 and dy =
		 * 100 the quotient is 0, allowed is true, and the fling is ignored. When dy is 0, allowed
		 * is false and the fling counts as horizontal.
		 */
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			boolean consumed = false;
			mTabHost.setOpenAnimation(false);
			int offsetX     = (int) (e2.getX() - e1.getX());
			int offsetY     = (int) (e2.getY() - e1.getY());
			boolean allowed = offsetY != 0 && Math.abs(offsetX/offsetY) <= 0.5;
			
			if (!allowed && Math.abs(velocityX) > GESTURE_VELOCITY) {
				// Dragging left by more than 60 pixels moves to the next tab and dragging right
				// moves to the previous one; the 0 and 4 bounds stop it at either end.
				if (e1.getX() - e2.getX() > GESTURE_OFFSET && mCurrentTabIndex < 4) {
					mCurrentTabIndex++;
					mTabHost.setGestureToLeft(true);
					updateTabItemState(mCurrentTabIndex);
					consumed = true;
				} else if (e2.getX() - e1.getX() > GESTURE_OFFSET && mCurrentTabIndex > 0) {
					mCurrentTabIndex--;
					mTabHost.setGestureToRight(true);
					updateTabItemState(mCurrentTabIndex);
					consumed = true;
				}
			}

			return consumed;
		}
		
		/**
		 * Called by the radio, intent and startup paths so that the next fling starts from the tab
		 * currently shown.
		 */
		public final void setCurrentTabIndex(int currentTabIndex) {
			mCurrentTabIndex = currentTabIndex;
		}

    }
    
    /**
     * Unchecks the other buttons and checks the one for currentIndex. The RadioGroup then calls
     * onCheckedChanged, which switches the tab and resets mCurrentTabIndex to the same value.
     * Indices outside 0..4 change nothing.
     */
    private void updateTabItemState(int currentIndex) {
    	switch (currentIndex) {
	        case 0:
	        	mConsumeRadioButton.setChecked(false);
	        	mChargingRadioButton.setChecked(false);
	        	mModeRadioButton.setChecked(false);
	        	mSettingsRadioButton.setChecked(false);
	        	mBatteryRadioButton.setChecked(true);
		        break;
	
	        case 1:
	        	mBatteryRadioButton.setChecked(false);
	        	mConsumeRadioButton.setChecked(true);
	        	mChargingRadioButton.setChecked(false);
	        	mModeRadioButton.setChecked(false);
	        	mSettingsRadioButton.setChecked(false);
		        break;
	
	        case 2:
	        	mBatteryRadioButton.setChecked(false);
	        	mConsumeRadioButton.setChecked(false);
	        	mModeRadioButton.setChecked(false);
	        	mSettingsRadioButton.setChecked(false);
	        	mChargingRadioButton.setChecked(true);
		        break;
	
	        case 3:
	        	mBatteryRadioButton.setChecked(false);
	        	mConsumeRadioButton.setChecked(false);
	        	mChargingRadioButton.setChecked(false);
	        	mSettingsRadioButton.setChecked(false);
	        	mModeRadioButton.setChecked(true);
		        break;
	
	        case 4:
	        	mBatteryRadioButton.setChecked(false);
	        	mConsumeRadioButton.setChecked(false);
	        	mChargingRadioButton.setChecked(false);
	        	mModeRadioButton.setChecked(false);
	        	mSettingsRadioButton.setChecked(true);
		        break;
	        
	        default:
	        	break;
        }
    }
}
