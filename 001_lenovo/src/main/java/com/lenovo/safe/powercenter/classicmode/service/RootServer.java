package com.lenovo.safe.powercenter.classicmode.service;

import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.command.ActvityManagerProxy;
import com.lenovo.safe.powercenter.classicmode.command.CommandParser;
import com.lenovo.safe.powercenter.classicmode.command.PackageManagerProxy;

public class RootServer {
    private static int mArgcnt = 0;
    private static String[] mArgs = null;
    private static final String TAG = "RootServer";
    private static final String COMMAND_START_SERVICE = "-start-service";
    private static final String COMMAND_STOP_SERVICE = "-stop-service";
    private static final String COMMAND_ADD_PREFERRED_ACTIVITY = "-add-activity";
    private static final String COMMAND_CLEAR_PREFERRED_ACTIVITY = "-clear-activity";
    public static final String COMMAND_ENABLE_ALL_RECEVIER = "-enable-receiver";
    public static final String COMMAND_DISABLE_ALL_RECEVIER = "-disable-receiver";
    private static final String COMMAND_CLEAR_RECENT_TASK = "-clear-recent-task";
    private static final String COMMAND_DESTROY_SERVER = "-destroy-command-server";
    private static final String COMMAND_FORCE_STOP = "-fs";

    public static void main(String[] paramArray) {
        try {
            mArgcnt = paramArray.length;
            mArgs = paramArray;

            Log.d(TAG, "RootServer main");

            RootServer server = new RootServer();
            server.run();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void run() {
        Log.d(TAG, "RootServer run");
        if (mArgcnt < 2) {
            Log.d(TAG, "Args is less than 2 mArgs[0] =" + mArgs[0]);
        } else {
            String command = mArgs[0];

            if (COMMAND_ADD_PREFERRED_ACTIVITY.equalsIgnoreCase(command)) {
                // handle add preferred activity command
                CommandParser.addPreferredActivity(mArgs[1]);
            } else if (COMMAND_CLEAR_PREFERRED_ACTIVITY.equalsIgnoreCase(command)) {
                // clear preferred activity command
                CommandParser.clearPreferredActivity(mArgs[1]);
            } else if (COMMAND_ENABLE_ALL_RECEVIER.equalsIgnoreCase(command)) {
                CommandParser.disableComponentReceiver(mArgs[1], true);
            } else if (COMMAND_DISABLE_ALL_RECEVIER.equalsIgnoreCase(command)) {
                CommandParser.disableComponentReceiver(mArgs[1], false);
            } else if (COMMAND_START_SERVICE.equalsIgnoreCase(command)) {
                // start main loop
                Looper.prepare();
                Log.d(TAG, "run COMMAND_START_SERVICE time = " + System.currentTimeMillis() / 1000);
                startClassicPhoneService();
                Looper.loop();
            } else if (COMMAND_STOP_SERVICE.equalsIgnoreCase(command)) {
                stopClassicPhoneService();
            } else if (COMMAND_CLEAR_RECENT_TASK.equalsIgnoreCase(command)) {
                ActvityManagerProxy proxy = new ActvityManagerProxy();
                if (TextUtils.isEmpty(mArgs[1])) {
                    proxy.clearRecentTask(100);
                } else {
                    proxy.clearRecentTask(Integer.valueOf(mArgs[1]));
                }
            } else if (COMMAND_FORCE_STOP.equalsIgnoreCase(command)) {
                // AppClearTask's comma separated packages
                PackageManagerProxy proxy = new PackageManagerProxy();
                for (String pkg : mArgs[1].split(",")) {
                    proxy.forceStopPackage(pkg);
                }
            } else if (COMMAND_DESTROY_SERVER.equalsIgnoreCase(command)) {
                // destroy command server: nothing to do
            }
        }
    }

    /**
     * Start classsic phone service
     */
    private void startClassicPhoneService() {
        Log.d(TAG, "startClassicPhoneService");
        ServiceWrapper.startClassicPhoneService();
    }

    /**
     * Stop classsic phone service
     */
    private void stopClassicPhoneService() {
        IServiceWrapper serviceWraper = ServiceWrapper.getServiceWrapperInstance();

        Log.d(TAG, "stopService    serviceWraper = " + serviceWraper);

        if (serviceWraper != null) {
            try {
                // try to kill service by service main loop
                serviceWraper.destroy();
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            int pid = 0;

            try {
                pid = serviceWraper.getServicePid();
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (pid != 0) {
                Log.d(TAG, "stopClassicPhoneService    pid = " + pid);
                // kill service directly by pid
                Process.killProcess(pid);
            }
        }
    }

}
