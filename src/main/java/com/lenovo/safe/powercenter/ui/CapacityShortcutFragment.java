/*
 * Shows a panel of power shortcut toggles (wifi, mobile data, airplane, ringer, screen timeout,
 * brightness, rotation, vibration) and a power-mode tip, changing each setting through
 * ModeSettings or ShortcutIcons when its view is tapped. After each change the icon is redrawn
 * through CapacityShorcutAssistor and a fading prompt is shown; a PromptHideThread resets the
 * prompt through the handler 1600 ms later. A SettingsReceiver, registered in onResume and
 * unregistered in onPause, turns system and app broadcasts into redraws, mostly by posting handler
 * messages, so the icons follow changes made elsewhere. Wifi and data use "in delay" flags that
 * ignore taps while a switch is in progress. onViewCreated must run before onResume, because it
 * creates the handler, settings and assistor that every other method uses.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.device.DeviceInfo;
import com.lenovo.device.sim.SimManager;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.server.PowerCenterService;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.ShortcutIcons;
import com.lenovo.safe.powercenter.util.PowerUtils;

public class CapacityShortcutFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ShortcutFragment";

    /**
     * Item codes passed to displayPrompt and the assistor to choose the tip text; ACTION_AUTOSYNC
     * is posted as a handler message and has the same value as VIBRATOR.
     */
    private static final int ACTION_AUTOSYNC = 9;
    private static final int RINGTONE = 11;
    private static final int ROTATE = 10;
    private static final int VIBRATOR = 9;
    private static final int TIMEOUT = 8;
    private static final int BRIGHTNESS = 7;
    private static final int WIFI = 1;
    private static final int DATA = 2;

    /**
     * Broadcast action whose "datastate" extra is compared with the cached data state; the filter
     * registers the same literal.
     */
    public static final String DATA_CONNECT_OFF = "dataconnectoff";

    /**
     * Handler message codes; the receiver posts most of these so the redraw runs on the handler's
     * thread. OBSERVER_OFFLINE is also passed to displayPrompt as an item code.
     */
    private static final int OBSERVER_RINGTONE = 17;
    private static final int OBSERVER_ROTATE = 14;
    private static final int OBSERVER_VIBRATE = 13;
    private static final int OBSERVER_TIMEOUT = 12;
    private static final int OBSERVER_BRIGHTNESS = 11;
    private static final int SWITCH_WIFI_STATE_CHANGED = 4;
    private static final int DELAYED_UPDATE_DATA_STATE = 16;
    /**
     * Milliseconds after a data tap before the data state is read again, if no connectivity
     * broadcast has already cleared the pending switch.
     */
    private static final int DELAYED_UPDATE_DATA_TIME = 6000;
    private static final int OBSERVER_OFFLINE = 6;
    private static final int PROMPT_DEFAULT = 2;
    /**
     * Matches the literal 1600 used for both the fade length and the hide thread's sleep.
     */
    private static final int ALPHATIME = 1600;
    private static final int UPDATE_CURRENT_MODE_TIP = 15;

    /**
     * Prompt item that skips the assistor and shows a fixed string asking the user to leave
     * airplane mode or insert a SIM.
     */
    private static final int SIM_CARD_IS_UNAVAILABLE = 20;

    /**
     * True from a data tap until a CONNECTIVITY_CHANGE broadcast or the delayed message; while it
     * is true, further data taps are ignored.
     */
    private boolean inDelayData = false;
    /**
     * Set while wifi is enabling or disabling and cleared once it settles, or by
     * syncUiOfSettingSwitch; wifi taps are ignored while it is set.
     */
    private boolean inDelayWifi = false;

    private Animation mAnimationAlpha = null;
    private TextView mBrightnessView = null;
    private Context mContext = null;
    /**
     * Last data state drawn; syncUiOfData redraws only when the stored value differs from it, so
     * the starting value of 100 forces the first draw unless 100 is also the stored value.
     */
    private int mDataSaved = 100;
    private Handler mHandler = null;
    /**
     * Set by updateCurrentModeTip; it decides whether tapping the tip saves the settings as a mode
     * or switches to the mode tab.
     */
    private boolean mIsCurModeChanged;
    /**
     * Set on each resume so the receiver drops the first wifi-state broadcast after registering.
     */
    private boolean mIsInitReceiver;
    private ModeSettings mModeSetting = null;
    private TextView mPowerModeTip = null;
    private RelativeLayout mPowerModeTipContainer = null;
    private PromptHideThread mPromptThread = null;
    private TextView mPromptView = null;
    private SettingsReceiver mReceiver = null;
    private TextView mScreenLockTimeoutView = null;
    private CapacityShorcutAssistor mSupportPowerCapa = null;
    private TelephonyManager mTelephonyManager = null;
    private TextView mTextviewData = null;
    private TextView mTextviewOffline = null;
    private TextView mTextviewRingtone = null;
    private TextView mTextviewRotate = null;
    private TextView mTextviewVibrator = null;
    private TextView mTextviewWifi = null;

    @Override
    public View onCreateView(LayoutInflater inflatInflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container; the fragment manager adds it.
        return inflatInflater.inflate(R.layout.capacity_shortcut, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so methods that null-check mPromptView, mPowerModeTip or
        // mTextviewWifi do nothing once the view is gone.
        clearView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clearView also runs here; nulling the same fields a second time has no effect.
        clearView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when registered; setting the field to null lets initReceiver register a
        // new receiver on the next resume.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // 15 is UPDATE_CURRENT_MODE_TIP; removing it stops a pending tip refresh while the
        // fragment is paused.
        mHandler.removeMessages(15);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Silent redraw of every toggle from the current settings, because broadcasts sent while
        // paused were not received.
        syncUiOfSettingSwitch();
        initReceiver();
        // Posts UPDATE_CURRENT_MODE_TIP, so the tip is refreshed on the handler after this
        // callback returns.
        mHandler.sendEmptyMessage(15);
        mContext.sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity serves as the context for settings, receivers, preferences and
        // prompts.
        mContext = getActivity();
        mHandler = new MessageHandler();
        mModeSetting = new ModeSettings(mContext);
        mSupportPowerCapa = new CapacityShorcutAssistor(mContext);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService("phone");
        mPromptView = (TextView) view.findViewById(R.id.textview_prompt);
        mPowerModeTipContainer = (RelativeLayout) view.findViewById(R.id.layout_setMode);
        mPowerModeTip = (TextView) view.findViewById(R.id.power_capacity_show);
        mBrightnessView = (TextView) view.findViewById(R.id.textview_brightness);
        mScreenLockTimeoutView = (TextView) view.findViewById(R.id.textview_timeout);

        mTextviewWifi = (TextView) view.findViewById(R.id.textview_wifi);
        mTextviewData = (TextView) view.findViewById(R.id.textview_data);
        mTextviewVibrator = (TextView) view.findViewById(R.id.textview_vibrator);
        mTextviewRotate = (TextView) view.findViewById(R.id.textview_rotate);
        mTextviewOffline = (TextView) view.findViewById(R.id.textview_offline);
        mTextviewRingtone = (TextView) view.findViewById(R.id.textview_ringtone);
        // Every shortcut view shares this fragment as its click listener; onClick dispatches on
        // the view id.
        mTextviewRingtone.setOnClickListener(this);
        mTextviewOffline.setOnClickListener(this);
        mTextviewWifi.setOnClickListener(this);
        mTextviewData.setOnClickListener(this);
        mTextviewRotate.setOnClickListener(this);
        mBrightnessView.setOnClickListener(this);
        mScreenLockTimeoutView.setOnClickListener(this);
        mTextviewVibrator.setOnClickListener(this);
        mPowerModeTipContainer.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.layout_setMode:
            AnalyticsReporter.getInstance().trackSwitchModeClick();
            // When the settings differ from the selected mode, a tap saves them through
            // ModeEditActivity to the database and the preferences; otherwise it switches the host
            // to the mode tab.
            if (mIsCurModeChanged) {
                ModeInfo cm = ModeEditActivity.getCurrentModeInfo(mContext);
                ModeEditActivity.saveSettings2DB(mContext, cm);
                ModeEditActivity.saveSettings2Preference(mContext);
            } else {
                showPowerModeTab();
            }
            break;
        case R.id.textview_wifi:
            // Taps are ignored while wifi is switching. The icon is not redrawn here; the
            // WIFI_STATE_CHANGED broadcast redraws it through the handler.
            if (!inDelayWifi) {
                int wifiCur = mModeSetting.getModeStateValue("wifi");
                int wifi = PowerUtils.signOf(wifiCur);
                mModeSetting.setModeState("wifi", wifi);
                AnalyticsReporter.getInstance().trackSetWLAN(wifi);
            }
            break;
        case R.id.textview_data:
            SimManager dataWrapper;
            // An airplane value of 1 blocks the data toggle and shows the SIM prompt.
            if (1 == mModeSetting.getModeStateValue("airplane")) {
                displayPrompt(SIM_CARD_IS_UNAVAILABLE, 0, false);
            } else {
                dataWrapper = new SimManager(mContext);
                // A data type below 1 is treated as having no usable SIM, and the same prompt is
                // shown.
                if (dataWrapper.getDataType() < 1) {
                    displayPrompt(SIM_CARD_IS_UNAVAILABLE, 0, false);
                } else if (!inDelayData) {
                    // nextState picks the target from the current state; the moves 0 to 2 and 2 to
                    // 3 have their own animation drawables, and every other move uses the generic
                    // one.
                    int dataCur = dataWrapper.getDataConnectionState();
                    int data = dataWrapper.nextState(dataCur);
                    mModeSetting.setModeState("data", data);
                    if (dataCur == 0 && data == 2) {
                        mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_changing_0_2, 0, 0);
                    } else if (dataCur == 2 && data == 3) {
                        mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_changing_2_3, 0, 0);
                    } else {
                        mTextviewData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_data_changing, 0, 0);
                    }
                    // Locks data taps until a connectivity broadcast or the delayed message
                    // arrives. Any positive target counts as opening: data 2 gives state 1, so the
                    // "changing" tip for opening is shown.
                    inDelayData = true;
                    int state = 0;
                    if (data > 0) {
                        state = 1;
                    }
                    displayPrompt(PROMPT_DEFAULT, state, true);
                    // Fallback redraw after 6000 ms, in case no CONNECTIVITY_CHANGE broadcast
                    // arrives.
                    mHandler.sendEmptyMessageDelayed(DELAYED_UPDATE_DATA_STATE, DELAYED_UPDATE_DATA_TIME);
                }
            }
            break;
        case R.id.textview_offline:
            // Apps passing this check write the airplane setting directly; any other app opens a
            // settings screen instead.
            if (DeviceInfo.isLegacyOrSystemApp(mContext)) {
                int state = PowerUtils.signOf(mModeSetting.getModeStateValue("airplane"));
                mModeSetting.setModeState("airplane", state);
            } else {
                Context mContext=CapacityShortcutFragment.this.mContext;
                // On one specific device model the general settings screen opens instead of the
                // airplane-mode screen.
                String action = "Lenovo K900".equals(Build.MODEL) ? "android.settings.SETTINGS":"android.settings.AIRPLANE_MODE_SETTINGS";
                Intent intent = new Intent(action);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case R.id.textview_ringtone:
            // The mode tip is not refreshed here; it is refreshed when the RINGER_MODE_CHANGED
            // broadcast reaches the handler.
            ShortcutIcons.cycleRingMode(mContext);
            syncUiOfRingtone(true);
            break;
        case R.id.textview_timeout:
            // The tip is refreshed because the new timeout may make the settings differ from the
            // saved mode.
            ShortcutIcons.cycleTimeout(mContext);
            syncUiOfTimeout(true);
            updateCurrentModeTip();
            break;
        case R.id.textview_brightness:
            ShortcutIcons.cycleBrightness(mContext);
            syncUiOfBrightness(true);
            updateCurrentModeTip();
            break;
        case R.id.textview_rotate:
            int rotate = 0;
            int rotateCur = mModeSetting.getModeStateValue("autorotate");
            // With smart rotation the setting cycles 0 -> 1 -> 2 -> 0; an unexpected value resets
            // to 0. Without it, it is a two-state toggle via PowerUtils.signOf.
            if (PowerCenterService.smartRotationSupported) {
                if (rotateCur == 0) {
                    rotate = 1;
                } else {
                    if (rotateCur == 1) {
                        rotate = 2;
                    } else {
                        if (rotateCur == 2) {
                            rotate = 0;
                        }
                    }
                }
            } else {
                rotate = PowerUtils.signOf(rotateCur);
            }
            // syncUiOfRotate reads the value back from ModeSettings, so the icon shows what was
            // stored, not the local variable.
            mModeSetting.setModeState("autorotate", rotate);
            syncUiOfRotate(true);
            updateCurrentModeTip();
            AnalyticsReporter.getInstance().trackSetRotation(rotate);
            break;
        case R.id.textview_vibrator:
            int vibratorCur = mModeSetting.getModeStateValue("vibrator");
            // signOf gives the toggled value, which is stored, then read back by syncUiOfVibrator
            // for the icon and prompt.
            int vibrator = PowerUtils.signOf(vibratorCur);
            mModeSetting.setModeState("vibrator", vibrator);
            syncUiOfVibrator(true);
            updateCurrentModeTip();
            AnalyticsReporter.getInstance().trackSetTouch(vibrator);
            break;
        }
    }

    /**
     * Called from both onDestroyView and onDetach; it clears the prompt, the tip and most toggle
     * views.
     */
    private void clearView() {
        mPromptView = null;
        mPowerModeTip = null;
        mTextviewWifi = null;
        mTextviewData = null;
        mBrightnessView = null;
        mScreenLockTimeoutView = null;
        mTextviewVibrator = null;
        mTextviewRotate = null;
        mPowerModeTipContainer = null;
    }

    /**
     * These actions drive SettingsReceiver; any action it tests that is not added here never
     * reaches it.
     */
    private IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE");
        filter.addAction("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE");
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction("dataconnectoff");
        return filter;
    }

    /**
     * SIM_CARD_IS_UNAVAILABLE always gets fixed text; otherwise isOpening chooses the assistor's
     * "changing" tip over its "changed" tip. Each shown prompt restarts the 1600 ms fade and the
     * hide thread, so rapid taps keep the newest text.
     */
    private void displayPrompt(int item, int value, boolean isOpening) {
        if (mPromptView != null) {
            String prompt;
            if (item == SIM_CARD_IS_UNAVAILABLE) {
                prompt = getString(R.string.plz_close_airplane_mode_or_insert_sim_card);
            } else if (isOpening) {
                prompt = mSupportPowerCapa.getStateChangingTips(item, value);
            } else {
                prompt = mSupportPowerCapa.getStateChangedTips(item, value);
            }
            // An empty tip string shows nothing and starts no hide thread.
            if (prompt.length() >= 1) {
                if (mAnimationAlpha != null) {
                    mAnimationAlpha.cancel();
                    mAnimationAlpha = null;
                }
                mAnimationAlpha = new AlphaAnimation(1.0F, 0.0F);
                mAnimationAlpha.setDuration(1600);
                mPromptView.setText(prompt);
                mPromptView.setBackgroundResource(R.drawable.capacity_shortcut_tip_bg);
                mPromptView.setAnimation(mAnimationAlpha);
                mAnimationAlpha.start();
                // Interrupting the old thread makes its sleep throw, so that thread skips its
                // reset message and only the newest one posts PROMPT_DEFAULT.
                if (mPromptThread != null) {
                    mPromptThread.interrupt();
                    mPromptThread = null;
                }
                mPromptThread = new PromptHideThread();
                mPromptThread.start();
            }
        }
    }

    private void initReceiver() {
        // The flag is set on every resume, even when the receiver is already registered.
        mIsInitReceiver = true;
        if (mReceiver == null) {
            mReceiver = new SettingsReceiver();
            mContext.registerReceiver(mReceiver, createReceiverFilter());
        }
    }

    /**
     * Checks the mode radio button in the parent activity; it does nothing unless the host is
     * nested in a parent that has that view.
     */
    private void showPowerModeTab() {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            Activity groupActivity = activity.getParent();
            if (groupActivity != null) {
                View radioButton = groupActivity.findViewById(R.id.radiobutton_mode);
                if (radioButton != null && radioButton instanceof RadioButton) {
                    ((RadioButton) radioButton).setChecked(true);
                }
            }
        }
    }

    /**
     * isDelay true means a change the user or a broadcast just made, so a prompt is shown; false
     * redraws the icon silently.
     */
    private void syncUiOfBrightness(boolean isDelay) {
        int brightness = mModeSetting.getModeStateValue("brightness");
        mSupportPowerCapa.updateBrightnessStateView(brightness, mBrightnessView);
        if (isDelay) {
            displayPrompt(BRIGHTNESS, brightness, false);
        }
    }

    /**
     * Redraws only on a real change. With mDataSaved 2, reading 2 does nothing; reading 0 caches
     * 0, redraws, and shows the prompt if isDelay is set.
     */
    private void syncUiOfData(boolean isDelay) {
        int data = mModeSetting.getModeStateValue("data");
        Log.i("common", "syncUiOfData data = " + data + " mDataSaved = " + mDataSaved);
        if (mDataSaved != data) {
            mDataSaved = data;
            Log.i("common", "mDataSaved = data");
            mSupportPowerCapa.updateDataStateView(data, mTextviewData);
            if (isDelay) {
                displayPrompt(DATA, data, false);
            }
        }
    }

    /**
     * Used after a connectivity change: redraws data with a prompt, then refreshes the mode tip.
     */
    private void syncUiOfDelayData() {
        syncUiOfData(true);
        updateCurrentModeTip();
    }

    private void syncUiOfDelayWifi() {
        syncUiOfWifi(true);
    }

    /**
     * The prompt value comes from getAirplaneModeValue, while the icon comes from the stored
     * "airplane" mode state.
     */
    private void syncUiOfOffline(boolean isDelay) {
        int offline = mModeSetting.getAirplaneModeValue();
        mSupportPowerCapa.updateOfflineStateView(mModeSetting.getModeStateValue("airplane"), mTextviewOffline);
        if (isDelay) {
            displayPrompt(OBSERVER_OFFLINE, offline, false);
        }
    }

    /**
     * The ringer mode is read from getRingerMode rather than from a "ringtone" mode state.
     */
    private void syncUiOfRingtone(boolean isDelay) {
        int ringtone = mModeSetting.getRingerMode();
        mSupportPowerCapa.updateRingToneStateView(mModeSetting.getRingerMode(), mTextviewRingtone);
        if (isDelay) {
            displayPrompt(RINGTONE, ringtone, false);
        }
    }

    private void syncUiOfRotate(boolean isDelay) {
        int rotate = mModeSetting.getModeStateValue("autorotate");
        mSupportPowerCapa.updateRotateStateView(rotate, mTextviewRotate);
        if (isDelay) {
            displayPrompt(ROTATE, rotate, false);
        }
    }

    /**
     * inDelayWifi is cleared here because wifi broadcasts sent while paused were missed and could
     * leave it stuck; each toggle is then redrawn without a prompt.
     */
    private void syncUiOfSettingSwitch() {
        inDelayWifi = false;
        syncUiOfWifi(false);
        syncUiOfData(false);
        syncUiOfBrightness(false);
        syncUiOfRingtone(false);
        syncUiOfOffline(false);
        syncUiOfTimeout(false);
        syncUiOfVibrator(false);
        syncUiOfRotate(false);
    }

    private void syncUiOfTimeout(boolean isDelay) {
        int timeout = mModeSetting.getModeStateValue("timeout");
        mSupportPowerCapa.updateTimeoutView(timeout, mScreenLockTimeoutView);
        if (isDelay) {
            displayPrompt(TIMEOUT, timeout, false);
        }
    }

    private void syncUiOfVibrator(boolean isDelay) {
        int vibrator = mModeSetting.getModeStateValue("vibrator");
        mSupportPowerCapa.updateVibratorStateView(vibrator, mTextviewVibrator);
        if (isDelay) {
            displayPrompt(VIBRATOR, vibrator, false);
        }
    }

    private void syncUiOfWifi(boolean isDelay) {
        int wifi = mModeSetting.getModeStateValue("wifi");
        mSupportPowerCapa.updateWifiStateView(wifi, mTextviewWifi);
        if (isDelay) {
            displayPrompt(WIFI, wifi, false);
        }
    }

    /**
     * If isModeChanged throws, the mode counts as unchanged. Otherwise currentMode from smartPrefs
     * (default 4, which is mode_mine) picks the name; a value outside 1 to 4 leaves the name empty
     * in the formatted tip.
     */
    private void updateCurrentModeTip() {
        if (mPowerModeTip != null) {
            try {
                mIsCurModeChanged = mModeSetting.isModeChanged(false);
            } catch (Exception e) {
                mIsCurModeChanged = false;
            }
            if (mIsCurModeChanged) {
                mPowerModeTip.setText(getString(R.string.power_capacity_modesave));
            } else {
                SharedPreferences Prefs = mContext.getSharedPreferences("smartPrefs", 0);
                int curMode = Prefs.getInt("currentMode", 4);
                String mode_name = "";
                switch (curMode) {
                case 1:
                    mode_name = getString(R.string.mode_alarm);
                    break;
                case 2:
                    mode_name = getString(R.string.mode_call);
                    break;
                case 3:
                    mode_name = getString(R.string.mode_online);
                    break;
                case 4:
                    mode_name = getString(R.string.mode_mine);
                    break;
                }
                mPowerModeTip.setText(String.format(getString(R.string.power_capacity_curmode), mode_name));
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor in onViewCreated, so messages run on the main
     * thread's looper and can touch views.
     */
    final private class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // DATA has the same value, 2, as PROMPT_DEFAULT, which the hide thread posts; this
            // case clears the prompt background and restores the default text.
            case DATA:
                if (mPromptView != null) {
                    mPromptView.setBackgroundDrawable(null);
                    mPromptView.setText(getString(R.string.prompt_text));
                }
                break;
            case OBSERVER_RINGTONE:
                syncUiOfRingtone(false);
                updateCurrentModeTip();
                break;
            case OBSERVER_ROTATE:
                syncUiOfRotate(false);
                break;
            case OBSERVER_VIBRATE:
                syncUiOfVibrator(false);
                break;
            case OBSERVER_TIMEOUT:
                syncUiOfTimeout(false);
                break;
            case OBSERVER_BRIGHTNESS:
                syncUiOfBrightness(false);
                break;
            case SWITCH_WIFI_STATE_CHANGED:
                // arg1 is the wifi_state extra (default 0). Values 1 and 3 are the settled
                // disabled and enabled states, which redraw and unlock taps; 2 and 0 are enabling
                // and disabling, which show the changing icon and lock taps.
                switch (msg.arg1) {
                case 1:
                case 3:
                    syncUiOfWifi(true);
                    updateCurrentModeTip();
                    inDelayWifi = false;
                    break;
                case 2: // WifiManager.WIFI_STATE_ENABLING
                    if (mTextviewWifi != null) {
                        mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_wifi_changing, 0, 0);
                        displayPrompt(WIFI, 1, true);
                        inDelayWifi = true;
                    }
                    break;
                case 0: // WifiManager.WIFI_STATE_DISABLING
                    if (mTextviewWifi != null) {
                        mTextviewWifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shortcut_wifi_changing, 0, 0);
                        displayPrompt(WIFI, 0, true);
                        inDelayWifi = true;
                    }
                    break;
                }
                break;
            case OBSERVER_OFFLINE:
                syncUiOfOffline(true);
                break;
            case DELAYED_UPDATE_DATA_STATE:
                // Acts only if data is still pending; a CONNECTIVITY_CHANGE broadcast may already
                // have cleared the flag and redrawn.
                if (inDelayData) {
                    inDelayData = false;
                    syncUiOfData(true);
                    updateCurrentModeTip();
                }
                break;
            case UPDATE_CURRENT_MODE_TIP:
                updateCurrentModeTip();
            }
        }
    }

    /**
     * Sleeps for the prompt's fade time, then posts to the handler, because the views may only be
     * changed on the main thread.
     */
    final private class PromptHideThread extends Thread {
        private PromptHideThread() {
        }

        @Override
        public final void run() {
            try {
                sleep(1600);
                mHandler.sendEmptyMessage(PROMPT_DEFAULT);
            } catch (InterruptedException e) {
                // An interrupt is the normal way displayPrompt cancels an older thread, so no
                // message is sent in that case.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * onReceive runs on the main thread. Some branches redraw directly; others post handler
     * messages.
     */
    final private class SettingsReceiver extends BroadcastReceiver {
        private SettingsReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // The first wifi broadcast after registering is dropped; Android delivers the
                // sticky wifi-state broadcast as soon as the receiver is registered.
                if (mIsInitReceiver) {
                    mIsInitReceiver = false;
                } else {
                    int wifiState = intent.getIntExtra("wifi_state", 0);
                    Message msg = new Message();
                    msg.what = SWITCH_WIFI_STATE_CHANGED;
                    msg.arg1 = wifiState;
                    mHandler.sendMessage(msg);
                }
            } else if (DATA_CONNECT_OFF.equals(action)) {
                int datastate = intent.getIntExtra("datastate", 0);
                Log.i("jdoe", "DATA_CONNECT_OFF received datastate = " + datastate + "mDataSaved = " + mDataSaved);
                // The extra only decides whether to sync; syncUiOfData reads the stored data value
                // itself.
                if (mDataSaved != datastate) {
                    syncUiOfData(false);
                }
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                // The data lock is cleared before the redraw, so data taps work again even if the
                // delayed message is still pending.
                inDelayData = false;
                syncUiOfDelayData();
            } else if ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)) {
                mHandler.sendEmptyMessage(ACTION_AUTOSYNC);
            }else if ("com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)) {
                syncUiOfData(false);
            } else if ("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_BRIGHTNESS);
            } else if ("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_TIMEOUT);
            } else if ("com.lenovo.safe.powercenter.UPDATE_VIRATOR_STATE".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_VIBRATE);
            } else if ("com.lenovo.safe.powercenter.UPDATE_ROTATE_STATE".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_ROTATE);
            } else if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_RINGTONE);
            } else if ("android.intent.action.AIRPLANE_MODE".equals(action)) {
                mHandler.sendEmptyMessage(OBSERVER_OFFLINE);
            }
        }
    }
}
