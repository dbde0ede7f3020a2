/*
 * Lets the user pick a night-mode type from a spinner and a start and end time, and keeps a power
 * on/off schedule in step with that choice. onCreate binds the views and inflates the time picker
 * layout once, and the managed dialog reuses it. Each onResume reloads the stored config into the
 * pickers, the range text and the spinner, and the spinner listener is attached on the first
 * resume only. A spinner change or a confirmed dialog saves through updateNightModeConfig, which
 * then sets or clears the power schedule. Cancelling the dialog restores the pickers from the last
 * shown times.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.endurance.PowerOnOffSetting;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.safe.powercenter.ui.gadget.SmartSpinnerAdapter;
import com.lenovo.safe.powercenter.util.AppLog;

/**
 * 夜间模式设置界面
 *
 */

public class NightModeActivity extends BatteryActivity implements View.OnClickListener {
    /**
     * Id passed to showDialog; onCreateDialog builds the picker dialog for this id and hands every
     * other id to the superclass.
     */
    private static final int DIALOG_ID_NIGHT_MODE_TIMING_PICKER = 2;
    private ModeSettings mModeSetting;
    /**
     * Last shown end time as "H:MM" text, e.g. "7:05"; updateNightModeConfig saves it, and a
     * cancelled dialog parses it back into the pickers.
     */
    private String  mNightModeEndTime       = null;
    
