package com.lenovo.safe.powercenter.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.safe.powercenter.buonly.cleanup.SettingUtils;
import com.lenovo.safe.powercenter.classicmode.assistor.PackageListLoader;
import com.lenovo.safe.powercenter.network.NetworkDbHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that pick which running, launcher-visible packages may be killed, and that kill them or
 * stop their services.
 */
public final class AppCleanTools {

    /**
     * Returns packages of non-foreground processes that have a launcher entry, minus a fixed
     * whitelist, classic launcher packages and input methods. Foreground means importance at or
     * below IMPORTANCE_FOREGROUND, since a lower number is more important.
     */
    public static Set<String> getClearablePackages(final Context context) {

        if (context == null)
            throw new IllegalArgumentException();

        final Set<String> clearPkgNameSet = new HashSet<String>();
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> runningProcesses = activityManager
                .getRunningAppProcesses();
        
        // These three lists are loaded once before the loop because each query goes to the package
        // manager or input method service. Membership tests on lists are linear per package.
        final List<String> classicLauncherAppList = PackageListLoader.getClassicLauncherPackages(context);
        final List<String> appsInLauncher = AppCleanTools.getLauncherPackages(context);
        final List<String> whitelist = new ArrayList<String>();

        // 加入白名单
        whitelist.add("com.lenovo.safecenter");
        whitelist.add("com.lenovo.safecenter.ww");
        whitelist.add("com.lenovo.safe.powercenter");
        whitelist.add("com.android.browser");

        // Input methods are excluded so the active keyboard is never killed by a cleanup.
        List<String> inputMethods = getInputMethodPackages(context);

        for (final RunningAppProcessInfo runningAppInfo : runningProcesses) {
            if (runningAppInfo.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // 跳过前台进程
                continue;
            }

            // A process can host several packages; each one is judged on its own, and the set
            // keeps each name once even when it shows up in several processes.
            if (runningAppInfo.pkgList != null
                    && runningAppInfo.pkgList.length > 0) {

                final int pkgCount = runningAppInfo.pkgList.length;
                for (int j = 0; j < pkgCount; j++) {
                    final String pkgName = runningAppInfo.pkgList[j];
                    // Packages without a launcher activity are left alone, so background system
                    // and helper processes are not collected here.
                    if (!appsInLauncher.contains(pkgName)) {
                        // 不属于launcher中的应用，则跳过
                        continue;
                    }

                    // 加入白名单
                    if (whitelist.contains(pkgName)) {
                        continue;
                    }
                    
                    if (classicLauncherAppList.contains(pkgName)) {
                        continue;
                    }
                    
                    if (inputMethods.contains(pkgName)) {
                        continue;
                    }

                    clearPkgNameSet.add(pkgName);
                }

            }
        }
        return clearPkgNameSet;
    }
    
    /**
     * Same selection as getClearablePackages, but the exclusions come from the caller's map of
     * package to flag value. Afterwards the result passes the system, top-package and network
     * filters, in that order. A null map just skips the map check.
     */
    public static Set<String> getClearablePackagesWithWhitelist(final Context context, Map<String, Integer> whiteList) {

        if (context == null)
            throw new IllegalArgumentException();

        final Set<String> clearPkgNameSet = new HashSet<String>();
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> runningProcesses = activityManager
                .getRunningAppProcesses();
        
        final List<String> appsInLauncher = AppCleanTools.getLauncherPackages(context);



        // Read once outside the loop so every package is judged under the same setting.
        final boolean isUserSafeCenter = AppWhiteListUtility.isWhiteListEnabled();
        for (final RunningAppProcessInfo runningAppInfo : runningProcesses) {
            if (runningAppInfo.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // 跳过前台进程
                continue;
            }

            if (runningAppInfo.pkgList != null
                    && runningAppInfo.pkgList.length > 0) {

                final int pkgCount = runningAppInfo.pkgList.length;
                for (int j = 0; j < pkgCount; j++) {
                    final String pkgName = runningAppInfo.pkgList[j];
                    if (!appsInLauncher.contains(pkgName)) {
                        // 不属于launcher中的应用，则跳过
                        continue;
                    }

                    // 加入白名单
                    if ("com.lenovo.safe.powercenter".equals(pkgName)) {
                    	continue;
                    }
                    
                    // For a safe-center user any whitelisted package is kept. Otherwise it is kept
                    // only when its stored flag value is enabled. whiteList.get is unboxed, so a
                    // null value under a present key throws.
                    if (whiteList != null && whiteList.containsKey(pkgName)) {
                    	if (isUserSafeCenter) {
                    		continue;
                    	} else if (AppWhiteListUtility.WhiteListState.isRestrictedState(whiteList.get(pkgName).intValue())) {
                    		continue;
                    	}
                    	
                    }

                    clearPkgNameSet.add(pkgName);
                }

            }
        }
        
        // 再过滤一次
        return filterNetworkPackages(filterCurrentPackage(filterSystemPackages(clearPkgNameSet, context), context), context);
    }
    
    
    /**
     * Keeps packages that are not system apps, including updated system apps. The counter only
     * numbers the log lines.
     */
    private static Set<String> filterSystemPackages(final Set<String> pkgs, Context mContext) {
    	final Set<String> filterlist = new HashSet<String>();
    	int i = 0;
    	for (final String aPkg : pkgs) {
    		if (!isSystemPackage(aPkg, mContext)) {
    			filterlist.add(aPkg);
    		} else {
    			AppLog.logToLogcat( TAG, "clear app->filter sys pkg name: [" + i + "] " + aPkg);
    		}
    		i = i + 1;
    	}
    	AppLog.logToLogcat( TAG, "clear app->filter result System : " + filterlist.toString());
    	return filterlist;
    }
    
