/*
 * Gives callers package-manager operations without the reflection details or checked exceptions of
 * PackageManagerInternal. The static methods build a fresh PackageManagerInternal for each call,
 * fetching the package service again each time, while the instance methods reuse the one created
 * in the constructor.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.content.ComponentName;
import android.util.Log;

public class PackageManagerProxy
{
    private final static String TAG = "PackageManagerProxy";
    private PackageManagerInternal mManager = null;

    public PackageManagerProxy()
    {
        mManager = new PackageManagerInternal();
    }

    public static void clearPackagePreferredActivities(String packageName){
		
		PackageManagerInternal manager = new PackageManagerInternal();
		manager.clearPackagePreferredActivities(packageName);
	}
    public static void setApplicationEnabledSetting(String packageName, int newState, int flags){
		PackageManagerInternal manager = new  PackageManagerInternal();
		manager.setApplicationEnabledSetting(packageName, newState, flags);
	}
    public static void setComponentEnabledSetting(ComponentName componentName,int newState,int flags)
	{
		PackageManagerInternal manager = new  PackageManagerInternal();
		manager.setComponentEnabledSetting(componentName, newState, flags);
	}
    public void forceStopPackage(String pkg)
    {
        try {
            mManager.forceStop(pkg);
        } catch (PowerRemoteException e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }
    
    /**
     * Starts from false so a PowerRemoteException yields false; otherwise returns what the wrapped
     * call reports.
     */
    public boolean updatePkgStoppedState(String pkgName, boolean isStop)
    {
    	boolean result = false;
    	try {
    		 result = mManager.updatePkgStoppedState(pkgName, isStop);
		} catch (PowerRemoteException e) {
			Log.e(TAG,e.getMessage(),e);
		}
    	
    	return result;
    }

}
