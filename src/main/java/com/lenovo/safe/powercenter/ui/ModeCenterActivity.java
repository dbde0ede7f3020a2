/*
 * Shows four power modes (ids 1 to 4: alarm, call, net, customized) as ModeCheckBox rows and
 * applies a mode when its box is clicked. The checked row follows the "currentMode" value in the
 * "smartPrefs" preferences, which defaults to 4. A Handler refreshes each row's remaining-time
 * text and the notice on the current mode's row. A broadcast receiver, registered only between
 * onResume and onPause, turns mode, remaining-time and setting broadcasts into those refreshes.
 * Clicking a summary opens a read-only settings dialog for ids 1 to 3 or the edit screen for id 4,
 * and a rooted device also gets a classic launcher entry.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.gadget.ModeCheckBox;
import com.lenovo.safe.powercenter.util.PowerUtils;

public class ModeCenterActivity extends BatteryActivity implements View.OnClickListener{
	/**
	 * Managed dialog id; showDialog must pass a Bundle holding "modeId".
	 */
	private static final int DIALOG_ID_MODE_BROWSE = 3;
	/**
	 * Codes 1, 2, 3 and 6 each refresh one mode's remaining time, and code 5 recomputes the notice
	 * on the current mode's row.
	 */
	private static final int MSG_UPDATE_ALARM_REMAIN_TIME = 1;
	private static final int MSG_UPDATE_RADIO_REMAIN_TIME = 2;
	private static final int MSG_UPDATE_NET_REMAIN_TIME = 3;
	private static final int MSG_UPDATE_CURRENT_MODE_STATE = 5;
	private static final int MSG_UPDATE_CUSTOMIZED_REMAIN_TIME = 6;

	/**
	 * Set only while resumed; onResume checks for null so the receiver is never registered twice.
	 */
	private ModeChangeReceiver mReceiver;
	/**
	 * Found in initView and set to null in onDestroy, which is why the handler and
	 * updateCurModeState check for null.
	 */
	private ModeCheckBox mAlarmMode;
	private ModeCheckBox mCallMode;
	private ModeCheckBox mNetMode;
	private ModeCheckBox mCustomizedMode;

	/**
	 * One listener shared by all four boxes; each box reports the indicator id it was given in
	 * initView.
	 */
	private ModeClickListener mClickLisenter = null;
	private ModeSettings mModeSettings;
	/**
	 * Holds "currentMode"; every read treats a missing key as 4, the customized mode.
	 */
	private SharedPreferences mPreferences;
	private Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Android requires window features before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.power_mode); 
        mModeSettings = new ModeSettings(this);
        mPreferences = getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        // Created before onResume, which posts to it through updateRemainingTime. The no-argument
        // constructor binds it to this (main) thread's looper.
        mHandler = new ModeUpdateHandler();
        initView();
    }
    
    private final class ModeUpdateHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_UPDATE_ALARM_REMAIN_TIME:
    			if (mAlarmMode != null) {
    				// The mode id passed here matches the box's indicator id. PowerUtils formats
    				// the returned int array into the power_mode_usable string.
    				int[] time = RemainTimeHelper.getRemainTimeForMode(ModeCenterActivity.this, 1);
    				mAlarmMode.setTime(getString(
    						R.string.power_mode_usable, PowerUtils.formatTime(ModeCenterActivity.this,time, false)));
    			}
    			break;
    		case MSG_UPDATE_RADIO_REMAIN_TIME:
    			if (mCallMode != null) {
    				int[] time = RemainTimeHelper.getRemainTimeForMode(ModeCenterActivity.this, 2);
    				mCallMode.setTime(getString(
    						R.string.power_mode_usable, PowerUtils.formatTime(ModeCenterActivity.this,time, false)));
    			}
    			break;
    		case MSG_UPDATE_NET_REMAIN_TIME:
    			if (mNetMode != null) {
    				int[] time = RemainTimeHelper.getRemainTimeForMode(ModeCenterActivity.this, 3);
    				mNetMode.setTime(getString(
    						R.string.power_mode_usable, PowerUtils.formatTime(ModeCenterActivity.this,time, false)));
    			}
    			break;
    			
    		case MSG_UPDATE_CUSTOMIZED_REMAIN_TIME:
    			if (mCustomizedMode != null) {
    				int[] time = RemainTimeHelper.getRemainTimeForMode(ModeCenterActivity.this, 4);
    				mCustomizedMode.setTime(getString(
    						R.string.power_mode_usable, PowerUtils.formatTime(ModeCenterActivity.this,time, false)));
    			}
    			break;
    			
    		case MSG_UPDATE_CURRENT_MODE_STATE:
    			// The flag from isModeChanged(true) becomes the notice visibility, and only on the
    			// box of the stored current mode; other boxes keep their notice.
    			boolean changed = mModeSettings.isModeChanged(true);
    			int cur_mode = mPreferences.getInt("currentMode", 4);
    			updateCurModeState(cur_mode, changed);
    			break;
    		
    		default:
    			break;
    		}
    	}
    }

	@Override
    public Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog;

        switch(id) {

        case DIALOG_ID_MODE_BROWSE:
        	// args must be non-null here. A managed dialog is cached after its first creation, so
        	// removeDialog on cancel and on return discards it and the next showDialog rebuilds it
        	// with the new modeId.
        	int modeId = args.getInt("modeId");
        	dialog = new Dialog(this, R.style.dialog);
        	ModeInfoDao dao = new ModeInfoDao(this);
        	// A null result makes getModeContentView throw IllegalArgumentException.
        	ModeInfo modeinfo = dao.queryModeInfo(modeId);
        	dialog.setContentView(getModeContentView(modeinfo));
        	dialog.setCanceledOnTouchOutside(true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ID_MODE_BROWSE);
				}
			});
        	break;
        	
        default:
            // Other ids fall back to the framework's one-argument method.
            dialog = super.onCreateDialog(id);
            break;

        }
        return dialog;
    }

	@Override
	public void onDestroy() {
		// Detaches the shared listener from each box before the references are dropped; this
		// relies on initView having run in onCreate.
		mAlarmMode.unregClickListener();
		mCallMode.unregClickListener();
		mNetMode.unregClickListener();
		mCustomizedMode.unregClickListener();
		
		mAlarmMode = null;
		mCallMode = null;
		mNetMode = null;
		mCustomizedMode = null;
		
		super.onDestroy();
	}

	
	@Override
    public void onPause() {
    	super.onPause();
    	
    	// Unregistered while paused, so broadcasts sent then are missed. onResume makes up for
    	// this by re-reading all state in updateModeList.
    	if(mReceiver != null) {
    		unregisterReceiver(mReceiver);
    		mReceiver = null;
    	}
		AnalyticsReporter.getInstance().pauseTracking(ModeCenterActivity.this);
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	if(mReceiver == null) {
    		mReceiver = new ModeChangeReceiver();
    		// Twelve actions: mode change, remaining time, nine setting updates and the system
    		// ringer-mode change.
    		IntentFilter filter = createFileter();
    		registerReceiver(mReceiver, filter);
    	}
    	updateModeList();
		AnalyticsReporter.getInstance().resumeTracking(ModeCenterActivity.this);
    }
	
	private IntentFilter createFileter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.safe.powercenter.intent.action.ACTION_MODE_CHANGE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_WIFI_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_SYNC_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_SIM_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE");
		filter.addAction("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE");
		
		// A system broadcast; isModeMemberUpdated treats it like the setting updates.
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		
		return filter;
	}
	
	private View getModeContentView(ModeInfo modeinfo) {
		if (modeinfo == null) {
			throw new IllegalArgumentException();
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.dialog_mode, null);
		
		TextView title = (TextView) content.findViewById(R.id.dialog_factory_title);
		title.setText(ModeSettings.ModeIds.getModeName(this, modeinfo.getModeId()));
		
		Button returnBn = (Button) content.findViewById(R.id.returnButton);
		returnBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDialog(DIALOG_ID_MODE_BROWSE);
			}
		});
		
		String[] timeOutArray = getResources().getStringArray(R.array.screen_timeout_entries);
		String[] brightnessArray = getResources().getStringArray(R.array.screen_brightness_entries);
		
		TextView brightness = (TextView) content.findViewById(R.id.screen_light_value);
		TextView screenTimeout = (TextView) content.findViewById(R.id.screen_timeout_value);
		TextView vibrator = (TextView) content.findViewById(R.id.touch_vibrator_value);
		TextView wifi = (TextView) content.findViewById(R.id.wifi_value);
		TextView mobileData = (TextView) content.findViewById(R.id.mobile_data_value);
		TextView rotation = (TextView) content.findViewById(R.id.screen_rotation_value);
		TextView bluetooth = (TextView) content.findViewById(R.id.bluetooth_value);
		TextView autosync = (TextView) content.findViewById(R.id.autosync_value);
		
		String on = getString(R.string.mode_turnOn);
		String off = getString(R.string.mode_turnOff);
		
		// Brightness and timeout are 1-based indexes. For example, brightness 1 selects
		// brightnessArray[0], while 0, or a value above the array length, throws
		// ArrayIndexOutOfBoundsException.
		brightness.setText(brightnessArray[modeinfo.getBrightness() - 1]);
		screenTimeout.setText(String.valueOf(timeOutArray[modeinfo.getTimeout() - 1]));
		vibrator.setText(modeinfo.getVibrator() == 1 ? on : off);
		wifi.setText(modeinfo.getWifi() == 1 ? on : off);
		// Mobile data counts any value of 1 or more as on, whereas the other toggles need exactly
		// 1. A data value of 2 shows on, but wifi 2 shows off.
		mobileData.setText(modeinfo.getData() >= 1 ? on : off);
		rotation.setText(modeinfo.getAutoRotate() == 1 ? on : off);
		bluetooth.setText(modeinfo.getBluetooth() == 1 ? on : off);
		autosync.setText(modeinfo.getAutoSync() == 1 ? on : off);
		
		return content;
	}

	private void initView() {
		mAlarmMode = (ModeCheckBox) findViewById(R.id.alarm_mode);
		mCallMode = (ModeCheckBox) findViewById(R.id.call_mode);
		mNetMode = (ModeCheckBox) findViewById(R.id.net_mode);
		mCustomizedMode = (ModeCheckBox) findViewById(R.id.customized_mode);
		
		// The entrance is made visible and given this activity as click listener only when root is
		// obtained; otherwise it keeps the layout's setting and onClick never sees it.
		if(RootTools.isObtainRoot()){
			View classicphone = (View) findViewById(R.id.classicmode_entrance);
			classicphone.setVisibility(View.VISIBLE);
			classicphone.setOnClickListener(this);
		}
		
		// These ids are the values handed back to clickCheckBox and clickSummary, and the same ids
		// key RemainTimeHelper, ModeSettings and the "currentMode" preference.
		mAlarmMode.setIndicator(1);
		mCallMode.setIndicator(2);
		mNetMode.setIndicator(3);
		mCustomizedMode.setIndicator(4);
		
        mClickLisenter = new ModeClickListener();
        mAlarmMode.regClickListener(mClickLisenter);
        mCallMode.regClickListener(mClickLisenter);
        mNetMode.regClickListener(mClickLisenter);
        mCustomizedMode.regClickListener(mClickLisenter);
	}
	
	private final class ModeClickListener implements ModeCheckBox.OnClickObserver {

		@Override
		public void clickCheckBox(int modeId) {
			switch (modeId) {
			case 1:
				AnalyticsReporter.getInstance().trackSetAlarmMode();
				break;
			case 2:
				AnalyticsReporter.getInstance().trackSetPhoneMode();
				break;
			case 3:
				AnalyticsReporter.getInstance().trackSetSurfMode();
				break;
			case 4:
				AnalyticsReporter.getInstance().trackSetCustomizeMode();
				break;
			default:
				break;
			}
			updateModeCheckers(modeId);
			updateModeConfig(modeId);
		}

		@Override
		public void clickSummary(int modeId) {
			// Ids 1 to 3 open the read-only summary dialog, id 4 opens the editor, and any other
			// id is ignored.
			switch (modeId) {
			case 1:
			case 2:
			case 3:
				Bundle argsSummary = new Bundle();
				argsSummary.putInt("modeId", modeId);
				ModeCenterActivity.this.showDialog(DIALOG_ID_MODE_BROWSE, argsSummary);
				break;
			case 4:
				startModeEditActivity(modeId);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * True for the nine setting-update actions and the ringer-mode change, and false for null,
	 * empty or any other action. Mode-change and remaining-time actions are left out because
	 * onReceive tests them first.
	 */
	private boolean isModeMemberUpdated(String action) {
		if (!TextUtils.isEmpty(action)) {
    	return "com.lenovo.safe.powercenter.UPDATE_WIFI_STATE".equals(action) ||
    		   "com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_BLUETOOTH_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_SYNC_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_SIM_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE".equals(action) ||
               "com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE".equals(action) ||
               AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action);
		}
		return false;
	}
	
	private final class ModeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Remaining-time broadcasts only refresh the time texts. A mode change re-checks the
			// boxes from the stored preference without touching notices. Setting changes post code
			// 5, so the notice is recomputed after onReceive returns.
			final String action = intent.getAction();
			if("com.lenovo.safe.powercenter.UPDATE_REMAINTIME_STATE".equals(action)) {
				updateRemainingTime();
			} else if("com.lenovo.safe.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)) {
				int cur_mode = mPreferences.getInt("currentMode", 4);
				updateModeCheckers(cur_mode);
			} else if(isModeMemberUpdated(action)) {
				mHandler.sendEmptyMessage(MSG_UPDATE_CURRENT_MODE_STATE);
			}
		}
	}
	
	/**
	 * The editor opens on the existing mode; "isEditNewMode" is false.
	 */
	private void startModeEditActivity(int modeId) {
		Intent intent = new Intent();
		intent.setClass(this, ModeEditActivity.class);
		intent.putExtra("isEditNewMode", false);
		intent.putExtra("modeId", modeId);
		startActivity(intent);
	}

	private void updateCurModeState(int curMode, boolean isAttensionVisible) {
		// Ids outside 1 to 4 change nothing.
		switch (curMode) {
		case 1:
			if(mAlarmMode != null)
				mAlarmMode.setNoticeVisible(isAttensionVisible);
			break;
		case 2:
			if(mCallMode != null)
				mCallMode.setNoticeVisible(isAttensionVisible);
			break;
		case 3:
			if(mNetMode != null)
				mNetMode.setNoticeVisible(isAttensionVisible);
			break;
		case 4:
			if(mCustomizedMode != null)
				mCustomizedMode.setNoticeVisible(isAttensionVisible);
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves only the given mode checked, and ids outside 1 to 4 leave every box as it is. There
	 * are no null checks, so it relies on being called between initView and onDestroy.
	 */
	private void updateModeCheckers(int id) {
		switch (id) {
		case 1:
			mCallMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mAlarmMode.setChecked(true);
			break;
		case 2:
			mAlarmMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mCallMode.setChecked(true);
			break;
		case 3:
			mAlarmMode.setChecked(false);
			mCallMode.setChecked(false);
			mCustomizedMode.setChecked(false);
			mNetMode.setChecked(true);
			break;
		case 4:
			mAlarmMode.setChecked(false);
			mCallMode.setChecked(false);
			mNetMode.setChecked(false);
			mCustomizedMode.setChecked(true);
			break;
		default:
			break;
		}
	}

	private void updateModeConfig(int cur_mode) {
		// Uses its own ModeSettings instance rather than mModeSettings.
		ModeSettings modeSetting = new ModeSettings(this);
		modeSetting.applyMode(cur_mode);
	}

	private void updateModeList() {
		// The time updates are only queued, while the check state and notice below are set at
		// once; the texts therefore change after the checks.
		updateRemainingTime();
		int cur_mode = mPreferences.getInt("currentMode", 4);
		updateModeCheckers(cur_mode);
		boolean changed = mModeSettings.isModeChanged(true);
		updateCurModeState(cur_mode, changed);
	}

	private void updateRemainingTime() {
		// Four messages handled later in this order on the main thread, each reading one mode's
		// remaining time.
		mHandler.sendEmptyMessage(MSG_UPDATE_ALARM_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_RADIO_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_NET_REMAIN_TIME);
		mHandler.sendEmptyMessage(MSG_UPDATE_CUSTOMIZED_REMAIN_TIME);
	}

	public void onClick(View view) {
		// Only the classic-mode entrance is handled; the mode boxes report through
		// ModeClickListener instead.
		switch(view.getId()) {
		case R.id.classicmode_entrance:
			AnalyticsReporter.getInstance().trackLauncherClassicMode();

			Intent intent = new Intent(this,ClassicPhoneLauncherEntrance.class);
			startActivity(intent);

			break;
		}

	}
}