    /**
     * Drops packages recorded by NetworkDbHelper. A new helper is made on every call.
     */
    private static Set<String> filterNetworkPackages(final Set<String> pkgs, Context mContext) {
    	final Set<String> filterlist = new HashSet<String>();
        final NetworkDbHelper dbController = new NetworkDbHelper(mContext);
        final ArrayList<String> netPkgs = dbController.loadProtectedPackages();

    	int i = 0;
    	for (final String aPkg : pkgs) {
    		if (!netPkgs.contains(aPkg)) {
    			filterlist.add(aPkg);
    		} else {
    			AppLog.logToLogcat( TAG, "clear app->filter not NETWORK pkg name: [" + i + "] " + aPkg);
    		}
    		i = i + 1;
    	}
    	AppLog.logToLogcat( TAG, "clear app->filter result NETWORK : " + filterlist.toString());
    	return filterlist;
    }

    
    
    /**
     * Drops the package reported as top, so the app the user is looking at survives. curpkg must
     * be non-null or equals throws.
     */
    private static Set<String> filterCurrentPackage(final Set<String> pkgs, Context mContext) {
    	final Set<String> filterlist = new HashSet<String>();
        final String curpkg = SettingUtils.getTopPackageName(mContext);
    	int i = 0;
    	for (final String aPkg : pkgs) {
    		if (!curpkg.equals(aPkg)) {
    			filterlist.add(aPkg);
    		} else {
    			AppLog.logToLogcat( TAG, "clear app->filter not current pkg name: [" + i + "] " + aPkg);
    		}
    		i = i + 1;
    	}
    	AppLog.logToLogcat( TAG, "clear app->filter result CURRENT : " + filterlist.toString());
    	return filterlist;
    }

    /**
     * returns a list of package names which are used as input method (IME) on
     * current device.
     * 
     * <p>
     * Detected by using android.view.inputmethod module.
     * </p>
     * 
     * @param context
     *            a instance of Context object
     * @return list of package names
     * @throws IllegalArgumentException
     *             if context is null
     */
    public static List<String> getInputMethodPackages(final Context context) {
        if (context == null)
            throw new IllegalArgumentException();

        final List<String> list = new ArrayList<String>();

        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();

        final int size = inputMethodInfoList.size();
        for (int i = 0; i < size; i++) {
            list.add(inputMethodInfoList.get(i).getPackageName());
        }

        return list;
    }

    /**
     * get a list of package names which declare an activity for the HOME
     * intent, excluding packages of com.lbe.security.
     * 
     * @param context
     *            a instance of Context object
     * @return list of package names if any app declared with intent
     *         HOME, possibly a empty list for not any HOME exists
     * @throws IllegalArgumentException
     *             if context is null
     */
    public static List<String> getHomeLauncherPackages(final Context context) {
        if (context == null)
            throw new IllegalArgumentException();

        final List<String> launcherApps = new ArrayList<String>();

        final Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(it, 0);

        for (final ResolveInfo f : list) {
            if (f.activityInfo.packageName.contains("com.lbe.security")) {
                continue;
            } else {
                launcherApps.add(f.activityInfo.packageName);
            }

        }

        return launcherApps;
    }

