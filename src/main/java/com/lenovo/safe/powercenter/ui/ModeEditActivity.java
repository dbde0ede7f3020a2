/*
 * Lets the user edit one stored power mode and save it. onCreate reads the mode id from the
 * launching intent and routes every row and button to the single onClick handler. Each onResume
 * reloads the mode record from ModeInfoDao and copies its values into the rows through
 * updatePrefState. Clicks change only the in-memory ModeInfo, and the confirm button writes it
 * back and reapplies mode 4 when that mode is active. Static helpers can also snapshot the
 * device's current states into a ModeInfo and save or apply it without this screen.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.model.ModeInfo;
import com.lenovo.safe.powercenter.server.ModeInfoDao;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.gadget.CheckBoxPreferenceRight;

import java.util.Map;

public class ModeEditActivity extends android.app.Activity implements android.view.View.OnClickListener {
    public static final String INTENT_EXTRA_IS_EDIT_NEW_MODE = "isEditNewMode";
    private CheckBoxPreferenceRight mAutoRotatePref;
    private CheckBoxPreferenceRight mAutosyncPref;
    private CheckBoxPreferenceRight mBluetoothPref;
    private String mBrightnessArray[];
    private CheckBoxPreferenceRight mBrightnessPref;
    private CheckBoxPreferenceRight mDataPref;
    /**
     * Id of the mode being edited, read from the "modeId" extra in onCreate; 4 is the default here
     * and the id the static helpers use.
     */
    private int mModeId;
    private TextView mModeName;
    /**
     * Working copy of the mode record, replaced from the database on every onResume, so edits not
     * yet confirmed are lost when the screen resumes.
     */
    private ModeInfo mModeInfo;
    private Button mNegtivebutton;
    private Button mPositiveButton;
    /**
     * Ringtone labels; the stored ringtone value is used directly as an index, so 0 selects the
     * first label.
     */
    private String mRingtoneArray[];
    private CheckBoxPreferenceRight mRingtonePref;
    /**
     * Timeout labels; the stored timeout is 1-based, so a stored 1 maps to the first label.
     */
    private String mTimeoutArray[];
    private CheckBoxPreferenceRight mTimeoutPref;
    private CheckBoxPreferenceRight mVibratorPref;
    private CheckBoxPreferenceRight mWifiPref;
    private android.widget.ImageView returnBtn;

    /**
     * Sets every field to its empty value; the views are found later in initView, after
     * setContentView.
     */
    public ModeEditActivity() {
        mWifiPref = null;
        mTimeoutPref = null;
        mVibratorPref = null;
        mAutoRotatePref = null;
        mPositiveButton = null;
        mNegtivebutton = null;
        mDataPref = null;
        mAutosyncPref = null;
        mBluetoothPref = null;
        mBrightnessPref = null;
        mTimeoutArray = null;
        mBrightnessArray = null;
        mRingtonePref = null;
        mRingtoneArray = null;
        mModeId = 4;
        mModeName = null;
        returnBtn = null;
    }

    /**
     * Throws IllegalArgumentException for a null context. Builds a ModeInfo with id 4 from the
     * states reported by ModeSettings, leaving bluetooth and autosync unset.
     */
    public static ModeInfo getCurrentModeInfo(Context context) {
        if (context == null) throw new IllegalArgumentException();

        // Copying the map into a Bundle means any state that ModeSettings does not report reads
        // back as 0 from getInt instead of failing on a null Integer.
        Bundle bundle = new Bundle();
        ModeSettings setting = new ModeSettings(context);
        Map<String, Integer> map = setting. getCurrentModeStates();
        for (java.util.Map.Entry<String, Integer> entry : map.entrySet()) {
            bundle.putInt(entry.getKey(), ((Integer) entry.getValue()).intValue());
        }

        ModeInfo modeItemInfo = new ModeInfo();
        modeItemInfo.setModeId(4);
        modeItemInfo.setModeName(context.getString(R.string.mode_mine));
        modeItemInfo.setTimeout(bundle.getInt("timeout"));
        modeItemInfo.setWifi(bundle.getInt("wifi"));
        modeItemInfo.setVibrator(bundle.getInt("vibrator"));
        modeItemInfo.setAutoRotate(bundle.getInt("autorotate"));
        modeItemInfo.setBrightness(bundle.getInt("brightness"));
        modeItemInfo.setData(bundle.getInt("data"));
        modeItemInfo.setRingtone(bundle.getInt("ringtone"));
        return modeItemInfo;
    }

    /**
     * Does nothing if either argument is null, and writes only the base columns, so bluetooth and
     * autosync in the stored row keep their old values.
     */
    public static void saveSettings2DB(Context context, ModeInfo modeInfo) {
        if (context != null && modeInfo != null) {
            ModeInfoDao modeDB = new ModeInfoDao(context);
            int i = modeInfo.getModeId();
            ContentValues contentvalues = getBaseConifgValues(context, modeInfo);
            modeDB.update("mode_infos", i, contentvalues);
        }
    }

    /**
     * Always applies mode 4, whatever mode the context is currently using.
     */
    public static void saveSettings2Preference(Context context) {
        if (context != null) {
            ModeSettings setting = new ModeSettings(context);
            setting.applyMode(4);
        }
    }

    /**
     * Builds the shared column set for updates. The stored mode_name is derived from the mode id
     * through ModeIds.getModeName, not taken from the ModeInfo's own name.
     */
    private static ContentValues getBaseConifgValues(Context context, ModeInfo modeInfo) {
        ContentValues contentValues = new ContentValues();
        int modeId = modeInfo.getModeId();
        contentValues.put("mode_name", ModeSettings.ModeIds.getModeName(context, modeId));
        contentValues.put("timeout", modeInfo.getTimeout());
        contentValues.put("wifi", modeInfo.getWifi());
        contentValues.put("vibrator", modeInfo.getVibrator());
        contentValues.put("autorotate", modeInfo.getAutoRotate());
        contentValues.put("brightness", modeInfo.getBrightness());
        contentValues.put("data", modeInfo.getData());
        contentValues.put("ringtone", modeInfo.getRingtone());
        return contentValues;
    }

    /**
     * Writes the base columns plus bluetooth and autosync, the two flags that only this edit
     * screen changes.
     */
    private static void saveEditSettings2DB(Context context, ModeInfo modeInfo) {
        ModeInfoDao modeDB = new ModeInfoDao(context);
        int i = modeInfo.getModeId();
        ContentValues contentvalues = getBaseConifgValues(context, modeInfo);
        contentvalues.put("bluetooth", Integer.valueOf(modeInfo.getBluetooth()));
        contentvalues.put("autosync", Integer.valueOf(modeInfo.getAutoSync()));
        modeDB.update("mode_infos", i, contentvalues);
    }

    @Override
    public void onClick(View v) {
        // Starts true and is cleared only by the bluetooth and autosync branches; the mobile data
        // branch uses it as the "checked" value.
        boolean flag = true;
        switch (v.getId()) {
        case R.id.return_bn:
            finish();
            break;
        case R.id.preference_screen_timeout:
            // The dialog's which index is 0-based, so choosing the third entry stores timeout 3.
            // The dialog also preselects getTimeout() - 1 to show the current choice.
            android.content.DialogInterface.OnClickListener timeout_listener = new android.content.DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int which) {
                    mModeInfo.setTimeout(which + 1);
                    dialog.dismiss();
                    mTimeoutPref.setStatus(mTimeoutArray[which]);
                }
            };
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.screen_timeout_show)).setNegativeButton(getString(R.string.cancel),
                    null).setSingleChoiceItems(mTimeoutArray, mModeInfo.getTimeout() - 1, timeout_listener).show();
            break;
        case R.id.preference_screen_light:
            // Same 1-based mapping as timeout: which 0 stores brightness 1, and the current value
            // minus one is preselected.
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int which) {
                    mModeInfo.setBrightness(which + 1);
                    dialog.dismiss();
                    mBrightnessPref.setStatus(mBrightnessArray[which]);
                }
            };
            android.app.AlertDialog.Builder screenLightBuilder = new android.app.AlertDialog.Builder(this);
            screenLightBuilder.setTitle(getString(R.string.screen_light_show)).setNegativeButton(getString(R.string.cancel),
                    null).setSingleChoiceItems(mBrightnessArray, mModeInfo.getBrightness() - 1, listener).show();
            break;
        case R.id.preference_ringtone:
            // Unlike timeout and brightness, the ringtone index is stored as is, so the
            // preselection passes getRingtone() unchanged.
            android.content.DialogInterface.OnClickListener ringtonelistener = new android.content.DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int which) {
                    mModeInfo.setRingtone(which);
                    dialog.dismiss();
                    mRingtonePref.setStatus(mRingtoneArray[which]);
                }
            };
            android.app.AlertDialog.Builder ringtoneBuilder = new android.app.AlertDialog.Builder(this);
            ringtoneBuilder.setTitle(getString(R.string.prompt_ringtone)).setNegativeButton(getString(R.string.cancel),
                    null).setSingleChoiceItems(mRingtoneArray, mModeInfo.getRingtone(), ringtonelistener).show();
            break;
        case R.id.preference_wifi:
            // The checkbox is flipped first and the model is then read from it, so these two lines
            // must stay in this order.
            mWifiPref.setChecked(!mWifiPref.isChecked());
            mModeInfo.setWifi(!mWifiPref.isChecked() ? 0 : 1);
            break;
        case R.id.preference_mobile_data:
            // Both lines read the old model value: a stored 1 unchecks the box and stores 0, while
            // any other value checks it and stores 1.
            mDataPref.setChecked(mModeInfo.getData() == 1 ? false : flag);
            mModeInfo.setData(mModeInfo.getData() != 1 ? 1 : 0);
            break;
        case R.id.preference_screen_rotation:
            mAutoRotatePref.setChecked(mModeInfo.getAutoRotate() != 1 ? true : false);
            mModeInfo.setAutoRotate(mModeInfo.getAutoRotate() != 1 ? 1 : 0);
            break;
        case R.id.preference_touch_vibrator:
            mVibratorPref.setChecked(!mVibratorPref.isChecked());
            mModeInfo.setVibrator(!mVibratorPref.isChecked() ? 0 : 1);
            break;
        case R.id.preference_bluetooth:
            // flag stays true only when bluetooth is currently 1. The box is set to !flag, so 1
            // becomes unchecked and is stored as 0, and anything else becomes checked and stored
            // as 1.
            CheckBoxPreferenceRight checkbox = mBluetoothPref;
            if (mModeInfo.getBluetooth() != 1) {
                flag = false;
            }
            checkbox.setChecked(!flag);
            mModeInfo.setBluetooth(mModeInfo.getBluetooth() != 1 ? 1 : 0);
            break;
        case R.id.preference_autosync:
            // Same toggle as bluetooth, applied to autosync.
            CheckBoxPreferenceRight checkbox1 = mAutosyncPref;
            if (mModeInfo.getAutoSync() != 1) {
                flag = false;
            }
            checkbox1.setChecked(!flag);
            mModeInfo.setAutoSync(mModeInfo.getAutoSync() != 1 ? 1 : 0);
            break;
        // Saves the full record first, and then reapplies mode 4 only if it is the active mode, so
        // the device picks up the saved values immediately.
        case R.id.btn_qd:
            AnalyticsReporter.getInstance().trackApplyCustomizeMode();
            saveEditSettings2DB(this, mModeInfo);
            ModeSettings setting = new ModeSettings(this);
            if (setting.getCurrentMode() == 4) {
                saveSettings2Preference(this);
            }
            finish();
            break;
        case R.id.btn_qx:
            AnalyticsReporter.getInstance().trackCancelCustomizeMode();
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.power_mode_edit);
        Intent intent;
        intent = getIntent();
        // Falls back to mode 4 when the launching intent carries no id.
        mModeId = intent.getIntExtra("modeId", 4);
        initView();
        AnalyticsReporter.getInstance().trackModifyCustomizeMode();
    }

    private void initView() {
        mWifiPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_wifi);
        mTimeoutPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_screen_timeout);
        mBrightnessPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_screen_light);
        mRingtonePref = (CheckBoxPreferenceRight) findViewById(R.id.preference_ringtone);
        mVibratorPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_touch_vibrator);
        mAutoRotatePref = (CheckBoxPreferenceRight) findViewById(R.id.preference_screen_rotation);
        mDataPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_mobile_data);
        mAutosyncPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_autosync);
        mBluetoothPref = (CheckBoxPreferenceRight) findViewById(R.id.preference_bluetooth);
        mPositiveButton = (Button) findViewById(R.id.btn_qd);
        mNegtivebutton = (Button) findViewById(R.id.btn_qx);
        mModeName = (TextView) findViewById(R.id.powermode_name);
        // The dialogs and updatePrefState index these arrays with stored values, so each array
        // must cover every value that can be stored.
        mTimeoutArray = getResources().getStringArray(R.array.screen_timeout_entries);
        mBrightnessArray = getResources().getStringArray(R.array.screen_brightness_entries);
        mRingtoneArray = getResources().getStringArray(R.array.ringtone_value);

        returnBtn = (ImageView) findViewById(R.id.return_bn);
        returnBtn.setOnClickListener(this);
        mWifiPref.setOnClickListener(this);
        mTimeoutPref.setOnClickListener(this);
        mBrightnessPref.setOnClickListener(this);
        mRingtonePref.setOnClickListener(this);
        mVibratorPref.setOnClickListener(this);
        mAutoRotatePref.setOnClickListener(this);
        mDataPref.setOnClickListener(this);
        mPositiveButton.setOnClickListener(this);
        mNegtivebutton.setOnClickListener(this);
        mAutosyncPref.setOnClickListener(this);
        mBluetoothPref.setOnClickListener(this);
    }

    /**
     * Does nothing for null. Unlike the other flags, mobile data shows as checked for any value of
     * 1 or more, while the others need exactly 1.
     */
    private void updatePrefState(ModeInfo modeInfo) {
        boolean flag = true;
        if (modeInfo != null) {
            // Set Preference Subtitle
            mTimeoutPref.setStatus(mTimeoutArray[modeInfo.getTimeout() - 1]);
            mBrightnessPref.setStatus(mBrightnessArray[modeInfo.getBrightness() - 1]);
            mRingtonePref.setStatus(mRingtoneArray[modeInfo.getRingtone()]);

            // Set CheckBox Status
            mWifiPref.setChecked(modeInfo.getWifi() == 1 ? true : false);
            mVibratorPref.setChecked(modeInfo.getVibrator() == 1 ? true : false);
            mAutoRotatePref.setChecked(modeInfo.getAutoRotate() == 1 ? true : false);
            mDataPref.setChecked(modeInfo.getData() < 1 ? false : flag);

            mAutosyncPref.setChecked(modeInfo.getAutoSync() == 1 ? true : false);
            mBluetoothPref.setChecked(modeInfo.getBluetooth() == 1 ? true : false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with resumeTracking in onResume so the analytics session covers only the time this
        // screen is in the foreground.
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.getInstance().resumeTracking(this);
        // If the query returns null, the name and rows keep whatever they showed before, and
        // mModeInfo stays null.
        ModeInfoDao dbHelper = new ModeInfoDao(this);
        mModeInfo = dbHelper.queryModeInfo(mModeId);
        if (mModeInfo != null) {
            // The title comes from the mode id, the same way getBaseConifgValues derives
            // mode_name.
            mModeName.setText(ModeSettings.ModeIds.getModeName(this, mModeInfo.getModeId()));
            updatePrefState(mModeInfo);
        }
    }
}
