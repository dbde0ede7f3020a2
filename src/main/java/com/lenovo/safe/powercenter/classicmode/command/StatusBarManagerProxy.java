/*
 * Enables or disables expansion of the status bar through the hidden status bar service, looked up
 * once in the constructor.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.os.Binder;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.statusbar.IStatusBarService;
import com.lenovo.safe.powercenter.classicmode.common.ReflectClass;

public class StatusBarManagerProxy {
	
    private static final String TAG = "StatusBarManagerProxy";
	
    /**
     * One token per instance, passed on every disable call so repeated calls from the same
     * instance share it.
     */
    private Binder mBinder = null;
    private IStatusBarService mStatusBarServie = null;
    
	public StatusBarManagerProxy(){
		this.mStatusBarServie = IStatusBarService.Stub.asInterface(ServiceManager.getService("statusbar"));
		this.mBinder = new Binder();
	}
	
	 public void setStatusBarUsable(boolean enable){
		// Does nothing if the service lookup returned null.
		if (mStatusBarServie != null) {
			try {
				// Flag values are read by name from StatusBarManager via reflection: DISABLE_NONE
				// to enable, DISABLE_EXPAND to disable. A failure while reading or calling is
				// logged, and the debug log below still runs.
				ReflectClass statusBarManager = new ReflectClass("android.app.StatusBarManager");
				int enableFlags = statusBarManager.getStaticFieldValueInt("DISABLE_NONE");
				if(!enable){
					enableFlags = statusBarManager.getStaticFieldValueInt("DISABLE_EXPAND");
				}
				mStatusBarServie.disable(enableFlags, mBinder, "android");
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			Log.d(TAG,"setStatusBarUsable  enable = " + enable);
		 }
	}

}
