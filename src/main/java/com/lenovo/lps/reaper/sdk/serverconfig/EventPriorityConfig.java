package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.HashMap;

/**
 * EventPriority=__THROWABLE__:High,SaveMode:ApplyCustomizeMode:Low : the priority of a category,
 * or of one action of it; other events are Normal.
 */
class EventPriorityConfig implements IServerConfig {

	private static String TAG = "EventPriorityConfig";
	private HashMap<String, Priority> priorities = new HashMap<String, Priority>();

	@Override
	public void reset() {
		priorities.clear();
	}

	@Override
	public void save(String category, String values) {
		try {
			// Splits at the last ':', so the key may hold one itself.
			// "SaveMode:ApplyCustomizeMode:Low" maps "SaveMode:ApplyCustomizeMode" to Low. With no
			// ':' at all, substring throws and it is logged.
			int idx = values.lastIndexOf(':');
			priorities.put(values.substring(0, idx), Priority.valueOf(values.substring(idx + 1)));
			TLog.d(TAG, category + ':' + values);
		} catch (Exception e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "EventPriority".equals(category);
	}

	/**
	 * The action's own priority wins over its category's.
	 */
	public Priority getPriority(String category, String action) {
		Priority prio = priorities.get(category + ':' + action);
		if (prio == null) {
			prio = priorities.get(category);
		}
		// Events named in neither entry default to Normal.
		return prio == null ? Priority.Normal : prio;
	}
}