    // 夜间模式
    private PowerCheckBoxPreference mNightModeItem = null;
    private TextView    mNightModeRange     = null;
    private ImageView    mReturnButton     = null;
    private Spinner     mNightModeSpin      = null;
    private SmartSpinnerAdapter mNightModeSpinAdapter       = null;
    private String      mNightModeStartTime = null;
    private TimePicker  mTimePickerEndtime  = null;
    private TimePicker  mTimePickerStarttime    = null;
    /**
     * Holds both pickers; it is inflated once with no parent and used as the dialog's content.
     */
    private View        mTimePickerView     = null;
    /**
     * Makes sure the spinner listener is registered only on the first onResume.
     */
    private boolean     mIsFirstInit        = true;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.return_button:
            finish();
            break;
        case R.id.nightmode_range:
            // Managed dialogs are created once and then reused, so the same picker view keeps its
            // values between openings.
            showDialog(DIALOG_ID_NIGHT_MODE_TIMING_PICKER);
            break;
        default:
            break;
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        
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
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.night_mode);

        mReturnButton = (ImageView) findViewById(R.id.return_button);
        mNightModeSpin = (Spinner) findViewById(R.id.spinner_sleepMode);

        PowerOnOffSetting.isSupportedDevice();
        // The adapter converts both ways between spinner positions and stored mode ids, through
        // getModeIndex and getSelectedMode.
        mNightModeSpinAdapter = new SmartSpinnerAdapter(this, 1);
        mNightModeSpin.setAdapter(mNightModeSpinAdapter);
        mNightModeRange  = (TextView) findViewById(R.id.nightmode_range);
        mTimePickerView  = getLayoutInflater().inflate(R.layout.spetime_timepicker, null);
        mTimePickerStarttime = (TimePicker)mTimePickerView.findViewById(R.id.timepicker_starttime);
        mTimePickerEndtime = (TimePicker)mTimePickerView.findViewById(R.id.timepicker_endtime);

    	mNightModeItem = (PowerCheckBoxPreference) findViewById(R.id.layout_sleepGene);


        mTimePickerStarttime.setIs24HourView(true);
        mTimePickerEndtime.setIs24HourView(true);
        
        mNightModeRange.setOnClickListener(this);
        this.mReturnButton.setOnClickListener(this);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume; on the first resume this happens before the selection listener
        // exists.
        loadConfigFromPrefs();
        if (mIsFirstInit) {
            mIsFirstInit = false;
            setOnItemSelectedListener();
        } 
    }
    
    private  void setOnItemSelectedListener() {
        // Each selection event saves the mode at the spinner's current position together with the
        // last shown time strings.
        this.mNightModeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                AppLog.logToLogcat("SmartSettingActivity", "setOnItemSelectedListener  position = " + position );
                updateNightModeConfig();
            }

            @Override
            public final void onNothingSelected(AdapterView<?> arg0) {
                
            }
        });             

    }

    private void loadConfigFromPrefs() {
        // A new ModeSettings is created on each load and kept for the saves that follow.
        mModeSetting = new ModeSettings(this);
        ModeSettings.TimingConfig nightConfig = mModeSetting.getTimingConfig();
        int nightModeId = nightConfig.mode();
        int startHour = nightConfig.startHour();
        int startMinute = nightConfig.startMinute();
        int endHour = nightConfig.endHour();
        int endMinute = nightConfig.endMinute();

        // For mode 5, enabled power schedules override the stored times: schedule 1 supplies the
        // end time from entries 0 and 1 of getScheduleTime, and schedule 2 supplies the start time
        // from entries 2 and 3.
        if (5 == nightConfig.mode()) {
            if (PowerOnOffSetting.isScheduleEnabled(this, 1)) {
                int[] time = PowerOnOffSetting.getScheduleTime(this);
                endHour = time[0];
                endMinute = time[1];
            }
            if (PowerOnOffSetting.isScheduleEnabled(this, 2)) {
                int[] time = PowerOnOffSetting.getScheduleTime(this);
                startHour = time[2];
                startMinute = time[3];
            }
        }

        updateTimePicker(startHour, startMinute, mTimePickerStarttime);
        updateTimePicker(endHour, endMinute, mTimePickerEndtime);
        // The strings are read back from the pickers, so they hold what the pickers accepted, e.g.
        // 22 and 0 give "22:00".
        mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
        mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);
        
        mNightModeRange.setText(getString(R.string.smart_nightmode_range,
                mNightModeStartTime, mNightModeEndTime));
        
        int modeIndex = mNightModeSpinAdapter.getModeIndex(nightModeId);
        // false makes the spinner jump to the stored mode's position without animation.
        mNightModeSpin.setSelection(modeIndex, false);
    }
    
    private void updateTimePicker(int hour,int mimute,TimePicker tp){
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(mimute);
    }
    
    private String updateTimerPickerText(TimePicker tp){
        // clearFocus makes the picker commit any value still being typed before it is read.
        tp.clearFocus();
        // The hour is left unpadded and the minute is padded to two digits, e.g. 9 and 5 give
        // "9:05".
        return String.valueOf(tp.getCurrentHour())+ ":" + convertDigits(tp.getCurrentMinute());
    }
    
    private String convertDigits(int digit) {
        String result = "";
        // Values below 10 get a leading zero, e.g. 7 becomes "07"; 10 and above are used as they
        // are.
        if (digit < 10) {
            result = "0" + digit;
        } else {
            result = String.valueOf(digit);
        }
        return result;
    }

    private void updateModeSpinner(int position, Spinner spinner) {
        spinner.setSelection(position, false);
    }

    private void updateNightModeConfig() {
        // Reads the mode from the spinner's current position, so the same code serves both the
        // listener and the dialog.
        int mode = mNightModeSpinAdapter.getSelectedMode(mNightModeSpin.getSelectedItemPosition());      
        mModeSetting.setTiming( mNightModeStartTime, mNightModeEndTime, mode);
        updateShutdownMode();
    }
    
    private void updateShutdownMode() {
        ModeSettings.TimingConfig config = mModeSetting.getTimingConfig();
        // A schedule is set only for mode 5 while night timing is on, and every other case
        // disables it. Power on uses the end time and power off uses the start time, e.g. a
        // 23:00-7:00 range powers off at 23:00 and on at 7:00.
        if (5 == config.mode() && mModeSetting.isNightTimingOn()) {
            PowerOnOffSetting.setPowerOnTime(this, config.endHour(), config.endMinute());
            PowerOnOffSetting.setPowerOffTime(this, config.startHour(), config.startMinute());
        } else {
            PowerOnOffSetting.disableSchedule(this);
        }

    }
    
    private Dialog createTimePickerDialog() {
        // One listener handles both buttons and tells them apart by the which argument.
        DialogInterface.OnClickListener listener = new DialogClickListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.pleaseSettingTime)).setView(
                mTimePickerView).setPositiveButton(getString(R.string.ok),
                listener).setNegativeButton(getString(R.string.cancel),
                listener);
        return builder.create();
    }

    private final class DialogClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // 更新时间表的显示
                mNightModeStartTime = updateTimerPickerText(mTimePickerStarttime);
                mNightModeEndTime = updateTimerPickerText(mTimePickerEndtime);

                mNightModeRange.setText(getString(R.string.smart_nightmode_range,
                        mNightModeStartTime, mNightModeEndTime));
                
                // 更新设置
                updateNightModeConfig();
                sendBroadcast(new Intent("com.lenovo.safe.powercenter.SMART_REFRESH_UI"));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Skips restoring when no usable time is stored; the shortest string
                // updateTimerPickerText produces, "0:00", has length 4.
                if (TextUtils.isEmpty(mNightModeStartTime)
                        || TextUtils.isEmpty(mNightModeEndTime)
                        || mNightModeStartTime.length() < 4
                        || mNightModeEndTime.length() < 4) {
                    return;
                }

                // Each string splits at the colon into hour and minute, e.g. "7:05" gives 7 and 5,
                // and these are written back so the pickers show the last confirmed range again.
                String[] old_starttime = mNightModeStartTime.split(":");
                String[] old_endtime = mNightModeEndTime.split(":");
                int old_starttime_hour = Integer.parseInt(old_starttime[0]);
                int old_starttime_minute = Integer.parseInt(old_starttime[1]);
                int old_endtime_hour = Integer.parseInt(old_endtime[0]);
                int old_endtime_minute = Integer.parseInt(old_endtime[1]);

                mTimePickerStarttime.setCurrentHour(old_starttime_hour);
                mTimePickerStarttime.setCurrentMinute(old_starttime_minute);
                mTimePickerEndtime.setCurrentHour(old_endtime_hour);
                mTimePickerEndtime.setCurrentMinute(old_endtime_minute);

                break;
            default:
                break;
            }

        }
    }
}
