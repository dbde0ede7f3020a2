/*
 * Public entry point of an analytics SDK. A single eagerly created instance forwards every call to
 * the AnalyticsTrackerExecutor singleton. The tracking, setup, user id, listener and upload calls
 * catch any Exception and log it through TLog, so a failure inside tracking does not reach the
 * host app. Convenience overloads funnel into one core method each: page resume and pause into
 * their two-argument forms, and user id variants into setUserId(String, String). Deprecated
 * methods map older call shapes onto the current ones.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.message.OnMsgListener;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.ReaperAppManager;
import com.lenovo.lps.reaper.sdk.util.TLog;

public final class AnalyticsTracker {

    private final static String TAG = "AnalyticsTracker";
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking; the
     * instance holds no state of its own.
     */
    private final static AnalyticsTracker tracker = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return tracker;
    }

    /**
     * The catch also covers failures inside the executor's setup, so a bad context is logged
     * rather than thrown to the app.
     */
    public void initialize(Context context) {
        try {
            AnalyticsTrackerExecutor.getInstance().initialize(context);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when initialize.", e);
        }


    }

    public void smartInitialize(Context context) {


        try {
            AnalyticsTrackerExecutor.getInstance().smartInitialize(context);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when smartInitialize.", e);
        }

    }


    /**
     * Passes a null ParamMap, the same as calling the five-argument overload with null.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventLabel,
                           int eventValue) {
        try {
            AnalyticsTrackerExecutor.getInstance().trackEvent(eventCategory, eventAction,
                    eventLabel, eventValue, null);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackEvent.", e);
        }

    }

    public void trackEvent(String eventCategory, String eventAction, String eventLabel,
                           int eventValue, ParamMap paramMap) {
        try {
            AnalyticsTrackerExecutor.getInstance().trackEvent(eventCategory, eventAction,
                    eventLabel, eventValue, paramMap);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackEvent.", e);
        }

    }

    public void trackDomainDetectEvent(String domain) {
        try {
            if (domain == null || domain.length() == 0) {
                return;
            }

            String prex = "http://";
            int idx = domain.indexOf(prex);
            if (idx != -1) {
                domain = domain.substring(prex.length());
            }

            prex = "https://";
            idx = domain.indexOf(prex);
            if (idx != -1) {
                domain = domain.substring(prex.length());
            }
            AnalyticsTrackerExecutor.getInstance().trackNetworkDetectEvent(domain, Constants.NETWORK_DETECT_TYPE.Domain);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackDomainDetectEvent.", e);
        }

    }

    /**
     * Unlike the domain variant, the URI is forwarded unchanged, scheme included, and tagged as
     * Http.
     */
    public void trackHttpDetectEvent(String httpUri) {
        try {
            if (httpUri == null || httpUri.length() == 0) {
                return;
            }

            AnalyticsTrackerExecutor.getInstance().trackNetworkDetectEvent(httpUri,
                    Constants.NETWORK_DETECT_TYPE.Http);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackHttpDetectEvent.", e);
        }

    }

    /**
     * The activity name is the context's simple class name, so an activity class named
     * MainActivity is recorded as "MainActivity" with a null page.
     */
    public void trackResume(Context context) {
        trackPageResume(context.getClass().getSimpleName(), null);
    }

    public void trackPageResume(String activity) {
        trackPageResume(activity, null);
    }

    public void trackPageResume(String activity, String page) {
        try {
            AnalyticsTrackerExecutor.getInstance()
                    .trackResume(activity, page);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackPageResume.", e);
        }
    }

    /**
     * Uses the same simple class name as trackResume, so resume and pause for one activity carry
     * matching names.
     */
    public void trackPause(Context context) {
        trackPagePause(context.getClass().getSimpleName(), null);
    }

    public void trackPagePause(String activity) {
        trackPagePause(activity, null);
    }

    public void trackPagePause(String activity, String page) {
        try {
            AnalyticsTrackerExecutor.getInstance()
                    .trackPause(activity, page);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackPagePause.", e);
        }
    }

    public void trackUserAction(String userAction, String page) {

        try {
            AnalyticsTrackerExecutor.getInstance()
                    .trackUserAction(userAction, page);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackUserAction.", e);
        }
    }

    public void trackThrowable(Throwable t) {
        try {
            AnalyticsTrackerExecutor.getInstance()
                    .trackThrowable(t);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackThrowable.", e);
        }
    }

    public void trackInstalledApps(boolean isTrackSysApp) {
        try {
            AnalyticsTrackerExecutor.getInstance()
                    .trackInstalledApps(isTrackSysApp);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when trackInstalledApps.", e);
        }
    }


    /**
     * 跟踪用户反馈
     *
     * @param contents 用户输入的反馈信息
     */
    public void trackFeedback(String contents) {
        // Feedback is stored as an ordinary event with category "__FEEDBACK__", the text as the
        // action, no label and value 1.
        trackEvent("__FEEDBACK__", contents, null, 1);
    }

    /**
     * 设置user id和user id 类别
     *
     * @param userId   用户ID
     * @param userType 用户类别
     */
    public void setUserId(String userId, String userType) {

        try {
            AnalyticsTrackerExecutor.getInstance().setUserId(userId, userType);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when setUserId.", e);
        }
    }

    public void setUserId(long lenovoUserId) {

        // A value of -1 becomes a null user id, while any other value becomes its decimal string,
        // so 12345 is sent as "12345" with type "LenovoID".
        String str = (lenovoUserId == -1) ? null : Long.toString(lenovoUserId);
        setUserId(str, "LenovoID");

    }

    public void setOnMsgListener(OnMsgListener msgListener) {
        try {
            AnalyticsTrackerExecutor.getInstance().setOnMsgListener(msgListener);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when setOnMsgListener.", e);
        }
    }

    public void addUploadMsg(String head, String body) {
        try {
            AnalyticsTrackerExecutor.getInstance().addUploadMsg(head, body);
        } catch (Exception e) {
            TLog.e(TAG, "Exception when addUploadMsg.", e);
        }
    }

    public void disableReport() {
        // This call and the app setters below it have no try/catch, so any exception from the
        // executor reaches the caller.
        AnalyticsTrackerExecutor.getInstance().disableReport();
    }

    /**
     * 设置AppToken
     */
    public void setAppToken(String appToken) {

        AnalyticsTrackerExecutor.getInstance().setAppToken(appToken);
    }

    /**
     * 设置Channel
     */
    public void setAppChannel(String appChannel) {

        AnalyticsTrackerExecutor.getInstance().setAppChannel(appChannel);
    }

    /**
     * 设置AppVersionName和AppVersionCode
     */
    public void setAppVersion(String appVersionName, int appVersionCode) {
        // Two separate executor calls, with the name set before the code.
        setAppVersionName(appVersionName);
        setAppVersionCode(appVersionCode);
    }

    /**
     * 设置AppVersionName
     */
    public void setAppVersionName(String appVersionName) {

        AnalyticsTrackerExecutor.getInstance().setAppVersionName(appVersionName);
    }

    /**
     * 设置AppVersionCode
     */
    public void setAppVersionCode(int appVersionCode) {

        AnalyticsTrackerExecutor.getInstance().setAppVersionCode(appVersionCode);
    }


    /**
     * 兼容方法
     */
    @Deprecated
    public void setParam(int versionIndex, String versionName, String versionAlias) {
        AnalyticsTrackerExecutor.getInstance().setParam(versionIndex, versionName, versionAlias);
    }

    /**
     * 兼容方法，第三个参数不再使用
     */
    @Deprecated
    public synchronized void initialize(Context context, String appKey, int dispatchConfiguration) {
        // The third argument is ignored and the app key becomes the app token after
        // initialization. Because both legacy overloads are synchronized on the shared tracker,
        // two such initializations cannot interleave their steps.
        initialize(context);
        setAppToken(appKey);
    }

    /**
     * 兼容方法
     */
    @Deprecated
    public synchronized void initialize(Context context, String appKey, String channel) {
        // Same order as the overload above, with the channel set last.
        initialize(context);
        setAppToken(appKey);
        setAppChannel(channel);
    }

    @Deprecated
    public boolean isTrackerInitialized() {
        // Reads the initialization state from ReaperAppManager rather than from the executor.
        return ReaperAppManager.getInstance().isInitialized();
    }

    /**
     * 兼容方法
     */
    @Deprecated
    public void setUserId(String userId) {
        // The legacy one-argument form always uses the user type "LenovoID".
        setUserId(userId, "LenovoID");
    }


    @Deprecated
    public boolean needReport(String e, String a) {

        // Queries the server configuration with 0 as the third argument and returns its answer
        // unchanged.
        if (ServerConfigManager.getInstance().needReport(e, a, 0)) {
            return true;
        } else {

            return false;
        }
    }

    @Deprecated
    public void trackActivity(String page) {
        // A page view is recorded as an event with category "__PAGEVIEW__", the page as the
        // action, value 1 and no params, and it is forwarded without a catch.
        AnalyticsTrackerExecutor.getInstance().trackEvent("__PAGEVIEW__", page, null, 1, null);
    }

    @Deprecated
    public void trackUserAction(String userAction) {

    }

    /**
     * 兼容方法
     */

    @Deprecated
    public void dispatch() {

    }

    @Deprecated
    public void shutdown() {

    }


}
