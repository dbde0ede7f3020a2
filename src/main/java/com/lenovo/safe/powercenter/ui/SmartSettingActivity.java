/*
 * Builds the settings screen for the smart power-saving features. Each row toggles or configures a
 * value kept in ModeSettings, and the widgets are refreshed from those stored values on every
 * resume. onCreate sets the layout, and intView looks up and wires every widget, deciding which
 * rows to show from the root and alarm-monitor checks. onResume then loads the low-power,
 * night-mode and switch states, and attaches the spinner listeners only on the first resume.
 * Night-mode start and end times are kept as "H:MM" strings shared by loadConfigFromPrefs, the
 * time picker dialog and updateNightModeConfig. updateShutdownMode copies those times into the
 * device's scheduled power on/off when the night mode id is 5.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.device.DeviceInfo;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.buonly.alarm.AlarmMonitorActivity;
import com.lenovo.safe.powercenter.endurance.PowerOnOffSetting;
import com.lenovo.safe.powercenter.network.NetWorkActivity;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.gadget.CheckBoxPreferenceRight;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.safe.powercenter.ui.gadget.SmartSpinnerAdapter;
import com.lenovo.safe.powercenter.util.AppLog;

/**
 * Serves as the click listener for every wired row itself, so onClick tells the rows apart by the
 * clicked view's id.
 */
