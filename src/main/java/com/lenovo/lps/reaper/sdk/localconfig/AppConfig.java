/*
 * Gathers the host application's version name and code from PackageManager, and its token and
 * channel from manifest meta-data under "lenovo:applicationToken" and "lenovo:channel". init()
 * fills the fields, and the setters then let callers override them with non-blank values. After a
 * successful init, and in each string setter, values pass through
 * AnalyticsTrackerUtils.replaceInvalidCharacter.
 */
package com.lenovo.lps.reaper.sdk.localconfig;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * application configuration.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";

    private String applicationToken;

    private String versionName;

    private int versionCode;

    private String channel;

    public AppConfig() {

    }

    /**
     * init this app config.
     * @param context Context
     */
    public void init(Context context) {
        // Any exception is logged and swallowed, for example a missing package, or no manifest
        // meta-data, which leaves metaData null. Fields assigned before the exception keep their
        // values, the rest stay null, and the sanitizing step is skipped.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            applicationToken = ai.metaData
                    .getString("lenovo:applicationToken");

            // Read with get rather than getString so a non-string meta-data value still works: a
            // numeric channel 100 becomes "100". A missing key gives the default "All".
            Object channel_tmp = ai.metaData.get("lenovo:channel");
            if (channel_tmp == null) {
                channel = "All";
            } else {
                channel = String.valueOf(channel_tmp);
            }
            replaceInvalidCharacter();
            if (TLog.isTestMode()) {
                TLog.i(TAG, versionName + "; " + versionCode + "; " + applicationToken + "; "
                        + channel);
            }
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Turns null into an empty string, so after a successful init the three string getters do not
     * return null.
     */
    private void replaceInvalidCharacter() {
        channel = (channel == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(channel));
        versionName = (versionName == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(versionName));
        applicationToken = (applicationToken == null ? ""
                : AnalyticsTrackerUtils.replaceInvalidCharacter(applicationToken));
    }

    /**
     * @return versionName
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * @return versionCode
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * @return applicationToken
     */
    public String getApplicationToken() {
        return applicationToken;
    }

    /**
     * @return channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @param appToken applicationToken
     */
    public void setAppToken(String appToken) {
        // A null or blank argument such as "  " is ignored and the current token stays;
        // setVersionName and setChannel follow the same rule.
        if (appToken == null || appToken.trim().length() == 0) {
            return;
        }
        this.applicationToken = AnalyticsTrackerUtils.replaceInvalidCharacter(appToken);
    }

    /**
     * @param versionName versionName
     */
    public void setVersionName(String versionName) {
        if (versionName == null || versionName.trim().length() == 0) {
            return;
        }
        this.versionName = AnalyticsTrackerUtils.replaceInvalidCharacter(versionName);
    }

    /**
     * @param versionCode  the apk version code
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * @param channel channel
     */
    public void setChannel(String channel) {
        if (channel == null || channel.trim().length() == 0) {
            return;
        }
        this.channel = AnalyticsTrackerUtils.replaceInvalidCharacter(channel);
    }

}
