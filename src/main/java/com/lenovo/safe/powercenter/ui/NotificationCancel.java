package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Opened by a tap on a battery notification: cancels the notification whose id the intent's
 * action carries (BatteryNotifier sets it), then closes without showing anything.
 */
public class NotificationCancel extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The action must be a decimal int string. A null or non-numeric action throws
		// NumberFormatException before finish is reached.
		manager.cancel(Integer.parseInt(getIntent().getAction()));
		finish();
	}
}
