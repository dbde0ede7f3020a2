package com.lenovo.lps.reaper.sdk.request;

import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's tasks one after another on a single background thread, in the order they were
 * added, so the caller's thread never waits on storage or network unless it asks to
 * (waitForTasks).
 */
public final class TaskHandler {

    private static final String TAG = "TaskHandler";

    private static final TaskHandler taskHandler = new TaskHandler();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskHandler() {
    }

    public static TaskHandler getInstance() {
        return taskHandler;
    }

    public void addTask(final Runnable task) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    TLog.e(TAG, "task failed. " + e.getMessage(), e);
                }
            }
        });
    }

    /** Returns once the tasks added so far have run. */
    public void waitForTasks() {
        try {
            executor.submit(new Runnable() {

                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            TLog.e(TAG, "wait for tasks failed. " + e.getMessage(), e);
        }
    }
}
