/*
 * Reads a system property by key through SystemProperties.get(String), using one reflective
 * instance; used for ro.hardware and the SIM operator keys.
 */
package com.lenovo.device.service;

import com.lenovo.device.reflect.ReflectHelper;

public final class SystemPropertiesWrapper extends ReflectHelper {
	private static SystemPropertiesWrapper INSTANCE = new SystemPropertiesWrapper();

	public SystemPropertiesWrapper() {
		super("android.os.SystemProperties");
	}

	public static String get(String key) {
		return INSTANCE.invokeMethod("get", new Class<?>[] {
				String.class }, key);
	}
}
