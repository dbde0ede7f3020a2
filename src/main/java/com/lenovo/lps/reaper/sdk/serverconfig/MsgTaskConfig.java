/*
 * Holds the server's message-task settings: an on/off flag and a wait time in milliseconds, which
 * default to off and 1200000 ms (20 minutes) and return to those values on reset. Each save call
 * applies one value for one of the two categories it accepts. Bad input is logged and the old
 * value is kept.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

class MsgTaskConfig implements IServerConfig {
	
	private final static String TAG = "MsgTasskConfig";
	private long needElapsedMills;
	private boolean isEnabledMsg;
	
	public MsgTaskConfig() {
		super();
		this.needElapsedMills = 1200000L;
		this.isEnabledMsg = false;
	}

	@Override
	public void reset() {
		this.needElapsedMills = 1200000L;
		this.isEnabledMsg = false;
	}

	@Override
	public void save(String category, String values) {
		try {
			if (category.equals("MsgEnable")) {
				this.isEnabledMsg = Boolean.parseBoolean(values);
				TLog.d(TAG, category + " : " + this.isEnabledMsg);
			} else if (category.equals("MsgNeedElapsed")) {
				// The server sends minutes, so "20" becomes 60*1000*20 = 1200000 ms, the default.
				// A non-numeric value throws, is caught below, and leaves the old value.
				this.needElapsedMills = 60 * 1000 * Long.parseLong(values);
				TLog.d(TAG, category + " : " + this.needElapsedMills);
			}
		} catch (Exception e) {
			TLog.e(TAG, "Wrong Value: " + values,e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return category.equals("MsgEnable") || category.equals("MsgNeedElapsed");
	}

	public boolean isEnableMsg() {
		return isEnabledMsg;
	}

	public long getTaskNeedElapsedTime() {
		return this.needElapsedMills;
	}
}
