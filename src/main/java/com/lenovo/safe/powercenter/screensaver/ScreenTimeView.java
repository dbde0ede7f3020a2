/*
 * Shows the current time as HH:mm, the date as yyyy-MM-dd and a weekday name from string
 * resources. It fills them once in the constructor and again on every time-tick, time-change or
 * time-zone-change broadcast received while the view is attached.
 */
package com.lenovo.safe.powercenter.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScreenTimeView extends FrameLayout {
	/**
	 * Ordered Sunday to Saturday to match Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
	 * (Saturday); updateTime subtracts 1 to index the array.
	 */
	private static final int[] weekNames = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday };

	private final TextView timeView;
	private final TextView dateView;
	private final TextView weekView;
	private final IntentFilter timeFilter = new IntentFilter();
	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	public ScreenTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.screen_time_view, this);
		timeView = (TextView) findViewById(R.id.theme_time_view_time);
		dateView = (TextView) findViewById(R.id.theme_time_view_date);
		weekView = (TextView) findViewById(R.id.theme_time_view_week);
		timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeFilter.addAction(Intent.ACTION_TIME_TICK);
		timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		updateTime();
	}

	private void updateTime() {
		final Calendar localCalendar = Calendar.getInstance();
		localCalendar.setTimeInMillis(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		dateView.setText(format.format(localCalendar.getTime()));
		AppLog.logToLogcat("nnn", "localCalendar.get(Calendar.DAY_OF_WEEK)  =  "+(localCalendar.get(Calendar.DAY_OF_WEEK)));
		weekView.setText(weekNames[localCalendar.get(Calendar.DAY_OF_WEEK)-1]);
		final int hour = localCalendar.get(Calendar.HOUR_OF_DAY);
		final int min = localCalendar.get(Calendar.MINUTE);
		// The digit pairs zero-pad each field, so 9:05 becomes "09:05".
		String time = ""+(hour/10) + (hour%10) + ":" + (min/10) + (min%10);
		timeView.setText(time);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is tied to attachment and paired with the unregister in
		// onDetachedFromWindow. ACTION_TIME_TICK arrives each minute and only reaches receivers
		// registered at run time, like this one.
		getContext().registerReceiver(timeReceiver, timeFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(timeReceiver);
	}

}
