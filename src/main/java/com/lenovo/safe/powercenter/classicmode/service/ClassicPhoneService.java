/*
 * Binder implementation of IClassicPhoneService. Each remote call logs the serving process id and
 * passes its arguments to a command helper for preferred activities, components, recent tasks, the
 * status bar or package-manager commands. Two helpers are created per instance and cleared by
 * destroy, after which executePMCommands returns false. The database path is held in a static
 * field, so a path set through any instance is what getDatabasePath returns everywhere in the
 * process.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.command.ActvityManagerProxy;
import com.lenovo.safe.powercenter.classicmode.command.CommandParser;
import com.lenovo.safe.powercenter.classicmode.command.ComponentsCenterManager;
import com.lenovo.safe.powercenter.classicmode.command.StatusBarManagerProxy;
import com.lenovo.safe.powercenter.classicmode.common.PMCommandExecutor;

import java.util.List;
import java.util.UUID;

public final class ClassicPhoneService extends IClassicPhoneService.Stub {

    public static final String SERVICE_NAME = "ClassicPhoneService";

    private static final String TAG = SERVICE_NAME;

    /**
     * Static so that code without a reference to the service can read it through getDatabasePath;
     * null until updateDatabasePath succeeds.
     */
    private static String mDatabasePath = null;

    private StatusBarManagerProxy mStatusBarProxy = null;

    private PMCommandExecutor mPMCommandExecutor = null;

    public ClassicPhoneService() {
        mStatusBarProxy = new StatusBarManagerProxy();
        mPMCommandExecutor = new PMCommandExecutor();
    }


    @Override
    public void addPreferredActivity(IntentFilter intentFilter, int filterType, ComponentName[] componentNames, ComponentName componentActivity) throws RemoteException {
        Log.d(TAG, TAG + " addPreferredActivity pid = " + Process.myPid());
        CommandParser.addPreferredActivity(intentFilter,filterType,componentNames,componentActivity);
    }

    @Override
    public void clearPackagePreferredActivities(String packageName) throws RemoteException {
        Log.d(TAG, TAG + " clearPackagePreferredActivities pid = " + Process.myPid());
        CommandParser.clearPreferredActivity(packageName);
    }

    @Override
    public void clearRecentTask(int recenttasks) throws RemoteException {
        Log.d(TAG,TAG + " clearRecentTask pid = " + Process.myPid());
        // A new proxy is made on each call; no activity-manager state is kept between calls.
        ActvityManagerProxy proxy = new ActvityManagerProxy();
        proxy.clearRecentTask(recenttasks);
    }

    @Override
    public void destroy() throws RemoteException {
        Log.d(TAG, " destroy");
        // Only drops the two references; nothing else is torn down in this method.
        this.mStatusBarProxy = null;
        this.mPMCommandExecutor = null;
        Log.d(TAG, "ClassicService  destroy  pid = " + Process.myPid());
    }

    @Override
    public void disableComponents(ComponentName[] names, boolean forceStop) throws RemoteException {
        Log.d(TAG, "ClassicService  disableComponents  pid = " + Process.myPid());
        ComponentsCenterManager.disableComponents(names, null, forceStop);
    }

    @Override
    public void enableComponents(ComponentName[] names) throws RemoteException {
        Log.d(TAG, "ClassicService  enableComponents  pid = " + Process.myPid());
        ComponentsCenterManager.enableComponets(names, null);
    }

    @Override
    public void setStatusBarUsable(boolean isUsable) throws RemoteException {
        mStatusBarProxy.setStatusBarUsable(isUsable);
        Log.d(TAG,TAG + " setStatusBarUsable pid = " + Process.myPid());
    }

    @Override
    public boolean executePMCommands(List<String> pkgNames, String cmdType, String uuid) throws RemoteException {
        Log.d(TAG, TAG + "  executeCommands pid = " + Process.myPid());

        // True means the command object was handed to the executor, not that the commands finished
        // or succeeded.
        boolean isSuccessed = true;

        if (mPMCommandExecutor == null) {
            isSuccessed = false;
        } else {
            String uuidPara = uuid;

            // A blank uuid is replaced with a random one, so every dispatched command carries an
            // identifier.
            if (TextUtils.isEmpty(uuid)) {
                uuidPara = UUID.randomUUID().toString();
            }

            mPMCommandExecutor.commandDispather(new PMCommandExecutor.CommandObject(pkgNames, cmdType, uuidPara));
        }
        return isSuccessed;
    }

    @Override
    public void updateDatabasePath(String path) throws RemoteException {
        // An empty path is refused and reported to the caller as a RemoteException, and the
        // previous path is kept.
        if (TextUtils.isEmpty(path)) {
            throw new RemoteException("invaid path");
        }

        mDatabasePath = path;
    }

    /**
     * Local accessor that is not part of the binder interface.
     */
    public static String getDatabasePath() {
        return mDatabasePath;
    }

    @Override
    public void removeTask(int tid, int flags) throws RemoteException {
        Log.d(TAG,TAG + " removeTask pid = " + Process.myPid());
        ActvityManagerProxy proxy = new ActvityManagerProxy();
        proxy.removeTask(tid, flags);
    }

}
