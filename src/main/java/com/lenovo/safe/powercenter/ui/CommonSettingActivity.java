/*
 * Binds the rows of a settings screen to ModeSettings and to a few app-wide actions. onCreate
 * inflates the layout, finds the rows, and shows or hides the optional ones based on root access,
 * power-center support, a network feature flag and a stored version status. One onClick handler
 * dispatches on the view id. Toggle rows flip their own checked state, save the new value through
 * ModeSettings and usually report it to AnalyticsReporter. Link rows start other activities or
 * show dialogs that onCreateDialog builds by id. onResume reloads every checked state from
 * ModeSettings and refreshes the new-feature markers, so the screen shows changes made elsewhere.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.safe.powercenter.IdleDetectorFeatures;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.bubble.BubbleController;
import com.lenovo.safe.powercenter.bubble.DetailPanel;
import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.safe.powercenter.download.UpgradeManager;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PowerSavingApps;
import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.ui.gadget.CustomDialog;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerUtils;

public class CommonSettingActivity extends BatteryActivity implements
		View.OnClickListener {

	private static final String TAG = "CommonSettingActivity";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog; the first two share
	 * createAlertDialog and the third builds the about dialog.
	 */
	private static final int DIALOG_ID_FAIED_ROOT_WARNING = 0;
	private static final int DIALOG_ID_NETWORK_UNAVALIBLE = 1;
	private static final int DIALOG_ID_ABOUT = 5;
	
	private PowerCheckBoxPreference mAbout = null;
	private PowerCheckBoxPreference mAppEnable = null;
	private PowerCheckBoxPreference mAppManagerItem = null;
	private TextView mDivider = null;
	private SharedPreferences mFeaturePrefs = null;
	/**
	 * Starts true so the first onResume checks the more-settings marker; once a check returns
	 * false it stays false for this instance, because that check only runs while it is true.
	 */
	private boolean mIsHasMoreNewFeatureNotify = true;
	private ModeSettings mModeSetting = null;
	private PowerCheckBoxPreference mMorePowerSettings = null;
	private PowerCheckBoxPreference mNotificationItem = null;
	private static PackageManager mPackageManager;
	private PowerCheckBoxPreference mScreenSaverEnable = null;
	private PowerCheckBoxPreference mShortcutEnable = null;
	private PowerCheckBoxPreference mSmartEnduranceSwitcher = null;
	private static WindowManager mWindowManager;
	private PowerCheckBoxPreference mUpdateItem = null;
	private PowerCheckBoxPreference mUserGuide = null;
	/**
	 * Debounce flag for the update row. It is set on tap and cleared at once when there is no
	 * network, otherwise by mHandler after CheckingTime.
	 */
	private boolean isManualUpdateChecking = false;
	private Handler mHandler = null;
	/**
	 * Milliseconds during which further taps on the update row are ignored after a check starts.
	 */
	private final int CheckingTime = 3000;

	// detail window
	public DetailPanel mDetaiShortcutWindow;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.app_enable) {
			// Reads the current state and writes its inverse to the row, ModeSettings and the
			// package commands. For example, a checked row becomes unchecked, setAppEnabled(false)
			// is called and manageBUVersion(false) builds "pm disable" commands.
			final boolean enableApp = mAppEnable.isChecked();

			mAppEnable.setChecked(!enableApp);
			this.mModeSetting.setAppEnabled(!enableApp);
			manageBUVersion(!enableApp);

			return;
		}

		if (id == R.id.layout_notification) {
			final boolean showNotification = this.mNotificationItem
					.isChecked();
			this.mNotificationItem.setChecked(!showNotification);
			this.mModeSetting.setNotification(!showNotification);
			AnalyticsReporter.getInstance().trackSetNotification(!showNotification);
			return;
		}

		if (id == R.id.more_settings_list) {
			startActivity(new Intent(this, MorePowerSettingActivity.class));
			return;
		}

		if (id == R.id.preference_app_list) {
			startActivity(new Intent(this, PackageManagerActivity.class));
			AnalyticsReporter.getInstance().trackFreezeApp();
			return;
		}

		if (id == R.id.preference_about) {
			showDialog(DIALOG_ID_ABOUT);
			return;
		}

		if (id == R.id.preference_user_guidance) {
			Intent intent = new Intent(this, GuidanceActivity.class);
			intent.putExtra("launchFromSettings", true);
			startActivity(intent);
			return;
		}

		if (id == R.id.shortcut_enable) {
			// Called with the feature prefs, the row and the key "bubbleShortCut" before toggling;
			// showFeatureNotifyIfNeeded checks the same key.
			IdleDetectorFeatures.resetFeatureNotify(mFeaturePrefs,
					mShortcutEnable, "bubbleShortCut");
			final boolean isShowShortcut = mShortcutEnable.isChecked();

			final boolean isCurShowShortcut;
			if (!isShowShortcut) {
				isCurShowShortcut = true;
			} else {
				isCurShowShortcut = false;
			}
			this.mShortcutEnable.setChecked(isCurShowShortcut);
			this.mModeSetting.setShortcut(isCurShowShortcut);

			// When the service returns no controller, only the stored setting changes and no
			// bubble is shown or hidden.
			BubbleController bubble = PowerCenterService
					.getBubbleController();
			if (bubble != null) {
				if (isCurShowShortcut) {
					bubble.showShortcutBubble();
				} else {
					bubble.hideShortcutBubble();
				}
			}
			return;
		}

		if (id == R.id.preference_update) {
			// A check already in progress makes this tap a no-op.
			if (isManualUpdateChecking) {
				return;
			}
			isManualUpdateChecking = true;
			// "connectivity" is the Context.CONNECTIVITY_SERVICE name. The device counts as online
			// if any network reports CONNECTED.
			ConnectivityManager systemService = (ConnectivityManager) getSystemService("connectivity");
			boolean isNetworkConnected = false;
			if (systemService != null) {
				NetworkInfo[] allNetworkInfo = systemService.getAllNetworkInfo();
				if (allNetworkInfo != null) {
					for (NetworkInfo mNetworkInfo : allNetworkInfo) {
						if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
							isNetworkConnected = true;
							break;
						}
					}
				}
			}

			// Clearing the flag right away lets the user retry after turning on a network.
			if (!isNetworkConnected) {
				showDialog(DIALOG_ID_NETWORK_UNAVALIBLE);
				isManualUpdateChecking = false;
			} else {
				// Device network has been connected
				if (!UpgradeManager.isUpgrading()) {
					/* This is for Update Function. */
					UpgradeManager.checkUpgrade(this, 1);
				}
				AnalyticsReporter.getInstance().trackUpgrade();
				
				// The handler is created on the UI thread. Its delayed message clears the flag
				// after 3000 ms, whatever the upgrade check's outcome.
				mHandler = new Handler() {
					@Override
					public final void handleMessage(Message msg) {
						super.handleMessage(msg);
						isManualUpdateChecking = false;
					}
				};
				mHandler.sendEmptyMessageDelayed(0, CheckingTime);
			}
			return;
		}

		if (id == R.id.preference_smart_endurance) {
			// Flips the row first and then reads the new value back, so isCurChecked holds the
			// state just chosen. The broadcast tells listeners to refresh their view of the
			// endurance setting.
			mSmartEnduranceSwitcher.setChecked(!mSmartEnduranceSwitcher
					.isChecked());
			boolean isCurChecked = mSmartEnduranceSwitcher.isChecked();
			mModeSetting.setEndurance(isCurChecked);
			this.sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
			AnalyticsReporter.getInstance().trackSetEnduranceLearning(isCurChecked);
			return;
		}
		if (id == R.id.screen_saver_enable) {
			boolean isShowScreenSaver = mScreenSaverEnable.isChecked();
			if (!isShowScreenSaver) {
				isShowScreenSaver = true;
			} else {
				isShowScreenSaver = false;
			}
			mScreenSaverEnable.setChecked(isShowScreenSaver);
			this.mModeSetting.setScreenSaver(isShowScreenSaver);
			AnalyticsReporter.getInstance().trackSetScreenSaver(isShowScreenSaver);
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(1);
		setContentView(R.layout.common_settings);
		mModeSetting = new ModeSettings(this);
		mPackageManager = this.getApplicationContext().getPackageManager();
		mFeaturePrefs = getSharedPreferences("featurePrefs", 0);
		// intView runs first. initBUVersionControlSession may then reveal and wire the app-enable
		// row, which stays null otherwise.
		intView();
		initBUVersionControlSession();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog d;
		switch (id) {
		case DIALOG_ID_FAIED_ROOT_WARNING:
		case DIALOG_ID_NETWORK_UNAVALIBLE:
			d = createAlertDialog(id);
			break;
		case DIALOG_ID_ABOUT:
			d = createAboutDialog();
			break;
		default:
			d = super.onCreateDialog(id, args);
			break;
		}
		return d;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mNotificationItem = null;
		mAbout = null;
		mUserGuide = null;
		mUpdateItem = null;
		mAppEnable = null;
		mScreenSaverEnable = null;
		mShortcutEnable = null;
		mSmartEnduranceSwitcher = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsReporter.getInstance().pauseTracking(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.mNotificationItem
				.setChecked(this.mModeSetting.isNotificationOn());
		if (mAppEnable != null) {
			mAppEnable.setChecked(mModeSetting.isAppEnabled());
		}
		if (mScreenSaverEnable != null) {
			mScreenSaverEnable.setChecked(ModeSettings.isUnsupported());
		}

		mShortcutEnable.setChecked(mModeSetting.isShortcutOn());

		this.mSmartEnduranceSwitcher
				.setChecked(mModeSetting.isEnduranceOn());

		showFeatureNotifyIfNeeded();
		AnalyticsReporter.getInstance().resumeTracking(this);
	}

	private Dialog createAboutDialog() {
		Context applicationContext = getApplicationContext();
		if (applicationContext == null) {
			// Without an application context the version name cannot be looked up, so dialog
			// creation fails here.
			throw new IllegalArgumentException();
		}

		String strVersionName = PowerUtils.getVersionName(
				applicationContext,
				applicationContext.getApplicationInfo().packageName);

		View aboutView = LayoutInflater.from(this).inflate(
				R.layout.about_dialog, null);
		TextView versionText = (TextView) aboutView
				.findViewById(R.id.about_versionname_tv);

		// A null or empty version name hides the version line instead of showing a blank title.
		if (TextUtils.isEmpty(strVersionName)) {
			versionText.setVisibility(View.GONE);
		} else {
			String versionTitle = getString(R.string.about_title_version,
					strVersionName);

			versionText.setText(versionTitle);
		}

		return new CustomDialog.Builder(this)
				.setTitle(R.string.about)

				.setNegativeButton(R.string.button_return,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setView(aboutView).create();
	}

	/**
	 * Builds both plain alert dialogs from the power_dialog layout; the id decides the texts and
	 * which buttons show. The root warning hides the negative button and pads the message by 10 px
	 * on each side.
	 */
	private Dialog createAlertDialog(int id) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View diaView = inflater.inflate(R.layout.power_dialog, null);
		final Dialog dialog_root = new Dialog(this, R.style.dialog);
		TextView title = (TextView) diaView.findViewById(R.id.dialog_title);

		TextView content = (TextView) diaView
				.findViewById(R.id.power_dialog_notify);
		Button bnPositive = (Button) diaView
				.findViewById(R.id.power_dialog_positive_btn);
		Button bnNegative = (Button) diaView
				.findViewById(R.id.power_dialog_negative_btn);

		// Unknown ids keep these empty strings, which gives a dialog with blank title and text.
		String titleString = "";
		String contextString = "";
		switch (id) {
		case DIALOG_ID_FAIED_ROOT_WARNING:
			bnNegative.setVisibility(View.GONE);
			titleString = getString(R.string.dialog_not_gain_root_title);
			contextString = getString(R.string.dialog_not_gain_root_content);
			content.setPadding(10, 10, 10, 10);
			break;
		case DIALOG_ID_NETWORK_UNAVALIBLE:
			titleString = getString(R.string.dialog_update_notify);
			contextString = getString(R.string.dialog_network_setting_content);
			break;
		default:
			break;
		}
		title.setText(titleString);
		content.setText(contextString);
		bnPositive.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Only the network dialog's positive button opens Wi-Fi settings, and both dialogs
				// then cancel.
				if (DIALOG_ID_NETWORK_UNAVALIBLE == id) {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
				dialog_root.cancel();
			}
		});
		bnNegative.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_root.cancel();
			}
		});

		dialog_root.setContentView(diaView);

		// The dialog can also be closed with back or by touching outside it.
		dialog_root.setCancelable(true);
		dialog_root.setCanceledOnTouchOutside(true);
		return dialog_root;
	}

	/**
	 * Reads "buVersionChecked" from "smartPrefs", defaulting to Integer.MIN_VALUE. Only the value
	 * 1 reveals the app-enable row and attaches the click listener.
	 */
	private void initBUVersionControlSession() {
		int oldVersionStatus = getSharedPreferences("smartPrefs", 0).getInt(
				"buVersionChecked", Integer.MIN_VALUE);
		AppLog.logToLogcat(TAG, "in initView isRootSuccess = "
				+ oldVersionStatus);
		if (oldVersionStatus == 1) {
			mAppEnable = (PowerCheckBoxPreference) findViewById(R.id.app_enable);
			mAppEnable.setVisibility(View.VISIBLE);
			mAppEnable.setOnClickListener(this);
		}
	}

	/**
	 * Looks up the fixed rows and wires their click listeners. The screen-saver row is always
	 * hidden. The about, update and guide rows hide their checkboxes because they act as links.
	 * The update row gets its listener only through setUpdateVisiblity.
	 */
	private void intView() {
		mNotificationItem = (PowerCheckBoxPreference) findViewById(R.id.layout_notification);

		mAbout = (PowerCheckBoxPreference) findViewById(R.id.preference_about);
		mUserGuide = (PowerCheckBoxPreference) findViewById(R.id.preference_user_guidance);
		mUpdateItem = (PowerCheckBoxPreference) findViewById(R.id.preference_update);
		mScreenSaverEnable = (PowerCheckBoxPreference) findViewById(R.id.screen_saver_enable);
		mScreenSaverEnable.setVisibility(View.GONE);
		mShortcutEnable = (PowerCheckBoxPreference) findViewById(R.id.shortcut_enable);
		mSmartEnduranceSwitcher = (PowerCheckBoxPreference) findViewById(R.id.preference_smart_endurance);
		mAbout.setCheckBoxVisiblity(false);
		mUpdateItem.setCheckBoxVisiblity(false);
		mUserGuide.setCheckBoxVisiblity(false);
		mSmartEnduranceSwitcher.setOnClickListener(this);
		setUpdateVisiblity();
		updateMorePowerSettingView();
		mNotificationItem.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		mUserGuide.setOnClickListener(this);
		mShortcutEnable.setOnClickListener(this);

	}

	/**
	 * Joins one command per package into a single shell string and runs it in one root call. With
	 * packages a and b and enable false it runs "pm disable a;pm disable b;". An empty package
	 * list yields an empty command.
	 */
	private void manageBUVersion(final boolean enable) {
		StringBuffer cmd = new StringBuffer();
		for (String packageName : PowerSavingApps.powerSavingPackages) {
			cmd.append(enable ? "pm enable " : "pm disable ");
			cmd.append(packageName).append(";");

		}

		RootTools.executeCommand(this, null, cmd.toString());
	}

	/**
	 * If the "enable_network" feature is not enabled, the update row is hidden and never gets a
	 * click listener, so it cannot start a check.
	 */
	private void setUpdateVisiblity() {
		final boolean isUpManually = PrefsUtil.FeaturePrefs
				.isEnabled(PrefsUtil.FeaturePrefs.getFeatureInt(this,
						"enable_network",
						Integer.MIN_VALUE));
		if (!isUpManually) {
			mUpdateItem.setVisibility(View.GONE);
		} else {
			mUpdateItem.setOnClickListener(this);
		}

	}

	/**
	 * Runs the more-settings check only while that row exists and its last result was true, and
	 * always passes an empty key array. The shortcut marker is computed again on every resume for
	 * "bubbleShortCut".
	 */
	private void showFeatureNotifyIfNeeded() {
		if (mMorePowerSettings != null && mIsHasMoreNewFeatureNotify) {
			mIsHasMoreNewFeatureNotify = IdleDetectorFeatures
					.hasAnyFeatureEnabled(this, new String[] {});
			mMorePowerSettings
					.setFeatureNotifyVisiblity(mIsHasMoreNewFeatureNotify);

		}
		boolean shortcutHasNewFeature = IdleDetectorFeatures
				.hasAnyFeatureEnabled(this,
						new String[] { "bubbleShortCut" });
		mShortcutEnable.setFeatureNotifyVisiblity(shortcutHasNewFeature);
	}

	/**
	 * Root access reveals the app-manager row and power-center support reveals the more-settings
	 * row, each on its own. With neither, both rows keep their layout visibility and
	 * mMorePowerSettings stays null.
	 */
	private void updateMorePowerSettingView() {
		final boolean isRooted = RootTools.isObtainRoot();
		boolean isVisibleMoreSetting = SettingUtils
				.isPowerCenterSupported(this);
		if (isRooted || isVisibleMoreSetting) {

			if (isRooted) {
				findViewById(R.id.preference_app_list).setVisibility(
						View.VISIBLE);

				mAppManagerItem = (PowerCheckBoxPreference) findViewById(R.id.preference_app_list);
				mAppManagerItem.setOnClickListener(this);
			}
			if (isVisibleMoreSetting) {
				findViewById(R.id.more_settings_list).setVisibility(
						View.VISIBLE);
				mMorePowerSettings = (PowerCheckBoxPreference) findViewById(R.id.more_settings_list);
				mMorePowerSettings.setOnClickListener(this);
			}
		}
	}

}
