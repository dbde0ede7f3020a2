/*
 * Wraps one named private SharedPreferences file with boolean and int getters and setters that
 * swallow any exception. Each call fetches the preferences again from the stored context.
 */
package com.lenovo.safe.powercenter.battery.status;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
	private Context context;
	private String prefsName;

	public PreferenceStore(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
	}

	/**
	 * Returns false when the key is absent or the lookup throws.
	 */
	public final boolean getBoolean2(String key) {
		boolean bValue = false;
		try {
			SharedPreferences shared = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			bValue = shared.getBoolean(key, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bValue;
	}

	public final void putBoolean(String key, boolean value) {
		try {
			SharedPreferences shared = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean(key, value);
			// commit writes synchronously before returning, so a read straight after sees the
			// value.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getInt2(String key) {
		// Returns 0 when the key is absent or the lookup throws.
		int bValue = 0;
		try {
			SharedPreferences shared = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			bValue = shared.getInt(key, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bValue;
	}

	public final void putInt(String key, int value) {
		try {
			SharedPreferences shared = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(key, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
