/*
 * Reaches the system activity manager's task methods through reflection. The constructor takes
 * ActivityManagerNative.getDefault() and binds it as the instance of a ReflectClass over
 * IActivityManager, and every later call looks up and invokes methods on that binding.
 * clearRecentTask first checks that removeTask(int, int) exists and that RecentTaskInfo has a
 * persistentId field. It then fetches recent tasks with the getRecentTasks signature picked by
 * SDKVerionChecker and removes each task whose base package is not this application's. Failures
 * while fetching the list become null, and failures while removing become PowerRemoteException.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.common.ReflectClass;

import java.lang.reflect.Method;
import java.util.List;

class ActvityManagerInternal {
	private static final String TAG = "ActvityManagerInternal";
	private IActivityManager mActivityManager = null ;
	private ReflectClass mIAMReflectClass = null;

	public ActvityManagerInternal(){
		mIAMReflectClass = new ReflectClass(IActivityManager.class);
		mActivityManager = ActivityManagerNative.getDefault();
		mIAMReflectClass.setInstance(mActivityManager);
	}
	
	/**
	 * Looks up removeTask(int, int) on every call. A missing method does nothing and any
	 * reflective failure is only logged, so the caller cannot tell whether the task was removed.
	 */
	public void removeTask(int taskId, int flags){
		if (mIAMReflectClass != null ){
			try {
				Method m = mIAMReflectClass.getDeclaredMethod("removeTask", 
						int.class, int.class);
				if (m != null) {
					mIAMReflectClass.invoke(m, taskId, flags);
				}
			} catch (Exception e) {
				Log.e(TAG,  e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Uses the three-int getRecentTasks signature with 0 for both trailing arguments. It returns
	 * null when the method is absent or the call fails, and clearRecentTask treats null as nothing
	 * to remove.
	 */
	@SuppressWarnings("rawtypes")
	private List getRecentTask4Point2(int maxNum) {
		List taskList = null;
		if (mIAMReflectClass == null) {
			return null;
		}
		try {
			Method m = mIAMReflectClass.getDeclaredMethod("getRecentTasks", 
					int.class, int.class, int.class);
			if (m != null) {
				taskList = (List) mIAMReflectClass.invoke(m, maxNum, 0, 0);
			} else {
				taskList = null;
			}
		} catch (Exception e) {
			Log.e(TAG,  e.getMessage(), e);
			taskList = null;
		}
		
		return taskList;
	}
	
	/**
	 * Same as getRecentTask4Point2, but with the two-int signature and 0 as the second argument.
	 */
	@SuppressWarnings("rawtypes")
	private List getRencentTaskLess4Point2(int maxNum) {
		List taskList = null;
		if (mIAMReflectClass == null) {
			return null;
		}
		try {
			Method m = mIAMReflectClass.getDeclaredMethod("getRecentTasks", 
					int.class, int.class);
			if (m != null) {
				taskList = (List) mIAMReflectClass.invoke(m, maxNum, 0);
			} else {
				taskList = null;
			}
		} catch (Exception e) {
			Log.e(TAG,  e.getMessage(), e);
			taskList = null;
		}
		
		return taskList;
	}

	@SuppressWarnings("rawtypes")
	private List getRecentTaskList(int maxNum){
		List taskList = null;
		if (SDKVerionChecker.isUsingSDK4Point2()) {
			taskList = getRecentTask4Point2(maxNum);
		} else {			
			taskList = getRencentTaskLess4Point2(maxNum);
		}
		
		return taskList;
	}
	@SuppressWarnings("rawtypes")
	public void clearRecentTask(int maxNum) throws RemoteException{
		List recentTasks =null;
		
		if (mActivityManager == null){
			throw new PowerRemoteException("Cannot getActivityManager.");
		}
		// Without removeTask(int, int) nothing could be removed, so the method returns before
		// fetching any tasks.
		if (mIAMReflectClass.hasMethod("removeTask", new Class[] {
			int.class, int.class}) == false) {
			return;
		}
		// One reflection wrapper is reused for every task; setInstance rebinds it to the current
		// RecentTaskInfo before the field is read.
		ReflectClass rti = new ReflectClass(ActivityManager.RecentTaskInfo.class.getName());
		if (rti.hasField("persistentId") == true) {
			recentTasks = getRecentTaskList(maxNum);
		} else {
			return;
		}
		
		if (recentTasks != null) {
			int taskPersistentID = 0;
			int REMOVE_TASK_DONT_KILL_PROCESS = 0;
			ComponentName cn = null;
			for (Object obj : recentTasks) {
				Intent baseIntent = ((ActivityManager.RecentTaskInfo)obj).baseIntent;
				cn = baseIntent.getComponent();
				// never remove this application's own task
				if ("com.lenovo.safe.powercenter".equalsIgnoreCase(cn.getPackageName())){
					continue;
				}
				rti.setInstance(obj);
				try {
					// A failed read of persistentId ends the whole clearing pass, leaving this
					// task and all later ones in place.
					taskPersistentID = rti.getFieldValueInt("persistentId");
				} catch (Exception e) {
					Log.e(TAG,  e.getMessage(), e);
					return;
				}
				// The boolean result is ignored, and a PowerRemoteException from here propagates
				// out and stops the loop.
				removeRecentTaskInternal(
						taskPersistentID, REMOVE_TASK_DONT_KILL_PROCESS);
			}
		} 
	}
	
	private boolean removeRecentTaskInternal(int persistentId, int flag) throws RemoteException{
		boolean result = false;
		try {
			Method m = mIAMReflectClass.getDeclaredMethod("removeTask", 
					int.class, int.class);
			if (m != null) {
				// The reflective result is unboxed as Boolean. Any failure here, including a null
				// or non-Boolean return, is wrapped as the cause of a PowerRemoteException.
				Boolean is = (Boolean) mIAMReflectClass.invoke(m, 
						persistentId, flag);
				result = is.booleanValue();
			} else {
				result = false;
			}
		} catch (Exception e) {
			throw (RemoteException) new PowerRemoteException("RemoveRecentTask").initCause(e);
		}
		
		return result;
	}
}
