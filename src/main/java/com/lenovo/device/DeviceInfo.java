/*
 * Static device checks that share no state. They read the SDK level from Build.VERSION.SDK and
 * test the app's system flags through PackageManager. Feature flags come from Settings.System
 * keys. The hardware platform is mapped from the ro.hardware property, read through
 * SystemPropertiesWrapper, and a project code is derived from Build.PRODUCT. One method tests
 * whether a given activity resolves. isLegacyOrSystemApp is the only method that combines others:
 * it calls getSdkVersion and isSystemApp.
 */
package com.lenovo.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.device.service.SystemPropertiesWrapper;

import java.util.List;

/**
 * Basic device information: SDK level, system app state, device
 * features read from system settings and the hardware platform.
 * */
public class DeviceInfo {
	/**
	 * judge whether the platform is below SDK 17 (Android 4.1 or older)
	 * or the application is a system application
	 * */
	public static  boolean isLegacyOrSystemApp(Context context) {
		// An SDK string that cannot be parsed yields 10000, so it never counts as legacy; the
		// result then depends only on isSystemApp.
		if (getSdkVersion() < 17 || isSystemApp(context)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int getSdkVersion() {
		// The fallback sits above any real level, so a parse failure is treated like a newer
		// platform.
		int sdkVersion = 10000;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		Log.d("devlog", "getSDKVersionNumber sdkVersion:"
				+ sdkVersion);
		return sdkVersion;
	}

	
	public static boolean  isSystemApp(Context context) {
		boolean systemapp = false;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo pi = pm.getApplicationInfo(context
					.getPackageName(), PackageManager.GET_META_DATA);
			// An updated system app still counts, because FLAG_UPDATED_SYSTEM_APP is accepted as
			// well as FLAG_SYSTEM.
			if ((pi.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (pi.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				systemapp = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, the method returns false.
			e.printStackTrace();
		}
		return systemapp;
	}
	
	public static boolean isBatteryCalibrationNeeded(Context context) {
		boolean needed = false;
		// Two listed devices report false without reading the setting.
		if ("Lenovo A516".equals(Build.MODEL) || "A850_ROW".equals(Build.DEVICE)) {
			return needed;
		}
		int RecalibrateSupport =  android.provider.Settings.System.getInt(
				context.getContentResolver(),
				"BatteryCalistatus", -1);
		// A missing key reads as -1, so only the stored values 0, 1 or 2 mean recalibration is
		// needed; for example, 3 returns false.
		if (RecalibrateSupport >= 0 && RecalibrateSupport < 3) {
			needed = true;
		}
		return needed;
		
	}
	
	public static boolean isSmartBrightnessEnabled(Context context) {
		String projectName = Build.PRODUCT;
		// Two listed products are always enabled; otherwise the setting must be above 0, and a
		// missing key (-1) gives false.
		boolean enabled = "S960".equals(projectName)
				|| "P780".equals(projectName)
				|| (android.provider.Settings.System.getInt(
						context.getContentResolver(), "smart_brightness_mode", -1) > 0);

		return enabled;
	}
	
	public static boolean isAlarmMonitorEnabled(Context context) {
		// Only the exact value 1 enables the monitor; a missing key gives -1 and so false.
		return android.provider.Settings.System.getInt(
				context.getContentResolver(), "alarm_monitor", -1) == 1;
	}

	
	public static String getHardwarePlatform() {
		String hardwarePlatform = SystemPropertiesWrapper.get(
				"ro.hardware");
		// A null or empty property becomes "unknown", which matches no branch below and falls
		// through to "original".
		if (hardwarePlatform == null || TextUtils.isEmpty(hardwarePlatform)) {
			Log.d("devlog",
					"hasOperatorNumeric sim1, no subscription --> no data service");
			hardwarePlatform = "unknown";
		}
		if (hardwarePlatform.equals("qcom")) {
			return "qcom";
		} else if (hardwarePlatform.contains("mt")) {
			return "mtk";
		} else if (hardwarePlatform.equals("ctp_pr1")) {
			return "intel";
		}
		return "original";
	}

	public static String getProjectName() {
		String projectNameStr = "unknown";
		String productName = Build.PRODUCT;
		Log.d("common", "ProjectParamWrapper,getProjectNameStr,Build.PRODUCT:"
				+ productName);
		// Only four product codes map to project names; any other value, including null, yields
		// "unknown". SimManager checks for "adana".
		if (productName != null && productName.equals("A630e")) {
			projectNameStr = "adana";
		} else {
			if (productName != null && productName.equals("A820")) {
				projectNameStr = "altai";
			} else {
				if (productName != null && productName.equals("redhookbay")) {
					projectNameStr = "k5";
				} else {
					if (productName != null && productName.equals("S920")) {
						projectNameStr = "seine";
					}
				}
			}
		}
		return projectNameStr;
	}
	
	public static boolean hasLightSettings(Context context){
		
		boolean result = false;
		// A null context returns false without querying.
		if (context != null) {
			try {
				PackageManager pm = context.getPackageManager();
				Intent intent = new Intent();
				intent.setClassName("com.lenovo.lightsettings",
						"com.lenovo.lightsettings.LightSettings");
				// The intent names an explicit component; the result is true only if at least one
				// activity resolves under MATCH_DEFAULT_ONLY, and an empty list gives false.
				List<ResolveInfo> infos = pm.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (infos.size() > 0) {
					result = true;
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

}
