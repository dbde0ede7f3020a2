package com.lenovo.lps.reaper.sdk.util;

import android.app.Activity;
import android.os.SystemClock;

import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the app's tracked activities, the first of them, whether the SDK was set up, and the
 * session and page-view records (times in SystemClock.elapsedRealtime()).
 */
public final class ReaperAppManager {

    /**
     * One instance for the whole process, created when the class loads.
     */
    private static final ReaperAppManager appManager = new ReaperAppManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    private final Map<String, Long> pageViewTimeMap = new HashMap<String, Long>();

    private Activity firstActivity;

    private boolean initialized;

    private long lastPauseMills;

    private long lastAddSessionMills;

    private int activitySeqNumber;

    private int userActionSeqNumber;

    private ReaperAppManager() {
    }

    public static ReaperAppManager getInstance() {
        return appManager;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void recordInitialize() {
        initialized = true;
    }

    public Activity getFirstActivity() {
        return firstActivity;
    }

    public void setFirstActivity(Activity activity) {
        firstActivity = activity;
    }

    /**
     * Only add and remove take the lock. The other fields are read and written without it.
     */
    public synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * A new visit is due when the app was paused after the last one was added and stayed away
     * for the server's add-session interval.
     */
    public boolean isTimeForAddSessionVisits() {
        // Example: last visit added at 40000 ms, paused at 100000 ms, interval 30000 ms; a visit
        // is due from 130000 ms on. Before any pause, lastPauseMills is 0 and not greater than
        // lastAddSessionMills, so nothing is due.
        return lastPauseMills > lastAddSessionMills
                && SystemClock.elapsedRealtime() - lastPauseMills
                        >= ServerConfigManager.getInstance().getAddSessionIntervalMills();
    }

    public void recordAddSessionVisits() {
        lastAddSessionMills = SystemClock.elapsedRealtime();
    }

    /**
     * Stores the resume time of the page and advances the page sequence number.
     */
    public void recordResume(String activityName) {
        // A later resume of the same name replaces its earlier time, so the map keeps one entry
        // per name.
        pageViewTimeMap.put(activityName, SystemClock.elapsedRealtime());
        activitySeqNumber++;
    }

    public void recordPause() {
        lastPauseMills = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the live map, so changes made through it change the stored times.
     */
    public Map<String, Long> getPageViewTimeMap() {
        return pageViewTimeMap;
    }

    public int getCurrentActivitySeqNumber() {
        return activitySeqNumber;
    }

    public int getCurrentUserActionSeqNumber() {
        return userActionSeqNumber;
    }

    public void addCurrentUserActionSeqNumber() {
        userActionSeqNumber++;
    }
}
