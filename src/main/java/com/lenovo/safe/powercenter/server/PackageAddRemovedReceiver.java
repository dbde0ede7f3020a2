/*
 * Reacts to package install, removal and change broadcasts. A change refreshes the ongoing battery
 * notification twice, after 300 ms and after 5 s. When the whitelist is not enabled, an added
 * package on the whitelist is set to enabled, and a removed package whitelisted in preferences is
 * reset to the default state. Replace events yield no package name and are ignored.
 */
package com.lenovo.safe.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.util.AppWhiteListUtility;
import com.lenovo.safe.powercenter.util.BatteryNotifier;

public class PackageAddRemovedReceiver extends BroadcastReceiver {

	public static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// The "package" scheme is required because these broadcasts carry the package as URI data.
		filter.addDataScheme("package");
		return filter;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			final BatteryNotifier notifier = new BatteryNotifier(context);
			// The handler uses the looper of the receiving thread, so both refreshes run there
			// later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					notifier.refreshOngoing();
				}
			}, 300);
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					notifier.refreshOngoing();
				}
			}, 5000);
		} else if (!AppWhiteListUtility.isWhiteListEnabled()) {
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				String packageName = getPackageNameFromIntent(intent);
				if (!TextUtils.isEmpty(packageName)) {
					if (AppWhiteListUtility.isPackageWhiteListed(context, packageName)) {
						AppWhiteListUtility.setWhiteListState(context, new String[] { packageName },
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
					}
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				String packageName = getPackageNameFromIntent(intent);
				if (!TextUtils.isEmpty(packageName)) {
					if (AppWhiteListUtility.isPrefWhiteListed(context, packageName)) {
						AppWhiteListUtility.setWhiteListState(context, new String[] { packageName },
								PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
					}
				}
			}
		}
	}

	private static String getPackageNameFromIntent(Intent intent) {
		String packageName = "";
		// Returns an empty name when the whitelist is enabled or the event is part of a
		// replacement.
		if (AppWhiteListUtility.isWhiteListEnabled()) {
			return packageName;
		}
		boolean isReplaceEvent = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (!isReplaceEvent) {
			String data = intent.getDataString();
			if (!TextUtils.isEmpty(data)) {
				// Strips the scheme prefix, e.g. "package:a.b" gives "a.b".
				packageName = data.substring("package:".length());
			}
		}
		return packageName;
	}
}
