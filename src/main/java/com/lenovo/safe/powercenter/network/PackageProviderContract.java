/*
 * Holds the content URI that BatteryContentProvier's matcher maps to code 1; appending a row id
 * gives the item form, code 2.
 */
package com.lenovo.safe.powercenter.network;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PackageProviderContract {

	public static final class PackageInfos implements BaseColumns {
		public static final Uri CONTENT_URI;

		static {
			CONTENT_URI = Uri.parse("content://"
					+ "com.lenovo.safe.powercenter.network.providers.package"
					+ "/packageInfos");
		}
	}

}
