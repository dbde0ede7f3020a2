/*
 * Maps small integer states to drawable and string resource ids, and cycles stored states through
 * ModeSettings, reporting each new value to AnalyticsReporter. The mappers use the same numbering
 * the cycle methods write: brightness 1–5, ringer mode 0–2 and timeout 1–6. So once a cycle method
 * stores a value, the matching mapper can pick its icon or prompt. Every mapper has a default for
 * values outside its cases, so an unknown state still yields a valid resource id.
 */
package com.lenovo.safe.powercenter.util;

import android.content.Context;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.settings.ModeSettings;

/**
 * Utility.
 */
public final class ShortcutIcons {

	/**
	 * Returns the icon resource.
	 */
	public static int brightnessIcon(int state) {
		// Any state outside 1–5, including 0, keeps this minimum-brightness icon.
		int iconRes = R.drawable.bubble_shortcut_brightness_min;
		switch (state) {
			case 1: // minimum
				iconRes = R.drawable.bubble_shortcut_brightness_min;
				break;
			case 2: // 30%
				iconRes = R.drawable.bubble_shortcut_brightness_30percent;
				break;
			case 3: // 60%
				iconRes = R.drawable.bubble_shortcut_brightness_60percent;
				break;
			case 4: // maximum
				iconRes = R.drawable.bubble_shortcut_brightness_max;
				break;
			case 5: // auto
				iconRes = R.drawable.bubble_shortcut_brightness_auto;
				break;
		}

		return iconRes;
	}

	/**
	 * Returns the icon resource.
	 */
	public static int dataIcon(int state) {
		// Only state 1 shows the "on" icon; 0, 2 or any other value shows "off".
		int iconRes = R.drawable.bubble_shortcut_data_off;
		if (state == 1) {
			iconRes =
			                R.drawable.bubble_shortcut_data_on;
		}
		return iconRes;
	}

	/**
	 * Returns the icon resource.
	 */
	public static int soundIcon(int ringerMode) {
		// Ringer mode 2 (normal, as cycleRingMode treats it) and any value other than 0 or 1 fall
		// back to the sound-on icon.
		int iconRes = R.drawable.bubble_shortcut_sound_on;
		switch (ringerMode) {
			case 0:
				iconRes = R.drawable.bubble_shortcut_sound_off;
				break;
			case 1:
				iconRes = R.drawable.bubble_shortcut_sound_vibrate;
				break;
		}

		return iconRes;
	}

	/**
	 * Returns the icon resource.
	 */
	public static int timeoutIcon(int value) {
		// Values outside 1–6 fall back to the 10-minute icon, the same one case 6 gives.
		int iconRes = R.drawable.bubble_shortcut_timeout_10m;
		switch (value) {
			case 1: // 15 seconds
				iconRes = R.drawable.bubble_shortcut_timeout_15s;
				break;
			case 2: // 30 seconds
				iconRes = R.drawable.bubble_shortcut_timeout_30s;
				break;
			case 3: // 1 minute
				iconRes = R.drawable.bubble_shortcut_timeout_1m;
				break;
			case 4: // 2 minutes
				iconRes =
				                R.drawable.bubble_shortcut_timeout_2m;
				break;
			case 5: // 5 minutes
				iconRes =
				                R.drawable.bubble_shortcut_timeout_5m;
				break;
			case 6: // 10 minutes
				iconRes = R.drawable.bubble_shortcut_timeout_10m;
				break;
		}

		return iconRes;
	}

	public static int soundShortcutIcon(int ringerMode) {
		// Same mapping as soundIcon, but with the non-bubble shortcut drawables.
		int iconRes = R.drawable.shortcut_sound_on;
		switch (ringerMode) {
			case 0:
				iconRes = R.drawable.shortcut_sound_off;
				break;
			case 1: // vibrate
				iconRes = R.drawable.shortcut_sound_vibrate;
				break;
		}

		return iconRes;
	}

	public static int timeoutShortcutIcon(int value) {
		// Uses the same 1–6 numbering as timeoutIcon, with the same 10-minute fallback.
		int iconRes = R.drawable.shortcut_timeout_10m;
		switch (value) {
			case 1:
				iconRes = R.drawable.shortcut_timeout_15s;
				break;
			case 2:
				iconRes = R.drawable.shortcut_timeout_30s;
				break;
			case 3:
				iconRes = R.drawable.shortcut_timeout_1m;
				break;
			case 4:
				iconRes = R.drawable.shortcut_timeout_2m;
				break;
			case 5:
				iconRes = R.drawable.shortcut_timeout_5m;
				break;
			case 6:
				iconRes = R.drawable.shortcut_timeout_10m;
				break;
		}

		return iconRes;
	}

	public static int timeoutPromptString(int value) {
		// Gives the prompt matching the timeoutShortcutIcon value, with the same 10-minute
		// fallback.
		int prompt = R.string.prompt_10mins;
		switch (value) {
			case 1:
				prompt = R.string.prompt_15s;
				break;
			case 2:
				prompt = R.string.prompt_30s;
				break;
			case 3:
				prompt = R.string.prompt_1min;
				break;
			case 4:
				prompt = R.string.prompt_2mins;
				break;
			case 5:
				prompt = R.string.prompt_5mins;
				break;
			case 6:
				prompt = R.string.prompt_10mins;
				break;
		}

		return prompt;
	}

	/**
	 * Cycles the brightness.
	 * @param context The context.
	 */
	public static void cycleBrightness(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings ms = new ModeSettings(context);
		int state = ms.getModeStateValue("brightness");
		// Steps 1→2→3→4→5→1; a stored value below 1 is also just incremented, e.g. 0 becomes 1,
		// while a value above 5 is written back unchanged.
		if (state < 5) {
			state++;
		} else {
			if (state == 5) {
				state = 1;
			}
		}

		ms.setModeState("brightness", state);

		// Reports the state after it has been stored, so analytics sees the new value.
		AnalyticsReporter.getInstance().trackSetBrightness(state);
	}

	/**
	 * Cycles the ring mode.
	 * @param context The context.
	 */
	public static void cycleRingMode(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings ms = new ModeSettings(context);
		int ringerMode = ms.getRingerMode();
		// Cycles 0→1→2→0; a value above 2 is left as it is and set again.
		if (ringerMode < 2) {
			ringerMode++;
		} else {
			if (ringerMode == 2) {
				ringerMode = 0;
			}
		}

		// Volumes are backed up on entering mode 0 so that reaching mode 2 two presses later can
		// restore them; mode 1 touches neither. Both steps run before setRingerMode changes the
		// mode.
		if (ringerMode == 0) {
			ms.backupVolumes();
		} else {
			if (ringerMode == 2) { // normal
				// restore volumes
				ms.restoreVolumes();
			}
		}

		ms.setRingerMode(ringerMode);
		AnalyticsReporter.getInstance().trackSetRingtone(ringerMode);
	}

	/**
	 * Cycles the timeout. An out-of-range stored value becomes 0.
	 */
	public static void cycleTimeout(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings ms = new ModeSettings(context);
		// Starts at 0, so a stored value above 6 is saved as 0, while 6 wraps to 1; e.g. 3 becomes
		// 4.
		int timeout = 0;
		int current = ms.getModeStateValue("timeout");
		if (current < 6) {
			timeout = current + 1;
		} else {
			if (current == 6) {
				timeout = 1;
			}
		}

		ms.setModeState("timeout", timeout);
		AnalyticsReporter.getInstance().trackSetScreenLock(timeout);
	}
}
