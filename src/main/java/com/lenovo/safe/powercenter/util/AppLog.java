package com.lenovo.safe.powercenter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.lenovo.safe.powercenter.model.LogInfo;
import com.lenovo.safe.powercenter.settings.PowerDbHelper;

/**
 * the Class AppLog, which implement the app loging mechanism.
 */
public final class AppLog {

    /**
     * Write the log to logcat.
     * 
     * @param tag The specific tag of the log
     * @param describe The string to be logged
     */
    public static final void logToLogcat(String tag, String describe) {

        // Create a logcat message with the tag and describe
        Log.d("********" + tag + "********", describe);
    }

    /**
     * Delete the specific log, with the given log ID.
     *
     * @param context The context
     * @param logId Id of the log item to be deleted
     * @return The count of the deleted log
     */
    public static final int deleteLog(Context context, int logId) {
        // This blocks the caller until the single log thread has run every earlier queued log task
        // and then this delete.
        final Future<Integer> future = LogExecutorHolder.logExecutor.submit(new DeleteLogTask(context, logId));
        try {
            return future.get();
        } catch (InterruptedException e) {
            Log.e("DBLogDelete", e.getMessage(), e);
        } catch (ExecutionException e) {
            Log.e("DBLogDelete", e.getMessage(), e);
        }
        // Minus one marks an interrupted wait or a failed delete, as distinct from a count of
        // zero.
        return -1;
    }

