/*
 * Static lookups of system services. The battery stats service is fetched through reflection on
 * the hidden ServiceManager class and comes back as null on any failure, after logging. The power
 * and sensor managers come from the given context, which must not be null.
 */
package com.lenovo.safe.powercenter.endurance;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.android.internal.app.IBatteryStats;

import java.lang.reflect.Method;

public final class FrameworkHelper {
	
	public static IBatteryStats getBatteryStats(){
	    
	    IBatteryStats stats = null;
	    
	    try{
	        Class<?> managerClass = Class.forName("android.os.ServiceManager");
	        Method method = managerClass.getMethod("getService", String.class);
	        // Any reflection or binder failure falls to the catch below, leaving stats null for
	        // the caller to check.
	        IBinder binder = (IBinder)method.invoke(null, "batterystats");     
	        stats = IBatteryStats.Stub.asInterface(binder);
	    }catch (Exception e) {
	        Log.e("FrameworkHelper", e.getMessage(), e);
	    }
	    
	    return stats;
        }

	public static PowerManager getPowerManager(Context context) {
		if (context == null) throw new IllegalArgumentException();
		return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	public static SensorManager getSensorManager(Context context){
	    if (context == null) throw new IllegalArgumentException();
	    return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
}
