/*
 * Lets the user pick a low-battery threshold and a low-power mode from two spinners backed by
 * ModeSettings. Each onResume builds a fresh ModeSettings, reads the stored config and moves both
 * spinners to match it. The selection listeners are attached only on the first resume, after that
 * initial load. Selecting an item writes the mapped value straight back through mModeSetting, so
 * there is no separate save step. The threshold spinner maps positions 0, 1 and 2 to 10, 20 and
 * 30, and the mode spinner leaves its mapping to its adapter.
 */
package com.lenovo.safe.powercenter.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.lenovo.safe.powercenter.ui.gadget.SmartSpinnerAdapter;

public class LowerPowerActivity extends BatteryActivity implements
        View.OnClickListener {

    private Spinner mLowPowerModeSpin = null;
    private Spinner mLowPowerValueSpin = null;
    private SmartSpinnerAdapter mLowePowerModeSpinAdapter;
    private PowerCheckBoxPreference mLowPowerModeItem = null;
    /**
     * Guards setOnItemSelectedListener so the listeners are attached once, even though onResume
     * runs many times.
     */
    private boolean mIsFirstInit = true;
    private ImageView mReturnButton;

    private RelativeLayout mLowCapacityLayout = null;
    private RelativeLayout mLowCapacityModeLayout = null;

    private ModeSettings mModeSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lower_power);
        mReturnButton = (ImageView) findViewById(R.id.return_button);
        mLowCapacityLayout = ((RelativeLayout) findViewById(R.id.layout_lowCapacityCapacity));
        mLowCapacityModeLayout = ((RelativeLayout) findViewById(R.id.layout_lowCapacityMode));

        mLowPowerValueSpin = ((Spinner) findViewById(R.id.spinner_lowCapacityCapacity));

        String[] lowPowerValueList = getResources().getStringArray(R.array.advancedSetting_lowCapacity_value);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_display_selected_item, lowPowerValueList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mLowPowerModeSpin = ((Spinner) findViewById(R.id.spinner_lowCapacityMode));
        mLowPowerValueSpin.setAdapter(adapter);

        // SmartSpinnerAdapter converts in both directions between a stored mode and a spinner
        // position, through getModeIndex and getSelectedMode.
        mLowePowerModeSpinAdapter = new SmartSpinnerAdapter(this, 0);
        mLowPowerModeSpin.setAdapter(mLowePowerModeSpinAdapter);

        mReturnButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadConfigFromPrefs();
        if (mIsFirstInit) {
            mIsFirstInit = false;
            setOnItemSelectedListener();
        }
    }

    private void setOnItemSelectedListener() {
        mLowPowerValueSpin
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
                        // Goes through the outer field, so the listener uses the ModeSettings
                        // created by the most recent onResume.
                        LowerPowerActivity.this.mModeSetting.setLowPowerLimit(getSpinnerLowValue(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        mLowPowerModeSpin
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
                        LowerPowerActivity.this.mModeSetting.setLowPowerMode(mLowePowerModeSpinAdapter.
                                getSelectedMode(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
    }

    /**
     * Inverse of updateLowPowerValueSpinner: position 1 gives 20, and any position outside 0 to 2
     * gives 0.
     */
    private int getSpinnerLowValue(int spinnerPosition) {
        int limit = 0;
        switch (spinnerPosition) {
        case 0:
            limit = 10;
            break;
        case 1:
            limit = 20;
            break;
        case 2:
            limit = 30;
            break;
        }
        return limit;
    }

    private void loadConfigFromPrefs() {
        // A new instance is made on each resume so that settings changed elsewhere are read again.
        mModeSetting = new ModeSettings(this);
        ModeSettings.LowPowerConfig lowPowerConfig = mModeSetting.getLowPowerConfig();
        int limit = lowPowerConfig.getValue();
        int mode = lowPowerConfig.getMode();
        updateLowPowerValueSpinner(limit);
        updateModeSpinner(mLowePowerModeSpinAdapter.getModeIndex(mode),mLowPowerModeSpin);
    }

    /**
     * A stored value other than 10, 20 or 30 matches no case and leaves the spinner where it was.
     */
    public void updateLowPowerValueSpinner(int value) {
        switch (value) {
        case 10:
            updateModeSpinner(0, mLowPowerValueSpin);
            break;
        case 20:
            updateModeSpinner(1, mLowPowerValueSpin);
            break;
        case 30:
            updateModeSpinner(2, mLowPowerValueSpin);
            break;
        }
    }

    private void updateModeSpinner(int position, Spinner modeSpinner) {
        // Passing false selects the item without animating the change.
        modeSpinner.setSelection(position, false);
    }

    @Override
    public void onClick(View v) {
            switch (v.getId()) {
            case R.id.return_button:
                finish();
                break;
            }
    }
}
