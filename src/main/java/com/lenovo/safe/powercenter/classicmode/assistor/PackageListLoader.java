/*
 * Reads package-name lists from text assets, one entry per line, and uses them to narrow candidate
 * sets. readPackageListFromAssets is the shared reader; filterDisablablePackages and
 * getClassicLauncherPackages build on it, and isAppDisabled checks the current enabled state
 * through PackageManager.
 */
package com.lenovo.safe.powercenter.classicmode.assistor;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class PackageListLoader {
    /**
     * @throws IllegalArgumentException
     */
    public static List<String> filterDisablablePackages(Context context, Set<String> packages) {
        // An empty set is rejected with IllegalArgumentException, so callers must check size
        // first. A package is kept only when it is on neither exclusion list and is not already
        // disabled.
        if (context == null || packages == null || packages.size() <= 0) {
            throw new IllegalArgumentException();
        }
        final List<String> systemCantDisabledList = readPackageListFromAssets(context, "app_ignored");
        final List<String> systemNotDisableList = readPackageListFromAssets(context, "app_not_disable");
        final List<String> appList = new ArrayList<String>();
        for (String pkgName : packages) {
            if (!systemCantDisabledList.contains(pkgName)
                    && !systemNotDisableList.contains(pkgName)
                    && !isAppDisabled(context, pkgName)) {
                appList.add(pkgName);
            }
        }
        return appList;
    }
    
    /**
     * Each line is trimmed and kept, blank lines included as empty strings; any IOException, while
     * opening or mid-read, discards the partial list and returns an empty one, so a missing asset
     * reads as an empty list.
     */
    public static List<String> readPackageListFromAssets(Context context, String filePath) {
        BufferedReader resource = null;
        List<String> pkgList = new ArrayList<String>();
        try {
            resource = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filePath)));
            for (;;) {
                String pkg = resource.readLine();
                if (pkg == null) {
                    break;
                } else {
                    pkgList.add(pkg.trim());
                }
            }
        } catch (IOException e) {
            pkgList = new ArrayList<String>(0);
        } finally {
            if (resource != null) {
                try {
                    resource.close();
                } catch (IOException e) {
                    // ignore exception    
                }
            }
        }
        return pkgList;
    }

    /**
     * @throws IllegalArgumentException
     */
    public static List<String> getClassicLauncherPackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // Each entry has the form "package:...", only the package part is kept.
        final List<String> infoList = readPackageListFromAssets(context, "app_in_classicmode_lancher");
        final List<String> pkgList = new ArrayList<String>(infoList.size());
        int index = -1;
        String pkgName = null;
        for (String info : infoList) {
            // Only text before the first colon is kept, and only when it is non-empty: "com.a:x"
            // yields "com.a", while ":x" or a line with no colon is skipped.
            index = info.indexOf(":");
            if (index > 0) {
                pkgName = info.substring(0, index);
                pkgList.add(pkgName);
            }
        }
        return pkgList;
    }

    /**
     * @throws IllegalArgumentException
     */
    public static boolean isAppDisabled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            throw new IllegalArgumentException();
        }
        // getApplicationEnabledSetting throws IllegalArgumentException for an unknown package; it
        // is caught, so such a package counts as not disabled.
        try {
        	int state =
        			context.getPackageManager().getApplicationEnabledSetting(pkg);
        	// 2 and 3 are PackageManager.COMPONENT_ENABLED_STATE_DISABLED and
        	// COMPONENT_ENABLED_STATE_DISABLED_USER; default or enabled states give false.
        	if(state == 2 || state == 3)
        		return true;
        } catch (IllegalArgumentException e) {
        }
        return false;
    }
}
