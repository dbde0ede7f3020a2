/*
 * Creates and wires the SDK's shared objects: one LocalConfigManager is read here and handed to
 * both the EventReportHandler and the device id sync task, while the server configuration and
 * message managers are set up as singletons. Loading the event storage and syncing the device id
 * are queued on TaskHandler's single thread, so they run later and in that order. The getters can
 * therefore hand out an EventStorage whose file has not been loaded yet.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.message.MsgManager;
import com.lenovo.lps.reaper.sdk.request.DeviceIdSyncWithServerTask;
import com.lenovo.lps.reaper.sdk.request.EventReportHandler;
import com.lenovo.lps.reaper.sdk.request.TaskHandler;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.storage.EventStorage;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;

/**
 * Builds the SDK's managers once, for AnalyticsTrackerExecutor to fetch after initialize.
 */
final class AnalyticsTrackerBuilder {

    /**
     * Created eagerly, so getInstance never returns null; its three fields stay null until
     * initialize runs, and each call to initialize builds new ones.
     */
    private static final AnalyticsTrackerBuilder builder = new AnalyticsTrackerBuilder();

    private LocalConfigManager configuration;

    private EventReportHandler reportManager;

    private EventStorage eventStorage;

    private AnalyticsTrackerBuilder() {
    }

    static AnalyticsTrackerBuilder getInstance() {
        return builder;
    }

    /**
     * Reads the local and stored server configuration, then loads the event storage and, while
     * the server has assigned no device id yet, syncs it, both on the task thread.
     */
    void initialize(Context context) {
        PlusUtil.NetworkStatus.initial(context);
        configuration = new LocalConfigManager(context);
        configuration.initialize();
        ServerConfigManager.getInstance().initialize(context);
        MsgManager.getInstance().initial(context);

        reportManager = new EventReportHandler();
        reportManager.setConfiguration(configuration);

        eventStorage = new EventStorage(context);
        TaskHandler.getInstance().addTask(new Runnable() {

            @Override
            public void run() {
                eventStorage.initialize();
            }
        });
        // Queued after the storage load, so on the single task thread the sync runs only once the
        // stored events have been read.
        if (configuration.getAssignedDeviceId() == null) {
            TaskHandler.getInstance().addTask(new DeviceIdSyncWithServerTask(configuration));
        }
    }

    LocalConfigManager getConfiguration() {
        return configuration;
    }

    EventReportHandler getReportManager() {
        return reportManager;
    }

    EventStorage getEventStorage() {
        return eventStorage;
    }
}
