/*
 * Command-line tool that dispatches on its first argument, compared without case, and passes the
 * second as that command's parameter. Besides starting and stopping the classic phone service as
 * DemonServer does, it sets and clears preferred activities, switches receivers, clears recent
 * tasks, force-stops packages and reads wake locks from the power service's dump. dumpWakelocks
 * feeds two commands: -dp writes the locks to a file, and -rmwl force-stops the application
 * packages that hold them. Fewer than two arguments are only logged, so every command needs a
 * second argument, even those that ignore it.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.content.pm.IPackageManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.command.ActvityManagerProxy;
import com.lenovo.safe.powercenter.classicmode.command.CommandParser;
import com.lenovo.safe.powercenter.classicmode.command.PackageManagerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final String COMMAND_DUMP_WAKELOCK = "-dp";
    private static final String COMMAND_REMOVE_WAKELOCK = "-rmwl";
    // A wake lock of the power service's dump: level, 'tag', flags, then the owner's uid and pid as
    // "(uid=10061 pid=2001)", "(uid=10061, pid=2001, ws=null)" (4.2) or
    // "(minState=0, uid=10061, pid=2001)" (before 4.2).
    private static final Pattern WAKE_LOCK =
            Pattern.compile("(\\w*WAKE_LOCK\\s+'.*'[^(]*)\\(.*?\\buid=(\\d+)(?:[^)]*?\\bpid=(\\d+))?");

    /**
     * NumberFormatException extends IllegalArgumentException. A non-numeric -clear-recent-task
     * count or an unparsable uid is therefore logged here, and the process ends without a stack
     * trace.
     */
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
                // The same parameter goes to disableComponentReceiver, with true for the enable
                // command and false for the disable command.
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
                // An empty parameter falls back to 100; any other value must parse as an int.
                if (TextUtils.isEmpty(mArgs[1])) {
                    proxy.clearRecentTask(100);
                } else {
                    proxy.clearRecentTask(Integer.valueOf(mArgs[1]));
                }
            } else if (COMMAND_FORCE_STOP.equalsIgnoreCase(command)) {
                // AppClearTask's comma separated packages
                PackageManagerProxy proxy = new PackageManagerProxy();
                // Each comma-separated name is stopped in order, so "a.b,c.d" stops a.b and then
                // c.d.
                for (String pkg : mArgs[1].split(",")) {
                    proxy.forceStopPackage(pkg);
                }
            } else if (COMMAND_DUMP_WAKELOCK.equalsIgnoreCase(command)) {
                // WakelockTools reads <dir>/wlfile: the tag in quotes, "uid=" second in the list
                try {
                    // mArgs[1] is the directory. An existing wlfile there is overwritten; if the
                    // directory does not exist, the FileNotFoundException is logged and nothing is
                    // written.
                    PrintWriter out = new PrintWriter(new File(mArgs[1], "wlfile"));
                    for (Matcher lock : dumpWakelocks()) {
                        // Writes the level, tag and flags followed by the ids. For example,
                        // "PARTIAL_WAKE_LOCK 'sync' ON_AFTER_RELEASE (owner, uid=10061,
                        // pid=2001)"; a lock with no pid is written with pid=0.
                        out.println(lock.group(1) + "(owner, uid=" + lock.group(2) + ", pid="
                                + (lock.group(3) == null ? "0" : lock.group(3)) + ")");
                    }
                    out.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if (COMMAND_REMOVE_WAKELOCK.equalsIgnoreCase(command)) {
                // force-stops the apps whose uids hold wake locks, as -fs does, leaving system uids
                // and this app alone
                IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
                // The TreeSet drops duplicates, so a package that holds several locks, or shares a
                // uid with other packages, is stopped once, in name order.
                Set<String> pkgs = new TreeSet<String>();
                for (Matcher lock : dumpWakelocks()) {
                    int uid = Integer.parseInt(lock.group(2));
                    try {
                        // Uids below FIRST_APPLICATION_UID are skipped. For an application uid,
                        // every package sharing that uid is collected.
                        String[] owners = uid < Process.FIRST_APPLICATION_UID ? null : pm.getPackagesForUid(uid);
                        if (owners != null) {
                            pkgs.addAll(Arrays.asList(owners));
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // Removes this app's own package so the command never stops the app itself.
                pkgs.remove("com.lenovo.safe.powercenter");
                PackageManagerProxy proxy = new PackageManagerProxy();
                for (String pkg : pkgs) {
                    Log.d(TAG, "release wake lock: force stop " + pkg);
                    proxy.forceStopPackage(pkg);
                }
            } else if (COMMAND_DESTROY_SERVER.equalsIgnoreCase(command)) {
                // destroy command server: nothing to do
            }
        }
    }

    /**
     * The wake locks in the power service's dump, taken as dumpsys does through a pipe, read while
     * the dump runs; an end of data before the dump is done (a pipe kept in a file) is waited out.
     */
    private static List<Matcher> dumpWakelocks() {
        List<Matcher> locks = new ArrayList<Matcher>();
        try {
            // A second thread writes the dump into the pipe while this thread reads it. A pipe
            // buffers only a limited amount, so reading concurrently keeps the writer from
            // blocking on a full pipe.
            final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            Thread dump = new Thread() {
                @Override
                public void run() {
                    // try-with-resources closes the write end when dump returns, which is what
                    // gives the reader its end of data.
                    try (ParcelFileDescriptor out = pipe[1]) {
                        ServiceManager.getService("power").dump(out.getFileDescriptor(), new String[0]);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            };
            dump.start();
            InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // done is updated after each pass, so it tells whether the writer had already ended
            // before the current read. The loop stops only when a read returns nothing after the
            // writer ended, so no bytes it wrote can remain unread. For example, if the writer
            // ends during join(10), the next pass sets done, any leftover data is still read, and
            // the first empty read after that breaks the loop.
            for (boolean done = false; ; done = !dump.isAlive()) {
                int n = in.read(buffer);
                if (n > 0) {
                    text.write(buffer, 0, n);
                } else if (done) {
                    break;
                } else {
                    // No data while the writer is still alive: wait up to 10 ms for it rather than
                    // treating an early end of data as the end of the dump.
                    dump.join(10);
                }
            }
            in.close();
            // Splitting only after the whole dump has been read keeps lines that straddle buffer
            // boundaries intact.
            for (String line : text.toString().split("\n")) {
                Matcher lock = WAKE_LOCK.matcher(line);
                // Each matcher is kept in the state this find leaves. Group 1 runs from the level
                // through the flags, group 2 is the uid, and group 3 is the pid or null. For
                // "PARTIAL_WAKE_LOCK 'sync' ON_AFTER_RELEASE (uid=10061 pid=2001)" these are
                // "PARTIAL_WAKE_LOCK 'sync' ON_AFTER_RELEASE ", "10061" and "2001".
                if (lock.find()) {
                    locks.add(lock);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Any failure before parsing leaves the list empty, so the calling command then acts on no
        // locks.
        return locks;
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
            // Any failure of destroy is only logged, so the pid lookup and kill below still run.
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

            // 0 means the lookup failed, and killProcess is skipped in that case.
            if (pid != 0) {
                Log.d(TAG, "stopClassicPhoneService    pid = " + pid);
                // kill service directly by pid
                Process.killProcess(pid);
            }
        }
    }

}
