/*
 * Keeps a per-package integer state map in the wakelockListPrefs preferences file. The map is
 * seeded from the bundled whitelist_default.xml asset, and the list can instead be read and
 * written through an external content provider. checkWhiteListVersion fills the map on first use,
 * or merges newly added default packages when the asset's version code rises. syncDefaultWhiteList
 * runs once and demotes state-1 entries that are not in the defaults. The static whiteListEnabled
 * flag chooses between provider and preferences: it starts false, refreshWhiteListFlag sets it,
 * and loadWhiteListMap clears it after a failed provider query. WhiteListState groups the integer
 * states 0 to 3 that the methods read and write.
 */
package com.lenovo.safe.powercenter.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.buonly.cleanup.Flags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AppWhiteListUtility {
    
    /**
     * Starts false on each class load, so the provider path stays off until refreshWhiteListFlag
     * confirms both provider URIs resolve; loadWhiteListMap sets it back to false when a provider
     * query yields null.
     */
    private static boolean whiteListEnabled = false;
    
    /**
     * One-time pass over the stored map, guarded by the whiteListDownward flag in a separate
     * versionInfoPrefs file, that keeps state 1 only for packages in the asset's default list.
     */
    public static void syncDefaultWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        SharedPreferences versionPref = context.getSharedPreferences(
                "versionInfoPrefs", Context.MODE_PRIVATE);
        boolean whiteListDownward = versionPref.getBoolean("whiteListDownward", false);
        if (!whiteListDownward) {
            SharedPreferences whitelistPref = context.getSharedPreferences(
                    "wakelockListPrefs", Context.MODE_PRIVATE);
            List<String> defaultWhiteList = loadDefaultWhiteList(context);
            // getAll also returns the whiteListVersionCode entry, because it lives in the same
            // file; it is visited like any package entry.
            Map<String, Integer> allItems = (Map<String, Integer>) whitelistPref.getAll();
            SharedPreferences.Editor whiteListEditor = whitelistPref.edit();
            for (Map.Entry<String, Integer> item : allItems.entrySet()) {
                String pkgName = item.getKey();
                int state = item.getValue();
                // If the asset could not be read, loadDefaultWhiteList returns an empty list, so
                // every state-1 entry takes the else branch.
                if (defaultWhiteList.contains(pkgName)) {
                    // Only state-1 entries are rewritten; for example {a=1, b=1, c=0} with
                    // defaults [a] becomes {a=1, b=2, c=0}.
                    if (state == 1) {
                        whiteListEditor.putInt(pkgName, 1);
                    }
                } else {
                    // entries outside the default list lose their white-list state
                    if (state == 1) {
                        whiteListEditor.putInt(pkgName, 2);
                    }
                }
            }
            
            boolean done = whiteListEditor.commit();
            // The done flag is written only after the map commit succeeds, so a failed commit lets
            // the next call run the whole pass again.
            if (done) {
                versionPref.edit().putBoolean("whiteListDownward", true).commit();
            }
        }
    }
    
    /**
     * In provider mode this returns queryProviderWhiteList's result unchanged, which is null when
     * no client is found or the query throws; unlike loadWhiteListMap, there is no fallback to
     * preferences.
     */
    public static Map<String, Integer> getWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Integer> whiteList = null;
        if (!Flags.PROVIDER_WHITELIST_DISABLED && whiteListEnabled) {
            whiteList = AppWhiteListUtility.queryProviderWhiteList(context);
            AppLog.logToLogcat("AppWhiteListUtility", 
                    "getSafeWhiteList app clear whitelist is: " + whiteList);
        } else {
            SharedPreferences whiteListPrefs = context.getSharedPreferences(
                    "wakelockListPrefs", Context.MODE_PRIVATE);
            whiteList = (Map<String, Integer>) whiteListPrefs.getAll();
            
            AppLog.logToLogcat("AppWhiteListUtility", 
                    "normal app clear whitelist is: " + whiteList);
        }
        return whiteList;
    }
    
    public static void refreshWhiteListFlag(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        // Must run before getWhiteList, loadWhiteListMap or isWhiteListEnabled can take the
        // provider path.
        whiteListEnabled = isWhiteListProviderAvailable(context);
    }
    
    /**
     * Reads the versionCode attribute of the first VersionInfo element in the default asset,
     * returning -1 when there is no such element or on any parse or number error.
     */
    private static int getDefaultVersionCode(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        InputStream is = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        int versionCode = -1;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            is = context.getResources().getAssets().open("whitelist_default.xml");
            Document document = db.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("VersionInfo");
            final int size = nodeList.getLength();
            String versionStr = null;
            for (int i = 0; i < size; i++) {
                final Element itemEl = (Element)nodeList.item(i);
                if (itemEl != null) {
                    versionStr = itemEl.getAttribute("versionCode");
                    // A missing attribute comes back as an empty string, so Integer.valueOf
                    // throws, the catch logs it, and versionCode stays -1.
                    versionCode = Integer.valueOf(versionStr);
                    break;
                }
            }
            
        } catch (Exception e) {
            Log.e("AppWhiteListUtility", e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("AppWhiteListUtility", e.getMessage());
                }
            }
        }

        return versionCode;
    }
    
    /**
     * Returns every Item element's name attribute in document order, duplicates included; any
     * failure while opening or parsing yields an empty list.
     */
    private static List<String> loadDefaultWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        List<String> whiteList = new ArrayList<String>();

        InputStream is = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            is = context.getResources().getAssets().open("whitelist_default.xml");
            Document document = db.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("Item");
            final int size = nodeList.getLength();
            String name = null;
            for (int i = 0; i < size; i++) {
                final Element itemEl = (Element)nodeList.item(i);
                if (itemEl != null) {
                    // An Item without a name attribute adds an empty string to the list.
                    name = itemEl.getAttribute("name");
                    
                    whiteList.add(name);
                }
            }
        } catch (Exception e) {
            Log.e("AppWhiteListUtility", e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("AppWhiteListUtility", e.getMessage());
                }
            }
        }
        
        return whiteList;
    }

    /**
     * Merges the default list into an existing map: only packages without any entry are added with
     * state 1, so states already stored, including ones the user changed, are kept.
     */
    private static void forceUpdateWhiteList(Context context, int version) {
        SharedPreferences whitelistPrefs = context.getSharedPreferences(
                "wakelockListPrefs", Context.MODE_PRIVATE);
        Map<String, Integer> cachedWhiteList = 
                (Map<String, Integer>) whitelistPrefs.getAll();
        SharedPreferences.Editor editor = whitelistPrefs.edit();
        
        List<String> defWhiteList = loadDefaultWhiteList(context);
        
        for (String pkgName : defWhiteList) {
            if (!cachedWhiteList.containsKey(pkgName)) {
                editor.putInt(pkgName, 1);
            }
        }
        
        // New entries and the new version code go out in a single commit.
        editor.putInt("whiteListVersionCode", version).commit();
        AppLog.logToLogcat("AppWhiteListUtility", "forceUpdateWhiteList init");
    }

    /**
     * Chooses between first-time seeding and a version upgrade of the stored map.
     */
    public static void checkWhiteListVersion(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences whiteListPrefs = context.getSharedPreferences(
                "wakelockListPrefs", Context.MODE_PRIVATE);
        Map<String, ?> whiteList = whiteListPrefs.getAll();
        // initWhiteList always writes whiteListVersionCode, so once its commit succeeds the file
        // is non-empty and later calls take this branch.
        if (whiteList.size() > 0) {
            int preVersion = whiteListPrefs.getInt("whiteListVersionCode", 0);
            int currentVersion = getDefaultVersionCode(context);
            // The upgrade runs only when the asset's version is strictly higher: stored 3 and
            // asset 4 merges; an unreadable asset gives -1, which does not trigger it for any
            // stored version of 0 or more.
            if (currentVersion > preVersion) {
                forceUpdateWhiteList(context, currentVersion);
            }
        } else {
            initWhiteList(context);
        }
    }

    /**
     * Seeds an empty map: default packages get state 1, then home launchers and input methods not
     * among the defaults get state 2, plus the asset's version code, all in one commit.
     */
    private static void initWhiteList(Context context) {
        
        List<String> launcherApps = AppCleanTools.getHomeLauncherPackages(context);
        List<String> inputMethods = AppCleanTools.getInputMethodPackages(context);
        List<String> defWhiteList = loadDefaultWhiteList(context);
        SharedPreferences whitelistPrefs = context.getSharedPreferences(
                "wakelockListPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = whitelistPrefs.edit();
        
        for (String packageName : defWhiteList) {
            editor.putInt(packageName, 1);
        }
        for (String pkgName : launcherApps) {
            // The contains checks stop launcher or input-method packages from overwriting a
            // default package's state 1 with 2.
            if(!defWhiteList.contains(pkgName)) {
                editor.putInt(pkgName, 2);
            }
        }
        for (String pkgName : inputMethods) {
            if(!defWhiteList.contains(pkgName)) {
                editor.putInt(pkgName, 2);
            }
        }
        // An unreadable asset stores -1 here, so any later readable asset with a version of 0 or
        // more triggers forceUpdateWhiteList.
        int currentVersion = getDefaultVersionCode(context);
        editor.putInt("whiteListVersionCode", currentVersion).commit();
        AppLog.logToLogcat("AppWhiteListUtility", "initWhiteList init");
    }
    
    /**
     * Ignores the stored map; only input-method and home-launcher checks decide, in that order.
     */
    public static boolean isPackageWhiteListed(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        if (AppCleanTools.isInputMethodPackage(context, pkgName)) return true;
        if (AppCleanTools.isHomePackage(context, pkgName)) return true;
        return false;
    }
    
    /**
     * Returns true only when the package has a stored entry whose state is neither 0 nor 1, such
     * as 2 or 3; a package with no entry gives false.
     */
    public static boolean isPrefWhiteListed(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            throw new IllegalArgumentException();
        }
        SharedPreferences prefs = context.getSharedPreferences("wakelockListPrefs", 
                Context.MODE_PRIVATE);
        if (prefs.contains(pkgName)) {
            // The default 2 is never used here, because contains has already confirmed the key
            // exists.
            int state = prefs.getInt(pkgName, 2);
            if (!WhiteListState.isWhiteListedState(state)) return true;
        }
        return false;
    }
    
    /**
     * Uses the same condition as the provider branches of getWhiteList and loadWhiteListMap.
     */
    public static boolean isWhiteListEnabled() {
        if (!Flags.PROVIDER_WHITELIST_DISABLED && whiteListEnabled) {
            return true;
        }

        return false;
    }

    /**
     * Prefers the provider map when enabled, and otherwise or on a null result falls back to the
     * full preferences map.
     */
    public static Map<String, Integer> loadWhiteListMap(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Integer> whiteList = null;
        if (!Flags.PROVIDER_WHITELIST_DISABLED && whiteListEnabled) {
            whiteList = AppWhiteListUtility.queryProviderWhiteList(context);
        }
        // A null result disables provider mode until refreshWhiteListFlag runs again; an empty but
        // non-null provider map is returned as is.
        if (null == whiteList ) {
            whiteListEnabled = false;
            SharedPreferences whitelistPref = context.getSharedPreferences(
                    "wakelockListPrefs", Context.MODE_PRIVATE);
            whiteList = (Map<String, Integer>) whitelistPref.getAll();
        }
        return whiteList;
    }

    /**
     * Sends the state value to the provider's update URI, passing pkgNames as the selection
     * arguments; false means no client, a RemoteException, or too few rows updated.
     */
    public static boolean updateWhiteListProvider(Context context, String[] pkgNames, int isWhiteList) {
        if (context == null || pkgNames == null || pkgNames.length == 0) {
            throw new IllegalArgumentException();
        }
        boolean ret = false;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp");
        ContentProviderClient client = resolver.acquireContentProviderClient(uri);
        if (null != client) {
            ContentValues values = new ContentValues();
            values.put("state", isWhiteList);
            try {
                int count = client.update(uri, values, "pkgName =?", pkgNames);
                // Success needs at least one updated row per name, for example 3 names with a
                // count of 2 returns false.
                if (count >= pkgNames.length) {
                    ret = true;
                }
            } catch (RemoteException e) {
                AppLog.info("AppWhiteListUtility", e.getMessage());
            } finally {
                client.release();
            }
        }
        return ret;
    }

    /**
     * Applies state 0 or 1 to the given packages in one commit, treating a missing entry as state
     * 2; any other state writes nothing and returns false.
     */
    public static boolean setWhiteListState(Context context, String[] pkgNames, int state) {
        if (context == null || pkgNames == null || pkgNames.length == 0) {
            throw new IllegalArgumentException();
        }
        boolean ret = false;
        SharedPreferences prefs = context.getSharedPreferences(
                "wakelockListPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        switch (state) {
            case 0:
                for (String pkgName : pkgNames) {
                    // State 0 turns entries at 0 or 1 into 0 and removes every other entry,
                    // including ones at 2 or 3 or absent.
                    int prefState = prefs.getInt(pkgName, 2);
                    if (WhiteListState.isWhiteListedState(prefState)) {
                        editor.putInt(pkgName, 0);
                    } else {
                        editor.remove(pkgName);
                    }
                }
                ret = editor.commit();
                break;
            case 1:
                for (String pkgName : pkgNames) {
                    // State 1 sets entries at 0 or 1 to 1 and everything else to 2, so an absent
                    // package is stored as 2, not 1.
                    int prefState = prefs.getInt(pkgName, 2);
                    if (WhiteListState.isWhiteListedState(prefState)) {
                        editor.putInt(pkgName, 1);
                    } else {
                        editor.putInt(pkgName, 2);
                    }
                }
                ret = editor.commit();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Returns null when no provider client is found or the query throws a RemoteException, an
     * empty map when the cursor is null, and otherwise one key per distinct pkgName row.
     */
    private static Map<String, Integer> queryProviderWhiteList(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        Map<String, Integer> map = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps");
        ContentProviderClient client = resolver.acquireContentProviderClient(uri);
        if (null != client) {
            Cursor cursor = null;
            try {
                cursor = client.query(uri, null, null, null, null);
                // This early return still runs the finally block, so the client is released.
                if (cursor == null) return new HashMap<String, Integer>(0);
                map = new HashMap<String, Integer>();
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(cursor.getColumnIndex("pkgName"));
                    // packages reported by the provider are stored with state 3
                    map.put(pkgName, 3);
                }
            } catch (RemoteException e) {
                AppLog.info("AppWhiteListUtility", e.getMessage());
                map = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                client.release();
            }
        }
        return map;
    }
    
    /**
     * Provider mode needs both the query and the update URI to resolve; each client is acquired
     * only to test for it and is then released.
     */
    private static boolean isWhiteListProviderAvailable(Context context) {
        if (context == null) throw new IllegalArgumentException();
        
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = null;
        try {
            client = resolver.acquireContentProviderClient(Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/queryWhitelistApps"));
            if (client == null) {
                return false;
            }
            client.release();
            // Clearing the reference after release keeps the finally block from releasing the
            // first client again if the second acquire returns null.
            client = null;
            
            client = resolver.acquireContentProviderClient(Uri.parse("content://com.lenovo.performancecenter.provider.querywhitelist/updateWhitelistApp"));
            if (client == null) {
                return false;
            } else {
                return true;
            }
        } finally {
            if (client != null) {
                client.release();
            }
        }
        
    }
    
    /**
     * Groups the stored states: 0 and 1 count as white-listed, 1 and 2 as restricted, so state 1
     * is both and state 3 is neither.
     */
    public final static class WhiteListState {
        
        public static boolean isWhiteListedState(int state) {
            return (state == 1 
                    || state == 0);
        }
        
        public static boolean isRestrictedState(int state) {
            return (state == 2 
                    || state == 1);
        }
    }
}
