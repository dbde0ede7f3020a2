/*
 * Lets the user pick the time used by one power-saving check, for Bluetooth, Wi-Fi or GPS. The
 * launching intent's action ending picks which one. onCreate sets CURRENT_PAGE and shows the
 * stored value as the spinner selection. Each later selection is turned from a spinner position
 * into a time and written to both ModeSettings and PowerSavingManager. getDetectingTimes and
 * getIndexOfDetectingTimes convert between the two forms.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.PowerSavingManager;

public class SmartAdvaceSettingActivity extends Activity {

    private ImageView mReturnButton;

    private Spinner advancesetting;

    /**
     * Stays -1 when the action matches none of the three suffixes; then both switches skip every
     * case, so the spinner shows its first entry and selections are saved nowhere.
     */
    private int  CURRENT_PAGE = -1 ;

    private ModeSettings mModeSetting;

    private static final int BTSAVE   = 1;
    private static final int WIFISAVE = 2;
    private static final int GPSSAVE  = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String notifistr = getIntent().getAction();

        if(notifistr.endsWith("btsave_action")){
            CURRENT_PAGE = BTSAVE;
        }else if(notifistr.endsWith("wifisave_action")){
            CURRENT_PAGE = WIFISAVE;
        }else if(notifistr.endsWith("gpssave_action")){
            CURRENT_PAGE = GPSSAVE;
        }
        mModeSetting = new ModeSettings(this);
        setContentView(R.layout.smart_advance_setting);

        mReturnButton = (ImageView) findViewById(R.id.return_button);

        mReturnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        ArrayAdapter<CharSequence> adapterBT=ArrayAdapter.createFromResource(this, R.array.wifi_timeout_entries, R.layout.spinner_display_selected_item);
        advancesetting=(Spinner)findViewById(R.id.spinner_advance_setting);
        advancesetting.setAdapter(adapterBT);
        adapterBT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   //设置下拉列表的风格

        advancesetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public final void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3)
            {
                // Each selection writes the same time to both stores, keeping the saved setting
                // and the running manager in step.
                int times = getDetectingTimes(position);
                switch(CURRENT_PAGE){
                case BTSAVE:
                    mModeSetting.setBtTimerOut(times);
                    PowerSavingManager.getInstance().setBluetoothTimes(times);
                    break;
                case WIFISAVE:
                    mModeSetting.setWifiTimerOut(times);
                    PowerSavingManager.getInstance().setWifiTimes(times);
                    break;
                case GPSSAVE:
                    mModeSetting.setGpsTimerOut(times);
                    PowerSavingManager.getInstance().setGpsTimes(times);
                    break;
                }
            }
            public final void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Runs after the listener is attached, so the spinner may report this initial selection to
        // onItemSelected, which then stores the value it just read.
        switch(CURRENT_PAGE){
        case BTSAVE:
            advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getBtTimerOut()));
            break;
        case WIFISAVE:
            advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getWifiTimerOut()));
            break;
        case GPSSAVE:
            advancesetting.setSelection(getIndexOfDetectingTimes(mModeSetting.getGpsTimerOut()));
            break;
        }
    }

    /**
     * Inverse of getDetectingTimes for 6, 12, 30 and 60. Any other stored time, for example 45,
     * falls back to index 2, which shows 30.
     */
    private int getIndexOfDetectingTimes(int times) {
        int index = 2;
         switch(times){
             case 6:
                 index = 0;
                 break;
             case 12:
                 index = 1;
                 break;
             case 30:
                 index = 2;
                 break;
             case 60:
                 index = 3;
                 break;
         }
        return index;
    }

    /**
     * Spinner positions are taken to be in the order 6, 12, 30, 60, so position 1 gives 12. Any
     * position outside 0 to 3 gives 30.
     */
    private int getDetectingTimes(int index){
        int times  = 30;
        switch(index){
        case 0:
            times = 6;
            break;
        case 1:
            times = 12;
             break;
         case 2:
             times = 30;
             break;
         case 3:
             times = 60;
             break;
         }
        return times;
    }
}
