package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * AddSessionInterval=30 : in smart mode, seconds the app must stay paused before its next
 * resume counts a new visit.
 */
class AddSessionIntervalConfig implements IServerConfig {

	private static String TAG = "AddSessionIntervalConfig";
	private int intervalMills;

	public AddSessionIntervalConfig() {
		super();
		this.intervalMills = 30000;
	}

	@Override
	public void reset() {
		this.intervalMills = 30000;
	}

	@Override
	public void save(String category, String values) {
		try {
			// Seconds to milliseconds: 30 gives 30000. A value that is not a number keeps the
			// previous one. Above 2147483 seconds the int overflows.
			this.intervalMills = 1000 * Integer.parseInt(values);
			TLog.d(TAG, category + ':' + this.intervalMills);
		} catch (NumberFormatException e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "AddSessionInterval".equals(category);
	}

	public int getAddSessionInternalMills() {
		return this.intervalMills;
	}
}
