package com.lenovo.safe.powercenter.settings;

import android.content.Context;

import com.lenovo.safe.powercenter.util.AppLog;

/**
 * Records a named event of the power center in the log database, where the event record screen
 * lists it.
 */
public final class EventLogger {

	public static void logEvent(Context context, String event) {
		// The tag is always "EventLogger", so every event logged through here shares one source.
		AppLog.insertLog(context, EventLogger.class.getSimpleName(), event);
	}
}
