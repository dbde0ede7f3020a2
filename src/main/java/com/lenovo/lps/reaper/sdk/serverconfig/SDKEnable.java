/*
 * Keeps the server's SDK on/off switch, which is on by default and after reset.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

class SDKEnable implements IServerConfig {
	
	private static String TAG = "SDKEnable";	
	private boolean isEnableSDK;
	
	public SDKEnable() {
		super();
		this.isEnableSDK = true;
	}

	@Override
	public void reset() {
		isEnableSDK = true;
	}

	@Override
	public void save(String category, String values) {
		try {
			// Boolean.parseBoolean does not throw. Any value other than "true" (any case) turns
			// the SDK off, so a malformed value disables it.
			isEnableSDK = Boolean.parseBoolean(values);
			TLog.d(TAG, category + ':' + this.isEnableSDK);
		} catch (Exception e) {
			TLog.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "SDKEnable".equals(category);
	}
	
	public boolean isEnableSDK() {
		return this.isEnableSDK;
	}
}
