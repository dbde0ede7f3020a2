/*
 * Times each battery-level change and stores the seconds it took in endurance_table, capped at 500
 * rows. Callers set the static batteryLevel before calling updateBatteryRecord.
 * startConsumeTracking sets the baseline level and time, and stopConsumeTracking zeroes them.
 * smartWeight is written by EnduranceCalculator when it blends history.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.ContentValues;
import android.content.Context;

import com.lenovo.safe.powercenter.util.AppLog;

public final class EnduranceRecorder {
	private final Context context;
	private int lastLevel;
	private long lastChangeTime;
	private boolean consuming = false;
	private int startLevel;
	private int recordId = 1;
	public static int batteryLevel;
	private static void logBoth(final String tag, final String msg) {
		AppLog.debug(tag,msg);
		AppLog.logToLogcat(tag,msg);
		
	}

	public EnduranceRecorder(Context context) {
		this.context = context;
	}

	static int smartWeight;
	
	public final void updateBatteryRecord() {
		long now = System.currentTimeMillis() / 1000L;
		// The first drop to one below startLevel only restarts the clock, so the partial percent
		// before it is never stored; a repeated call at the same level does nothing.
		if (batteryLevel != lastLevel && batteryLevel == startLevel - 1) {
			AppLog.logToLogcat("EnduranceSmartCalculator","Start Record !! , battery level = " + batteryLevel);
			lastLevel = batteryLevel;
			lastChangeTime = now;
                        
                    } else if (batteryLevel != lastLevel){
			long timeConsume = now - lastChangeTime;
			// Gaps over 10 hours (36000 s), or zero or negative ones such as after a clock change,
			// are discarded and only restart timing.
			if (timeConsume > 10 * 60 * 60 || timeConsume <=0){
				lastLevel = batteryLevel;
				lastChangeTime = now;
				return;
			}
			ContentValues values = new ContentValues();
			values.put("percent", Integer.valueOf(batteryLevel));
			values.put("consume", Long.valueOf(timeConsume));

			EnduranceDatabase enduranceDB = new EnduranceDatabase(context);
                        
			// the table holds at most 500 rows; older rows are overwritten in turn
			if (enduranceDB.findAll("endurance_table").size() >= 500) {
				enduranceDB.update("endurance_table", recordId, values);
				AppLog.logToLogcat("EnduranceSmartCalculator","update id = " + recordId + " percent = " + batteryLevel + " consume = " + timeConsume);
				recordId++;
				if (500 != recordId) {
					recordId = recordId % 500;
				}
			}else{
				AppLog.logToLogcat("EnduranceSmartCalculator","insert id = " + recordId + " percent = " + batteryLevel + " consume = " + timeConsume);
				enduranceDB.insert("endurance_table", values);
			}
			lastLevel = batteryLevel;
			lastChangeTime = now;
		}
	}

	public final void startConsumeTracking() {
		if (!consuming) {
			consuming = true;
			startLevel = batteryLevel;
			lastLevel = batteryLevel;
			long now = System.currentTimeMillis() / 1000L;
			lastChangeTime = now;
			logBoth("EnduranceSmartCalculator","Start Consume !! mStartConsumeLevel = " + startLevel + " battery level = " + batteryLevel);
		}
	}

	/**
	 * Zeroing lastLevel and lastChangeTime means the next level change in updateBatteryRecord sees
	 * a huge gap and only restarts timing.
	 */
	public final void stopConsumeTracking() {
		if (consuming) {
			consuming = false;
			lastLevel = 0;
			lastChangeTime = 0L;
			startLevel = 0; 
			logBoth("EnduranceSmartCalculator","Stop Consume !!  battery level = " + batteryLevel);
		}
	}

}
