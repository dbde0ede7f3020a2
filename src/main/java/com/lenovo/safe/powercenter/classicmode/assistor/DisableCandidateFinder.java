/*
 * Picks running packages to disable in classic mode. For each running process it scans the
 * process's packages against keep-lists (classic launcher apps, a fixed set of packages, installed
 * home launchers, input methods) and against disable criteria (named in an asset list, or
 * declaring any receiver or service). The result is a set, so a package seen in several processes
 * appears once.
 */
package com.lenovo.safe.powercenter.classicmode.assistor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.lenovo.safe.powercenter.util.AppCleanTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DisableCandidateFinder {
    private static Set<String> collectRunningCandidates(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final Set<String> pkgList = new HashSet<String>();
        final PackageManager pkgManager = context.getPackageManager();
        final ActivityManager acManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = acManager.getRunningAppProcesses();
        final List<String> appInClassicLauncher = PackageListLoader.getClassicLauncherPackages(context);
        // Packages that are never chosen; the capacity of 1 only sets the initial size, and the
        // list grows to hold all three.
        final List<String> getSystemMayCantDisable = new ArrayList<String>(1);
        getSystemMayCantDisable.add("com.android.browser");
        getSystemMayCantDisable.add("com.lenovo.safecenter");
        getSystemMayCantDisable.add("com.lenovo.safe.powercenter");
        final List<String> getInstalledLaunchers = AppCleanTools.getHomeLauncherPackages(context);
        final List<String> disabledAppList = PackageListLoader.readPackageListFromAssets(context, "app_disabled_in_classicmode_launcher");
        final List<String> inputMethods = AppCleanTools.getInputMethodPackages(context);
        
        // Each process's packages are scanned in order and the scan stops at the first decisive
        // one: a keep-listed package ends it, so later packages of that process are ignored, and a
        // package meeting the disable criteria is added and also ends it. Example: [ime, x] with
        // ime an input method adds nothing even if x has services; [y, x] with y plain and x
        // declaring a receiver adds x.
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            final String[] pkgs = info.pkgList;
            if (pkgs != null) {
                for (String pkg : pkgs) {
                    if (appInClassicLauncher.contains(pkg) 
                            || getSystemMayCantDisable.contains(pkg)
                            || getInstalledLaunchers.contains(pkg)
                            || inputMethods.contains(pkg)) {
                        break;
                    }
                    if (inputMethods.contains(pkg)) {
                    	break;
                    }
                    if (disabledAppList.contains(pkg)
                            || hasReceivers(pkgManager, pkg)
                            || hasServices(pkgManager, pkg)) {
                        pkgList.add(pkg);
                        break;
                    }
                }
            }
        }
        return pkgList;
    }
    
    /**
     * True only when the package declares at least one receiver; an unknown package gives false
     * rather than throwing.
     */
    private static boolean hasReceivers(PackageManager pkgManager, String pkgName) {
        PackageInfo pkgInfo = null;
        boolean success = false;
        try {
            pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
            ActivityInfo[] receiversInfos = pkgInfo.receivers;
            if (receiversInfos != null && receiversInfos.length > 0) {
                success = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // just ignore exceptions.
        }
        return success;
    }
    
    /**
     * Same as hasReceivers, but checks declared services.
     */
    private static boolean hasServices(PackageManager pkgManager, String pkgName) {
        PackageInfo pkgInfo = null;
        boolean success = false;
        try {
            pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
            ServiceInfo[] servicesList = pkgInfo.services;
            
            if (servicesList != null && servicesList.length > 0) {
                success = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // just ignore exceptions
        }
        return success;
    }
    
    /**
     * @throws IllegalArgumentException
     */
    public static Set<String> findDisablePackages(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        return collectRunningCandidates(context);
    }
}
