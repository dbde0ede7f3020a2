/*
 * Command-line entry point that either runs the classic phone service in this process or stops a
 * running one. main stores the arguments, and run dispatches on the first one, compared without
 * case. Fewer than two arguments are only logged, and neither command reads the second argument.
 * Starting blocks in the Looper for the life of the process; stopping asks the service to destroy
 * itself and then kills its process by pid.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

public class DemonServer {

    private static int mArgcnt = 0;

    private static String[] mArgs = null;

    private static final String TAG = "RootServer";

    private static final String COMMAND_START_SERVICE = "-start-service";

    private static final String COMMAND_STOP_SERVICE = "-stop-service";

    public static void main(String[] paramArray) {
        try {
            mArgcnt = paramArray.length;
            mArgs = paramArray;
            DemonServer server = new DemonServer();
            server.run();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void run() {

        if (mArgcnt < 2) {
            Log.d(TAG, "Args is less than 2 mArgs[0] =" + mArgs[0]);
        } else {
            String command = mArgs[0];

            if (COMMAND_START_SERVICE.equalsIgnoreCase(command)) {
                // start main loop
                Looper.prepare();
                // Looper.prepare must come first so this thread has a message queue. Looper.loop
                // then blocks, keeping the process alive, and returns only if the loop quits.
                startClassicPhoneService();
                Looper.loop();
            } else if (COMMAND_STOP_SERVICE.equalsIgnoreCase(command)) {
                stopClassicPhoneService();
            }
        }
    }

    private void startClassicPhoneService() {
        ServiceWrapper.startClassicPhoneService();
    }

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
            // Stays 0 if the pid lookup fails, and 0 is never killed, so a failed lookup leaves
            // the destroy call as the only step taken.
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
