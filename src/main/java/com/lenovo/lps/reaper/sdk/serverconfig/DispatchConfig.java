package com.lenovo.lps.reaper.sdk.serverconfig;

import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.EnumMap;

/**
 * DispatchThreshold=High:1,Normal:10,Low:30 : a priority's events are sent once its queue holds
 * the threshold number of events.
 */
class DispatchConfig implements IServerConfig {

	private final static String TAG = "DispatchConfig";
	private EnumMap<Priority, Integer> thresholds = new EnumMap<Priority, Integer>(Priority.class);

	public DispatchConfig() {
		super();
		reset();
	}

	@Override
	public void reset() {
		thresholds.put(Priority.High, 1);
		thresholds.put(Priority.Normal, 10);
		thresholds.put(Priority.Low, 30);
	}

	@Override
	public void save(String category, String values) {
		try {
			// One "Priority:threshold" pair per call; a threshold under 1 is ignored.
			String[] pair = values.split(":");
			// "High:2" sets High to 2. A value with no ':' or an unknown priority name is logged
			// and changes nothing.
			int threshold = Integer.parseInt(pair[1].trim());
			if (threshold > 0) {
				thresholds.put(Priority.valueOf(pair[0].trim()), threshold);
			}
			TLog.d(TAG, category + " : " + values);
		} catch (Exception e) {
			TLog.e(TAG, "Wrong Value: " + values, e);
		}
	}

	@Override
	public boolean includeCategory(String category) {
		return "DispatchThreshold".equals(category);
	}

	/**
	 * Only a priority with a threshold is dispatched.
	 */
	public boolean readyForReport(Priority prio) {
		// reset fills every priority and save never removes one, so this always holds.
		return thresholds.containsKey(prio);
	}

	public int getThreshold(Priority prio) {
		// Never null, since every priority keeps a threshold from reset.
		return thresholds.get(prio);
	}
}
