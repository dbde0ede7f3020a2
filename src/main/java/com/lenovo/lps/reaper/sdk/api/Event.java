/*
 * Models one analytics event and carries it between creation, storage and output. New events come
 * from the short constructor, which stamps the current time. Events reloaded from storage come
 * from the long constructor, which restores id, session, visit and network data and zeroes the
 * three session timestamps unless the server config asks for session time. check() decides whether
 * an event is reported at all, toString() builds a string from the fields with the string fields
 * passed through AnalyticsTrackerUtils.encode, and printLog() dumps the fields in test mode only.
 * Custom parameters live in an optional ParamMap, and the accessors turn a missing map into empty
 * strings.
 */
package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.Date;

/**
 * User Event.
 * <ol>
 * <li>An event has a category, an action, an optional label and a numeric value.</li>
 * <li>Page views use the category "__PAGEVIEW__".</li>
 * <li>An event may carry up to five custom parameters.</li>
 * <li>Events read back from storage keep their stored session timestamps only
 * when the server config asks for session time.</li>
 * </ol>
 */
public final class Event {
    private static final String TAG = "Event";

    private static final String FORMAT = ""; 

    /**
     * Storage id; only the long constructor sets it, so it is 0 for an event built by the short
     * one, as are sessionId, randomVal and visits.
     */
    private long id;
    private int sessionId;
    private String account;
    private int randomVal;
    private int visits;

    private String category;
    private String action;
    private String label;
    private int value;
    private String userId;
    private String userIdClass;

    private int networkStatus;
    private int netSubType;

    /**
     * Only the long constructor sets the three session timestamps, and it leaves them 0 whenever
     * ServerConfigManager.needSessionTime() returns false.
     */
    private long sessionTimeFirst;
    private long sessionTimePre;
    private long sessionTimeCur;
    private long eventTime;
    private Constants.StorageQueue.Priority prio;

    /**
     * May be null; isParamEmpty, getParamName and getParamValue treat null like a map with no
     * parameters.
     */
    private ParamMap param;

    /**
     * Builds a new event stamped with the time it is created. label and userIdClass are kept
     * exactly as passed, including null, while the long constructor turns a null in either into an
     * empty string.
     */
    public Event(String account, String category, String action, String
                 label, int value,
                 String userId, String userIdClass,
                 Constants.StorageQueue.Priority prio, ParamMap param) {
        this.account = account;
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.prio = prio;
        this.param = param;
        this.userId = userId;
        this.userIdClass = userIdClass;
        this.eventTime = System.currentTimeMillis();
    }

    public Event(long id, int sessionId, String account, int randomVal,
                 long timestampFirst, long timestampPre, long timestampCur, long timestampEvent,
                 int visits,
                 String category, String action, String label,
                 int value, int networkStauts, int netSubType,
                 String userId, String userIdClass, Constants.StorageQueue.Priority prio, ParamMap param) {
        // The server config is read once, at construction, so a reloaded event keeps or drops its
        // session timestamps by the config in force when it was read back.
        boolean shouldHaveSessionTime = ServerConfigManager.getInstance()
                .needSessionTime();
        this.id = id;
        this.sessionId = sessionId;
        this.account = account;
        this.randomVal = randomVal;
        this.visits = visits;
        this.category = category;
        this.action = action;
        // A null label or userIdClass from storage becomes an empty string, so reloaded events
        // return non-null values for both.
        this.label = (label == null ? "" : label);
        this.value = value;
        this.networkStatus = networkStauts;
        this.netSubType = netSubType;
        this.userId = userId;
        this.userIdClass = (userIdClass == null ? "" : userIdClass);
        this.networkStatus = networkStauts;
        // Example: with needSessionTime() false, a stored timestampFirst of 1500 gives
        // sessionTimeFirst 0; with it true the 1500 is kept. The previous and current timestamps
        // follow the same rule.
        this.sessionTimeFirst = (!shouldHaveSessionTime
                                 ? 0 : timestampFirst);
        this.sessionTimePre = (!shouldHaveSessionTime
                               ? 0 : timestampPre);
        this.sessionTimeCur = (!shouldHaveSessionTime
                               ? 0 : timestampCur);
        // The stored event time is kept rather than the current time, so a reloaded event still
        // reports when it first happened.
        this.eventTime = timestampEvent;
        this.prio = prio;
        this.param = param;
    }

