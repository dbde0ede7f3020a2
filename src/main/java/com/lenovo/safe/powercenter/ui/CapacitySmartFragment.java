/*
 * Shows the smart settings entrance with a pointer tip that stays until the user has opened smart
 * settings once. onViewCreated binds the views and reads the "has_open_smart_button" flag from the
 * "smartPrefs" preferences, loading the tip animation only while that flag is false. onResume then
 * sets the entrance background from the current smart setting, posts LocationUpdater to store the
 * entrance's window position, and either hides the pointer or animates it. A click records
 * analytics, sets the flag and opens SmartSettingNewActiviy. onResume relies on onViewCreated
 * having set mSmartEntrance, mSmartPrefs and mSmartClicked first.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lenovo.safe.powercenter.PowerCenterApplication;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.PrefsUtil;

public class CapacitySmartFragment extends Fragment implements
        View.OnClickListener {

    private TextView mSmartTipPointer = null;
    private Animation mAnimation = null;
    private ModeSettings mModeSetting = null;
    private View mSmartEntrance = null;
    private SharedPreferences mSmartPrefs = null;
    /**
     * Boxed flag that is null until onViewCreated reads it; showAnimationIfNeeded unboxes it, so
     * it must run after onViewCreated.
     */
    private Boolean mSmartClicked;

    /**
     * implement listener for all views
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.smart_settings:
            AnalyticsReporter.getInstance().trackSmartSettingsClick();

            // write smart tip status
            SharedPreferences.Editor editor = mSmartPrefs.edit();
            PrefsUtil.putBoolean(editor, "has_open_smart_button",
                    true);
            // Updates the in-memory copy too, so the next onResume hides the pointer without
            // reading the preferences again.
            mSmartClicked = true;

            Intent intentToAdvanced = new Intent(getActivity(),
                    SmartSettingNewActiviy.class);
            startActivity(intentToAdvanced);
            break;
        default:
            break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.capacity_smart, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the entrance makes a LocationUpdater still waiting in the queue do nothing,
        // through the null check in updateSmartSettingLocation.
        mSmartEntrance = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh ModeSettings is read on every resume, so a change made in the smart settings
        // screen shows in the background on return.
        ModeSettings m = new ModeSettings(getActivity());
        PowerCenterApplication.getInstance().setActivity(getActivity());
        mSmartEntrance
                .setBackgroundResource(m.isSmartSettingOn() ? R.drawable.selector_smart_setting
                        : R.drawable.selector_smart_setting_off);

        // save the entrance location once the view has been laid out
        mSmartEntrance.post(new LocationUpdater());

        // showAnimation
        showAnimationIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity that onResume registered with the application.
        PowerCenterApplication.getInstance().setActivity(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSmartEntrance = view.findViewById(R.id.smart_settings);

        mSmartEntrance.setOnClickListener(this);

        mModeSetting = new ModeSettings(getActivity());

        mSmartTipPointer = (TextView) view
                .findViewById(R.id.smart_tip_pointer);

        // get the smart tip status
        mSmartPrefs = getActivity().getSharedPreferences(
                "smartPrefs", 0);

        // check if user has clicked smart button
        mSmartClicked = mSmartPrefs.getBoolean(
                "has_open_smart_button", false);

        // initialize smart tip animation
        if (mSmartClicked == false) {
            // Once the tip has been clicked, mAnimation stays null for later views and the pointer
            // is only hidden.
            mAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.smart_tip_anim);
        }
    }

    private void showAnimationIfNeeded() {
        // show animation
        if (mSmartClicked) {
            mSmartTipPointer.setVisibility(View.GONE);
        } else {
            if (mAnimation != null) {
                mSmartTipPointer.startAnimation(mAnimation);
            }
        }
    }
    
    /**
     * Saves the window location of the smart settings entrance.
     */
    private void updateSmartSettingLocation() {
        // Guards against the view having been destroyed between post and run.
        if (mSmartEntrance != null) {
            int location2 = 0, location3 = 0;
            int[] location = new int[2];
            // Fills [x, y] relative to the window, e.g. an entrance at x=40, y=300 stores
            // location2=40 and location3=300; before layout both would be 0.
            mSmartEntrance.getLocationInWindow(location);
            location2 = location[0];
            location3 = location[1];
            // save the entrance offset
            SharedPreferences.Editor prefs = mSmartPrefs.edit();
            String[] keys2 = new String[] {
                    "location2",
                    "location3"
            };
            int[] values2 = new int[] { location2, location3 };
            PrefsUtil.putInts(prefs, keys2, values2);
        }
    }
    
    /**
     * Runnable posted to the entrance's queue so the location is read after layout; as an inner
     * class it calls back into this fragment.
     */
    private final class LocationUpdater implements Runnable {

        public final void run() {
            updateSmartSettingLocation();
        }

    }
}