    /**
     * Remove running packages from the input list, and returns the rest items.
     * 
     * <p>
     * Check if an package exists in the package list of any running process.
     * </p>
     * 
     * @param context
     *            a instance of Context object
     * @param pkgList
     *            the package to be filtered
     * @return the packages not running
     * @throws IllegalArgumentException
     *             if either parameter is null
     */
    public static Set<String> removeRunningPackages(final Context context,
            final Set<String> pkgList) {
        if (context == null || pkgList == null)
            throw new IllegalArgumentException();

        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                .getRunningAppProcesses();

        Set<String> killedList = pkgList;

        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            String runningPkgList[] = process.pkgList;
            if (runningPkgList.length == 0)
                continue;

            for (String runningPkg : runningPkgList) {
                if (killedList.contains(runningPkg))
                    killedList.remove(runningPkg);
            }
        }

        return killedList;
    }

    /**
     * Get packages can be launched in launcher.
     * 
     * 
     * @param context
     *            a instance of Context object
     * @return a list of strings packages can be launched
     * @throws IllegalArgumentException
     *             if context is null
     */
    public static List<String> getLauncherPackages(final Context context) {
        if (context == null)
            throw new IllegalArgumentException();

        final List<String> appsInLauncher = new ArrayList<String>();

        final Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(it, 0);

        for (final ResolveInfo f : list) {
            appsInLauncher.add(f.activityInfo.packageName);
        }

        return appsInLauncher;

    }

    /**
     * test if an package exist in InputMethod list on device.
     * 
     * @param context
     *            a instance of Context object
     * @param pkg
     *            package to be tested
     * @return true if pkg exists, otherwise false
     * @throws IllegalArgumentException
     *             if either parameter is null
     */
    public static boolean isInputMethodPackage(final Context context,
            final String pkg) {
        if (context == null || TextUtils.isEmpty(pkg))
            throw new IllegalArgumentException();

        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = imm.getInputMethodList();

        boolean findResult = false;
        for (InputMethodInfo info : inputMethodInfoList) {
            if (info.getPackageName().equals(pkg)) {
                findResult = true;
                break;
            }
        }

        return findResult;
    }

    /**
     * test if an package one of HOME app registered on device.
     * 
     * @param context
     *            a instance of Context object
     * @param pkg
     *            package to be tested
     * @return true if pkg is a HOME app, otherwise false
     * @throws IllegalArgumentException
     *             if either parameter is null
     */
    public static boolean isHomePackage(final Context context, final String pkg) {
        if (context == null || TextUtils.isEmpty(pkg))
            throw new IllegalArgumentException();

        final Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(it, 0);

        boolean findResult = false;
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.equals(pkg)) {
                findResult = true;
                break;
            }
        }

        return findResult;
    }

    /**
     * A package that is not installed is logged and counted as non-system, so it is not filtered
     * out as a system app.
     */
    public static boolean isSystemPackage(final String pkg, Context mContext) {
        final PackageManager pm = mContext.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo != null
                && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    /**
     * kill background processes of the given package list.
     * 
     * <p>
     * To kill processes, the app requires KILL_BACKGROUND_PROCESSES permission.
     * </p>
     * 
     * @param context
     *            a instance of Context object
     * @param list
     *            a list of package names
     * @throws IllegalArgumentException
     *             if either parameter is null
     */
    public static void killBackgroundPackages(final Context context,
            final Set<String> list) {
        if (context == null || list == null)
            throw new IllegalArgumentException();

        final ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (final String element : list) {
            manager.killBackgroundProcesses(element);
        }
    }

    /**
     * stop running services belong to apk in the given list.
     * 
     * @param context
     *            a instance of Context object
     * @param list
     *            a list of package names
     * @throws IllegalArgumentException
     *             if either parameter is null
     */
    public static void stopPackageServices(final Context context,
            final Set<String> list) {

        if (context == null || list == null)
            throw new IllegalArgumentException();

        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        final int MAX_SERVICE_NUM = 100;
        final List<ActivityManager.RunningServiceInfo> services = am
                .getRunningServices(MAX_SERVICE_NUM);

        for (final String pkgName : list) {
            // Empty names are skipped here, unlike in killBackgroundPackages.
            if (TextUtils.isEmpty(pkgName))
                continue;

            for (ActivityManager.RunningServiceInfo service : services) {

                if (!service.service.getPackageName().equals(pkgName))
                    continue;

                // stop the service
                try {
                    final Intent it = new Intent();
                    it.setComponent(service.service);
                    context.stopService(it);
                } catch (SecurityException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        }
    }

    private final static String TAG = "AppCleanTools";

}