    @Override
    public String toString() {
        // Arguments follow a fixed order: random value, page-view value, event time, network
        // status, encoded user id class and user id, encoded category, action and label, value,
        // name and value for parameter slots 1 to 5, then session id, visits and the three session
        // timestamps. The second argument is the value only for category "__PAGEVIEW__": a page
        // view with value 7 passes 7 twice, while a "click" event with value 7 passes 0 then 7.
        // getCategory().equals needs a non-null category, which check() requires.
        return String.format(
                   FORMAT,
                   this.getRandomVal(),
                   (this.getCategory().equals("__PAGEVIEW__")
                    ? this.getValue() : 0),
                   getTimestampEvent(),
                   this.getNetworkStatus(),
                   AnalyticsTrackerUtils.encode(this.getUserIdClass()),
                   AnalyticsTrackerUtils.encode(this.getUserId()),
                   AnalyticsTrackerUtils.encode(this.getCategory()),
                   AnalyticsTrackerUtils.encode(this.getAction()),
                   AnalyticsTrackerUtils.encode(this.getLabel()),
                   this.getValue(),
                   AnalyticsTrackerUtils.encode(getParamName(1)),
                   AnalyticsTrackerUtils.encode(getParamValue(1)),
                   AnalyticsTrackerUtils.encode(getParamName(2)),
                   AnalyticsTrackerUtils.encode(getParamValue(2)),
                   AnalyticsTrackerUtils.encode(getParamName(3)),
                   AnalyticsTrackerUtils.encode(getParamValue(3)),
                   AnalyticsTrackerUtils.encode(getParamName(4)),
                   AnalyticsTrackerUtils.encode(getParamValue(4)),
                   AnalyticsTrackerUtils.encode(getParamName(5)),
                   AnalyticsTrackerUtils.encode(getParamValue(5)),
                   // session
                   (this.getSessionId()),
                   (this.getVisits()),
                   (getTimestampFirst()),
                   (getTimestampPre()),
                   (getTimestampCur())
               );
    }

    // --------------------- print log ---------------------
    public void printLog() {
        // Nothing is built or logged outside test mode, so in normal runs this costs only the mode
        // check.
        if (TLog.isTestMode()) {
            StringBuilder strBuff = new StringBuilder(200);
            strBuff.append(FORMAT).append(this.id).append(" Priority:")
            .append(this.prio.toString()).append(" Random:")
            .append(this.randomVal).append(" UserIdClass:")
            .append(this.userIdClass).append(" UserId:")
            .append(this.userId).append(" SessionID:").append(this.sessionId)
            .append(" Visits:").append(this.visits)
            .append(" Category:").append(this.category)
            .append(" Action:").append(this.action).append(" Label:")
            .append(this.label).append(" Value:").append(this.value).append(" NetworkStatus:")
            .append(this.networkStatus).append(" TimestampEvent:")
            .append(new Date(this.eventTime).toLocaleString()).append(" SessionFirst:")
            .append(this.sessionTimeFirst)
            .append(" SessionPre:").append(this.sessionTimePre).append(" SessionCur:")
            .append(this.sessionTimeCur);
            TLog.v(TAG, strBuff.toString());
            // Each parameter gets its own log line, numbered 1 to 5 like ParamMap's slots; slots
            // with an empty name are skipped.
            if (!isParamEmpty()) {
                for (int i = 1; i < 6; i++) {
                    if (getParamName(i).length() > 0) {
                        TLog.d("SendingEvent", FORMAT + this.id + " Event Param:  [Index]" + i
                               + " [Name]" + getParamName(i) + " [Value]" + getParamValue(i));
                    }
                }
            }
            TLog.v(TAG, FORMAT);
        }
    }

    /**
     * True when no ParamMap is attached, or when none of its five slots has a non-empty name; a
     * slot holding only a value counts as empty.
     */
    public boolean isParamEmpty() {
        if (this.param == null) {
            return true;
        }
        return this.param.isEmpty();
    }

    public Constants.StorageQueue.Priority getPriority() {
        return this.prio;
    }

    public long getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getAccount() {
        return account;
    }

    public int getRandomVal() {
        return randomVal;
    }

    public long getTimestampFirst() {
        return sessionTimeFirst;
    }

    public long getTimestampPre() {
        return sessionTimePre;
    }

    public long getTimestampCur() {
        return sessionTimeCur;
    }

    public int getVisits() {
        return visits;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    public int getNetSubType() {
        return netSubType;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserIdClass() {
        return this.userIdClass;
    }

    public long getTimestampEvent() {
        return eventTime;
    }

    /**
     * Index runs from 1 to 5; outside that range ParamMap returns an empty string, as it does for
     * an unset slot.
     */
    public String getParamName(int index) {
        if (this.param == null) {
            return "";
        }

        return this.param.getName(index);
    }

    public String getParamValue(int index) {
        if (this.param == null) {
            return "";
        }

        return this.param.getValue(index);
    }

    /**
     * Returns true only when category and action are both non-empty and the server config's
     * needReport(category, action, value) accepts the event. Otherwise it logs the first rule
     * broken (the skip notice only in test mode) and returns false.
     */
    public boolean check() {
        if ((category == null) || (category.length() == 0)) {
            TLog.e(TAG, "categoty of event should not be null or empty.");
        } else if ((action == null) || (action.length() == 0)) {
            TLog.e(TAG, "action of event should not be null or empty.");
        } else {
            // check if this event should be reported according to the server config.
            if (!ServerConfigManager.getInstance().needReport(category, action, value)) {
                if (TLog.isTestMode()) {
                    TLog.i(TAG, "the Event is NO need send. Category: " + category
                           + " Action: " + action + "Value: " + value);
                }
            } else {
                // we report the event!
                return true;
            }
        }
        return false;
    }
}
