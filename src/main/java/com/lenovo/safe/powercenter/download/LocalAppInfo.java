/*
 * Collects the running app's own details for an upgrade query: its cache directory as the download
 * path, its package name, its installed version code and the SUS_CHANNEL manifest meta-data value,
 * plus fixed size and timeout limits. create fills a new instance step by step and returns null if
 * either package lookup fails, so callers must check for null before using the result.
 */
package com.lenovo.safe.powercenter.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

final class LocalAppInfo {
    public final long maxFileSize = 10000000L;
    public final int timeout = 1000;

    public String channelKey = null;
    public String downloadPath = null;
    public int versionCode = 0;
    public String packageName = null;

    LocalAppInfo() {
    }

    /**
     * A null context throws instead of returning null, so a null result always means a failed
     * package lookup.
     */
    public static LocalAppInfo create(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final LocalAppInfo aLocalAppInfo = new LocalAppInfo();

        final File cacheDir = context.getCacheDir();
        aLocalAppInfo.downloadPath = cacheDir.getAbsolutePath();

        aLocalAppInfo.packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(aLocalAppInfo.packageName, 0);
            aLocalAppInfo.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UpgradeManager", e.getMessage(), e);

            return null;
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    aLocalAppInfo.packageName, PackageManager.GET_META_DATA);
            // With no meta-data at all the key becomes the empty string; with meta-data that lacks
            // SUS_CHANNEL, Bundle.getString returns null, so channelKey can still be null.
            if (applicationInfo.metaData != null) {
                aLocalAppInfo.channelKey = applicationInfo.metaData.getString("SUS_CHANNEL");
            } else {
                aLocalAppInfo.channelKey = "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UpgradeManager", e.getMessage(), e);

            return null;
        }

        return aLocalAppInfo;
    }
}
