package com.lenovo.safe.powercenter.endurance;

import android.content.Context;

import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.settings.ModeSettings;

/**
 * Smart brightness through the root shell: while it runs, the panel's content-adaptive backlight
 * (CABC) dims the backlight for dark content. Callers start it only with root obtained.
 */
public final class BrightnessModulator {
	private static final String CABC_MODE_FILE = "/sys/class/graphics/fb0/cabc_mode";

	/**
	 * Turns modulation on when the smart brightness setting is on; the service calls this on
	 * every unlock, whatever the setting.
	 */
	public final void startModulation(Context context) {
		if (new ModeSettings(context).isBrightnessSmartOn()) {
			// When the setting is off nothing is written, so a mode set earlier stays as it was.
			RootTools.executeCommand(context, "", "echo 1 > " + CABC_MODE_FILE + "\n");
		}
	}

	public final void stopModulation(Context context) {
		// Written whatever the setting, so stopping always turns modulation off.
		RootTools.executeCommand(context, "", "echo 0 > " + CABC_MODE_FILE + "\n");
	}
}
