/*
 * Runs and reaches two binder services registered with the system ServiceManager: the classic
 * phone service and a wrapper that reports the hosting process id and can destroy that process.
 * The hosting process calls startClassicPhoneService to rename itself, raise its thread priority
 * and register both services. Client processes call the two static getters, which look each binder
 * up by name, cache the proxy in a static field and link a death recipient. When a linked binder
 * dies, the caches are cleared and a root command is run to start the services again, so the next
 * getter call looks them up afresh. The public static entry points synchronize on the class.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.ddm.DdmHandleAppName;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.os.BinderInternal;
import com.lenovo.safe.powercenter.classicmode.common.ReflectClass;
import com.lenovo.safe.powercenter.root.RootTools;

import java.lang.reflect.Method;

public class ServiceWrapper extends IServiceWrapper.Stub {
    public static final String WRAPPER_NAME = "ClassicServiceWrapper";    

    public static final boolean PRINT_LOG = true;
    private final static String TAG = "ClassicServiceWraper";
    private static IServiceWrapper mIWrapperService = null;
    private static IBinder mIWrapperBinder = null;    
    private static IBinder mIServiceBinder = null;
    private static final String SERVICE_PROCESS_NAME = "ClassicModeProcess";
    private static IClassicPhoneService mClassicPhoneService = null;

    /**
     * Linked to each binder the getters find; on death it drops every cached proxy and runs
     * RootTools with the -start-service argument.
     */
    private static class ServiceDied implements IBinder.DeathRecipient {
		public void binderDied() {
		    if (PRINT_LOG) Log.d(TAG, "ServiceWrapper  ServiceDied");
			releaseInstance();
			RootTools.executeJarSyncResultForNoContext("true",
					" -start-service ");
		}
	}	
     
    /**
     * Returns the classic phone service, connecting to it if needed.
     */
    public synchronized static IClassicPhoneService getServiceInstance() {
        // A cached proxy is returned without checking that it is alive, since the death recipient
        // is what clears it; a failed lookup leaves it null, so each later call retries.
        if (mClassicPhoneService != null) {
            return mClassicPhoneService;
        } else {
            initNativeLedroidService();
            return mClassicPhoneService;
        }
    }
    
    public synchronized static IServiceWrapper getServiceWrapperInstance() {
        if (mIWrapperService != null) {
            return mIWrapperService;
        } else {
            // Same lookup, cache and death-link steps as initNativeLedroidService, for the wrapper
            // binder; the result is null while the wrapper is not registered.
            mIWrapperBinder = ServiceManager.getService(WRAPPER_NAME);
            if (PRINT_LOG) Log.d(TAG, "Service  IServiceWrapper = " + mIWrapperBinder);
            if (mIWrapperBinder != null) {
                mIWrapperService = IServiceWrapper.Stub.asInterface(mIWrapperBinder);
                try{
                	// linkToDeath throws RemoteException when the binder is already dead; that is
                	// only logged, so the proxy is still cached and returned.
                	mIWrapperBinder.linkToDeath(new ServiceDied(), 0);
                }catch(RemoteException e){
                	Log.e(TAG,e.getMessage(),e);
                }
                if (PRINT_LOG) Log.d(TAG, "Service  mIWrapperService = " + mIWrapperService);
                return mIWrapperService;
            }
        }
        return null;
    }
    
    /**
     * Registers the services unless they are already running.
     * 
     * @return true if the services were started by this call
     */
    public synchronized static boolean startClassicPhoneService() {
        boolean newStart = false;
        Log.d(TAG, "startClassicPhoneService time = " + (System.currentTimeMillis() / 1000));
        // Registration only happens when no service of that name exists, so a call made while the
        // services are running returns false and leaves the process untouched.
        if (ServiceManager.getService("ClassicPhoneService") == null) {
            setProcessName();
            Process.setThreadPriority(-2);
            BinderInternal.disableBackgroundScheduling(true);

            // The phone service is added before the wrapper, so a client that already finds the
            // wrapper can also find the phone service.
            ServiceManager.addService("ClassicPhoneService", new ClassicPhoneService());
            ServiceManager.addService(WRAPPER_NAME, new ServiceWrapper());
            newStart = true;
            if (PRINT_LOG)
                Log.d(TAG, "init  Service  pid = " + Process.myPid());
        }
        return newStart;
    }
    
    private static IClassicPhoneService initNativeLedroidService() {
        mIServiceBinder = ServiceManager.getService("ClassicPhoneService");
        if (PRINT_LOG) Log.d(TAG, "Service  mIServiceBinder = " + mIServiceBinder);
        if (mIServiceBinder != null) {
            mClassicPhoneService = IClassicPhoneService.Stub.asInterface(mIServiceBinder);
            try{
            	mIServiceBinder.linkToDeath(new ServiceDied(), 0);
            }catch(RemoteException e){
              Log.e(TAG, e.getMessage(), e);
            }
            if (PRINT_LOG) Log.d(TAG, "Service  mClassicPhoneService = " + mClassicPhoneService);
            return mClassicPhoneService;
        }
        return null;
    }
    
    private static void setProcessName() {
        try {
            ReflectClass cls = new ReflectClass(DdmHandleAppName.class);
            //DdmHandleAppName is a hidden class
            Method m = cls.getDeclaredMethod("setAppName", String.class);
            if (m != null) {
                cls.invoke(m, SERVICE_PROCESS_NAME);
                return;
            }
            // Fall back to the two-argument signature
            m = cls.getDeclaredMethod("setAppName", String.class, int.class);
            if (m != null) {
                cls.invoke(m, SERVICE_PROCESS_NAME, 0);
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage(), err);
        }
    }
    
    private ServiceWrapper() {
   	
    }
    
    /**
     * Asks the phone service to destroy itself before dropping it, ignoring a RemoteException
     * because the remote side may already be gone; clearing every field makes the getters query
     * ServiceManager again.
     */
    private static void releaseInstance() {
        mIWrapperService = null;
        if (mClassicPhoneService != null) {
            try {
                mClassicPhoneService.destroy();
            } catch (RemoteException e) {
            }
            mClassicPhoneService = null;
        }
        mIWrapperBinder = null;
        mIServiceBinder = null;
    }

	public void destroy() throws RemoteException {
        Log.d(TAG, " destroy");
        releaseInstance();
        if (PRINT_LOG) Log.d(TAG, "WraperService  destroy  " + mIServiceBinder + "  pid = " + Process.myPid());
        // Called in the service process, so killing its own pid takes down both registered
        // services after releaseInstance has already asked the phone service to destroy itself.
        Process.killProcess(Process.myPid());
	}

	public int getServicePid() throws RemoteException {
		return Process.myPid();
	}
	
}
