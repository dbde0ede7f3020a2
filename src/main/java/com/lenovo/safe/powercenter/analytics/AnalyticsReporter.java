/*
 * Sends user actions to an AnalyticsTracker as events, each with a category string, an action
 * string, an empty label and a count of 1. A single shared instance is created lazily. Every event
 * method runs only when the enabled flag is set and a tracker exists, and every tracker call sits
 * in a catch-all, so a failure in the tracker never reaches the caller. initialize(Context) should
 * run early: it sets the enabled flag from a feature preference and starts the tracker. Methods
 * that take a boolean or int pass it as a string parameter named "status" in slot 1.
 */
package com.lenovo.safe.powercenter.analytics;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.safe.powercenter.settings.PrefsUtil;

public final class AnalyticsReporter {
    /**
     * Shared instance, created on the first call to getInstance and never replaced afterwards.
     */
    private static AnalyticsReporter instance = null;
    /**
     * Starts out true, so events sent before initialize runs still reach the tracker. initialize
     * overwrites it, and once it is false every method returns without touching the tracker.
     */
    private boolean enabled = true;
    /**
     * Stays null if obtaining the tracker failed in the constructor, which is why each event
     * method checks it before use.
     */
    private AnalyticsTracker tracker = null;

    /**
     * Any Throwable from AnalyticsTracker.getInstance is swallowed, so building the reporter
     * always succeeds, but the tracker may be left null.
     */
    private AnalyticsReporter() {
        try {
            tracker = AnalyticsTracker.getInstance();
        } catch (Throwable e) {
        }
    }

