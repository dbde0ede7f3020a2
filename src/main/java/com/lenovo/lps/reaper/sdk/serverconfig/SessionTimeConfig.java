/*
 * Keeps the server's session-time switch, which is off by default and after reset. It answers only
 * to the category SessionTimeEnable.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

class SessionTimeConfig implements IServerConfig {
	private static String TAG = "PriorityConfig";	
	private boolean sessionTimeEnable;
	
	public SessionTimeConfig() {
		super();
		this.sessionTimeEnable = false;
	}

	@Override
	public void reset() {
		this.sessionTimeEnable = false;
	}

	@Override
	public void save(String category, String values) {
		try {
			// Only "true", in any case, turns it on. Every other value, including malformed ones,
			// turns it off without an exception.
			this.sessionTimeEnable = Boolean.parseBoolean(values);
			TLog.d(TAG, category + ':' + values);
		} catch (Exception e) {
			TLog.e(TAG, e.getMessage(), e);
		}		
	}

	@Override
	public boolean includeCategory(String category) {
		return "SessionTimeEnable".equals(category);
	}

	public boolean needSessionTime() {
		return this.sessionTimeEnable;
	}
}
