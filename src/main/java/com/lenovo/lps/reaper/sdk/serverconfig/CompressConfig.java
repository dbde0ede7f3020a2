/*
 * Holds whether compression is on and the size from which it applies; both are set from two server
 * categories and restored to true and 10 by reset.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * CompressEnable=true, CompressThreshold=10: a post of at least the threshold number of events is
 * compressed while compression is enabled.
 */
class CompressConfig implements IServerConfig {

	private final static String TAG = "CompressConfig";
	private boolean isEnabledCompress;
	private int threshold;

	public CompressConfig() {
		super();
		this.isEnabledCompress = true;
		this.threshold = 10;
	}

	@Override
	public void reset() {
		this.isEnabledCompress = true;
		this.threshold = 10;
	}

	@Override
	public void save(String category, String values) {
		try {
			if (category.equals("CompressEnable")) {
				// Boolean.parseBoolean never throws: any text other than "true", in any case,
				// turns compression off.
				this.isEnabledCompress = Boolean.parseBoolean(values);
				TLog.d(TAG, category + " : " + this.isEnabledCompress);
			} else if (category.equals("CompressThreshold")) {
				// A value that is not an integer keeps the previous threshold.
				this.threshold = Integer.parseInt(values);
				TLog.d(TAG, category + " : " + this.threshold);
			}
		} catch (NumberFormatException e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return category.equals("CompressEnable") || category.equals("CompressThreshold");
	}

	/**
	 * With a threshold of 10, 9 gives false and 10 gives true; with compression off the result is
	 * always false.
	 */
	public boolean needCompress(int fileSize) {
		return this.isEnabledCompress && fileSize >= this.threshold;
	}
}