    /**
     * The method is synchronized on the class, so two threads calling it at the same moment for
     * the first time still share one instance.
     */
    public final static synchronized AnalyticsReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsReporter();
        }

        return instance;
    }

    /**
     * The other argument-free event methods follow this same pattern and differ only in their
     * category and action strings.
     */
    public final void trackApplyCustomizeMode() {
        if (enabled && tracker != null) {
            try {
                // The empty string is the label and 1 is the event count. Every event in this
                // class uses those same two values.
                tracker.trackEvent("SaveMode", "ApplyCustomizeMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackCancelCustomizeMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "CancelCustomizeMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackOneKeyClear() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("Widget", "OneKeyClear", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackSmartSettingsClick() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("PowerCapacity", "SmartSettingsClick", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSwitchModeClick() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("PowerCapacity", "SwitchModeClick", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackConfigAlarm() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "ConfigAlarm", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackConfigNetWorkShutDown() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "ConfigNetWorkShutDown", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackConfigWakeLock() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "ConfigWakeLock", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackConfigWhiteListSetFromNotice() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "ConfigWhiteListSetFromNotice", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackConfigWhiteListFromSmart() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "ConfigWhiteListFromSmart", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackDismissClearNotice() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "DismissClearNotice", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackFreezeApp() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("CommonSettings", "FreezeApp", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackLaunchAppFromNotification() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("Notification", "LaunchAppFromNotification", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackLaunchAppFromWidget() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("Widget", "LaunchAppFromWidget", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackLaunchApp() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("App", "LaunchApp", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    public final void trackLauncherClassicMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("launcherClassicMode", "LauncherClassicMode", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Boolean events put the flag into a fresh ParamMap at index 1 under the key "status". For
     * example, passing true sends the string "true" with the event.
     */
    public final void trackLockScreen2Optimization(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                // String.valueOf turns the boolean into "true" or "false". The parameter map only
                // holds strings.
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("PowerCapacity", "LockScreen2Optimization", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Unlike the other status events, this one sets the status with setParam on the shared tracker
     * rather than building a ParamMap for the event. The event call after it takes no parameter
     * map.
     */
    public final void trackLockScreen2OptforNetWorkShutDown(boolean status) {
        if (enabled && tracker != null) {
            try {
                tracker.setParam(1, "status", String.valueOf(status));
                tracker.trackEvent("PowerCapacity", "LockScreen2OptforNetWorkShutDown", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * With a null context the method does nothing, and enabled keeps its current value.
     */
    public final void initialize(Context context) {
        if (context != null) {
            // Reads the "enable_network" feature value, using 0x0001 when none is stored, and lets
            // FeaturePrefs.isEnabled decide the flag. The result replaces enabled for every later
            // call.
            enabled = PrefsUtil.FeaturePrefs.isEnabled(PrefsUtil.FeaturePrefs.getFeatureInt(
                    context, "enable_network", 0x0001));
            // The tracker is only initialized when reporting is on. Unlike the event methods,
            // there is no null check on the tracker here; any Throwable from this call is
            // swallowed by the catch-all.
            if (enabled) {
                try {
                    tracker.initialize(context);
                } catch (Throwable e) {
                }

            }
        }
    }

    /**
     * The category "SaveMode" groups this event with the other customize-mode events: set, apply
     * and cancel.
     */
    public final void trackModifyCustomizeMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "ModifyCustomizeMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackNeverShowClearNotice() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "NeverShowClearNotice", "", 1);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Besides enabled and a tracker, this also needs a non-null context, because the context is
     * handed to the tracker.
     */
    public final void pauseTracking(Context context) {
        if (enabled && context != null && tracker != null) {
            try {
                tracker.trackPause(context);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Mirrors pauseTracking and applies the same three checks before forwarding the context.
     */
    public final void resumeTracking(Context context) {
        if (enabled && context != null && tracker != null) {
            try {
                tracker.trackResume(context);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sent as "LowPowerSave" in the "PowerCapacity" category. The state is carried as the "status"
     * parameter, for example "false".
     */
    public final void trackLowPowerSave(boolean state) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(state));
                tracker.trackEvent("PowerCapacity", "LowPowerSave", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetAlarmMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "SetAlarmMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * For int events the number is sent as its decimal string under "status". For example, 128 is
     * sent as "128".
     */
    public final void trackSetBrightness(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetBrightness", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Boolean events are spread across several categories. This one and NightMode belong to
     * "PowerCapacity", while the LED, notification and screen events belong to "CommonSettings".
     */
    public final void trackSetCpuFM(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("PowerCapacity", "SetCpuFM", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetCustomizeMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "SetCustomizeMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The same status format as the other boolean events, but filed under the "SmartSettings"
     * category.
     */
    public final void trackSetEnduranceLearning(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("SmartSettings", "SetEnduranceLearning", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetLedLight(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetLedLight", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackNightMode(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("PowerCapacity", "NightMode", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetNotification(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetNotification", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetPhoneMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "SetPhoneMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetPowerAvoid(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetPowerAvoid", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetPowerControl(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetPowerControl", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * The number is passed through as given. A negative value such as -1 is sent as "-1".
     */
    public final void trackSetRingtone(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetRingtone", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetRotation(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetRotation", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * An int event in the "PowerCapacity" category, with the value turned into a string for the
     * "status" parameter.
     */
    public final void trackSetScreenLock(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetScreenLock", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetScreenOnBlocking(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetScreenOnBlocking", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetScreenSaver(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetScreenSaver", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetScreenSleep4Charging(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetScreenSleep4Charging", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetSmartLed(boolean status) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(status));
                tracker.trackEvent("CommonSettings", "SetSmartLed", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSetSurfMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "SetSurfMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Same int-to-string status handling as SetBrightness, with the action "SetTouch".
     */
    public final void trackSetTouch(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetTouch", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Same int-to-string status handling, with the action "SetWLAN".
     */
    public final void trackSetWLAN(int num) {
        if (enabled && tracker != null) {
            try {
                ParamMap paramMap = new ParamMap();
                paramMap.put(1, "status", String.valueOf(num));
                tracker.trackEvent("PowerCapacity", "SetWLAN", "", 1, paramMap);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * A plain event with no parameter, in the "PowerCharging" category.
     */
    public final void trackStartCharging() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("PowerCharging", "StartCharging", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackStartLowPowerMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "StartLowPowerMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackStartNightMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SmartSettings", "StartNightMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each Switch2 method records a move into one area. The category matches the area the user
     * moves to.
     */
    public final void trackSwitch2PowerCapacity() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("PowerCapacity", "Switch2PowerCapacity", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSwitch2CommonSettings() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("CommonSettings", "Switch2CommonSettings", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSwitch2PowerCharging() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("PowerCharging", "Switch2PowerCharging", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Filed under "ConsumptionRanking", together with the hardware and software ranking events
     * further down.
     */
    public final void trackSwitch2ConsumptionRanking() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("ConsumptionRanking", "Switch2ConsumptionRanking", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSwitch2SaveMode() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("SaveMode", "Switch2SaveMode", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackHardwareConsumptionRanking() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("ConsumptionRanking", "HardwareConsumptionRanking", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void trackSoftwareConsumptionRanking() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("ConsumptionRanking", "SoftwareConsumptionRanking", "", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The last plain event, with category "CommonSettings" and action "Upgrade".
     */
    public final void trackUpgrade() {
        if (enabled && tracker != null) {
            try {
                tracker.trackEvent("CommonSettings", "Upgrade", "", 1);
            } catch (Throwable e) {
            }
        }
    }

}
