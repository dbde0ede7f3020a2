/*
 * Thin facade that creates one ActvityManagerInternal at construction and forwards both calls to
 * it, logging and swallowing any exception so callers never see a failure.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.util.Log;

public class ActvityManagerProxy {
	private static final String TAG = "ActvityManagerProxy";
	private ActvityManagerInternal mManager ;

	public ActvityManagerProxy(){
		mManager = new ActvityManagerInternal();
	}
	
	public void removeTask(int taskId, int flags) {
		try {
			mManager.removeTask(taskId, flags);
		} catch (Exception e) {
	    	Log.e(TAG, e.getMessage(), e);
	    }
	}
	
	public void clearRecentTask(int maxNum) {
		try {
			mManager.clearRecentTask(maxNum);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
