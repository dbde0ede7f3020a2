package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.HashSet;

/**
 * EventNotSend=__APPINFO__,SaveMode:ApplyCustomizeMode : categories, or single actions of a
 * category, that are neither stored nor sent.
 */
class EventNotSendConfig implements IServerConfig {

	private static String TAG = "EventNotSendConfig";
	private HashSet<String> notSend = new HashSet<String>();

	@Override
	public void reset() {
		notSend.clear();
	}

	@Override
	public void save(String category, String values) {
		// Stored as given: a whole category, or "category:action" for one action. A repeated value
		// is held once.
		notSend.add(values);
		TLog.d(TAG, category + ':' + values);
	}

	@Override
	public boolean includeCategory(String category) {
		return "EventNotSend".equals(category);
	}

	/**
	 * The level (the event's value) does not change the answer.
	 */
	public boolean needReport(String category, String action, int level) {
		// Exact, case-sensitive matches on the category or on the "category:action" pair.
		return !notSend.contains(category) && !notSend.contains(category + ':' + action);
	}
}
