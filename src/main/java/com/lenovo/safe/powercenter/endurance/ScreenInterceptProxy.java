package com.lenovo.safe.powercenter.endurance;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reaches the screen-on intercept of the system's power manager: in mode 1 notifications no
 * longer light the screen, except those of the whitelisted packages; mode 0 turns it off. The
 * intercept is a ROM feature, found by reflection; where the system lacks it, ensureInjected
 * reports false and the other calls do nothing.
 */
public final class ScreenInterceptProxy {
	private PowerManager powerManager = null;
	private Method interceptMethod = null;

	/**
	 * Looks up the intercept once and keeps it for the later calls; true when the system has it.
	 */
	public final boolean ensureInjected(Context context) {
		// A failed lookup leaves interceptMethod null, so the next call tries the lookup again.
		if (interceptMethod == null) {
			try {
				powerManager = FrameworkHelper.getPowerManager(context);
				// Matches only a public method whose parameters are exactly (int, List).
				interceptMethod = powerManager.getClass().getMethod("setScreenOnInterceptWhiteList", int.class, List.class);
			} catch (Exception e) {
				Log.w("ScreenInterceptProxy", "no screen-on intercept: " + e);
			}
		}
		return interceptMethod != null;
	}

	/**
	 * Called when the user switches the intercept on (mode 1) or off (mode 0).
	 */
	public final void setScreenOnIntercept(Context context, int mode, List<String> whiteList) {
		// Does the same as submitWhiteList.
		submitWhiteList(context, mode, whiteList);
	}

	public final void submitWhiteList(Context context, int mode, List<String> whiteList) {
		if (ensureInjected(context)) {
			try {
				// mode is boxed to Integer, and reflection unboxes it for the int parameter.
				interceptMethod.invoke(powerManager, mode, whiteList);
			} catch (Exception e) {
				Log.e("ScreenInterceptProxy", e.getMessage(), e);
			}
		}
	}
}
