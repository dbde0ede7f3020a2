/*
 * Reports whether the device runs API level 17 (Android 4.2) or later.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.os.Build;

public class SDKVerionChecker {
	
	private SDKVerionChecker()
    {
        
    }
	
    public static boolean isUsingSDK4Point2()
    {
    	if(Build.VERSION.SDK_INT >= 17){
    		 return true;
    	}
    	return false;
    }
}
