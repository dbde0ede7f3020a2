/*
 * Runs package disable and enable jobs one at a time on a background thread, while a Handler on
 * the thread that built the executor does the bookkeeping. commandDispather posts each
 * CommandObject to TaskHandler. TaskHandler cancels whatever was running or queued and submits a
 * new PMCommandRunnable to the single-thread executor. The runnable reports its start and finish
 * back through the same handler, so mCurrentRunningTag and mRunnerMap change only on the handler's
 * thread. Disabling stops each listed package and records it in the packages table; enabling
 * clears the stopped state of the packages recorded there and deletes their rows.
 */
package com.lenovo.safe.powercenter.classicmode.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.classicmode.command.PackageManagerProxy;
import com.lenovo.safe.powercenter.classicmode.db.ClassicModePkgDB;
import com.lenovo.safe.powercenter.classicmode.service.ClassicPhoneService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PMCommandExecutor {
    private static final String TAG = "PMCommandExecutor";
    
    private ScheduledThreadPoolExecutor mExecutor = null;
    /**
     * Runners submitted since the last cancel, keyed by command tag; emptied on every new command
     * and trimmed when a runner reports it has finished.
     */
    private ConcurrentHashMap<String, PMCommandRunnable> mRunnerMap = null;
    private TaskHandler mTaskHandler = null;
    /**
     * Tag of the runner that has reported its start but not its finish; set and cleared only by
     * TaskHandler messages.
     */
    private String mCurrentRunningTag = null;
    /**
     * Computed once in the constructor; when true, the shell helpers record a package without
     * checking pm's reply.
     */
    private boolean mIsSDKLess11 = false;
    
    /**
     * The job handed to the executor: a pm command type, a tag that keys the runner map, and, for
     * disabling, the packages to act on.
     */
    public static final class CommandObject {
        String mCommandType;
        String mTag;
        List<String> mAppList; 
        
        public CommandObject(List<String> appList, String type, String tag) {
            this.mAppList = appList;
            this.mCommandType = type;
            this.mTag = tag;
        }
        
        /**
         * Leaves mAppList null, which suits enable commands because those read their list from the
         * database; a disable command built this way reaches the null check that throws
         * IllegalArgumentException.
         */
        public CommandObject(String type, String tag) {
            this.mCommandType = type;
            this.mTag = tag;
        }
    }
    
    public PMCommandExecutor() {
        // The no-argument Handler binds to the calling thread's Looper, so the executor must be
        // constructed on a thread that has one.
        mTaskHandler = new TaskHandler();
        // A single worker thread, so runners execute one after another in submission order.
        mExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        mRunnerMap = new ConcurrentHashMap<String, PMCommandRunnable>();
        mIsSDKLess11 = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Sets the cancel flag on the running runner, asks the executor to drop every tracked runner,
     * then forgets them all. A flagged runner stops before its next package, but the package in
     * progress still finishes.
     */
    private void cancelCurrentRunner() {
        if (!TextUtils.isEmpty(mCurrentRunningTag)) {
            PMCommandRunnable runner = mRunnerMap.get(mCurrentRunningTag);
            // the running runner may already have been removed by an earlier cancel
            if (runner != null) {
                runner.setCancel();
            }
        }
        
        Iterator<Entry<String, PMCommandRunnable>> iterator = mRunnerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PMCommandRunnable> item = (Entry<String, PMCommandRunnable>) iterator
                    .next();
            mExecutor.remove(item.getValue());
        }
        mRunnerMap.clear();
    }
    
    /**
     * Registers the runner under its tag before submitting it, so a later cancel on the handler
     * thread can reach it even before it starts.
     */
    private void submitNewRunner(CommandObject addObject) {
        PMCommandRunnable runner = new PMCommandRunnable(addObject);
        mRunnerMap.put(addObject.mTag, runner);
        mExecutor.submit(runner);
    }
    
    /**
     * Only posts the command, so all cancelling and map changes happen on the handler thread and
     * not on the caller's.
     */
    public void commandDispather(CommandObject object) {
        mTaskHandler.sendAddTaskMessage(object);
    }
    
    private class PMCommandRunnable implements Runnable {
        private boolean mIsCancel = false;
        private CommandObject mCommandObject = null;
        
        public PMCommandRunnable(CommandObject object) {
            mCommandObject = object;
        }
        
        /**
         * The flag is read only between packages in the loops below, so a cancel takes effect once
         * the current pm call or shell reply returns.
         */
        public void setCancel() {
            mIsCancel = true;
        }
        
        @Override
        public void run() {
            // start running
            mTaskHandler.sendStartRunning(mCommandObject.mTag);
            
            executePmCommand(mCommandObject);
            mTaskHandler.sendTaskFinished(mCommandObject.mTag);
            
            
        }
        
        /**
         * Enabling ignores commandPara.mAppList and acts on the packages recorded in the database;
         * disabling uses the command's own list. Returns false only when the stopped-state update
         * throws an IOException.
         */
        private boolean updatePkgStateForSDKGe17(CommandObject commandPara, boolean isEnable) {
            boolean result = false;
            try {
                if (isEnable) {
                    executeUpdateStoppedStateCommand(getEnableApps(), false);
                } else {
                    executeUpdateStoppedStateCommand(commandPara.mAppList, true);
                }
                result = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return result;
        }
        
        /**
         * Same enable and disable split, but drives pm through one sh process with stderr merged
         * into stdout, so an error message is the line the helpers read as the reply. Any
         * exception gives false, and both streams are closed in finally.
         */
        private boolean updatePkgStateForSDKLt17(CommandObject commandPara, boolean isEnable) {
            DataOutputStream os = null;
            BufferedReader buffereader = null;
            boolean result = false;
            try {
                ProcessBuilder builder = new ProcessBuilder();
                Process process = builder.command("sh").redirectErrorStream(true).start();
                os = new DataOutputStream(process.getOutputStream());
                buffereader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                if (isEnable) {
                    executeEnableCommand(getEnableApps(), os, buffereader);
                } else {
                    executeDisableCommand(commandPara.mAppList, os, buffereader);
                }
                result = true;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    
                    if (buffereader != null) {
                        buffereader.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return result;
        }
        
        /**
         * isEnable is true only when the type equals PM_ENABLE exactly; every other type takes the
         * disable path. Only on API 17 (JELLY_BEAN_MR1) and above does the result come from the
         * stopped-state path; otherwise it stays true.
         */
        public boolean executePmCommand(CommandObject commandPara) {
            boolean result = true;
            if (commandPara == null) {
                throw new IllegalArgumentException();
            }
            
            boolean isEnable = RootExecutor.ServiceCommandType.PM_ENABLE.equals(mCommandObject.mCommandType);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result = updatePkgStateForSDKGe17(commandPara, isEnable);
            }
            return result;
        }
        
        /**
         * Writes one pm enable line per package and reads exactly one reply line before sending
         * the next, which keeps replies in step with commands. For package a.b the text written is
         * "pm enable a.b \n", and the row for a.b is deleted when the reply contains "enabled", or
         * in every case on pre-Honeycomb devices.
         */
        private void executeEnableCommand(List<String> appList, DataOutputStream os,
                BufferedReader reader) throws IOException {
            if (appList == null) {
                throw new IllegalArgumentException();
            }
            
            final StringBuilder command = new StringBuilder();
            String result = null;
            
            for (String pkgName : appList) {
                if (mIsCancel) {
                    break;
                }
                
                // Reuses one builder across packages; without the reset each command would carry
                // the previous ones.
                command.setLength(0);
                command.append(RootExecutor.ServiceCommandType.PM_ENABLE).append(pkgName)
                        .append(" \n");
                os.write(command.toString().getBytes());
                os.flush();
                result = reader.readLine();
                Log.d(TAG, "\nexecuteEnableCommand pkgName = " + pkgName + " result = " + result);
                
                if (mIsSDKLess11 || (result != null && result.contains(RootExecutor.ServiceCommandType.PM_ENABLED_STATE))) {
                    deleteItemFromDb(new String[] { pkgName });
                }
            }
        }
        
        /**
         * Updates each package in turn through PackageManagerProxy and checks the cancel flag
         * before each one. A row changes only when the proxy reports success, so a package that
         * fails keeps its earlier record: stopping inserts a disabled row, and un-stopping deletes
         * the row.
         */
        private void executeUpdateStoppedStateCommand(List<String> appList, boolean isStop)
                throws IOException {
            if (appList == null) {
                throw new IllegalArgumentException();
            }

            PackageManagerProxy pmMgr = new PackageManagerProxy();
            if (isStop) {
                for (String pkgName : appList) {
                    if (mIsCancel) {
                        break;
                    }

                    boolean isSucess = pmMgr.updatePkgStoppedState(pkgName, isStop);
                    Log.d(TAG, "\n executeUpdateStoppedStateCommand pkgName = " + pkgName + " isSucess= " + isSucess);
                    
                    if (isSucess) {
                        insertItemFromDb(ClassicModePkgDB.getDisabledValue(pkgName));
                    }
                }
            } else {
                for (String pkgName : appList) {
                    if (mIsCancel) {
                        break;
                    }

                    boolean isSucess = pmMgr.updatePkgStoppedState(pkgName, isStop);
                    Log.d(TAG, "\n executeUpdateStoppedStateCommand pkgName = " + pkgName + " isSucess= " + isSucess);
                    
                    if (isSucess) {
                        deleteItemFromDb(new String[] { pkgName });
                    }
                }
            }
        }
        
        /**
         * Opens a new ClassicModePkgDB at the service's database path on every call; insert and
         * delete share no connection.
         */
        private int insertItemFromDb(ContentValues values) {
            ClassicModePkgDB db = new ClassicModePkgDB(ClassicPhoneService.getDatabasePath());
            return db.insert("packages", values);
        }
        
        private void deleteItemFromDb(String[] pkgNames) {
            ClassicModePkgDB db = new ClassicModePkgDB(ClassicPhoneService.getDatabasePath());
            db.deleteBulkByPkgName("packages", pkgNames);
        }
        
        /**
         * Collects the name column of every packages row that matches state 0. Returns null when
         * the query gives no cursor and an empty list when nothing matches; the cursor is closed
         * in finally, even on the early return.
         */
        private List<String> getEnableApps() {
            List<String> pkgList = new ArrayList<String>();
            ClassicModePkgDB db = new ClassicModePkgDB(ClassicPhoneService.getDatabasePath());
            Cursor cursorPkg = null;
            try {
                cursorPkg = db.queryByPkgState("packages", 0);

                if (cursorPkg == null) {
                    return null;
                }

                String pkg = null;
                while(cursorPkg.moveToNext()) {
                    pkg = cursorPkg.getString(cursorPkg.getColumnIndex("name"));
                    pkgList.add(pkg);
                }
            } finally {
                if (cursorPkg != null && !cursorPkg.isClosed()) {
                    cursorPkg.close();
                }
            }

            return pkgList;
        }
        
        /**
         * Mirror of the enable loop: for package a.b it writes "pm disable a.b \n", reads one
         * reply line, and inserts a disabled row when the reply contains "disabled", or in every
         * case on pre-Honeycomb devices.
         */
        private void executeDisableCommand(List<String> appList, DataOutputStream os,
                BufferedReader reader) throws IOException {
            if (appList == null) {
                throw new IllegalArgumentException();
            }
            
            final StringBuilder command = new StringBuilder();
            String result = null;
            
            for (String pkgName : appList) {
                if (mIsCancel) {
                    break;
                }
                
                command.setLength(0);
                command.append(RootExecutor.ServiceCommandType.PM_DISABLE).append(pkgName)
                .append(" \n");
                os.write(command.toString().getBytes());
                os.flush();
                result = reader.readLine();
                Log.d(TAG, "\nexecuteDisableCommand pkgName = " + pkgName + " result = " + result);
                
                if (mIsSDKLess11 || (result != null && result.contains(RootExecutor.ServiceCommandType.PM_DISABLED_STATE))) {
                    insertItemFromDb(ClassicModePkgDB.getDisabledValue(pkgName));
                }
            }
        }
    }
    
    /**
     * Processes all executor bookkeeping on the Looper thread it was built on; the worker thread
     * only sends messages here.
     */
    private class TaskHandler extends Handler {
        //add task
        public static final int MSG_ADD_TASK = 1;
        //after task is finished
        public static final int MSG_TASK_FINISHED = 2;
        //cancel task
        public static final int MSG_CANCEL_TASK = 3;
        //start running
        public static final int MSG_START_TASK = 4;
        
        public void sendTaskFinished(String tag) {
            Message message = new Message();
            message.what = MSG_TASK_FINISHED;
            message.obj = tag;
            sendMessage(message);
        }
        
        public void sendStartRunning(String tag) {
            Message message = new Message();
            message.what = MSG_START_TASK;
            message.obj = tag;
            sendMessage(message);
        }
        
        public void sendAddTaskMessage(CommandObject object) {
            Message message = new Message();
            message.what = MSG_ADD_TASK;
            message.obj = object;
            sendMessage(message);
        }
        
        @Override
        public void dispatchMessage(Message msg) {
            switch(msg.what) {
            case MSG_ADD_TASK:
                {
                    Object addObject = msg.obj;
                    // Cancelling before submitting leaves exactly one runner in the map after each
                    // added command.
                    if (addObject == null || !(addObject instanceof CommandObject)) {
                        return;
                    }
                    
                    cancelCurrentRunner();
                    submitNewRunner((CommandObject)addObject);
                }
                break;
                
            case MSG_TASK_FINISHED:
                {
                    Object removeObject = msg.obj;
                    if (removeObject == null || !(removeObject instanceof String)) {
                        return;
                    }
                    
                    // Drops the finished runner so that the next cancel no longer targets it.
                    mCurrentRunningTag = null;
                    mRunnerMap.remove(msg.obj);
                }
                break;
                
            case MSG_START_TASK:
                {
                    Object startObject = msg.obj;
                    if (startObject == null || !(startObject instanceof String)) {
                        return;
                    }
                    
                    // Remembered so that the next MSG_ADD_TASK can set this runner's cancel flag.
                    mCurrentRunningTag = (String) startObject;
                }
                break;
                
            case MSG_CANCEL_TASK:
                break;
            }
        }
    }
    
}
