/*
 * Wraps the package provider's content URI with the three calls the network screen uses: load
 * every stored name, add one, and remove one.
 */
package com.lenovo.safe.powercenter.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public final class NetworkDbHelper {
	public Context context;

	public NetworkDbHelper(Context ctx) {
		this.context = ctx;
	}

	public final ArrayList<String> loadProtectedPackages() {
		ArrayList<String> packages = new ArrayList<String>();
		final String[] projection = {
			"packageName"
		};
		Cursor cursor = null;

		try {
			cursor = context.
			 		getContentResolver().query(
					PackageProviderContract.PackageInfos.CONTENT_URI,
					projection, null, null, null);

			// A null cursor yields an empty list.
			if (cursor == null) {
				return packages;
			}
			int count = cursor.getCount();

			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				String packageName = cursor.getString(cursor
						.getColumnIndex("packageName"));

				// Rows with null or empty names, such as those inserted without a name, are
				// skipped.
				if (packageName == null || "".equals(packageName) || packageName.length() <= 0)
					continue;
				packages.add(packageName);
			}

		} catch (Exception e) {
			// Any failure is printed, and the names read before it are still returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return packages;

	}

	public void addItem(String packageName) {
		ContentValues values = new ContentValues();
		values.put("packageName",
				packageName);
		this.context.getContentResolver().insert(
				PackageProviderContract.PackageInfos.CONTENT_URI, values);

	}

	public void removeItem(String packageName) {
		Log.d("NetWorkActivity", "removeItem:packageName:" + packageName);
		try {
			// Uses a bound argument rather than concatenation; every row with that name is
			// deleted, duplicates included.
			String strWhere = " packageName" + " = ?";
			this.context.getContentResolver().delete(
					PackageProviderContract.PackageInfos.CONTENT_URI,
					strWhere, new String[] { packageName });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
