/*
 * Wraps the system package and activity manager services and reaches their hidden methods through
 * reflection, to force-stop apps, set their stopped state, change preferred activities, read
 * application info, and enable or disable apps and components. The constructor fetches the package
 * service binder and binds it as the instance of a ReflectClass, which later methods use to look
 * up and invoke methods by name and parameter list. Most methods try one signature and then a
 * longer one with an extra trailing int, chosen by SDK level or by the first attempt failing.
 * Service failures are logged and swallowed; where a method checks its input, an empty package
 * name or null component raises IllegalArgumentException.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.os.Build;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.common.ReflectClass;

import java.lang.reflect.Method;

public class PackageManagerInternal
{
    private static final String TAG = "PackageManagerInternal";
    /**
     * Reflection wrapper bound to mPackageManager; when it is null the reflective package-manager
     * methods skip their work.
     */
    private ReflectClass mIPkgMgReflectClass = null;
    private IPackageManager mPackageManager = null;
    
    public PackageManagerInternal()
    {
    	// Looks up the binder registered under "package" and wraps it as an IPackageManager proxy;
    	// setInstance must follow so the wrapper's invoke calls have a target object.
    	this.mPackageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    	this.mIPkgMgReflectClass = new ReflectClass(IPackageManager.class);
    	this.mIPkgMgReflectClass.setInstance(this.mPackageManager);
    }
    
    /**
     * Looks the method up on the IActivityManager interface with plain Java reflection and invokes
     * it on the default activity manager. On API 17 and above the two-argument form is used, with
     * 0 as the trailing int. A missing method or failing call is only logged, and the method
     * returns normally.
     */
    public void forceStop(String pkgName) throws PowerRemoteException
    {
        Class<IActivityManager> mIActivityManagerReflectClass = IActivityManager.class;
        IActivityManager amn = ActivityManagerNative.getDefault();

        try {
        	Method forceStopPkgMethod;
			if(Build.VERSION.SDK_INT >= 17) {
				forceStopPkgMethod = mIActivityManagerReflectClass.getMethod("forceStopPackage",new Class[]{String.class, Integer.TYPE});
				forceStopPkgMethod.invoke(amn, new Object[]{pkgName, Integer.valueOf(0)});
			}else{
				forceStopPkgMethod = mIActivityManagerReflectClass.getMethod("forceStopPackage",new Class[]{String.class});
				forceStopPkgMethod.invoke(amn, new Object[]{pkgName});
			}
       	
        } catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
		}
    }
    
    /**
     * Returns true only when both fields are set and the reflective call completes without
     * exception; a null field or any failure gives false. Example: on API 17, ("pkg", true)
     * invokes setPackageStoppedState("pkg", true, 0) and returns true if nothing throws.
     */
    public boolean updatePkgStoppedState(String pkgName, boolean isStop) throws PowerRemoteException
    {
    	boolean result = true;
    	if(mIPkgMgReflectClass !=null && mPackageManager != null){
    		try {
    			Method setStopPkgMethod;
    			if(Build.VERSION.SDK_INT >= 17){
					setStopPkgMethod = mIPkgMgReflectClass.getMethod("setPackageStoppedState",new Class[]{String.class, Boolean.TYPE, Integer.TYPE});
    	            setStopPkgMethod.invoke(mPackageManager, new Object[]{pkgName, Boolean.valueOf(isStop), Integer.valueOf(0)});

    			}else{
    	            setStopPkgMethod = mIPkgMgReflectClass.getMethod("setPackageStoppedState",new Class[]{String.class, Boolean.TYPE});
    	            setStopPkgMethod.invoke(mPackageManager, new Object[]{pkgName, Boolean.valueOf(isStop)});
    			}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
				result = false;
			}
    	}else{
    		result = false;
    	}
        return result;
	}
    
    
	
	/**
	 * Used on API 17 and above. Tries the five-argument signature first; only if that lookup
	 * yields null is the six-argument form tried, with false as the boolean. An exception from the
	 * first lookup goes straight to the catch, so the longer form is not tried then.
	 */
	@SuppressWarnings("unused")
	private void addPreferredActivity4Point2(IntentFilter filter, int match, ComponentName[] set, ComponentName activity)
    {
        if (mIPkgMgReflectClass != null) {
        	try {
				Method addPreferredActivityPkgMethod = mIPkgMgReflectClass.getDeclaredMethod("addPreferredActivity", new Class[]{IntentFilter.class, Integer.TYPE, ComponentName[].class, ComponentName.class, Integer.TYPE});
				if (addPreferredActivityPkgMethod != null) {
					mIPkgMgReflectClass.invoke(addPreferredActivityPkgMethod, new Object[]{filter, Integer.valueOf(match), set, activity, Integer.valueOf(0)});
				} else {
					// From Android 11 the call also takes removeExisting.
					addPreferredActivityPkgMethod = mIPkgMgReflectClass.getDeclaredMethod("addPreferredActivity", new Class[]{IntentFilter.class, Integer.TYPE, ComponentName[].class, ComponentName.class, Integer.TYPE, Boolean.TYPE});
					if (addPreferredActivityPkgMethod != null) {
						mIPkgMgReflectClass.invoke(addPreferredActivityPkgMethod, new Object[]{filter, Integer.valueOf(match), set, activity, Integer.valueOf(0), Boolean.FALSE});
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} 
         }
    }
    
    /**
     * Four-argument form with no trailing int, used below API 17; nothing happens if the lookup
     * yields null.
     */
    @SuppressWarnings("unused")
	private void addPreferredActivityLessThan4Point2(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
    	if (mIPkgMgReflectClass != null) {
        	try {
				Method addPreferredActivityPkgNameMethod = mIPkgMgReflectClass.getDeclaredMethod("addPreferredActivity", new Class[]{IntentFilter.class, Integer.TYPE, ComponentName[].class, ComponentName.class});
				if (addPreferredActivityPkgNameMethod != null) {
					mIPkgMgReflectClass.invoke(addPreferredActivityPkgNameMethod, new Object[]{filter, Integer.valueOf(match), set, activity});
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			} 
         }
    }
    
    /**
     * Picks the variant with SDKVerionChecker, so on API 17 and above only the longer signatures
     * are tried.
     */
    @SuppressWarnings("unused")
	public void addPreferredActivityReflect(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        if (SDKVerionChecker.isUsingSDK4Point2()) {
            addPreferredActivity4Point2(filter, match, set, activity);
        } else {
            addPreferredActivityLessThan4Point2(filter, match, set, activity);
        }
    }
    
	/**
	 * Calls the bound proxy directly instead of through reflection; an empty or null name throws
	 * before any call, and a service failure is only logged.
	 */
	public void clearPackagePreferredActivities(String packageName){
        String str = packageName;
        int flag = TextUtils.isEmpty(str) ? 1 : 0;
        if (flag != 0) {
            throw new IllegalArgumentException();
        } else {
            try {
                mPackageManager.clearPackagePreferredActivities(packageName);
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            } 
            return;
        }
    }
	
	/**
	 * Same empty-name rule as the one-argument overload, but reaches the service through a
	 * reflective lookup of the one-argument method.
	 */
	public void clearPackagePreferredActivities(String packageName,int currentUser ){
		Method clearPackagePreferredActivitiesMethod = null;
        String str = packageName;
        int flag = TextUtils.isEmpty(str) ? 1 : 0;
        if (flag != 0) {
            throw new IllegalArgumentException();
        } else {
            try {
                clearPackagePreferredActivitiesMethod = mIPkgMgReflectClass.getDeclaredMethod("clearPackagePreferredActivities", new Class[]{String.class});
				if(clearPackagePreferredActivitiesMethod != null){
					clearPackagePreferredActivitiesMethod.invoke(mPackageManager, packageName);
				}
            } catch (Exception e) {
            	Log.e(TAG,e.getMessage(),e);
            }
            return;
        }
    }
	
	/**
	 * Returns null when the wrapper is absent or both signatures fail. The two-argument form is
	 * tried first; if its lookup throws or yields null, the three-argument form with a trailing 0
	 * is tried.
	 */
	public ApplicationInfo getApplicationInfo(String packageName, int flags) {
	       ApplicationInfo applicationInfo = null;
	       String str = packageName;
	       int flag = TextUtils.isEmpty(str) ? 1 : 0;
	       if (flag != 0) {
	           throw new IllegalArgumentException();
	       } else {
	          if (mIPkgMgReflectClass  == null) {
	             return null;
	          }
	          Method getApplicationInfoMethod;
	          try {
	             getApplicationInfoMethod = mIPkgMgReflectClass.getDeclaredMethod("getApplicationInfo", new Class[]{String.class, Integer.TYPE});
	             if (getApplicationInfoMethod != null) {
	                 applicationInfo = (ApplicationInfo) mIPkgMgReflectClass.invoke(getApplicationInfoMethod, new Object[]{packageName, Integer.valueOf(flags)});
	                 return applicationInfo;
	              }
	           } catch (Exception e) {
	        	   Log.e(TAG, e.getMessage());
	           }
	           try {
	        	   getApplicationInfoMethod = mIPkgMgReflectClass.getDeclaredMethod("getApplicationInfo", new Class[]{String.class, Integer.TYPE, Integer.TYPE});
	             if(getApplicationInfoMethod != null){
	                 applicationInfo = (ApplicationInfo) mIPkgMgReflectClass.invoke(getApplicationInfoMethod, new Object[]{packageName, Integer.valueOf(flags), Integer.valueOf(0)});
	                 return applicationInfo;
	              }
	        	} catch (Exception e) {
	        		 Log.e(TAG,e.getMessage(),e);
	        	} 
	          return applicationInfo;      
	       }
	   }
	
	/**
	 * Throws IllegalArgumentException for an empty name. The four-argument form with a trailing 0
	 * is tried only when the three-argument attempt throws, not when its lookup yields null.
	 */
	@SuppressWarnings("rawtypes")
	public void setApplicationEnabledSetting(String packageName,
			int newState, int flags) {
		if (TextUtils.isEmpty(packageName)) { throw new IllegalArgumentException(); }

		if (mIPkgMgReflectClass != null) {
			Method setApplicationEnabledSettingMethod;
			try {
				setApplicationEnabledSettingMethod = mIPkgMgReflectClass.getDeclaredMethod(
										"setApplicationEnabledSetting",
										new Class[] {String.class, Integer.TYPE, Integer.TYPE});
				if (setApplicationEnabledSettingMethod != null) {
					mIPkgMgReflectClass.invoke(setApplicationEnabledSettingMethod,
										new Object[] { packageName, Integer.valueOf(newState), Integer.valueOf(flags) });
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				try {
					setApplicationEnabledSettingMethod = mIPkgMgReflectClass.getDeclaredMethod(
													"setApplicationEnabledSetting",
														new Class[] { String.class, Integer.TYPE,Integer.TYPE, Integer.TYPE });
					if(setApplicationEnabledSettingMethod != null){
						mIPkgMgReflectClass.invoke(setApplicationEnabledSettingMethod,
													new Object[] { packageName, Integer.valueOf(newState), Integer.valueOf(flags), Integer.valueOf(0) });
					}
				} catch (Exception e2) {
					Log.e(TAG, e2.getMessage(), e2);
				}
			}
		}
	}
	
	/**
	 * Throws IllegalArgumentException for a null component. A null three-argument lookup leads to
	 * the five-argument form, passing 0 and "android"; an exception in either attempt leads
	 * instead to the four-argument form with a trailing 0.
	 */
	@SuppressWarnings("rawtypes")
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) 
	{
        Method setComponentEnabledSettingMethod;
		if (componentName == null) {  throw new IllegalArgumentException(); }

        if (mIPkgMgReflectClass != null) {
			try {
				setComponentEnabledSettingMethod = mIPkgMgReflectClass.getDeclaredMethod(
										"setComponentEnabledSetting", new Class[] {ComponentName.class, Integer.TYPE, Integer.TYPE});
				if (setComponentEnabledSettingMethod != null) {
					mIPkgMgReflectClass.invoke(setComponentEnabledSettingMethod,  new Object[]{componentName, Integer.valueOf(newState), Integer.valueOf(flags)});
				} else {
					// From Android 12 the call also takes the user id and the calling package.
					setComponentEnabledSettingMethod = mIPkgMgReflectClass.getDeclaredMethod(
										"setComponentEnabledSetting", new Class[] {ComponentName.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class});
					if (setComponentEnabledSettingMethod != null) {
						mIPkgMgReflectClass.invoke(setComponentEnabledSettingMethod,  new Object[]{componentName, Integer.valueOf(newState), Integer.valueOf(flags), Integer.valueOf(0), "android"});
					}
				}
			} catch (Exception e) {
				 Log.e(TAG,e.getMessage(),e);
				 try {
					 setComponentEnabledSettingMethod = mIPkgMgReflectClass.getDeclaredMethod(
	                                    "setComponentEnabledSetting",
	                                    new Class[]{ComponentName.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
					if (setComponentEnabledSettingMethod != null) {
					   mIPkgMgReflectClass.invoke(setComponentEnabledSettingMethod,new Object[]{componentName, Integer.valueOf(newState), Integer.valueOf(flags), Integer.valueOf(0)});
					}
				} catch (Exception e2) {
					Log.e(TAG, e2.getMessage(), e2);
				}
            }
        }
    }
}