    /**
     * Delete all the logs in database, if there are more than the specific count.
     * 
     * @param context The context
     * @return Whether the logs were deleted
     */
    public static final boolean trimLogs(Context context) {
        // This also blocks the caller, behind any pending inserts on the same thread.
        final Future<Boolean> future = LogExecutorHolder.logExecutor.submit(new CountLogTask(context));
        try {
            return future.get();
        } catch (InterruptedException e) {
            Log.e("DBLogDelete", e.getMessage(), e);
        } catch (ExecutionException e) {
            Log.e("DBLogDelete", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("DBLogDelete", e.getMessage(), e);
        }
        
        return false;
    }

    /**
     * Write the log to database.
     * 
     * @param context The context
     * @param tag The specific tag of the log
     * @param describe The string to be logged
     */
    public static final void insertLog(Context context, String tag, String describe) {

        // The null check runs here, on the caller's thread; inside the task the exception would be
        // lost on the executor thread.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // Write data to database with new thread.
        LogExecutorHolder.logExecutor.execute(new InsertLogTask(context, "INF", tag, describe));
    }

    /**
     * Write debug log into log file.
     *
     * @param tag The specific tag of the log
     * @param describe The string to be logged
     */
    public static final void debug(String tag, String describe) {
        writeToFile("DBG", tag, describe);
    }

    /**
     * Write error log into log file.
     *
     * @param tag The specific tag of the log
     * @param describe The string to be logged
     */
    public static final void error(String tag, String describe) {
        writeToFile("ERR", tag, describe);
    }

    /**
     * Write info log into log file.
     *
     * @param tag The specific tag of the log
     * @param describe The string to be logged
     */
    public static final void info(String tag, String describe) {
        writeToFile("INF", tag, describe);
    }

    /**
     * Query all the logs from the database.
     * 
     * @param context The context
     * @return The list that contains all the logs.
     */
    public static final List<LogInfo> queryLogs(Context context) {
        
        // This query runs on the calling thread, not on the log executor, so inserts still queued
        // may not appear yet.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // Get the instance of DB Helper and Manager.
        final PowerDbHelper dbHelper = PowerDbHelper.getInstance(context);
        final SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

        // Every row of the table is returned in the database's default order, with no limit.
        final Cursor cursor = sqliteDatabase.query("log_infos", null, null, null, null, null, null);
        
        List<LogInfo> logs;

        if (cursor == null) {
            logs = new ArrayList<LogInfo>(0);
        } else {
            // Initialize the array list with the count of the logs.
            logs = new ArrayList<LogInfo>(cursor.getCount());
            try {
		        // Assemble the data.
		        while (cursor.moveToNext()) {
		            LogInfo info = new LogInfo();
		            info.id = cursor.getInt(cursor.getColumnIndex("_id"));
		            info.severity = cursor.getString(cursor.getColumnIndex("severity"));
		            info.time = cursor.getString(cursor.getColumnIndex("time"));
		            info.tag = cursor.getString(cursor.getColumnIndex("tag"));
		            info.describe = cursor.getString(cursor.getColumnIndex("describe"));
		            
		            logs.add(info);
		        }
            } finally {
                cursor.close();
            }
        }

        return logs;
    }

    /**
     * Write the specific log into log file.
     *
     * @param l The string to present log level
     * @param t The string to present log tag
     * @param d The string to present log describe
     */
    private static final void writeToFile(String l, String t, String d) {
        // File logging has its own single thread, so file writes keep their order but do not wait
        // on database tasks.
        LogPaths.fileExecutor.execute(new FileLogTask(l, t, d));
    }

    private static final class DeleteLogTask implements Callable {

        public DeleteLogTask(Context mcontext, int id) {
            context = mcontext;
            logId = id;
        }

        @Override
        public final Object call() throws Exception {
            if (context == null) {
                throw new IllegalArgumentException();
            }

            // Get the instance of DB Helper and Manager.
            final PowerDbHelper dbHelper = PowerDbHelper.getInstance(context);
            final SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

            // The ID is passed as a bound argument rather than joined into the SQL text.
            final String where = " _id = ?";
            final String[] whereArgs = new String[] { String.valueOf(logId) };

            // Delete this log from database
            return sqliteDatabase.delete("log_infos", where, whereArgs);
        }

        private final Context context;
        private final int logId;
    }

    private static final class CountLogTask implements Callable {

        public CountLogTask(Context mcontext) {
            context = mcontext;
        }

        @Override
        public final Object call() throws Exception {
            return trimIfOverLimit();
        }

        private Boolean trimIfOverLimit() {
            if (context == null) {
                throw new IllegalArgumentException();
            }

            // Get the instance of DB Helper and Manager.
            final PowerDbHelper dbHelper = PowerDbHelper.getInstance(context);
            final SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

            // Check the count of the whole log.
            Cursor cursor = sqliteDatabase.rawQuery("SELECT COUNT(*) FROM log_infos", null);

            if (cursor == null) {
                return false;
            } else {
                try {
                    cursor.moveToFirst();
                    // Once the table holds more than the limit, it is emptied entirely rather than
                    // cut back to the limit; for example 5001 rows become 0.
                    if (cursor.getInt(0) > DB_MAX_RECORD) {
                        // Delete all of the logs.
                        sqliteDatabase.delete("log_infos", null, null);
                        
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }

            return false;
        }

        private final Context context;

        /**
         * The max limitation of the database records.
         */
        private static final int DB_MAX_RECORD = 5000;
    }

    private static final class InsertLogTask implements Runnable {

        /**
         * Create a task which writes the specific log into database.
         *
         * @param mcontext The context
         * @param l The string to present log level
         * @param t The string to present log tag
         * @param d The string to present log describe
         */
        public InsertLogTask(Context mcontext, String l, String t, String d) {
            context = mcontext;
            severity = l;
            tag = t;
            describe = d;
        }

        /**
         * Write the log into database.
         */
        @Override
        public final void run() {
            if (context == null) {
                throw new IllegalArgumentException();
            }

            // Prepare the time as String in format: yyyy-MM-dd HH:mm:ss
            Calendar calendar = new GregorianCalendar();
            // A new formatter is made per task because SimpleDateFormat is not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Prepare the map for database entry.
            ContentValues contentValues = new ContentValues();
            contentValues.put("severity", severity);
            contentValues.put("time", simpleDateFormat.format(calendar.getTime()));
            contentValues.put("tag", tag);
            contentValues.put("describe", describe);

            // Get the instance of DB Helper and Manager.
            final PowerDbHelper dbHelper = PowerDbHelper.getInstance(context);
            final SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

            // Create the log's record in database.
            sqliteDatabase.insert("log_infos", null, contentValues);
        }

        private final Context context;
        private final String severity;
        private final String tag;
        private final String describe;
    }

    private static final class FileLogTask implements Runnable {

        public FileLogTask(String tLevel, String tTag, String tDescribe) {
            l = tLevel;
            t = tTag;
            d = tDescribe;
        }

        @Override
        public final void run() {
            // The directory sits on external storage; a failure here is not checked and shows up
            // as an IOException on write.
            if (!LogPaths.logDir.exists()) {
                LogPaths.logDir.mkdirs();
            }

            File file = new File(LogPaths.logDir, "log.txt");

            // Once the file grows past 2 MB it is deleted and the next line starts a new file, so
            // older entries are dropped rather than rotated.
            if (file.isFile() && (file.length() > LOG_FILE_SIZE)) {
                file.delete();
            }

            FileWriter fw = null;

            try {
                Calendar cal = new GregorianCalendar();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // The writer opens in append mode so each task adds one line to the existing
                    // file.
                    fw = new FileWriter(file, true);

                    // Each line is level, time, tag and text separated by tabs, such as
                    // "[ERR]\t2000-01-01 12:00:00\tTag\ttext".
                    fw.write("[" + l + "]\t" + sdf.format(cal.getTime()) + "\t"
                            + t + "\t" + d + "\n");

                } catch (IOException e) {
                    Log.e(t, e.getMessage());
                }
            } finally {
                if (fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                        Log.e(t, e.getMessage());
                    }
                }
            }

        }

        private final String l;
        private final String t;
        private final String d;
    }

    /**
     * The holder class delays creating the executor until the first database log call.
     */
    private static final class LogExecutorHolder {
        final static ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    }

    private static final class LogPaths {
        /**
         * The directory is resolved once, when the class first loads, and kept for the whole
         * process.
         */
        final static File logDir = new File(Environment.getExternalStorageDirectory(), ".powercenter");

        final static Executor fileExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * The max size of the log file (2M).
     */
    private static final long LOG_FILE_SIZE = 1024 * 1024 * 2;
}
