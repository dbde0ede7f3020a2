/*
 * Aims the reflective helper at TelephonyManager but adds no methods of its own.
 */
package com.lenovo.device.service;

import android.telephony.TelephonyManager;

import com.lenovo.device.reflect.ReflectHelper;

public final class TelephonyManagerWrapper extends ReflectHelper {
	private static TelephonyManagerWrapper INSTANCE = new TelephonyManagerWrapper();

	public TelephonyManagerWrapper() {
		super(TelephonyManager.class.getName());
	}
}
