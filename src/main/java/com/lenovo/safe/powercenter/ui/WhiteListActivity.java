/*
 * Lists launcher apps and lets the user check or uncheck each one for a whitelist whose state is
 * read and written through AppWhiteListUtility. AppLoadTask reads the installed apps off the UI
 * thread, filters and marks them, and sorts them. It then fills WhiteListAdapter with a header
 * row, the user apps and, when Flags.DEFAULT_FLAG_A is set, a second header and the system apps.
 * Each app row stores its position as its view id and posts a message, and IconHandler later uses
 * that id to find the row and set an icon from the adapter's soft-reference cache. A tap writes
 * the flipped state through the utility first and changes the row only if that write succeeds.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.lenovo.safe.powercenter.buonly.cleanup.Flags;
import com.lenovo.safe.powercenter.settings.PowerSavingApps;
import com.lenovo.safe.powercenter.util.AppCleanTools;
import com.lenovo.safe.powercenter.util.AppWhiteListUtility;
import com.lenovo.safe.powercenter.util.AppLog;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WhiteListActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WhiteListActivity";
    private WhiteListAdapter mListAdapter;
    private AppLoadTask mAppInitTask = null;
    /**
     * Used by ListEntry.compareTo to order titles with the rules of the current locale within the
     * checked and unchecked groups.
     */
    private final Collator mCollator = Collator.getInstance();
    private Context mContext = null;
    private TextView mEmptyView = null;
    private IconHandler mHandler = null;
    private final int MSG_REFRESH_ICON = 1;
    private ListView mWhiteListView = null;

    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.return_bn:
            finish();
            break;
        default:
            break;
        }
    }

    public void onCreate(Bundle onCreate)
    {
        super.onCreate(onCreate);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_whitelist);
        // Kept for the click listener, which passes it to the whitelist utility calls and to the
        // failure toast.
        mContext = this;
        mListAdapter = new WhiteListAdapter();
        mWhiteListView = ((ListView) findViewById(R.id.whitelist));
        mWhiteListView.setAdapter(mListAdapter);
        mWhiteListView.setOnItemClickListener(new ItemClickListener());
        mEmptyView = ((TextView) findViewById(R.id.empty_textview));
        mHandler = new IconHandler();
        findViewById(R.id.return_bn).setOnClickListener(this);
        executeTaskIfNeeded();
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (mAppInitTask != null)
        {
            // cancelTask sets state 3, which the doInBackground loop checks before each app, and
            // also requests interruption of the task.
            mAppInitTask.cancelTask();
            mAppInitTask = null;
        }
        if (mListAdapter != null)
        {
            // After release the adapter's list, cache and inflater are null, so getCount returns 0
            // and refreshList does nothing.
            mListAdapter.release();
        }
        // Icon messages still queued after destroy see a null list view and skip the row lookup.
        mWhiteListView = null;
    }

    public void onPause() {
        super.onPause();
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    public void onResume() {
        super.onResume();
        AnalyticsReporter.getInstance().resumeTracking(this);
    }

    private void executeTaskIfNeeded()
    {
        // A task can be executed only once, so a new one is built whenever the current one is not
        // in state 1, for example after a finished (2) or cancelled (3) load.
        if ((mAppInitTask == null) || (!mAppInitTask.isLoading()))
        {
            mAppInitTask = new AppLoadTask();
            mAppInitTask.execute(new Void[0]);
        }
    }

    /**
     * state moves from 0 (new) to 1 in onPreExecute, then to 2 after a successful onPostExecute or
     * to 3 through cancelTask.
     */
    private final class AppLoadTask extends AsyncTask {
        /**
         * Set only when the whitelist map could not be loaded, not when the task is cancelled;
         * onPostExecute then shows the failure text.
         */
        private boolean cancelled = false;
        private ProgressBar progressBar = null;
        private List<WhiteListActivity.ListEntry> systemEntries = null;
        private int state = 0;
        private List<WhiteListActivity.ListEntry> userEntries = null;

        /**
         * Entry lists are created in onPreExecute, so this relies on that having run first. Only
         * launcher packages that are not in the power saving list, not this app and not allowed by
         * AppWhiteListUtility.isPackageWhiteListed are listed.
         */
        protected final Object doInBackground(Object[] params) {
            Context applicationContext = getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            Map<String, Integer> whiteListMap = AppWhiteListUtility.loadWhiteListMap(applicationContext);
            // With a null map no entries are collected, and the sorts below run on empty lists.
            if (whiteListMap != null) {
                boolean whiteListEnabled = AppWhiteListUtility.isWhiteListEnabled();
                List<String> pkgsList = AppCleanTools.getLauncherPackages(applicationContext);
                for (ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
                    // Cancellation is checked once per installed app, so the loop can finish the
                    // app it is on before stopping.
                    if (state == 3) { // cancelled
                        break;
                    }
                    String pkgName = appInfo.packageName;
                    if (pkgsList.contains(pkgName)) {
                        int inList = 0;
                        // Linear scan of the power saving package array; inList becomes 1 on the
                        // first match.
                        for (String pkg : PowerSavingApps.powerSavingPackages){
                            if (pkg.equals(pkgName)){
                                inList = 1;
                                break;
                            }
                        }
                        if (inList == 0 && !"com.lenovo.safe.powercenter".equals(pkgName)
                                && !AppWhiteListUtility.isPackageWhiteListed(applicationContext, pkgName)) {
                            // pkgName isn't power saving app and isn't PowerCenter, but in pkgsList
                            WhiteListItem whiteListItem;
                            CharSequence appName = packageManager.getApplicationLabel(appInfo);
                            // An empty label falls back to the package name, so every row has
                            // visible text.
                            if (TextUtils.isEmpty(appName)) {
                                appName = pkgName;
                            }
                            else {
                                appName = appName.toString();
                            }
                            whiteListItem = new WhiteListItem(appName.toString(), pkgName);
                            // A package is checked only when it has an entry in the map and either
                            // the whitelist feature is enabled, where any stored value counts, or
                            // its stored integer is a restricted state.
                            if (whiteListMap.containsKey(pkgName) &&
                                    (whiteListEnabled ||
                                            AppWhiteListUtility.WhiteListState.isRestrictedState(
                                                    ((Integer) whiteListMap.get(pkgName)).intValue())))
                            {
                                whiteListItem.checked = true;
                            }
                            // With the flag set, FLAG_SYSTEM apps go to their own list and skip
                            // the user list. Without it, packages that AppCleanTools reports as
                            // system are dropped and only logged.
                            if (Flags.DEFAULT_FLAG_A)
                            {
                                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                {
                                    this.systemEntries.add(new ListEntry(whiteListItem));
                                    continue;
                                }
                            }
                            else if (AppCleanTools.isSystemPackage(whiteListItem.pkgName, WhiteListActivity.this))
                            {
                                AppLog.logToLogcat(WhiteListActivity.TAG, whiteListItem.title + " is System App");
                                whiteListItem = null;
                            }
                            if (whiteListItem != null) {
                                userEntries.add(new WhiteListActivity.ListEntry(whiteListItem));
                            }
                        }
                    }
                }
            } else {
                cancelled = true;
            }
            // Sorting puts checked entries first and orders titles by collation within each group.
            Collections.sort(userEntries);
            AppLog.logToLogcat(TAG, "USERAPPLIST :" + userEntries.toString());
            if (Flags.DEFAULT_FLAG_A) {
                Collections.sort(systemEntries);
            }
            return null;
        }

        public final void cancelTask()
        {
            state = 3;
            cancel(true);
        }

        /**
         * True only from onPreExecute until a load that did not fail reaches the end of
         * onPostExecute.
         */
        public final boolean isLoading()
        {
            return state == 1;
        }

        protected final void onCancelled()
        {
            super.onCancelled();
            // Only hides the spinner; the adapter keeps whatever rows it already had.
            progressBar.setVisibility(View.GONE);
        }

        protected final void onPostExecute(Object obj)
        {
            progressBar.setVisibility(View.GONE);
            // Also empties the icon cache, so icons are loaded again for the new rows.
            mListAdapter.clearEntries();
            if (cancelled) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(R.string.failed_get_safecenter_whitelist);
            } else if (Flags.DEFAULT_FLAG_A && systemEntries.size() == 0 && userEntries.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
                // Header rows reuse WhiteListItem and carry their display text in pkgName, which
                // getView shows for header positions.
                mListAdapter.addEntry(new WhiteListActivity.ListEntry(
                        new WhiteListActivity.WhiteListItem("title",
                                getString(R.string.package_manger_list_type_third))));
                mListAdapter.addAllEntries(userEntries);
                if (Flags.DEFAULT_FLAG_A) {
                    mListAdapter.addEntry(new WhiteListActivity.ListEntry(
                            new WhiteListActivity.WhiteListItem("title",
                                    getString(R.string.package_manger_list_type_system))));
                    mListAdapter.addAllEntries(systemEntries);
                }
                // Index of the system header: one row for the first header plus the user apps. For
                // example, 3 user apps give rows 0 header, 1–3 apps, 4 system header. With the
                // flag off this equals the row count, so only row 0 is a header.
                mListAdapter.groupPosition = userEntries.size() + 1;
                mListAdapter.refreshList();
                state = 2;
                // The adapter's addAll has already copied the entry references into its own list,
                // so emptying these lists leaves the shown rows intact.
                userEntries.clear();
                if (Flags.DEFAULT_FLAG_A) {
                    systemEntries.clear();
                }
            }
        }

        protected final void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the lists exist and isLoading is
            // true before loading starts.
            state = 1;
            progressBar = ((ProgressBar) WhiteListActivity.this.findViewById(R.id.whitelist_loading));
            userEntries = new ArrayList<WhiteListActivity.ListEntry>();
            if (Flags.DEFAULT_FLAG_A)
                systemEntries = new ArrayList<WhiteListActivity.ListEntry>();
        }
    }


    private final class IconHandler
            extends Handler
    {
        /**
         * Overriding dispatchMessage routes every message here. Only what 1 is handled, with the
         * row position in arg1 and the package name in obj.
         */
        public final void dispatchMessage(Message message)
        {
            switch (message.what)
            {
                default:
                    return;
                case 1:
                    int i = message.arg1;
                    String str = (String) message.obj;
                    if (mWhiteListView != null)
                    {
                        // getView gives each row its position as its view id. If the row has been
                        // recycled for another position by the time this runs, the lookup misses
                        // and no icon is set.
                        View itemView = mWhiteListView.findViewById(i);
                        if (itemView != null)
                        {
                            ImageView iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
                            // The handler was created on the UI thread, so the icon is still
                            // loaded on that thread, only on a later pass of its message loop.
                            Drawable icon = mListAdapter.loadIcon(str);
                            if (icon != null) {
                                iconView.setImageDrawable(icon);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private final class ItemClickListener
            implements AdapterView.OnItemClickListener
    {
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            boolean newChecked;
            // The new state is the opposite of the row's current checked flag.
            if (!mListAdapter.isChecked(position)) {
                newChecked = true;
            }
            else {
                newChecked = false;
            }

            String appPackageName = mListAdapter.getPkgName(position);

            boolean isSucessSwitchApp;
            // With the whitelist feature enabled, the change goes through updateWhiteListProvider;
            // otherwise it goes through setWhiteListState. Both receive 1 for checked and 0 for
            // unchecked.
            if (AppWhiteListUtility.isWhiteListEnabled()) {
                isSucessSwitchApp = AppWhiteListUtility.updateWhiteListProvider(mContext,
                        new String[]{ appPackageName }, !newChecked?0:1);
            } else {
                isSucessSwitchApp = AppWhiteListUtility.setWhiteListState(mContext,
                        new String[]{ appPackageName }, !newChecked?0:1);
            }

            // The row changes only after the utility reports success, so the list does not show a
            // state that was not stored.
            if (isSucessSwitchApp)
            {
                mListAdapter.setChecked(position, newChecked);
                mListAdapter.refreshList();
            } else {
                Toast.makeText(mContext, R.string.failed_switch_app_state, 0).show();
            }
        }
    }

    private final class ListEntry
            implements Comparable
    {
        private WhiteListActivity.WhiteListItem item = null;

        public ListEntry(WhiteListActivity.WhiteListItem item)
        {
            this.item = item;
        }

        /**
         * Orders checked items first, and items within each group by locale collation.
         */
        public final int compareTo(Object obj)
        {
            // The default -1 covers a null argument and the case where this item is checked and
            // the other is not. For example, a checked "Maps" against an unchecked "Alarm" gives
            // -1, so "Maps" comes first.
            int i = -1;
            WhiteListActivity.ListEntry other = (ListEntry) obj;
            if (other == null) {
            } else if (other.item.checked && !item.checked) {
                i = 1;
            } else if (item.checked == other.item.checked) {
                i = mCollator.compare(item.title, ((ListEntry) obj).item.title);
            }

            return i;
        }

        public final String toString()
        {
            return item.title;
        }
    }

    private static final class WhiteListItem {
        /**
         * Changed in place by setChecked after a successful click, so the entry object shared with
         * the adapter reflects the stored state.
         */
        public boolean checked = false;
        public String pkgName = "";
        public String title = "";

        public WhiteListItem(String title, String pkgName) {
            this.title = title;
            this.pkgName = pkgName;
        }
    }

    private final class WhiteListAdapter
            extends BaseAdapter
    {
        /**
         * Soft references let the runtime reclaim icons under memory pressure; loadIcon loads an
         * icon again when its reference has been cleared.
         */
        private HashMap<String, SoftReference<Drawable>> iconCache = null;
        private LayoutInflater inflater = null;
        private List<WhiteListActivity.ListEntry> entries = null;
        /**
         * Index of the second header row; until a load sets it, row 1 is also treated as a header.
         */
        public int groupPosition = 1;

        public WhiteListAdapter()
        {
            inflater = ((LayoutInflater) getSystemService("layout_inflater"));
            iconCache = new HashMap<String, SoftReference<Drawable>>();
            entries = new ArrayList<ListEntry>();
        }


        public final void addAllEntries(List<WhiteListActivity.ListEntry> entries)
        {
            if (this.entries != null) {
                this.entries.addAll(entries);
            }
        }

        public final void addEntry(WhiteListActivity.ListEntry itemInfor)
        {
            if (entries != null) {
                entries.add(itemInfor);
            }
        }

        public final void clearEntries()
        {
            if (entries != null) {
                entries.clear();
            }

            // Each cached drawable that is still alive is detached from its callback before the
            // cache is emptied, so it no longer refers back to a row view.
            Iterator<SoftReference<Drawable>> iterator = null;
            if (iconCache != null)
            {
                iterator = iconCache.values().iterator();
                while (iterator.hasNext())
                {
                    SoftReference<Drawable> iconRef = iterator.next();
                    Drawable icon = iconRef.get();
                    if (icon != null) {
                        icon.setCallback(null);
                    }
                }
                iconCache.clear();
            }
        }

        public final void release()
        {
            clearEntries();
            entries = null;
            iconCache = null;
            inflater = null;
        }

        public final int getCount()
        {
            int c = 0;
            if (entries == null)
                c = 0;
            else
                c = entries.size();
            return c;
        }

        public final Object getItem(int position)
        {
            Object item = null;
            if ((position < 0) || (entries == null) || (position > entries.size()))
                ;
            else
                item = entries.get(position);
            return item;
        }

        public final long getItemId(int position)
        {
            return position;
        }

        /**
         * Type 0 is a header (row 0 or groupPosition) and type 1 is an app row. Together with
         * getViewTypeCount of 2, this makes the ListView hand back only views of the same layout,
         * so the holder read from the tag has the matching fields.
         */
        public final int getItemViewType(int position)
        {
            int i = 1;
            if ((position != 0) && (position != groupPosition)) {
            } else {
                i = 0;
            }
            return i;
        }


        public final View getView(int position, View convertView, ViewGroup parent)
        {
            WhiteListActivity.ViewHolder holder;
            // A new view is inflated with the header or the app layout depending on the row type,
            // and its ViewHolder is stored in the tag.
            if (convertView == null)
            {
                holder = new WhiteListActivity.ViewHolder();
                if ((groupPosition != position) && (position != 0))
                {
                    convertView = inflater.inflate(R.layout.smart_whitelist_item, null);
                    holder.nameView = ((TextView) convertView.findViewById(R.id.item_app_name));
                    holder.checkBox = ((CheckBox) convertView.findViewById(R.id.item_checkbox));
                }
                else
                {
                    convertView = inflater.inflate(R.layout.smart_whitelist_list_group_title, null);
                    holder.nameView = ((TextView) convertView.findViewById(R.id.item_group_name));
                }
                convertView.setTag(holder);
                // The id is set on both new and recycled views so IconHandler can find the view
                // now showing this position.
                convertView.setId(position);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                convertView.setId(position);
            }

            // Assumes position is within entries, which holds for positions below getCount.
            Object obj = entries.get(position).item;
            if (obj != null) {
                if ((groupPosition != position) && (position != 0))
                {
                    holder.nameView.setText(((WhiteListActivity.WhiteListItem) obj).title);
                    if (((WhiteListActivity.WhiteListItem) obj).checked) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    String str = ((WhiteListActivity.WhiteListItem) obj).pkgName;

                    // Load the icon asynchronously through the handler
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = position;
                    message.obj = str;

                    mHandler.sendMessage(message);
                }
                else
                {
                    holder.nameView.setText(((WhiteListActivity.WhiteListItem) obj).pkgName);
                }
            }
            return convertView;
        }

        public final int getViewTypeCount()
        {
            return 2;
        }

        public final boolean isChecked(int position)
        {
            // Out-of-range positions and a released adapter report unchecked.
            if ((position >= 0) && (entries != null) && (position <= entries.size())) {
                if (entries.get(position).item.checked)
                    return true;
            }
            return false;
        }

        public final void refreshList()
        {
            // Does nothing once release has nulled the adapter's fields.
            if ((entries == null) || (iconCache == null) || (inflater == null)) {
            } else {
                notifyDataSetChanged();
            }
        }

        public final void setChecked(int position, boolean checked)
        {
            if ((position < 0) || (entries == null) || (position >= entries.size())) {
            } else {
                entries.get(position).item.checked = checked;
            }
        }

        public final String getPkgName(int position) {
            String str;

            // Returns an empty string rather than null for a bad position or a released adapter.
            if ((position < 0) || (entries == null) || (position >= entries.size())) {
                str = "";
            } else {
                str = entries.get(position).item.pkgName;
            }
            return str;
        }

        /**
         * Returns null for an empty name, a released cache or an unknown package. A live cache hit
         * is returned directly; otherwise the icon is loaded, cached and read back from the new
         * reference.
         */
        public final Drawable loadIcon(String pkgName) {
            Drawable icon = null;
            if (TextUtils.isEmpty(pkgName)) {
            } else if (iconCache == null) {
            } else {
                SoftReference<Drawable> iconCached = iconCache.get(pkgName);
                if (iconCached != null) {
                    icon = iconCached.get();
                }
                if (icon != null) {
                    return icon;
                }

                PackageManager pkgManager = getApplicationContext().getPackageManager();
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pkgManager.getApplicationInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return icon;
                }

                SoftReference<Drawable> iconSoftReferenced = new SoftReference<Drawable>(appInfo.loadIcon(pkgManager));
                iconCache.put(pkgName, iconSoftReferenced);
                icon = iconSoftReferenced.get();
            }
            return icon;
        }
    }

    private static final class ViewHolder
    {
        public CheckBox checkBox = null;
        public TextView nameView = null;
    }
}
