package com.lenovo.safe.powercenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.settings.PrefsUtil;
import com.lenovo.safe.powercenter.ui.gadget.PowerCheckBoxPreference;

/**
 * Helpers for the idle detector feature flags.
 */
public final class IdleDetectorFeatures {
    private static final String[] idleDetectors = { 
        "wifiIdleDetector", 
        "BTIdleDetector",
        "GPSIdleDetector" };

    /**
     * Clears a one-time notify flag: hides the marker on the preference and stores false for the
     * key, only when the flag was true.
     */
    public static void resetFeatureNotify(SharedPreferences sharedPreferences,
            PowerCheckBoxPreference preference, String key) {
        if (sharedPreferences != null && preference != null
                && !TextUtils.isEmpty(key)) {
            if (sharedPreferences.getBoolean(key, false)) {
                preference.setFeatureNotifyVisiblity(false);
                PrefsUtil.putBoolean(
                        sharedPreferences.edit(), key, false);
            }
        }
    }
    
    public static boolean hasAnyFeatureEnabled(Context context, String[] features) {
        // A null or empty feature list counts as nothing enabled.
        if(context ==null || features == null || features.length <= 0){
            return false;
        }
        
        final SharedPreferences pref = context.getSharedPreferences(
                "featurePrefs", Context.MODE_PRIVATE);
        for (String feature : features) {
            if (pref.getBoolean(feature, false)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the default value of the idle detectors to {@code on} if they don't
     * exist in the preference store.
     * 
     * @param context
     *            The running context.
     */
    public static void initFeatureDefaults(Context context) {
        if (context == null) {
            return;
        }
        
        final SharedPreferences pref = context.getSharedPreferences(
                "featurePrefs", Context.MODE_PRIVATE);
        
        // Once "init" is set, all three detectors are turned on again only when at least one key
        // is missing. Existing values are overwritten then, not just the missing ones.
        if (pref.getBoolean("init", false)) {
            int found = 0;
            for (String detector : idleDetectors) {
                if (pref.contains(detector)) {
                    ++found;
                }
            }
            
            // All three keys exist, so stored user choices are kept.
            if (found == idleDetectors.length) {
                return;
            }
            
            final SharedPreferences.Editor editor = pref.edit();
            PrefsUtil.putBoolean(editor, 
                    "init", true);
            // The booleans array is paired by index with idleDetectors, so both must keep the same
            // length and order.
            PrefsUtil.putBooleans(editor, idleDetectors, 
                    new boolean[] { true, true, true });
        } else {
            // First run: turns all three detectors on and marks init.
            final SharedPreferences.Editor editor = pref.edit();
            PrefsUtil.putBoolean(editor, 
                    "init", true);

            PrefsUtil.putBooleans(editor, idleDetectors, 
                    new boolean[] { true, true, true });
        }
    }
    
    /**
     * Checks whether none of the idle detectors is enabled.
     * 
     * @param context
     *            The running context.
     * @return Returns {@code true} if all the idle detectors are turned off.
     */
    public static boolean areIdleDetectorsDisabled(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        return !hasAnyFeatureEnabled(context, idleDetectors);
    }
    
    /**
     * Checks if the specified feature key is one of the idle detectors.
     * 
     * @param feature
     *            The key to be checked.
     * @return Returns {@code true} if the feature is an idle detector.
     */
    public static boolean isIdleDetector(String feature) {
        if (!TextUtils.isEmpty(feature)) {
            for (String detector : idleDetectors) {
                if (detector.equals(feature)) {
                    return true;
                }
            }
        }
        return false;
    }
}
