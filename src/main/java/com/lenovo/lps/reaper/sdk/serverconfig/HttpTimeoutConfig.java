/*
 * Holds the HTTP timeout in milliseconds: 20000 by default and after reset, otherwise set from the
 * server's HttpTimeout value given in seconds.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * HttpTimeout=20 : connect and read timeout of the SDK's requests, in seconds.
 */
class HttpTimeoutConfig implements IServerConfig {

	private static String TAG = "HttpTimeoutConfig";
	private int timeoutMillis;

	public HttpTimeoutConfig() {
		super();
		this.timeoutMillis = 20000;
	}

	@Override
	public void reset() {
		this.timeoutMillis = 20000;
	}

	@Override
	public void save(String category, String values) {
		try {
			// Converts seconds to milliseconds; for example, "15" gives 15000, and a value that is
			// not an integer keeps the previous timeout.
			this.timeoutMillis = 1000 * Integer.parseInt(values);
			TLog.d(TAG, category + ':' + this.timeoutMillis);
		} catch (NumberFormatException e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "HttpTimeout".equals(category);
	}

	public int getHttpTimeoutMillis() {
		return this.timeoutMillis;
	}
}