public class SmartSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Dialog id used by onCreateDialog to build the night-mode time picker dialog; the range
     * label's click passes the same value.
     */
    private static final int DIALOG_ID_NIGHT_MODE_TIMING_PICKER = 2;
    private PowerCheckBoxPreference mBrightnessSwitcher = null;

    private PowerCheckBoxPreference mSmartBackLightSwitcher = null;

    private CheckBox mClearAppCheckbox = null;

    private RelativeLayout mClearAppLayout = null;

    private CheckBox mClearWakelockCheckbox = null;

    private CheckBox mClearAlarmCheckbox = null;

    private CheckBox mDisableNetworkCheckbox = null;

    private RelativeLayout mDisableNetworkLayout = null;

    private CheckBoxPreferenceRight mFMSettings = null;

    private PowerCheckBoxPreference mFMSwitcher = null;

    /**
     * True until the first onResume attaches the spinner listeners, so later resumes do not create
     * them again.
     */
    private boolean mIsFirstInit = true;

    private RelativeLayout mLowCapacityLayout = null;

    private RelativeLayout mLowCapacityModeLayout = null;

    private SmartSpinnerAdapter mLowePowerModeSpinAdapter = null;

    private PowerCheckBoxPreference mLowPowerModeItem = null;

    private Spinner mLowPowerModeSpin = null;

    private Spinner mLowPowerValueSpin = null;

    private ModeSettings mModeSetting = null;

    /**
     * Night-mode end time as shown and saved, in the form updateTimerPickerText produces, for
     * example "7:05"; the dialog's cancel button parses it back into the end picker.
     */
    private String mNightModeEndTime = null;

    private PowerCheckBoxPreference mNightModeItem = null;

    private TextView mNightModeRange = null;

    private Spinner mNightModeSpin = null;

    private SmartSpinnerAdapter mNightModeSpinAdapter = null;

    /**
     * Night-mode start time in the same "H:MM" form, for example "22:30"; it is written by
     * loadConfigFromPrefs and by the dialog's OK button.
     */
    private String mNightModeStartTime = null;

    private ImageView mReturnButton = null;

    private PowerCheckBoxPreference mScreenOffSwicher = null;
    private PowerCheckBoxPreference mScreenOffNetWorkShutDownSwicher= null;

    private RelativeLayout mScreenOffSwicherNetWorkShutDownItemLayout=null;
    private RelativeLayout mSleepModeLayout = null;

    private RelativeLayout mSleepTimingLayout = null;

    private TimePicker mTimePickerEndtime = null;

    private TimePicker mTimePickerStarttime = null;

    /**
     * Inflated once in intView and handed to the dialog, so both pickers keep their values between
     * openings of the dialog.
     */
    private View mTimePickerView = null;

    private RelativeLayout mWakeLockListLayout = null;

    private RelativeLayout mAlarmListLayout = null;

    /**
     * Toggle rows flip their own checked state first and then read it back, so the saved value
     * always matches what the user now sees on the row.
     */
    public void onClick(View v) {
        boolean flag;
        boolean flag1;
        Intent intent;
        boolean flag8;
        switch (v.getId()) {
        case R.id.return_button:
            finish();
            return;

        case R.id.nightmode_range:
            // The literal equals DIALOG_ID_NIGHT_MODE_TIMING_PICKER; as a managed dialog it is
            // built through onCreateDialog on first use.
            showDialog(2);
            return;

        case R.id.preference_screen_off:
            // Only the screen changes here: the dependent list rows are enabled or disabled to
            // match the switch, a refresh action is broadcast and the choice is reported.
            mScreenOffSwicher.setChecked(!mScreenOffSwicher.isChecked());
            boolean isCurScreenOffChecked = mScreenOffSwicher.isChecked();
            flag = isCurScreenOffChecked;
            updateScreenOffCheckboxState(flag);
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
            AnalyticsReporter.getInstance().trackLockScreen2Optimization(flag);

            return;

        case R.id.preference_whitelist_item:
            startActivity(new Intent(this, WhiteListActivity.class));
            AnalyticsReporter.getInstance().trackConfigWhiteListFromSmart();
            break;

        case R.id.sub_switcher_clear_app:
            boolean isCurClearAppOn;
            // The new value is the inverse of the stored setting rather than of the checkbox, and
            // it is saved as 1 for on and 0 for off.
            if (!mModeSetting.isClearAppSmartOn())
                isCurClearAppOn = true;
            else
                isCurClearAppOn = false;
            mModeSetting.setClearAppSwitch(isCurClearAppOn ? 1 : 0);
            return;

        case R.id.preference_wakelocklist_item:

            if (SmartSettingActivity.this == null)
                throw new IllegalArgumentException();

            // Runs the jar command with the -dp argument from the app's files directory before
            // opening the wakelock list, which receives "wakelock" as its "type" extra.
            RootTools.executeJarCommand(this, getFilesDir().getAbsolutePath(), " -dp ");
            intent = new Intent();
            intent.putExtra("type", "wakelock");
            intent.setClass(SmartSettingActivity.this, WakelockActivity.class);
            startActivity(intent);
            AnalyticsReporter.getInstance().trackConfigWakeLock();

            return;

        case R.id.sub_switcher_clear_wakelock:
            boolean isCurClearWakelockOn;
            // Same inversion as the clear-app switch: a stored off becomes 1, a stored on becomes
            // 0.
            if (!mModeSetting.isWakelockSmartOn())
                isCurClearWakelockOn = true;
            else
                isCurClearWakelockOn = false;
            mModeSetting.setWakelockSwitch(isCurClearWakelockOn ? 1 : 0);
            return;

        case R.id.sub_switcher_disable_network:
            boolean isCurDisableNetOn;
            // Inverts the stored disable-network setting and saves it as 1 or 0.
            if (!mModeSetting.isNetworkDisableOn())
                isCurDisableNetOn = true;
            else
                isCurDisableNetOn = false;
            mModeSetting.setDisableNetwork(isCurDisableNetOn ? 1 : 0);
            return;

        case R.id.preference_alarmlist_item:
            Intent intent2 = new Intent();
            intent2.setClass(SmartSettingActivity.this, AlarmMonitorActivity.class);
            startActivity(intent2);
            AnalyticsReporter.getInstance().trackConfigAlarm();
            break;

        case R.id.sub_switcher_clear_alarm:
            boolean isCurClearAlarmOn;
            // Inverts the stored clear-alarm setting and saves it as 1 or 0.
            if (!mModeSetting.isAlarmSmartOn())
                isCurClearAlarmOn = true;
            else
                isCurClearAlarmOn = false;
            mModeSetting.setAlarmSwitch(isCurClearAlarmOn ? 1 : 0);
            return;
            case R.id.preference_screen_lock_networkshutdown:
                // Flips the switch, saves it as 1 or 0, and enables the network list row only
                // while the switch is on.
                mScreenOffNetWorkShutDownSwicher.setChecked(!mScreenOffNetWorkShutDownSwicher.isChecked());
                boolean isCurScreenOffShutDownChecked = mScreenOffNetWorkShutDownSwicher.isChecked();
                mModeSetting.setScreenLockNetShutdown(isCurScreenOffShutDownChecked?1:0);
                updateScreenOffNetWorkShutDownCheckboxState(isCurScreenOffShutDownChecked);
                AnalyticsReporter.getInstance().trackLockScreen2OptforNetWorkShutDown(isCurScreenOffShutDownChecked);
                break;
        case R.id.preference_screenlock_networkshutdown_item:
            Intent intent_network = new Intent();
            intent_network.setClass(SmartSettingActivity.this, NetWorkActivity.class);
            startActivity(intent_network);

            AnalyticsReporter.getInstance().trackConfigNetWorkShutDown();
            break;
        case R.id.layout_lowCapacityGene:
            // Saves the low-power switch and enables the threshold and mode spinners and their
            // rows only while it is on.
            mLowPowerModeItem.setChecked(!mLowPowerModeItem.isChecked());
            boolean isCurLowPowerChecked = mLowPowerModeItem.isChecked();
            flag1 = isCurLowPowerChecked;
            mModeSetting.setLowPowerSwitch(flag1);
            updateLowPowerChecker(flag1);
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
            AnalyticsReporter.getInstance().trackLowPowerSave(flag1);
            return;

        case R.id.layout_sleepGene:
            // The switch is saved before updateShutdownMode runs, because that method reads
            // isNightTimingOn to choose between setting and disabling the power schedule.
            mNightModeItem.setChecked(!mNightModeItem.isChecked());
            boolean isCurNightModeChecked = mNightModeItem.isChecked();
            flag8 = isCurNightModeChecked;
            mModeSetting.setTimingSwitch(flag8);
            updateNightModeChecker(flag8);
            updateShutdownMode();
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
            AnalyticsReporter.getInstance().trackNightMode(flag8);
            return;

        case R.id.preference_brightness_modulation:
            // Stored as a boolean, followed by a refresh broadcast.
            mBrightnessSwitcher.setChecked(!mBrightnessSwitcher.isChecked());
            boolean isCurBrightnessChecked = mBrightnessSwitcher.isChecked();
            mModeSetting.setBrightnessModulation(isCurBrightnessChecked);
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
            return;
        case R.id.preference_smart_backlight:
            // Smart backlight is saved without a refresh broadcast or an analytics report.
            mSmartBackLightSwitcher.setChecked(!mSmartBackLightSwitcher.isChecked());
            boolean isSmartBackLightChecked = mSmartBackLightSwitcher.isChecked();
            mModeSetting.setBacklight(isSmartBackLightChecked);
            return;

        case R.id.preference_freq_modulation:
            // Saved through setCpuFreqSwitch as 1 or 0, then broadcast and reported.
            mFMSwitcher.setChecked(!mFMSwitcher.isChecked());
            boolean isCurFMChecked = mFMSwitcher.isChecked();
            flag = isCurFMChecked;
            mModeSetting.setCpuFreqSwitch(flag ? 1 : 0);
            sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
            AnalyticsReporter.getInstance().trackSetCpuFM(flag);

            return;

        case R.id.preference_freq_settings:
            startActivity(new Intent(this, SmartCpuFMActivity.class));
            return;
        default:
            return;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.smart_settings);
        // All widget fields are assigned here, and onResume, which the framework calls after
        // onCreate, depends on them.
        intView();
    }

    /**
     * Only the time picker id is handled here; any other id goes to the default implementation.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ID_NIGHT_MODE_TIMING_PICKER:
            dialog = createTimePickerDialog();
            break;

        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }
        return dialog;
    }

    /**
     * Drops the widget references and frees the spinners' drawing caches; nothing may use these
     * fields after this point.
     */
    public void onDestroy() {
        super.onDestroy();
        mTimePickerView = null;
        mTimePickerStarttime = null;
        mTimePickerEndtime = null;
        mLowCapacityLayout = null;
        mLowCapacityModeLayout = null;
        mSleepTimingLayout = null;
        mSleepModeLayout = null;
        mScreenOffSwicher = null;
        mClearAppLayout = null;
        mWakeLockListLayout = null;
        mAlarmListLayout = null;
        mLowPowerModeItem = null;
        mNightModeItem = null;
        mReturnButton = null;
        mFMSwitcher = null;
        mFMSettings = null;
        mBrightnessSwitcher = null;
        mSmartBackLightSwitcher=null;
        mScreenOffNetWorkShutDownSwicher=null;
        mScreenOffSwicherNetWorkShutDownItemLayout=null;
        destoryView(mLowPowerValueSpin);
        destoryView(mLowPowerModeSpin);
        destoryView(mNightModeSpin);
    }

    public void onPause() {
        super.onPause();
        // Paired with resumeTracking in onResume.
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    /**
     * Reloads from storage on every resume, so the screen shows the stored values each time it
     * comes to the front.
     */
    public void onResume() {
        super.onResume();
        // Fills the spinner selections and the night-mode time strings first; the night-mode
        // listener attached below saves those strings.
        loadConfigFromPrefs();
        loadScreenOffConfigFromPrefs();
        boolean isLowPowerModeOn = mModeSetting.isLowPowerSmartOn();
        mLowPowerModeItem.setChecked(isLowPowerModeOn);
        updateLowPowerChecker(isLowPowerModeOn);

        boolean isNightModeOn = mModeSetting.isNightTimingOn();
        mNightModeItem.setChecked(isNightModeOn);
        updateNightModeChecker(isNightModeOn);

        boolean isFMOn = mModeSetting.isCpuFreqSmartOn();
        mFMSwitcher.setChecked(isFMOn);
        boolean isBrightnessOn = mModeSetting.isBrightnessSmartOn();
        mBrightnessSwitcher.setChecked(isBrightnessOn);
        boolean isSmartBackLightOn = mModeSetting.isBacklightSmartOn();
        mSmartBackLightSwitcher.setChecked(isSmartBackLightOn);
        boolean isSmartNetWorkShutDownOn = mModeSetting.isScreenLockNetSmartOn();
        mScreenOffNetWorkShutDownSwicher.setChecked(isSmartNetWorkShutDownOn);
        // Listeners are attached only after the selections above have been set from storage, and
        // only once for the activity's life.
        if (mIsFirstInit) {
            mIsFirstInit = false;
            setOnItemSelectedListener();
        }
        AnalyticsReporter.getInstance().resumeTracking(this);
    }

    /**
     * Maps a stored threshold to its spinner position: 10 goes to 0, 20 to 1 and 30 to 2. Any
     * other value leaves the current selection unchanged, and the false argument selects without
     * animation.
     */
    public void updateLowPowerValueSpinner(int lowValue) {
        switch (lowValue) {

        case 10:
            mLowPowerValueSpin.setSelection(0, false);
            break;

        case 20:
            mLowPowerValueSpin.setSelection(1, false);
            break;

        case 30:
            mLowPowerValueSpin.setSelection(2, false);
            break;
        default:
            return;
        }
    }

    /**
     * Pads a single digit with a leading zero: 5 gives "05", while 12 gives "12".
     */
    private String convertDigits(int digit) {
        String s;
        StringBuilder stringbuilder;
        if (digit < 10) {
            stringbuilder = (new StringBuilder()).append("0");
            int i = digit;
            s = stringbuilder.append(i).toString();
        } else {
            s = String.valueOf(digit);
        }
        return s;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code.
     */
    private Dialog createTimePickerDialog() {
        DialogInterface.OnClickListener timerPickerListtener = new TimePickerClickListener();
        AlertDialog.Builder builder = (new AlertDialog.Builder(this))
                .setTitle(getString(R.string.pleaseSettingTime)).setView(mTimePickerView)
                .setPositiveButton(getString(R.string.ok), timerPickerListtener)
                .setNegativeButton(getString(R.string.cancel), timerPickerListtener);
        return builder.create();
    }

    private void destoryView(View view) {
        if (view != null)
            view.destroyDrawingCache();
    }

    /**
     * Inverse of updateLowPowerValueSpinner: position 0 gives 10, 1 gives 20, 2 gives 30, and any
     * other position gives 0.
     */
    private int getSpinnerLowValue(int itemIndex) {
        byte b;
        switch (itemIndex) {
        default:
            b = 0;
            break;

        case 0:
            b = 10;
            break;

        case 1:
            b = 20;
            break;

        case 2:
            b = 30;
            break;
        }
        return b;
    }

    /**
     * Needs the content view set first, since every widget is looked up by id from it.
     */
    private void intView() {
        // ModeSettings stores every value this screen reads or writes.
        mModeSetting = new ModeSettings(this);
        mReturnButton = (ImageView) findViewById(R.id.return_button);

        mLowPowerValueSpin = (Spinner) findViewById(R.id.spinner_lowCapacityCapacity);
        // The positions in this array line up with getSpinnerLowValue, so position 1, for example,
        // is saved as 20.
        String[] lowCapacityArray = getResources().getStringArray(R.array.advancedSetting_lowCapacity_value);
        ArrayAdapter lowCapacityAdapter = new ArrayAdapter(this, R.layout.spinner_display_selected_item,
                lowCapacityArray);
        lowCapacityAdapter.setDropDownViewResource(0x1090009);
        mLowPowerValueSpin.setAdapter(lowCapacityAdapter);

        mLowPowerModeSpin = (Spinner) findViewById(R.id.spinner_lowCapacityMode);
        // The adapters turn stored mode ids into positions with getModeIndex and turn positions
        // back into ids with getSelectedMode.
        mLowePowerModeSpinAdapter = new SmartSpinnerAdapter(this, 0);
        mLowPowerModeSpin.setAdapter(mLowePowerModeSpinAdapter);

        mNightModeSpin = (Spinner) findViewById(R.id.spinner_sleepMode);
        PowerOnOffSetting.isSupportedDevice();
        mNightModeSpinAdapter = new SmartSpinnerAdapter(this, 1);
        mNightModeSpin.setAdapter(mNightModeSpinAdapter);

        mNightModeRange = (TextView) findViewById(R.id.nightmode_range);

        // Inflated without a parent because it becomes the dialog's content view.
        mTimePickerView = getLayoutInflater().inflate(R.layout.spetime_timepicker, null);
        mTimePickerStarttime = (TimePicker) mTimePickerView.findViewById(R.id.timepicker_starttime);

        mTimePickerEndtime = (TimePicker) mTimePickerView.findViewById(R.id.timepicker_endtime);
        // 24-hour view, so hours in the time strings run from 0 to 23, for example "22:30".
        mTimePickerStarttime.setIs24HourView(true);
        mTimePickerEndtime.setIs24HourView(true);

        mScreenOffSwicher = (PowerCheckBoxPreference) findViewById(R.id.preference_screen_off);

        mClearAppLayout = (RelativeLayout) findViewById(R.id.preference_whitelist_item);

        mWakeLockListLayout = (RelativeLayout) findViewById(R.id.preference_wakelocklist_item);

        mAlarmListLayout = (RelativeLayout) findViewById(R.id.preference_alarmlist_item);
        // The alarm list row and its container are made visible only when the device reports alarm
        // monitoring as enabled.
        if (DeviceInfo.isAlarmMonitorEnabled(this)) {
            findViewById(R.id.preference_alarmlist_layout).setVisibility(View.VISIBLE);
            mAlarmListLayout.setVisibility(View.VISIBLE);
        }
        mScreenOffNetWorkShutDownSwicher=(PowerCheckBoxPreference) findViewById(R.id.preference_screen_lock_networkshutdown);
        mScreenOffSwicherNetWorkShutDownItemLayout= (RelativeLayout) findViewById(R.id.preference_screenlock_networkshutdown_item);

        mLowPowerModeItem = (PowerCheckBoxPreference) findViewById(R.id.layout_lowCapacityGene);
        mNightModeItem = (PowerCheckBoxPreference) findViewById(R.id.layout_sleepGene);
        mLowCapacityLayout = (RelativeLayout) findViewById(R.id.layout_lowCapacityCapacity);
        mLowCapacityModeLayout = (RelativeLayout) findViewById(R.id.layout_lowCapacityMode);
        mSleepTimingLayout = (RelativeLayout) findViewById(R.id.layout_sleepTiming);

        mSleepModeLayout = (RelativeLayout) findViewById(R.id.layout_sleepMode);

        mFMSwitcher = (PowerCheckBoxPreference) findViewById(R.id.preference_freq_modulation);
        mFMSettings = (CheckBoxPreferenceRight) findViewById(R.id.preference_freq_settings);
        mBrightnessSwitcher = (PowerCheckBoxPreference) findViewById(R.id.preference_brightness_modulation);
        mSmartBackLightSwitcher= (PowerCheckBoxPreference) findViewById(R.id.preference_smart_backlight);

        mDisableNetworkLayout = (RelativeLayout) findViewById(R.id.preference_disable_network_item);

        mClearAppCheckbox = (CheckBox) findViewById(R.id.sub_switcher_clear_app);
        // The brightness, wakelock and CPU frequency rows are shown only with root. The
        // clear-wakelock checkbox is looked up and wired only here, so without root
        // mClearWakelockCheckbox stays null.
        if (RootTools.isObtainRoot()) {
            findViewById(R.id.preference_brightness_modulation_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.preference_wakelocklist_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.preference_freq_settings_layout).setVisibility(View.VISIBLE);
            mClearWakelockCheckbox = (CheckBox) findViewById(R.id.sub_switcher_clear_wakelock);
            mClearWakelockCheckbox.setOnClickListener(this);
        }

        // The disable-network checkbox is wired only when its row is visible as laid out.
        if (findViewById(R.id.preference_disable_network_layout).getVisibility() == View.VISIBLE) {
            mDisableNetworkCheckbox = (CheckBox) findViewById(R.id.sub_switcher_disable_network);
            mDisableNetworkCheckbox.setOnClickListener(this);
        }

        mClearAlarmCheckbox = (CheckBox) findViewById(R.id.sub_switcher_clear_alarm);
        mClearAlarmCheckbox.setOnClickListener(this);
        mAlarmListLayout.setOnClickListener(this);

        // The backlight row is shown in every case.
        findViewById(R.id.preference_smart_backlight_layout).setVisibility(View.VISIBLE);

        mScreenOffSwicher.setOnClickListener(this);
        mClearAppLayout.setOnClickListener(this);
        mWakeLockListLayout.setOnClickListener(this);
        mScreenOffNetWorkShutDownSwicher.setOnClickListener(this);
        mScreenOffSwicherNetWorkShutDownItemLayout.setOnClickListener(this);
        mLowPowerModeItem.setOnClickListener(this);
        mNightModeItem.setOnClickListener(this);
        mReturnButton.setOnClickListener(this);
        mNightModeRange.setOnClickListener(this);
        mFMSwitcher.setOnClickListener(this);
        mFMSettings.setOnClickListener(this);
        mBrightnessSwitcher.setOnClickListener(this);
        mSmartBackLightSwitcher.setOnClickListener(this);
        mClearAppCheckbox.setOnClickListener(this);
    }

    /**
     * Pushes the stored low-power and night-mode settings into the spinners, the pickers and the
     * range label.
     */
    private void loadConfigFromPrefs() {
        ModeSettings.LowPowerConfig lowConfig = mModeSetting.getLowPowerConfig();
        int value = lowConfig.getValue();
        int lowMode = lowConfig.getMode();
        updateLowPowerValueSpinner(value);
        int modeIndex = mLowePowerModeSpinAdapter.getModeIndex(lowMode);
        mLowPowerModeSpin.setSelection(modeIndex, false);

        ModeSettings.TimingConfig nightConfig = mModeSetting.getTimingConfig();
        int nightModeId = nightConfig.mode();
        int startHour = nightConfig.startHour();
        int startMinute = nightConfig.startMinute();
        int endHour = nightConfig.endHour();
        int endMinute = nightConfig.endMinute();
        // mode 5 takes its times from the device's scheduled power on/off
        if (5 == nightConfig.mode()) {
            // A schedule enabled for 1 supplies the end time from entries 0 and 1; one enabled for
            // 2 supplies the start time from entries 2 and 3.
            if (PowerOnOffSetting.isScheduleEnabled(this, 1)) {
                int time[] = PowerOnOffSetting.getScheduleTime(this);
                endHour = time[0];
                endMinute = time[1];
            }
            if (PowerOnOffSetting.isScheduleEnabled(this, 2)) {
                int time[] = PowerOnOffSetting.getScheduleTime(this);
                startHour = time[2];
                startMinute = time[3];
            }
        }
        // The pickers are set first and the strings are read back from them, so the strings are in
        // picker form: stored 23 and 0 become "23:00".
        updateTimePicker(startHour, startMinute, mTimePickerStarttime);
        updateTimePicker(endHour, endMinute, mTimePickerEndtime);
        mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
        mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
        mNightModeRange.setText(getString(R.string.smart_nightmode_range, mNightModeStartTime, mNightModeEndTime));
        int modeIndex1 = mNightModeSpinAdapter.getModeIndex(nightModeId);
        mNightModeSpin.setSelection(modeIndex1, false);
    }

    /**
     * The screen-off switch always loads unchecked with its dependent rows disabled, while the
     * network shutdown switch and its row follow the stored value.
     */
    private void loadScreenOffConfigFromPrefs() {
        boolean isScreenNetWorkShutDownSwichOn=mModeSetting.isScreenLockNetSmartOn();
        mScreenOffSwicher.setChecked(false);
        mScreenOffNetWorkShutDownSwicher.setChecked(isScreenNetWorkShutDownSwichOn);
        updateScreenOffCheckboxState(false);
        updateScreenOffNetWorkShutDownCheckboxState(isScreenNetWorkShutDownSwichOn);
    }


    /**
     * Each listener saves a spinner change as soon as the user picks an item.
     */
    private void setOnItemSelectedListener() {
        mLowPowerValueSpin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Converts the position to a threshold: position 2 saves 30.
                mModeSetting.setLowPowerLimit(getSpinnerLowValue(position));
            }

            public final void onNothingSelected(AdapterView parent) {
            }
        });
        mLowPowerModeSpin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Saves the mode id that the adapter maps to this position.
                mModeSetting.setLowPowerMode(mLowePowerModeSpinAdapter.getSelectedMode(position));
            }

            public final void onNothingSelected(AdapterView adapterview) {
            }
        });
        mNightModeSpin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView arg0, View arg1, int position, long arg3) {
                AppLog.logToLogcat("SmartSettingActivity", "setOnItemSelectedListener  position = " + position);
                // Saves the current time strings with the newly chosen mode and resyncs the power
                // schedule.
                updateNightModeConfig();
            }

            public final void onNothingSelected(AdapterView arg0) {
            }
        });
    }

    /**
     * Enables or disables the low-power rows and spinners together.
     */
    private void updateLowPowerChecker(boolean value) {
        mLowCapacityLayout.setEnabled(value);
        mLowCapacityModeLayout.setEnabled(value);
        mLowPowerValueSpin.setEnabled(value);
        mLowPowerModeSpin.setEnabled(value);
    }

    private void updateModeSpinner(int position, Spinner spinner) {
        spinner.setSelection(position, false);
    }

    /**
     * Enables or disables the night-mode rows, the spinner and the range label together.
     */
    private void updateNightModeChecker(boolean value) {
        mSleepTimingLayout.setEnabled(value);
        mSleepModeLayout.setEnabled(value);
        mNightModeSpin.setEnabled(value);
        mNightModeRange.setEnabled(value);
    }

    private void updateNightModeConfig() {
        // Reads the mode from the spinner's current position, so both the spinner listener and the
        // dialog's OK button can call it.
        int mode = mNightModeSpinAdapter.getSelectedMode(mNightModeSpin.getSelectedItemPosition());
        mModeSetting.setTiming(mNightModeStartTime, mNightModeEndTime, mode);
        updateShutdownMode();
    }

    private void updateScreenOffCheckboxState(boolean isEnable) {
        mWakeLockListLayout.setEnabled(isEnable);
        mAlarmListLayout.setEnabled(isEnable);
        mClearAppLayout.setEnabled(isEnable);
        mDisableNetworkLayout.setEnabled(isEnable);

    }


    private void updateScreenOffNetWorkShutDownCheckboxState(boolean isEnable)
    {
        mScreenOffSwicherNetWorkShutDownItemLayout.setEnabled(isEnable);
    }

    /**
     * Reads the saved config, not the pickers. For example, with mode 5, night timing on and a
     * 23:00 to 7:00 range, the device powers off at 23:00 and on at 7:00; in any other case the
     * schedule is disabled.
     */
    private void updateShutdownMode() {
        ModeSettings.TimingConfig config = mModeSetting.getTimingConfig();
        if (5 == config.mode() && mModeSetting.isNightTimingOn()) {
            PowerOnOffSetting.setPowerOnTime(this, config.endHour(), config.endMinute());
            PowerOnOffSetting.setPowerOffTime(this, config.startHour(), config.startMinute());
        } else {
            PowerOnOffSetting.disableSchedule(this);
        }
    }

    /**
     * Sets the given picker's hour and minute; it is used for both the start and end pickers.
     */
    private void updateTimePicker(int hour, int mimute, TimePicker tp) {
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(mimute);
    }

    /**
     * Only the minute is padded: hour 7 and minute 5 give "7:05", and hour 22 and minute 30 give
     * "22:30".
     */
    private String updateTimerPickerText(TimePicker tp) {
        tp.clearFocus();
        return tp.getCurrentHour() + ":" + convertDigits(tp.getCurrentMinute());
    }

    /**
     * Handles both buttons of the night-mode time dialog; other button codes do nothing.
     */
    private final class TimePickerClickListener implements android.content.DialogInterface.OnClickListener {

        public final void onClick(DialogInterface dialog, int which) {

            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel puts both pickers back to the last accepted strings, because the same
                // picker view is shown again the next time. The restore is skipped when either
                // string is empty or shorter than the four characters of "H:MM". For example,
                // "22:30" splits into 22 and 30.
                if (!TextUtils.isEmpty(mNightModeStartTime) && !TextUtils.isEmpty(mNightModeEndTime)
                        && (mNightModeStartTime.length() >= 4) && (mNightModeEndTime.length() >= 4)) {
                    String old_starttime_Array[] = mNightModeStartTime.split(":");
                    String old_endtime_Array[] = mNightModeEndTime.split(":");
                    int old_starttime_hour = Integer.parseInt(old_starttime_Array[0]);
                    int old_starttime_minute = Integer.parseInt(old_starttime_Array[1]);
                    int old_endtime_hour = Integer.parseInt(old_endtime_Array[0]);
                    int old_endtime_minute = Integer.parseInt(old_endtime_Array[1]);
                    mTimePickerStarttime.setCurrentHour(old_starttime_hour);
                    mTimePickerStarttime.setCurrentMinute(old_starttime_minute);
                    mTimePickerEndtime.setCurrentHour(old_endtime_hour);
                    mTimePickerEndtime.setCurrentMinute(old_endtime_minute);
                }
                return;
            case DialogInterface.BUTTON_POSITIVE:
                // OK takes the picker values as the new accepted times before they are shown and
                // saved.
                mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
                mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);

                mNightModeRange.setText(getString(R.string.smart_nightmode_range, mNightModeStartTime, mNightModeEndTime));
                // Saves the new range with the selected mode and updates the power schedule, then
                // broadcasts a refresh.
                updateNightModeConfig();
                sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));

                return;
            }
        }
    }
}
