/*
 * Stores how many minutes must pass between configuration fetches: 360 (six hours) by default and
 * after reset. ServerConfigManager.checkUpdateTimestamp compares the elapsed minutes with this
 * value.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * UpdateInterval=360
 *
 */
class UpdateIntervalConfig implements IServerConfig {
	private static String TAG = "UpdateIntervalConfig";
	private int interval;

	public UpdateIntervalConfig() {
		super();
		this.interval = 360;
	}

	@Override
	public void reset() {
		this.interval = 360;
	}

	@Override
	public void save(String category, String values) {
		try {
			// A non-integer such as "6h" throws NumberFormatException, which is caught and leaves
			// the previous interval in place.
			this.interval = Integer.parseInt(values);
			TLog.d(TAG, category + ':' + this.interval);
		} catch (NumberFormatException e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "UpdateInterval".equals(category);
	}	

	public int getUpdateInterval() {
		return this.interval;
	}

}
