/*
 * Static helpers that set one component's enabled state through PackageManagerProxy. They can
 * disable it with DONT_KILL_APP, disable it with flags 0, or enable it with DONT_KILL_APP. A null
 * component throws IllegalArgumentException before any call is made. Any exception from the proxy
 * is logged and swallowed, so callers get no failure signal.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

public final class ComponentManager {
	private static final String TAG = "ComponentManager";

	private ComponentManager() {
		
	}
	public static void disableComponentDontKillApp(String pkgName, ComponentName cn) {
		if (cn == null) {
			throw new IllegalArgumentException();
		}
		try {
			PackageManagerProxy.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Log.e(TAG,  e.getMessage(), e);
		}
	}
	public static void disableComponentKillApp(String pkgName, ComponentName cn) {
		if (cn == null) {
			throw new IllegalArgumentException();
		}
		try {
			// Passing 0 instead of DONT_KILL_APP is the only difference from
			// disableComponentDontKillApp.
			PackageManagerProxy.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					0);
		} catch (Exception e) {
			Log.e(TAG,  e.getMessage(), e);
		}
	}
	public static void enableComponent(String pkgName, ComponentName cn) {
		if (cn == null) {
			throw new IllegalArgumentException();
		}
		try {
			PackageManagerProxy.setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			 Log.e(TAG, e.getMessage(), e);
		}
	}
}
