/*
 * Fetches a system service binder by name by calling ServiceManager.getService(String)
 * reflectively, through one instance created when the class loads.
 */
package com.lenovo.device.service;

import android.os.IBinder;

import com.lenovo.device.reflect.ReflectHelper;

public final class ServiceManagerWrapper extends ReflectHelper {
	private static ServiceManagerWrapper INSTANCE = new ServiceManagerWrapper();

	public ServiceManagerWrapper() {
		super("android.os.ServiceManager");
	}

	public static IBinder getService(String serviceName) {
		return INSTANCE.invokeMethod("getService",
				new Class<?>[] { String.class }, serviceName);
	}
}
