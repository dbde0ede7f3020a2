package com.lenovo.safe.powercenter.util;

import android.content.Context;

import com.lenovo.safe.powercenter.R;

/**
 * Formats a usage time in milliseconds as hours, minutes and seconds, written the way
 * PowerUtils.formatDuration writes hours and minutes.
 */
public final class UsageTimeFormatter {

	/**
	 * E.g. 3,723,000 ms gives 1 hour 2 minutes 3 seconds; zero parts are left out, and under a
	 * second gives 0 seconds, so the text is never empty.
	 */
	public static String format(Context context, double millis) {
		// The cast truncates, so 59,999 ms gives 59 seconds. Hours are not capped: 90,000,000 ms
		// gives 25 hours.
		int seconds = (int) (millis / 1000);
		String result = "";
		if (seconds >= 3600) {
			result += seconds / 3600 + context.getString(R.string.hour);
		}
		if (seconds % 3600 >= 60) {
			result += seconds % 3600 / 60 + context.getString(R.string.minute);
		}
		if (seconds % 60 > 0 || result.length() == 0) {
			result += seconds % 60 + context.getString(R.string.second);
		}
		return result;
	}
}
