package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A helper class to invoke hidden methods of com.android.internal.os.PowerProfile via reflection.
 */
public final class PowerProfileHelper {
	/**
	 * Stays null if the constructor failed; every getter then fails inside its try and returns 0
	 * instead of throwing.
	 */
	private Object _profile;
	private Class<?> _profileClass;

	/**
	 * Constructs the helper instance and the underlying PowerProfile.
	 * @param context The context passed to the PowerProfile constructor.
	 */
	public PowerProfileHelper(Context context) {
		try {
			// The class is internal to the platform, so it is looked up by name; any failure here
			// is only logged.
			_profileClass = Class.forName("com.android.internal.os.PowerProfile");
			Constructor<?> constructor = _profileClass.getConstructor(Context.class);
			_profile = constructor.newInstance(context);
		} catch (Exception e) {
			Log.e("PowerProfile", e.getMessage(), e);
		}
	}

	/**
	 * Calls the public method PowerProfile.getAveragePower() indirectly via reflection.
	 * @param type The power profile item.
	 * @return average power, or 0 on failure
	 */
	public final double getAveragePower(String type) {
		double result = 0;
		try {
			Method m = _profileClass.getMethod("getAveragePower", String.class);
			// The boxed result is unboxed; a null or non-Double return lands in the catch and
			// leaves result at 0.
			result = (Double) m.invoke(_profile, type);
			// Newer profiles name the screen currents per display ("screen.on.display0").
			if (result == 0 && type.startsWith("screen.")) {
				result = (Double) m.invoke(_profile, type + ".display0");
			}
		} catch (Exception e) {
			Log.e("PowerProfile", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Calls the public method PowerProfile.getAveragePower() indirectly via reflection.
	 *
	 * @param type The power profile item.
	 * @param level The index within the item.
	 * @return average power, or 0 on failure
	 */
	public final double getAveragePowerForIndex(String type, int level) {
		double result = 0;
		try {
			// Same method name as getAveragePower but the two-argument overload, selected by the
			// int parameter type.
			Method m = _profileClass.getMethod("getAveragePower", String.class, int.class);
			result = (Double) m.invoke(_profile, type, level);
		} catch (Exception e) {
			Log.e("PowerProfile", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Calls the public method PowerProfile.getNumSpeedSteps() indirectly via reflection.
	 * @return number of speed steps supported, or 0 on failure
	 */
	public final int getNumSpeedSteps() {
		int result = 0;
		try {
			Method m = _profileClass.getMethod("getNumSpeedSteps");
			// Returns 0 both on failure and when the profile truly reports zero steps, so callers
			// cannot tell them apart.
			result = (Integer) m.invoke(_profile);
		} catch (Exception e) {
			Log.e("PowerProfile", e.getMessage(), e);
		}
		return result;
	}
}
