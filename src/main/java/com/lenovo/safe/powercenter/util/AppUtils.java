package com.lenovo.safe.powercenter.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;

/**
 * Utility.
 */
public final class AppUtils {

	/**
	 * Returns if the app is not a system app.
	 * @param context The context.
	 * @param pkName The app package name.
	 * @return true if it's not a system app or not installed, false otherwise.
	 */
	public static boolean isNotSystemApp(Context context, String pkName) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(pkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package is reported as not a system app.
		if (pInfo == null) {
			return true;
		}
		// Updated system apps count as system apps too, so both flags must be clear.
		return !((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
		       && !((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * Opens app details in Settings.
	 * @param context The context.
	 * @param pkName The package name.
	 */
	public static void openAppDetails(Context context, String pkName) {
		if (context == null || TextUtils.isEmpty(pkName)) {
			throw new IllegalArgumentException();
		}
		// Any failure, not only a missing activity, switches to the fallback intent below.
		try {
			// Open the specific App Info page:
			Intent intent =
			                new Intent(
			                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			                                Uri.parse("package:" + pkName));
			context.startActivity(intent);
		} catch (Exception e) {
			// Fall back to the legacy app details activity:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
			                "com.android.settings.InstalledAppDetails");
			// Both extra keys carry the package name so either reader of the legacy screen finds
			// it.
			intent.putExtra("com.android.settings.ApplicationPkgName",
			                pkName);
			intent.putExtra("pkg", pkName);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				// The literal 0 is the short toast duration.
				Toast.makeText(context,
				                R.string.application_not_found, 0).show();
			}
		}
	}
}
