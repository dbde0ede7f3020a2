/*
 * Static helpers for power-settings features: launching the alarm-clock and light-settings
 * screens, sending the proximity broadcast, and writing the smart brightness mode to system
 * settings. They also read package lists from assets and report running or top packages. Further
 * helpers decide whether any power feature is supported, build a default mode-value map and check
 * the sales region. The two launch methods each resolve an explicit component through
 * isActivityAvailable before starting it, so an absent screen is skipped rather than launched. No
 * mutable state is shared between methods.
 */
package com.lenovo.safe.powercenter.buonly.cleanup;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.device.DeviceInfo;
import com.lenovo.device.service.SystemPropertiesWrapper;
import com.lenovo.safe.powercenter.PowerCenterApplication;
import com.lenovo.safe.powercenter.endurance.PowerOnOffSetting;
import com.lenovo.safe.powercenter.endurance.ScreenInterceptProxy;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.MorePowerSettingActivity;
import com.lenovo.safe.powercenter.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final class holding only static members; every method takes its Context as an argument or uses
 * the application instance.
 */
public final class SettingUtils {
    public static final String[] appPackages = { "com.lenovo.safe.powercenter" };
    public static final String[] appPackageList = { "com.lenovo.safe.powercenter" };

    /**
     * Reads an asset file one line at a time and adds each trimmed line, so blank lines become
     * empty strings; for example the lines " a" and "b " give ["a", "b"]. On an IOException the
     * result is an empty list, never a partial one.
     */
    public static List<String> readPackageList(Context context, String filename) {
        BufferedReader inputStream = null;
        List<String> pkgList = new ArrayList<String>();
        try {
            inputStream = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            String line = null;
            while ((line = inputStream.readLine()) != null) {
                pkgList.add(line.trim());
            }
        } catch (IOException ioEx) {
            Log.e("SettingUtils", ioEx.getMessage(), ioEx);
            // Discards any lines read before the failure so callers get either the whole file or
            // nothing.
            pkgList = new ArrayList<String>(0);
        } finally {
            // The reader is closed whether or not reading succeeded, and an error while closing is
            // ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioEx) {
                // does nothing.
            }
        }
        return pkgList;
    }

    /**
     * Tries the MediaTek scheduled power on/off screen first, then the Settings alarm-clock
     * activity, and returns without doing anything if neither resolves. A null context throws
     * IllegalArgumentException.
     */
    public static void startAlarmClock(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        try {
            Intent temp = new Intent();
            if (isActivityAvailable(context, "com.mediatek.schpwronoff", "com.mediatek.schpwronoff.AlarmClock")) {
                temp.setClassName("com.mediatek.schpwronoff", "com.mediatek.schpwronoff.AlarmClock");
            } else if (isActivityAvailable(context, "com.android.settings", "com.android.settings.Settings$AlarmClockActivity")) {
                temp.setClassName("com.android.settings", "com.android.settings.Settings$AlarmClockActivity");
            } else {
                return; // unknow intent
            }
            context.startActivity(temp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the light-settings activity only when it resolves on the device; otherwise the call
     * does nothing.
     */
    public static void openLightSettings(MorePowerSettingActivity context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        try {
            Intent temp = new Intent();
            if (isActivityAvailable(context, "com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings")) {
                temp.setClassName("com.lenovo.lightsettings", "com.lenovo.lightsettings.LightSettings");
                context.startActivity(temp);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setProximityEnabled(Context context, boolean isPowerAvoid) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        Log.d("CommonUtils", "CommonUtils.setProximityEnable,enable:" + isPowerAvoid);
        Intent intent = new Intent();
        intent.setAction("action.sys.unlock.proximity.status.changed");
        // The extra is sent as the string "true" or "false", not as a boolean, so receivers must
        // read it as a string.
        intent.putExtra("enable", isPowerAvoid ? "true": "false");
        context.sendBroadcast(intent);
    }

    /**
     * Writes mode 2 only when both the stored backlight-smart option and device support are true;
     * otherwise the existing setting is left unchanged.
     */
    public static void enableSmartBrightness(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        ModeSettings modesetting = new ModeSettings(context);
        if (modesetting.isBacklightSmartOn() && DeviceInfo.isSmartBrightnessEnabled(context)) {
            android.provider.Settings.System.putInt(context.getContentResolver(),
                "smart_brightness_mode", 2);
        }
    }

    public static void disableSmartBrightness(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        ModeSettings modesetting = new ModeSettings(context);
        // Unlike enableSmartBrightness, this writes 0 with no conditions checked.
        Settings.System.putInt(context.getContentResolver(),
                "smart_brightness_mode", 0);
    }

    /**
     * Builds an explicit intent for the given package and class and reports true when at least one
     * activity matches it with MATCH_DEFAULT_ONLY.
     */
    private static boolean isActivityAvailable(Context context, String packageName, String className) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Gathers the package names of every running process into one list with no duplicates, kept in
     * first-seen order; a process hosting two packages adds both. Returns an empty list when the
     * system reports no processes.
     */
    public static ArrayList<String> getRunningPackages(Context mContext) {

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> listRunningProcess = am.getRunningAppProcesses();

        ArrayList<String> runningPackageList = new ArrayList<String>();

        if (listRunningProcess != null) {

            for (int i = 0, iMax = listRunningProcess.size(); i < iMax; i++) {
                ActivityManager.RunningAppProcessInfo currProcess = listRunningProcess.get(i);
                String[] packagenames = currProcess.pkgList;
                Log.d("SettingUtils", "currProcess.processName :>>"
                        + currProcess.processName);

                for (int k = 0; k < packagenames.length; k++) {
                    Log.d("SettingUtils", "packagename list        :>>"
                            + packagenames[k].toString());

                    // The contains check drops packages already added by an earlier process.
                    if (!runningPackageList.contains(packagenames[k])) {
                        runningPackageList.add(packagenames[k]);
                    }
                }

            }
        }

        return runningPackageList;
    }

    /**
     * Returns true when any one of seven feature checks is true. All checks run before the OR, so
     * ensureInjected is always called, even when another feature already decides the result.
     */
    public static boolean isPowerCenterSupported(Context mcontext) {
        ModeSettings mModeSetting = new ModeSettings(mcontext);
        Boolean mIsSupportKeyLight = mModeSetting.hasButtonBrightnessMode();
        Boolean mIsPowerBtnAvoidSupported = ModeSettings.isAltaiPlatform();
        Boolean mIsPowerControlSupported = false;
        if (ModeSettings.isMtkPlatform()) {
            // the result is not used; power control counts as supported on this platform
            PowerOnOffSetting.isSupportedDevice();
            mIsPowerControlSupported = true;
        }
        Boolean mIsSmartLedSupported = mModeSetting.isDeviceSupported();
        Boolean mIsSystemHasKeepScreenOn = mModeSetting.isStayAwakeSupported();
        ScreenInterceptProxy mSoiProxy = new ScreenInterceptProxy();
        Boolean mIsCanProhibitScreenOnWhenNofity = mSoiProxy.ensureInjected(mcontext);
        Boolean mIsWinAniSupport = ModeSettings.isDeviceCompatible(mcontext);
        return mIsSystemHasKeepScreenOn ||
               mIsSupportKeyLight ||
               mIsCanProhibitScreenOnWhenNofity ||
               mIsPowerBtnAvoidSupported ||
               mIsPowerControlSupported ||
               mIsSmartLedSupported ||
               mIsWinAniSupport;
    }

    /**
     * Asks for at most one running task, the foreground one, and returns its top activity's
     * package. Returns an empty string when no task is reported.
     */
    public static String getTopPackageName(Context mContext)
    {
        String pkgName = "";
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
        if (null != taskInfos && taskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
            if (null != taskInfo) {
                pkgName = taskInfo.topActivity.getPackageName();
                AppLog.logToLogcat("SettingUtils", "TOP PKG NAME IS:  " + pkgName);
            }
        }

        return pkgName;
    }
    /**
     * Starts from each mode id's stored state value, then puts fixed values for brightness,
     * timeout, autorotate, vibrator, bluetooth and airplane. Those fixed values replace any mode
     * id with the same key. It reads through the application instance, not a caller's context.
     */
    public static Map<String, Integer> getDefaultModeSettings(){
		ModeSettings setting = new ModeSettings(PowerCenterApplication.getInstance());

		Map<String, Integer> map = null;
		List<String> modeLists = ModeSettings.ModeIds.getModeIds();
		// Initial capacity is the number of mode ids, before the six fixed entries are added.
		map = new HashMap<String, Integer>(modeLists.size());
		for(String key : modeLists){
			int value = setting.getModeStateValue(key);
			map.put(key, value);
		}
		map.put("brightness", 5);
		map.put("timeout", 2);
		map.put("autorotate", 0);
		map.put("vibrator", 0);
		map.put("bluetooth", 0);
		map.put("airplane", 0);
		return map;
	}
    /**
     * True when the manifest channel key is "TD" or "ROW", or when the operator property equals
     * "OP01"; a null property counts as no match.
     */
    public static boolean isSpecialRegion(Context mContext) {
        String optr = SystemPropertiesWrapper.get("ro.operator.optr");
        String channelKey = getChannelKey(mContext);
        return (channelKey.equals("TD") || channelKey.equals("ROW") ||
                (optr != null && optr.equals("OP01")));
    }
    /**
     * Reads the SUS_CHANNEL string from this app's own manifest metadata. If the package lookup
     * fails the result stays an empty string.
     */
    private static String getChannelKey(Context mContext) {
        String meta_data_key = "SUS_CHANNEL";
        String channel_key = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            channel_key = appInfo.metaData.getString(meta_data_key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel_key;
    }
}
