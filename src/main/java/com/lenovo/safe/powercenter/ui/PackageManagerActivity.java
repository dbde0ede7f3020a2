/*
 * Lists the installed apps in two groups, third-party first and then system, and lets the user tap
 * a row to disable or re-enable that app through a root "pm" command. AppInitTask builds the base
 * rows from three asset package lists and the application flags, giving each row a rank that
 * selects its tip text and colour. At the same time AppLabelTask collects display labels into
 * mAppNameMap. The two tasks meet on mLockObject, and only when both are done is MSG_APPNAME_READY
 * posted, so the handler's call to sortItems always sees the full row list. Icons load lazily:
 * each bound row posts MSG_REFRESH_ICON, and the main thread fills in the icon from a
 * soft-reference cache.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.util.AppCleanTools;
import com.lenovo.safe.powercenter.classicmode.assistor.PackageListLoader;
import com.lenovo.safe.powercenter.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageManagerActivity extends Activity implements View.OnClickListener{
    private final static String TAG = "PkgManager";

    /**
     * Background loader for the base rows; it runs in parallel with AppLabelTask, and
     * onPostExecute hands its two lists to mListAdapter.
     */
    private final class AppInitTask extends AsyncTask {

        /**
         * Both lists are created in onPreExecute, so doInBackground depends on that callback
         * having run first.
         */
        private List<ListItem> systemApps = null;
        private List<ListItem> thirdPartyApps = null;
        private ProgressBar progressBar;

        /**
         * Holds one of the TASK_* values; the loop in doInBackground polls it so that cancelTask
         * can stop the scan between packages.
         */
        private int taskState = 0;
        public final static int TASK_CANCELED = 3;
        public final static int TASK_FINISHED = 2;
        public final static int TASK_RUNNING = 1;
        public final static int TASK_NONE = 0;

        /**
         * Reads the asset lists once and then sorts every installed package into the system or
         * third-party list, setting its rank and disabled flag along the way.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Context context = getApplicationContext();

            PackageManager pm = getPackageManager();
            //这些应用不在列表中显示
            List<String> sysAppCantDisableList = getConfigProtectedAppList(PackageManagerActivity.this.getApplication(),
                                                                ASSETS_SYSTEM_CANT_DISABLE);
            //系统应用在此列表中时提示不建议禁用
            List<String> sysAppNeverDisableList = getConfigProtectedAppList(PackageManagerActivity.this.getApplication(),
                                                                ASSETS_SYSTEM_NOT_ADVISE_DIABLE);
            //此列表中的应用提示建议禁用
            List<String> sysAppForceDisableList = getConfigProtectedAppList(PackageManagerActivity.this.getApplication(),
                                                                ASSETS_ADVISE_DIABLE);
            List<ApplicationInfo> appInfoList = pm.getInstalledApplications(0);
            List<String> imePacakgeList = AppCleanTools.getInputMethodPackages(context);
            List<String> sysHomePackageList = AppCleanTools.getHomeLauncherPackages(context);
            for (ApplicationInfo appInfo : appInfoList) {
                if (taskState == TASK_CANCELED) {
                    break;
                }

                String pkgName = appInfo.packageName;
                AppLog.logToLogcat(TAG, "appInfo packageName = "+pkgName);
                // Packages in the ignored asset list never become rows at all.
                if (sysAppCantDisableList.contains(pkgName)) {
                    continue;
                }

                boolean forceFreeze = sysAppForceDisableList.contains(pkgName);
                AppEntry entity = new AppEntry(pkgName);
                // checked means the package is currently disabled; the row is drawn with the
                // frozen marker and sorts after the enabled rows.
                if (PackageListLoader.isAppDisabled(context, pkgName)) {
                    entity.checked = true;
                }

                // System ranks: 3 if the package is in the advise-disable list, 5 if it is in the
                // not-advise list or is an input method or home launcher, otherwise 4. For
                // example, a system launcher that is not in the advise-disable list gets rank 5
                // and the red system tip.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (forceFreeze) {
                        entity.rank = 3;
                    } else if (!sysAppNeverDisableList.contains(pkgName)
                            && !imePacakgeList.contains(pkgName)
                            && !sysHomePackageList.contains(pkgName)) {
                        entity.rank = 4;
                    } else {
                        entity.rank = 5;
                    }
                    systemApps.add(new ListItem(entity));
                } else {
                    // Third-party ranks are only 0 (advised to disable, yellow tip) or 4 (neutral
                    // tip).
                    if (forceFreeze) {
                        entity.rank = 0;
                    } else {
                        entity.rank = 4;
                    }
                    thirdPartyApps.add(new ListItem(entity));
                }
            }
            return null;
        }

        /**
         * Hides the spinner and drops any rows collected before the cancel.
         */
        @Override
        protected final void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
            clearLists();
        }

        /**
         * Runs on the main thread and lays the rows out as [third title, third apps..., system
         * title, system apps...], skipping any group that is empty.
         */
        @Override
        protected final void onPostExecute(Object res) {
            progressBar.setVisibility(View.GONE);
            mListAdapter.clear();

            // Even with no rows, the base list is reported ready; otherwise AppLabelTask would
            // block forever on mLockObject.
            if (systemApps.size() == 0 && thirdPartyApps.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                notifyBaseListReady();
            } else {
                mEmptyView.setVisibility(View.GONE);

                // Example: 3 third-party and 5 system apps give the third title at 0, apps at 1-3,
                // the system title at 4 and system apps at 5-9, so systemGroupStart becomes 4.
                int position = 0;
                int thirdPartyAppCount = thirdPartyApps.size();
                if (thirdPartyAppCount != 0) {
                    mListAdapter.addItem(new ListItem(new AppEntry("title",
                                                getString(R.string.package_manger_list_type_third))));
                    mListAdapter.addItems(thirdPartyApps);
                    position += thirdPartyAppCount;
                }

                if (systemApps.size() != 0) {
                    mListAdapter.addItem(new ListItem(new AppEntry("title",
                                                getString(R.string.package_manger_list_type_system))));
                    mListAdapter.addItems(systemApps);
                    // A value of 0 means the system title sits at index 0. It also stays 0 when
                    // there are only third-party rows, and sortItems treats both cases as a single
                    // group.
                    if (thirdPartyAppCount == 0) {
                        mListAdapter.systemGroupStart = 0;
                    } else {
                        mListAdapter.systemGroupStart = position + 1;
                    }
                }

                mListAdapter.notifyIfReady();
                notifyBaseListReady();

                taskState = TASK_FINISHED;
                // Clearing is possible because addAll copied the references into the adapter's own
                // list.
                thirdPartyApps.clear();
                systemApps.clear();
            }

        }

        /**
         * Sets the flag that the scan loop polls and also cancels the AsyncTask, which may
         * interrupt its thread.
         */
        public final void cancelTask() {
            taskState = TASK_CANCELED;
            cancel(true);
        }

        public final void clearLists() {
            if (thirdPartyApps != null) {
                thirdPartyApps.clear();
            }
            if (systemApps != null) {
                systemApps.clear();
            }
        }

        public final boolean isRunning() {
            return taskState == TASK_RUNNING;
        }

        /**
         * Runs on the main thread before doInBackground, which is why findViewById and the list
         * creation happen here.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            taskState = TASK_RUNNING;
            progressBar = (ProgressBar) findViewById(R.id.loading);
            systemApps = new ArrayList<ListItem>();
            thirdPartyApps = new ArrayList<ListItem>();
        }

        /**
         * Half of the handshake with AppLabelTask. Because both flags change under mLockObject, a
         * wake-up cannot be lost whichever task finishes first.
         */
        private void notifyBaseListReady() {
            synchronized (mLockObject) {
                mIsBaseListReady = true;
                if (mIsAppNameMapReady) {
                    mLockObject.notifyAll();
                }
            }
        }
    }

    /**
     * Loads application labels into mAppNameMap in the background and then signals the handler
     * once the base list also exists.
     */
    private final class AppLabelTask extends AsyncTask {

        private int taskState = AppInitTask.TASK_NONE;

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadAppLabels();
        }

        public final void cancelTask() {
            taskState = AppInitTask.TASK_CANCELED;
            cancel(true);
        }

        /**
         * Uses a second query of installed applications and stops early with no message if
         * cancelled.
         */
        private Void loadAppLabels() {
            PackageManager pkgManager = PackageManagerActivity.this.getPackageManager();
            List<ApplicationInfo> appInfoList = pkgManager.getInstalledApplications(0);
            for (ApplicationInfo appInfo : appInfoList) {
                if (taskState == AppInitTask.TASK_CANCELED) {
                    return null;
                }

                CharSequence name = pkgManager.getApplicationLabel(appInfo);
                // Packages whose label is empty or is just the package name get no map entry, so
                // sortItems later removes their rows.
                if (!TextUtils.isEmpty(name) && !name.equals(appInfo.packageName)) {
                    mAppNameMap.put(appInfo.packageName, name.toString());
                }
            }

            // If the base list is not ready, waits for notifyBaseListReady. An interrupt only logs
            // and falls through, so the message below is still sent.
            synchronized (mLockObject) {
                mIsAppNameMapReady = true;
                if (!mIsBaseListReady) {
                    try {
                        mLockObject.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            // Delivered on the main thread, where sortItems can safely change the adapter's items.
            mHandler.sendEmptyMessage(MSG_APPNAME_READY);
            return null;
        }
    }

    /**
     * Holds the flat row list, title rows included, and draws rows with two view types: group
     * title and app row.
     */
    private final class AppListAdapter extends BaseAdapter {

        private List<ListItem> items = null;
        /**
         * Soft references let the GC reclaim icons; loadIcon reloads any icon whose reference has
         * been cleared.
         */
        private HashMap<String, SoftReference<Drawable>> iconCache = null;
        private LayoutInflater inflater = null;
        private Resources resources = null;

        /**
         * Index of the system title row, written by AppInitTask.onPostExecute and moved left by
         * sortItems when rows are removed.
         */
        public int systemGroupStart = 0;

        public AppListAdapter() {
            inflater = (LayoutInflater)PackageManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconCache = new HashMap<String, SoftReference<Drawable>>();
            items = new ArrayList<ListItem>();
            resources = PackageManagerActivity.this.getResources();
        }

        public final void addItem(ListItem item) {
            if (items != null) {
                items.add(item);
            }
        }

        public final void addItems(List<ListItem> items) {
            if (this.items != null) {
                this.items.addAll(items);
            }
        }

        /**
         * Detaches each cached drawable's callback before the cache is dropped, so the drawables
         * no longer hold a reference to their views.
         */
        public final void clear() {
            items.clear();
            Collection<SoftReference<Drawable>> values = iconCache.values();
            for (SoftReference<Drawable> soft : values) {
                Drawable value = soft.get();
                if (value != null) {
                    value.setCallback(null);
                }
            }
            iconCache.clear();
        }

        /**
         * After this every field is null: getCount returns 0 and notifyIfReady does nothing.
         */
        public final void release() {
            clear();

            items = null;
            iconCache = null;
            resources = null;
            inflater = null;
        }

        /**
         * Returns the cached drawable if it is still alive, otherwise loads it from PackageManager
         * and caches it. Returns null for an empty name or a package that is no longer installed.
         */
        public final Drawable loadIcon(String packageName) {
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }

            SoftReference<Drawable> sr = iconCache.get(packageName);
            Drawable res = null;
            if (sr != null) {
                res = sr.get();
                if (res != null) {
                    return res;
                }
            }

            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            sr = new SoftReference<Drawable>(appInfo.loadIcon(pm));
            iconCache.put(packageName, sr);
            return sr.get();
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            if (position < 0 || items == null || position > items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        public final String getPackageNameAt(int position) {
            if (position < 0 || items == null || position > items.size()) {
                return null;
            }
            return items.get(position).appEntry.pkgName;
        }

        /**
         * Index 0 and systemGroupStart are always title rows, which matches the two layouts that
         * getView inflates, so recycled views keep the right holder fields.
         */
        @Override
        public final int getItemViewType(int position) {
            return (position == 0 || position == systemGroupStart) ? 0 : 1;
        }

        /**
         * Inflates the title or item layout by position, then binds the title text, or the tip,
         * checkbox, frozen marker, name and a deferred icon request.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if (systemGroupStart == position || position == 0) {
                    convertView = inflater.inflate(R.layout.package_manager_list_group_title, null);
                    holder.nameView = (TextView)convertView.findViewById(R.id.item_group_name);
                } else {
                    convertView = inflater.inflate(R.layout.package_manager_list_item, null);
                    holder.tipsView = (TextView)convertView.findViewById(R.id.item_app_tips);
                    holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_checkbox);
                    holder.frozenIcon = (ImageView)convertView.findViewById(R.id.app_icon_frozen);
                    holder.nameView = (TextView)convertView.findViewById(R.id.item_app_name);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The row's view id is set to its position; MessageHandler relies on this to find the
            // row again when the icon message arrives.
            convertView.setId(position);
            AppEntry appItem = items.get(position).appEntry;
            if (systemGroupStart == position || position == 0) {
                holder.nameView.setText(appItem.appName);
            } else {
                String text = null;
                int textId = R.string.package_manager_tips_no_advise;
                int textColor = R.color.black;
                boolean checked = appItem.checked;
                int rank = appItem.rank;
                String pkgName = appItem.pkgName;
                TextView tipView = holder.tipsView;
                // Ranks 0 and 3 show the yellow advise-disable tip, 5 shows the red system tip, 1
                // and 2 have their own tips, and 4 or any other value keeps the neutral tip in
                // black.
                switch (rank) {
                    case 0:
                        textId = R.string.package_manager_tips_advise_freeze;
                        textColor = R.color.yellow;
                        break;
                    case 1:
                        textId = R.string.package_manager_tips_default;
                        textColor = R.color.green;
                        break;

                    case 2:
                        textId = R.string.package_manager_tips_user_dont_advise_freeze;
                        textColor = R.color.red;
                        break;
                    case 3:
                        textId = R.string.package_manager_tips_advise_freeze;
                        textColor = R.color.yellow;
                        break;
                    case 5:
                        textId = R.string.package_manager_tips_system_dont_advise_freeze;
                        textColor = R.color.red;
                        break;
                    case 4:
                    default:
                        break;
                }
                tipView.setText(textId);
                tipView.setTextColor(resources.getColor(textColor));

                holder.checkBox.setChecked(checked);
                holder.frozenIcon.setVisibility(checked ? View.VISIBLE : View.GONE);

                // The icon is not loaded during binding; it is loaded later on the main thread by
                // the handler.
                Message msg = new Message();
                msg.what = MSG_REFRESH_ICON;
                msg.arg1 = position;
                msg.obj = pkgName;
                mHandler.sendMessage(msg);

                // Uses the name copied in by sortItems, otherwise falls back to the label map,
                // which is empty once sorting has run.
                text = appItem.appName;
                if (!TextUtils.isEmpty(text)) {
                    holder.nameView.setText(text);
                } else {
                    text = mAppNameMap.get(pkgName);
                    if (!TextUtils.isEmpty(text)) {
                        holder.nameView.setText(text);
                    }
                }
            }

            return convertView;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        public final boolean isItemChecked(int position) {
            if (position < 0 || items == null || position > items.size()) {
                return false;
            }
            return items.get(position).appEntry.checked;
        }

        /**
         * Skips notifying once release has nulled the fields, so late callbacks after onDestroy do
         * not refresh a released adapter.
         */
        public final void notifyIfReady() {
            if (items != null && iconCache != null && inflater != null && resources != null) {
                notifyDataSetChanged();
            }
        }

        /**
         * Only changes the stored flag; callers must call notifyIfReady to redraw.
         */
        public final void setItemChecked(int position, boolean selected) {
            if (position < 0 || items == null || position >= items.size()) {
                return;
            }
            items.get(position).appEntry.checked = selected;
        }

        /**
         * Copies labels from mAppNameMap into the rows, removes rows that have no label, corrects
         * systemGroupStart, sorts each group in place and keeps the system title at the group
         * boundary.
         */
        public final void sortItems() {
            if (items == null) {
                return;
            }

            int total = items.size();
            if (total <= 0) {
                return;
            }

            List<ListItem> removeList = new ArrayList<ListItem>();
            int disableAppCount = 0;
            Iterator<ListItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ListItem listItem = iterator.next();
                AppEntry item = listItem.appEntry;
                String pkgName = item.pkgName;

                if ("title".equals(pkgName)) {
                    continue;
                }

               /* 标题项直接跳过；找到应用名的条目填上名称，找不到的条目移除，
                * 同时记录系统分组标题之前被移除的条目数*/
                String name = mAppNameMap.get(pkgName);

                if (!TextUtils.isEmpty(name)) {
                    item.appName = name;
                    AppLog.logToLogcat(TAG, "appItem.appName = " + name+"  appItem.mPkgName = "+pkgName);
                    continue;
                }

                removeList.add(listItem);
                // Index taken before any removal, so it is compared against the original
                // systemGroupStart.
                if (items.indexOf(listItem) < systemGroupStart) {
                    disableAppCount++;
                }
            }

            //无法进行匹配的app，直接去除
            if (removeList.size() > 0) {
                items.removeAll(removeList);
            }
            removeList.clear();


            // Labels the if statement so that the search below can leave it early while still
            // reaching notifyIfReady.
            reorder:
            if (systemGroupStart != 0) {
                // Removed rows still counted toward the boundary, so it shifts left by the number
                // removed. Only removed entries that sat before the system title are counted.
                if (disableAppCount > 0) {
                    // Example: start 4 with two of the three third-party rows removed becomes 2,
                    // giving title 0, app 1, system title 2.
                    systemGroupStart -= disableAppCount;
                }

                //非系统app按照选择状态、rank以及名称排好
                Collections.sort(items.subList(1, systemGroupStart));
                //系统一样
                Collections.sort(items.subList(systemGroupStart + 1, items.size()));

                //把系统应用的标题放到系统分组的起始位置
                Iterator<ListItem> listItemIterator = items.iterator();
                ListItem preListItem;
                AppEntry preAppEntry;
                // Walks until it finds the system title at an index other than systemGroupStart.
                // If the title is already in place, the iterator runs out and the break skips the
                // move.
                do {
                    if (!listItemIterator.hasNext()) {
                        break reorder;
                    }

                    preListItem = listItemIterator.next();
                    preAppEntry = preListItem.appEntry;
                } while (!"title".equals(preAppEntry.pkgName)
                            || !getString(R.string.package_manger_list_type_system).equals(preAppEntry.appName)
                            || items.indexOf(preListItem) == systemGroupStart);
                // Removing first shifts the later rows left by one. add() then inserts the title
                // at systemGroupStart, so no row is lost.
                items.remove(preListItem);
                items.add(systemGroupStart, preListItem);
            } else {
                // A single group: index 0 is its title and everything after it is sorted together.
                Collections.sort(items.subList(1, items.size()));
            }
            notifyIfReady();
        }
    }

    /**
     * Wraps an AppEntry so that rows can be sorted with Collections.sort.
     */
    private final class ListItem implements Comparable{
        private AppEntry appEntry = null;


        public ListItem(AppEntry ae) {
            appEntry = ae;
        }

        /**
         * Orders enabled rows before disabled rows, then by ascending rank. For example, an
         * enabled row with rank 4 sorts before a disabled row with rank 0. A null argument returns
         * -1.
         */
        @Override
        public final int compareTo(Object object) {
            ListItem listItem = (ListItem)object;
            int result = -1;
            if (listItem != null) {
                boolean curListItemChecked = listItem.appEntry.checked;
                boolean preListItemChecked = appEntry.checked;
                if (!curListItemChecked || preListItemChecked) {
                    if (!curListItemChecked && preListItemChecked) {
                        result = 1;
                    } else {
                        int curListRank = listItem.appEntry.rank;
                        int preListRank = appEntry.rank;
                        if (curListRank < preListRank) {
                            result = 1;
                        } else if (curListRank <= preListRank) {
                           //选择相同且rank相同，按字母表顺序
                            result = mCollator.compare(appEntry.appName, listItem.appEntry.appName);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Tapping an app row flips its disabled state through a root shell command; title rows are
     * ignored.
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String pkgName = mListAdapter.getPackageNameAt(position);
            if (!TextUtils.isEmpty(pkgName) && !pkgName.equals("title")) {
                String cmd;
                // The new state is the inverse of the stored one: an enabled row is disabled and a
                // disabled row is enabled.
                boolean checked =  !mListAdapter.isItemChecked(position) ;
                if (checked) {
                    cmd = "pm disable " + pkgName;
                } else {
                    cmd = "pm enable " + pkgName;
                }
                // The row changes only when the command reports success; otherwise a toast appears
                // and the row is left as it was.
                if (RootTools.executeCommandSyncResult(getApplicationContext(), null, cmd)) {
                    mListAdapter.setItemChecked(position, checked);
                    mListAdapter.notifyIfReady();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.failed_switch_app_state, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private static final class ViewHolder {
        TextView nameView = null;
        CheckBox checkBox = null;
        ImageView frozenIcon = null;
        TextView tipsView = null;

        private ViewHolder() {
        }
    }

    /**
     * One row's data; a pkgName of "title" marks a group header, whose appName holds the header
     * text.
     */
    private static final class AppEntry {
        String appName = "";
        String pkgName = "";
        //提示等级，决定列表中的提示文字和颜色
        int rank = 1;
        //true表示已disable
        boolean checked = false;

        public AppEntry(String pkgName) {
            this.pkgName = pkgName;
        }

        public AppEntry(String pkgName, String appName) {
            this.pkgName = pkgName;
            this.appName = appName;
        }
    }

    /**
     * Asset file names, each read by getConfigProtectedAppList as one package name per line.
     */
    private static final String ASSETS_SYSTEM_CANT_DISABLE = "app_ignored";
    private static final String ASSETS_SYSTEM_NOT_ADVISE_DIABLE = "app_not_disable";
    private static final String ASSETS_ADVISE_DIABLE = "app_advise_disable";

    /**
     * Message codes used by MessageHandler; cancelPendingMessages removes both.
     */
    private final int MSG_APPNAME_READY = 2;
    private final int MSG_REFRESH_ICON = 1;

    private AppInitTask mAppInitTask = null;
    private AppLabelTask mAppLabelTask = null;

    private ListView mListView = null;
    private TextView mEmptyView = null;

    private AppListAdapter mListAdapter = null;
    private MessageHandler mHandler = null;
    /**
     * Locale-aware comparer used for the name tiebreak in ListItem.compareTo.
     */
    private final Collator mCollator = Collator.getInstance();
    /**
     * Monitor shared by the two tasks for the ready handshake.
     */
    private final Object mLockObject = new Object();
    /**
     * Package name to label, written by AppLabelTask in the background, read by sortItems and
     * getView, and cleared once sorting is done.
     */
    private Map<String, String> mAppNameMap = null;

    /**
     * The ready flags for the name map and the base list, each set once by its task under
     * mLockObject.
     */
    private volatile boolean mIsAppNameMapReady = false;
    private volatile boolean mIsBaseListReady = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_bn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the list, adapter and handler before starting the loaders, because the tasks use all
     * three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.package_manager_list);

        mListAdapter = new AppListAdapter();
        mListView = (ListView)findViewById(R.id.app_list);
        mListView.setAdapter(mListAdapter);
        mHandler = new MessageHandler();
        mAppNameMap = new HashMap<String, String>();

        mEmptyView = (TextView)findViewById(R.id.empty_textview);
        findViewById(R.id.return_bn).setOnClickListener(this);
        mListView.setOnItemClickListener(new ItemClickListener());

        executeTaskIfNeeded();
    }

    /**
     * Cancels both tasks and drops queued messages before releasing the adapter, so that no
     * handler callback reaches the released adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAppInitTask != null) {
            mAppInitTask.cancelTask();
            mAppInitTask.clearLists();
            mAppInitTask = null;
        }

        if (mAppLabelTask != null) {
            mAppLabelTask.cancelTask();
            mAppLabelTask = null;
        }

        mHandler.cancelPendingMessages();

        if (mListAdapter != null) {
            mListAdapter.release();
        }

        if (mAppNameMap != null) {
            mAppNameMap.clear();
        }

        mListView = null;
        mEmptyView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.getInstance().pauseTracking(PackageManagerActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsReporter.getInstance().resumeTracking(PackageManagerActivity.this);
    }

    /**
     * Starts both loaders together, but only when no AppInitTask is running, so they always pair
     * up over the same handshake.
     */
    private void executeTaskIfNeeded() {
        if (mAppInitTask == null || !mAppInitTask.isRunning()) {
            mAppInitTask = new AppInitTask();
            mAppInitTask.execute(new Void[] { });
            mAppLabelTask = new AppLabelTask();
            mAppLabelTask.execute(new Void[] { });
        }
    }

    /**
     * Runs on the main thread, performing the final sort when labels are ready and filling in row
     * icons on request.
     */
    private final class MessageHandler extends Handler{

        @Override
        public final void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_APPNAME_READY:
                    mListAdapter.sortItems();
                    // Safe to clear because sortItems has already copied each label into its row.
                    mAppNameMap.clear();
                    break;
                case MSG_REFRESH_ICON:
                    int position = msg.arg1;
                    String pkgName = (String) msg.obj;
                    ListView listView = mListView;
                    if (listView != null) {
                        // Looks up the row by the id set in getView. A row that was scrolled off
                        // or recycled is not found, or has a different id; after sorting moved a
                        // title, the id can belong to a title row, which has no icon.
                        View itemView = listView.findViewById(position);
                        ImageView icon = itemView != null ? (ImageView)itemView.findViewById(R.id.app_icon) : null;
                        if (icon != null) {
                            Drawable iconDrawable = mListAdapter.loadIcon(pkgName);

                            //加载icon
                            if (iconDrawable != null) {
                                icon.setImageDrawable(iconDrawable);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Drops both message kinds still in the queue; used by onDestroy.
         */
        public final void cancelPendingMessages() {
            removeMessages(MSG_APPNAME_READY);
            removeMessages(MSG_REFRESH_ICON);
        }
    }

    /**
     * Reads an asset file line by line into a list. Each line is trimmed, so a blank line becomes
     * an empty string. Any IOException discards the partly read lines and returns an empty list.
     */
    private static List<String> getConfigProtectedAppList(Context context, String filePath) {
        List<String> mProtectedSet = new ArrayList<String>();
        BufferedReader buffReader = null;
        try {
            //每行一个包名
            buffReader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));

            String text;
            while ((text = buffReader.readLine()) != null) {
                text = text.trim();
                mProtectedSet.add(text);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            mProtectedSet = new ArrayList<String>(0);
        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mProtectedSet;
    }

    /**
     * Gives other classes the ignored-package list using the same parsing.
     */
    public static List<String> getConfigCantAppDisableList(Context context) {
        return getConfigProtectedAppList(context, ASSETS_SYSTEM_CANT_DISABLE);
    }
}
