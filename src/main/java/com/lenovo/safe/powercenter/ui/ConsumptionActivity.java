/*
 * Builds a battery-usage ranking screen that shows either per-app or per-hardware power drain in
 * one expandable list. In onCreate, initData reads the battery statistics once. processAppUsage
 * has to run before processMiscUsage, because the Wi-Fi and Bluetooth hardware entries use the
 * per-uid power, Wi-Fi running time and sipper lists that it collects. AppStatsTask and
 * HardwareStatsTask then turn those raw entries into percentage lists off the UI thread, doing the
 * real work only on their first run. They post messages to mHandler, which binds a
 * PowerUsageAdapter on the UI thread. The two buttons flip mIsAppConsumptionShown, which decides
 * which of the two lists the handler binds.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.endurance.FrameworkHelper;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.ui.gadget.BatterySipper;
import com.lenovo.safe.powercenter.classicmode.assistor.PackageListLoader;
import com.lenovo.safe.powercenter.util.AppUtils;
import com.lenovo.safe.powercenter.util.BatteryStatsReflector;
import com.lenovo.safe.powercenter.util.NetPowerUtils;
import com.lenovo.safe.powercenter.util.PowerProfileHelper;
import com.lenovo.safe.powercenter.util.UsageTimeFormatter;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConsumptionActivity extends BatteryActivity {
    /**
     * Source of a drain entry; the adapter switches on it to choose which detail rows and buttons
     * a child shows and how the group percentage is written.
     */
    public enum DrainType {
        APP, BLUETOOTH, CELL, IDLE, OTHER, PHONE, SCREEN, WIFI}
    /**
     * Cached views of one group row, stored as the row's tag so that a recycled row skips the
     * findViewById calls.
     */
    private static final class GroupViewHolder {
        ImageView frozenIcon;
        ImageView usageIcon;
        TextView nameView;
        TextView percentView;
        ProgressBar progressBar;
    }
    /**
     * Builds the hardware percentage list in the background, then asks the handler to hide the
     * spinner and bind the hardware adapter; refreshHardWareStates only builds the list on its
     * first call, so later runs just rebind it.
     */
    private final class HardwareStatsTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... param) {
            // Posted through the handler rather than touching the spinner here, because this
            // method runs on a worker thread and views may only change on the UI thread.
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            refreshHardWareStates();
            return mListHardwareSync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // These two messages are handled in the order sent, so the spinner is hidden before
            // the hardware list is rebound.
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            mHandler.sendEmptyMessage(MSG_REFRESH_HARDWARE_VIEW);
        }
    }
    /**
     * Serves one list of sippers as groups, each with exactly one child that holds the detail
     * rows. The same class backs both the app list and the hardware list; titleIds and usageValues
     * are refilled for every child view before bindUsageRow reads them.
     */
    private final class PowerUsageAdapter extends BaseExpandableListAdapter {
        /**
         * Holds the holder of whichever group row was bound most recently; getChildView and
         * updateFrozenIcon change the frozen icon through it.
         */
        public GroupViewHolder groupHolder;
        public ChildViewHolder childHolder;
        private final LayoutInflater inflater;
        private List<BatterySipper> sippers = null;

        /**
         * Row titles and values for the child currently being bound, parallel by index: row i
         * shows titleIds[i] next to usageValues[i].
         */
        int[] titleIds;
        double[] usageValues;

        /**
         * Children carry no data object of their own; getChildView reads everything from the
         * group's sipper.
         */
        public final Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        public final long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Every group has one child, the detail panel; for the Others entry that panel is hidden
         * rather than omitted.
         */
        public final int getChildrenCount(int groupPosition) {
            return 1;
        }

        /**
         * Binds the detail panel of one sipper. It reuses the ChildViewHolder from a recycled
         * view, hides rows 1 to 6, and then each drain type shows only the rows it fills, together
         * with its own set of buttons.
         */
        public final View getChildView(int groupPosition, int childPosition,
                final boolean isLastChild, View convertView, ViewGroup parent) {
            // Root is checked on every bind, since freezing and unfreezing run pm through a root
            // shell.
            boolean isRooted = RootTools.isObtainRoot();
            final BatterySipper consumeInfoItem = sippers.get(groupPosition);
            final String packageName = consumeInfoItem.defaultPackageName;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.power_usage_detail, null);
                childHolder = new ChildViewHolder();
                ChildViewHolder holder = childHolder;
                holder.freezeText = (TextView) convertView.findViewById(R.id.app_freeze_text);
                holder.freezeLayout = (LinearLayout) convertView.findViewById(R.id.app_freeze);
                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.app_detail);
                holder.usageLayout1 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout1);
                holder.usageLayout2 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout2);
                holder.usageLayout3 = (LinearLayout)convertView.findViewById(R.id.power_usage_layout3);
                holder.usageLayout4 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout4);
                holder.usageLayout5 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout5);
                holder.usageLayout6 = (LinearLayout) convertView.findViewById(R.id.power_usage_layout6);
                holder.usageLayout7 = (LinearLayout)convertView.findViewById(R.id.power_usage_layout7);
                holder.consumeButtonLayout = (LinearLayout) convertView.findViewById(R.id.consume_button_layout);
                holder.divider = (ImageView) convertView.findViewById(R.id.divider);
                holder.usageTypeText1 = (TextView) convertView.findViewById(R.id.power_usage_detail_type1);
                holder.usageTypeText2 = (TextView) convertView.findViewById(R.id.power_usage_detail_type2);
                holder.usageTypeText3 = (TextView) convertView.findViewById(R.id.power_usage_detail_type3);
                holder.usageTypeText4 = (TextView) convertView.findViewById(R.id.power_usage_detail_type4);
                holder.usageTypeText5 = (TextView) convertView.findViewById(R.id.power_usage_detail_type5);
                holder.usageTypeText6 = (TextView) convertView.findViewById(R.id.power_usage_detail_type6);
                holder.usageTypeText7 = (TextView) convertView.findViewById(R.id.power_usage_detail_type7);
                holder.usageValueText1 = (TextView) convertView.findViewById(R.id.power_usage_detail_value1);
                holder.usageValueText2 = (TextView) convertView.findViewById(R.id.power_usage_detail_value2);
                holder.usageValueText3 = (TextView) convertView.findViewById(R.id.power_usage_detail_value3);
                holder.usageValueText4 = (TextView) convertView.findViewById(R.id.power_usage_detail_value4);
                holder.usageValueText5 = (TextView) convertView.findViewById(R.id.power_usage_detail_value5);
                holder.usageValueText6 = (TextView) convertView.findViewById(R.id.power_usage_detail_value6);
                holder.usageValueText7 = (TextView) convertView.findViewById(R.id.power_usage_detail_value7);
                holder.consumeToSettingButton = (Button) convertView.findViewById(R.id.consume_to_setting);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildViewHolder) convertView.getTag();
            }
            // These three arrays line up the seven numbered layout rows by index, so the code
            // below can address row i directly.
            final TextView[] usageTypeTexts = {
                    childHolder.usageTypeText1, childHolder.usageTypeText2,
                    childHolder.usageTypeText3, childHolder.usageTypeText4,
                    childHolder.usageTypeText5, childHolder.usageTypeText6,
                    childHolder.usageTypeText7,
            };
            final TextView[] usageValueTexts = {
                    childHolder.usageValueText1, childHolder.usageValueText2,
                    childHolder.usageValueText3, childHolder.usageValueText4,
                    childHolder.usageValueText5, childHolder.usageValueText6,
                    childHolder.usageValueText7,
            };
            LinearLayout[] usage_layout = {
                    childHolder.usageLayout1, childHolder.usageLayout2,
                    childHolder.usageLayout3, childHolder.usageLayout4,
                    childHolder.usageLayout5, childHolder.usageLayout6,
                    childHolder.usageLayout7,
            };
            // With root, the freeze row offers unfreeze for a disabled package and freeze
            // otherwise, and it is disabled for this app's own package; without root the row is
            // hidden.
            if (isRooted) {
                childHolder.freezeLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(packageName) && PackageListLoader.isAppDisabled(mContext, packageName)) {
                    childHolder.detailLayout.setEnabled(false);
                    childHolder.freezeText.setText(R.string.power_consume_app_unfreeze);
                    groupHolder.frozenIcon.setVisibility(View.VISIBLE);
                } else {
                    if (getPackageName().equals(packageName)) {
                        childHolder.freezeLayout.setEnabled(false);
                    } else {
                        childHolder.freezeLayout.setEnabled(true);
                    }
                    childHolder.detailLayout.setEnabled(true);
                    childHolder.freezeText.setText(R.string.power_consume_app_freeze);
                    groupHolder.frozenIcon.setVisibility(View.GONE);
                }
            } else {
                childHolder.freezeLayout.setVisibility(View.GONE);
            }
            // Sets the group's frozen marker from the package's current disabled state, also when
            // the device is not rooted.
            updateFrozenIcon(packageName);
            // The click re-reads the disabled state instead of trusting the label, runs pm enable
            // or pm disable through root, and only on success flips the label and posts
            // REFRESH_ADAPTER 800 ms later so the group icons are redrawn.
            childHolder.freezeLayout.setOnClickListener(new OnClickListener() {
                public final void onClick(View v) {
                    if (!TextUtils.isEmpty(packageName) && PackageListLoader.isAppDisabled(mContext, packageName)) {
                        String command = "pm enable " + packageName;
                        boolean isSucess = RootTools.executeCommandSyncResult(getApplicationContext(), null, command);
                        if (isSucess) {
                            childHolder.detailLayout.setEnabled(true);
                            childHolder.freezeText.setText(R.string.power_consume_app_freeze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    } else {
                        String command = "pm disable " + packageName;
                        boolean isSucess = RootTools.executeCommandSyncResult(getApplicationContext(), null, command);
                        if (isSucess) {
                            childHolder.detailLayout.setEnabled(false);
                            childHolder.freezeText.setText(R.string.power_consume_app_unfreeze);
                            mHandler.sendEmptyMessageDelayed(REFRESH_ADAPTER, 800);
                        }
                    }
                }
            });
            // The details row opens the system app details screen for this package.
            childHolder.detailLayout.setOnClickListener(new OnClickListener() {
                public final void onClick(View v) {
                    AppUtils.openAppDetails(mContext, packageName);
                }
            });
            int usageCount;
            // Row 0 is left alone here because every case below except APP and OTHER binds it
            // unconditionally; rows 1 to 6 start hidden and appear only when a case fills them.
            for (usageCount = 1; usageCount < usage_layout.length; ++usageCount) {
                usage_layout[usageCount].setVisibility(View.GONE);
            }
            switch (consumeInfoItem.drainType) {
            case APP:
                childHolder.consumeButtonLayout.setVisibility(View.VISIBLE);
                // Freezing is offered only for non-system apps other than this one, and this
                // overrides the enabled state set in the root branch above.
                if (AppUtils.isNotSystemApp(mContext, packageName) && !packageName.equals(mContext.getPackageName())) {
                    childHolder.freezeLayout.setEnabled(true);
                } else {
                    childHolder.freezeLayout.setEnabled(false);
                }
                convertView.setVisibility(View.VISIBLE);
                childHolder.consumeToSettingButton.setVisibility(View.GONE);
                titleIds = new int[]{
                        R.string.usage_type_cpu,
                        R.string.usage_type_cpu_foreground,
                        R.string.usage_type_wake_lock,
                        R.string.usage_type_gps,
                        R.string.usage_type_wifi_running,
                        R.string.usage_type_data_send,
                        R.string.usage_type_data_recv,
                        R.string.usage_type_audio,
                        R.string.usage_type_video,
                };
                usageValues = new double[]{
                        consumeInfoItem.cpuTime,
                        consumeInfoItem.cpuFgTime,
                        consumeInfoItem.wakeLockTime,
                        consumeInfoItem.gpsTime,
                        consumeInfoItem.wifiRunningTime,
                        consumeInfoItem.tcpBytesSent,
                        consumeInfoItem.tcpBytesReceived,
                        0, 0,
                };
                // With nine slots this loop covers indices 0 to 6. Indices 0 to 4 are durations
                // formatted by bindUsageRow, and indices 5 and 6 are byte counts formatted below.
                // Any slot whose value is zero or less keeps its row hidden, so for APP even row 0
                // can disappear.
                for (usageCount = 0; usageCount < usageValues.length - 2; ++usageCount) {
                    if (usageCount < usageValues.length - 4) {
                        if (usageValues[usageCount] <= 0) {
                            usage_layout[usageCount].setVisibility(View.GONE);
                        } else {
                            bindUsageRow(usageCount, usage_layout, usageTypeTexts, usageValueTexts);
                        }
                    }else if (usageValues.length - 4 <= usageCount && usageCount < usageValues.length - 2) {
                        if (usageValues[usageCount] <= 0) {
                            usage_layout[usageCount].setVisibility(View.GONE);
                        } else {
                            usage_layout[usageCount].setVisibility(View.VISIBLE);
                            usageTypeTexts[usageCount].setText(titleIds[usageCount]);
                            // Above 1,000,000 the value is truncated to whole thousands and shown
                            // in MB, so 1,500,000 gives 1.50 MB. Above 1024 it is truncated to
                            // tens of bytes and divided by 1000, so 5,000 gives 5.00 KB. Anything
                            // else, such as 800, gives 800 bytes.
                            usageValueTexts[usageCount].setText(usageValues[usageCount] > 1000 * 1000
                            ? String.format("%.2f MB", ((float) ((int) (usageValues[usageCount] / 1000)) / 1000))
                            : usageValues[usageCount] > 1024 ? String.format("%.2f KB", (float) ((int) (usageValues[usageCount] / 10)) / 100)
                            : String.format("%d bytes", ((int) usageValues[usageCount])));
                        }
                    }
                }
                break;
            case OTHER:
                // The Others group has no details to show, so its child view is hidden.
                convertView.setVisibility(View.GONE);
                break;
            case CELL:
                childHolder.consumeButtonLayout.setVisibility(View.GONE);
                childHolder.divider.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setVisibility(View.GONE);
                titleIds = new int[]{ R.string.usage_type_on_time, R.string.usage_type_no_coverage };
                usageValues = new double[]{ consumeInfoItem.usageTime, consumeInfoItem.noCoveragePercent };
                // Row 0 always shows the time on radio; row 1 only appears when some signal time
                // fell into the lowest strength bin.
                bindUsageRow(0, usage_layout, usageTypeTexts, usageValueTexts);
                if (usageValues[1] > 0) {
                    bindUsageRow(1, usage_layout, usageTypeTexts, usageValueTexts);
                } else {
                    usage_layout[1].setVisibility(View.GONE);
                }
                break;
            case WIFI:
                titleIds = new int[]{
                        R.string.usage_type_wifi_running,
                        R.string.usage_type_cpu,
                        R.string.usage_type_cpu_foreground,
                        R.string.usage_type_wake_lock,
                        R.string.usage_type_data_send,
                        R.string.usage_type_data_recv,
                };
                // Row 0 takes the running time from addWiFiUsage; the other values are per-uid
                // counters merged into this sipper from mListWifiSync by aggregateSippers.
                usageValues = new double[]{
                        consumeInfoItem.usageTime,
                        consumeInfoItem.cpuTime,
                        consumeInfoItem.cpuFgTime,
                        consumeInfoItem.wakeLockTime,
                        consumeInfoItem.tcpBytesSent,
                        consumeInfoItem.tcpBytesReceived,
                };
                // The running time in row 0 is always shown; a zero value in a later slot leaves
                // that slot's row hidden.
                bindUsageRow(0, usage_layout, usageTypeTexts, usageValueTexts);
                for (usageCount = 1; usageCount < usageValues.length; ++usageCount) {
                    if (usageValues[usageCount] > 0) {
                        bindUsageRow(usageCount, usage_layout, usageTypeTexts, usageValueTexts);
                    }
                }
                childHolder.consumeButtonLayout.setVisibility(View.GONE);
                childHolder.divider.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                // Wi-Fi rows swap the freeze and details buttons for a shortcut to the system
                // Wi-Fi settings.
                childHolder.consumeToSettingButton.setOnClickListener(new OnClickListener() {
                    public final void onClick(View v) {
                        ConsumptionActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                break;
            case BLUETOOTH:
                titleIds = new int[]{
                        R.string.usage_type_on_time,
                        R.string.usage_type_cpu,
                        R.string.usage_type_cpu_foreground,
                        R.string.usage_type_wake_lock,
                        R.string.usage_type_data_send,
                        R.string.usage_type_data_recv,
                };
                usageValues = new double[]{
                        consumeInfoItem.usageTime,
                        consumeInfoItem.cpuTime,
                        consumeInfoItem.cpuFgTime,
                        consumeInfoItem.wakeLockTime,
                        consumeInfoItem.tcpBytesSent,
                        consumeInfoItem.tcpBytesReceived,
                };
                // Same layout as Wi-Fi: the on time is always shown, later rows only when
                // positive, and those values come from the sippers merged in from
                // mListBluetoothSync.
                bindUsageRow(0, usage_layout, usageTypeTexts, usageValueTexts);
                for (usageCount = 1; usageCount < usageValues.length; ++usageCount) {
                    if (usageValues[usageCount] > 0) {
                        bindUsageRow(usageCount, usage_layout, usageTypeTexts, usageValueTexts);
                    }
                }
                childHolder.consumeButtonLayout.setVisibility(View.GONE);
                childHolder.divider.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                childHolder.consumeToSettingButton.setOnClickListener(new OnClickListener() {
                    public final void onClick(View v) {
                        ConsumptionActivity.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                });
                break;
            case SCREEN:
                titleIds = new int[]{ R.string.usage_type_on_time };
                usageValues = new double[]{ consumeInfoItem.usageTime };
                // The screen entry shows only its on time, plus a link to the display settings.
                bindUsageRow(0, usage_layout, usageTypeTexts, usageValueTexts);
                childHolder.consumeButtonLayout.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setVisibility(View.VISIBLE);
                childHolder.divider.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setOnClickListener(new OnClickListener() {
                    public final void onClick(View v) {
                        ConsumptionActivity.this.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                    }
                });
                break;
            // IDLE and PHONE land here: a single on-time row and no buttons.
            default:
                childHolder.consumeButtonLayout.setVisibility(View.GONE);
                childHolder.divider.setVisibility(View.GONE);
                childHolder.consumeToSettingButton.setVisibility(View.GONE);
                titleIds = new int[]{ R.string.usage_type_on_time };
                usageValues = new double[]{ consumeInfoItem.usageTime };
                bindUsageRow(0, usage_layout, usageTypeTexts, usageValueTexts);
                break;
            }
            return convertView;
        }

        public final Object getGroup(int groupPosition) {
            return sippers.get(groupPosition);
        }

        /**
         * Reads the current list on each call, so a list swapped in by updateSippers takes effect
         * at the next notifyDataSetChanged.
         */
        public final int getGroupCount() {
            return sippers.size();
        }

        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Binds the icon, name, progress bar and percentage of one sipper. Percentages are floored
         * to one decimal before formatting, so 12.37 is shown as 12.3.
         */
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final BatterySipper consumeInfoItem = sippers.get(groupPosition);
            final String pkgName = consumeInfoItem.defaultPackageName;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.consumption_item, null);
                groupHolder = new GroupViewHolder();
                groupHolder.usageIcon = (ImageView) convertView.findViewById(R.id.power_usage_imageview);
                groupHolder.frozenIcon = (ImageView) convertView.findViewById(R.id.app_icon_frozen);
                groupHolder.nameView = (TextView) convertView.findViewById(R.id.power_usage_name);
                groupHolder.percentView = (TextView) convertView.findViewById(R.id.power_usage_percent);
                groupHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_usage_percent);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) convertView.getTag();
            }
            // The icon and name come from the sipper as filled in by refreshAppStats, or by the
            // BatterySipper constructor for hardware rows.
            groupHolder.usageIcon.setImageDrawable(consumeInfoItem.icon);
            groupHolder.nameView.setText(consumeInfoItem.name);
            groupHolder.progressBar.setProgress((int) consumeInfoItem.percent * 10);
            String percentStr;
            switch (consumeInfoItem.drainType) {
            case APP:
                updateFrozenIcon(pkgName);
                // formatPercent prints anything under 0.1 as 0, so a floored 0.09 shows as 0
                // followed by the percent mark.
                percentStr = formatPercent(Math.floor(consumeInfoItem.percent * 10) / 10);
                groupHolder.percentView.setText(percentStr + getString(R.string.percent_mark));
                break;
            case OTHER:
                groupHolder.frozenIcon.setVisibility(View.GONE);
                // The Others row shows the accumulated mOtherAppConsumption, wrapped in the
                // consumption_percent_less text, instead of its own percent field.
                percentStr = formatPercent(Math.floor(mOtherAppConsumption * 10) / 10);
                groupHolder.percentView.setText(
                        getString(R.string.consumption_percent_less,
                                percentStr + getString(R.string.percent_mark)));
                break;
            case CELL:
            case WIFI:
            case BLUETOOTH:
            case SCREEN:
            case IDLE:
            case PHONE:
                percentStr = formatPercent(Math.floor(consumeInfoItem.percent * 10) / 10);
                groupHolder.percentView.setText(percentStr + getString(R.string.percent_mark));
                break;
            // All eight DrainType values are handled above, so this branch is not reached.
            default:
                break;
            }
            return convertView;
        }

        /**
         * Ids are positions, which change whenever the list is rebuilt, so they are not declared
         * stable.
         */
        public final boolean hasStableIds() {
            return false;
        }

        /**
         * The detail panel has its own clickable controls, so the child row itself is not
         * selectable.
         */
        public final boolean isChildSelectable(int arg0, int arg1) {
            return false;
        }

        /**
         * Keeps the list by reference, so entries added to it later appear after
         * notifyDataSetChanged.
         */
        public PowerUsageAdapter(List<BatterySipper> sippers) {
            inflater = LayoutInflater.from(mContext);
            this.sippers = sippers;
        }

        /**
         * Shows the frozen marker on the most recently bound group row when the package is
         * currently disabled; an empty package name never counts as frozen.
         */
        private void updateFrozenIcon(String packageName) {
            if (!TextUtils.isEmpty(packageName) && PackageListLoader.isAppDisabled(mContext, packageName)) {
                groupHolder.frozenIcon.setVisibility(View.VISIBLE);
            } else {
                groupHolder.frozenIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Makes the row visible and fills it from titleIds and usageValues at the same index,
         * formatting the value as a duration with UsageTimeFormatter. Callers must set both arrays
         * for the current sipper first, or the row shows the previous child's data or goes out of
         * range.
         */
        private void bindUsageRow(int row, LinearLayout[] usage_layout,
                TextView[] usageTypeTexts, TextView[] usageValueTexts) {
            usage_layout[row].setVisibility(View.VISIBLE);
            usageTypeTexts[row].setText(titleIds[row]);
            usageValueTexts[row].setText(UsageTimeFormatter.format(mContext, usageValues[row]));
        }
        /**
         * Swaps the backing list; the callers in this class follow up with setAdapter and
         * notifyDataSetChanged.
         */
        final void updateSippers(List<BatterySipper> sipper) {
            this.sippers = sipper;
        }
    }

    /**
     * Cached views of one detail panel: seven title and value row pairs, plus the freeze, details
     * and settings controls.
     */
    private static final class ChildViewHolder {
        LinearLayout consumeButtonLayout;
        ImageView divider;
        TextView usageTypeText1;
        TextView usageTypeText2;
        TextView usageTypeText3;
        TextView usageTypeText4;
        TextView usageTypeText5;
        TextView usageTypeText6;
        TextView usageTypeText7;
        LinearLayout usageLayout1;
        LinearLayout usageLayout2;
        LinearLayout usageLayout3;
        LinearLayout usageLayout4;
        LinearLayout usageLayout5;
        LinearLayout usageLayout6;
        LinearLayout usageLayout7;
        TextView usageValueText1;
        TextView usageValueText2;
        TextView usageValueText3;
        TextView usageValueText4;
        TextView usageValueText5;
        TextView usageValueText6;
        TextView usageValueText7;
        LinearLayout detailLayout;
        TextView freezeText;
        LinearLayout freezeLayout;
        Button consumeToSettingButton;
    }

    private static final String TAG = "ConsumptionActivity";
    /**
     * Message codes handled by mHandler; REFRESH_ADAPTER, declared further down with the value
     * 100, is the seventh.
     */
    private static final int MSG_ADD_OTHER_ITEM = 0;
    private static final int MSG_REFRESH_HARDWARE_VIEW = 1;
    private static final int MSG_REFRESH_APP_VIEW = 2;
    private static final int MSG_CLEAR_LIST_VIEW = 3;
    private static final int MSG_SHOW_PROGRESS = 4;
    private static final int MSG_HIDE_PROGRESS = 5;

    /**
     * Builds the app percentage list in the background. mIsAppTaskRuning is set here and cleared
     * only when MSG_REFRESH_APP_VIEW is handled, which stops the app button and onResume from
     * starting a second app task while one is pending.
     */
    private final class AppStatsTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(Object... param) {
            mIsAppTaskRuning = true;
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            refreshAppStats();
            return mListAppSync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
            // MSG_ADD_OTHER_ITEM is sent before MSG_REFRESH_APP_VIEW, so the Others entry is
            // already in mListAppSync when the adapter is bound.
            mHandler.sendEmptyMessage(MSG_ADD_OTHER_ITEM);
            mHandler.sendEmptyMessage(MSG_REFRESH_APP_VIEW);
        }
    }

    private PowerUsageAdapter mAppAdapter = null;
    private Button mAppConsumeButton = null;
    /**
     * Power summed over the uids counted as apps; it is the divisor for the app percentages and is
     * raised to 1 when it is zero or less.
     */
    private double mAppTotalPower = 0;
    /**
     * Per-uid Wi-Fi running time in ms, summed in processAppUsage and subtracted from the global
     * Wi-Fi time in addWiFiUsage.
     */
    private long mAppWifiRunning = 0;
    private com.android.internal.app.IBatteryStats mBatteryInfo = null;
    /**
     * Battery realtime in ms, shown as the used-time text.
     */
    private long mBatteryUsedTime = 0;
    private TextView mBatteryUsedView;
    /**
     * Power of uid 2000, which processAppUsage routes away from the app list; addBluetoothUsage
     * adds it to the Bluetooth entry.
     */
    private double mBluetoothPower = 0;

    private Context mContext = null;
    private ExpandableListView mExpandableListView = null;
    /**
     * One decimal place with at least one integer digit, so 0.5 prints as 0.5 and 12 prints as
     * 12.0.
     */
    private final DecimalFormat mFormat = new DecimalFormat("#0.0");
    /**
     * Created on the UI thread during construction, so every message sent from the task threads is
     * handled here, on that thread, in the order sent.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_OTHER_ITEM:
                addOtherAppItemIfNeeded();
                break;
            case MSG_REFRESH_HARDWARE_VIEW:
                refreshHardWareListView();
                break;
            case MSG_REFRESH_APP_VIEW:
                mIsAppTaskRuning = false;
                refreshAppListView();
                break;
            case MSG_CLEAR_LIST_VIEW:
                clearListView();
                break;
            case MSG_SHOW_PROGRESS:
                if (mLoadingProgress != null) {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                }
                break;
            case MSG_HIDE_PROGRESS:
                if (mLoadingProgress != null) {
                    mLoadingProgress.setVisibility(View.GONE);
                }
                break;
            // Posted 800 ms after a successful freeze change; only the app adapter is refreshed.
            case REFRESH_ADAPTER:
                mAppAdapter.notifyDataSetChanged();
                break;
            // Any other code hides the spinner and rebinds the app list, and does nothing once
            // onDestroy has cleared the spinner reference.
            default:
                if (mLoadingProgress == null) {
                    return;
                }
                mLoadingProgress.setVisibility(View.GONE);
                refreshAppListView();
                break;
            }
        }

    };
    private PowerUsageAdapter mHardwareAdapter = null;
    private Button mHardwareConsumeButton = null;
    /**
     * Power summed over every hardware entry created by addEntry; it is the divisor for the
     * hardware percentages and is raised to 1 when it is zero or less.
     */
    private double mHardwareTotalPower = 0;
    /**
     * Floor in percent: app and hardware shares below it are not listed on their own, and
     * formatPercent prints such values as 0.
     */
    private final double MIN_POWER_THRESHOLD = 0.1;
    private boolean mIsAppConsumptionShown = true;
    /**
     * The two Inited flags make refreshAppStats and refreshHardWareStates build their lists only
     * once; they are volatile because the task threads set them and the UI thread reads them.
     */
    private volatile boolean mIsAppListInited = false;
    private volatile boolean mIsAppTaskRuning = false;
    private volatile boolean mIsHardwareListInited = false;
    /**
     * Keeps the Others entry from being added twice when the app task runs again on a later
     * resume.
     */
    private boolean mIsOtherItemAdded = false;
    /**
     * App list as shown: at most ten apps, because the cutoff in refreshAppStats stops at ten,
     * plus the Others entry.
     */
    private final List<BatterySipper> mListAppSync =
            Collections.synchronizedList(new ArrayList<BatterySipper>(11));
    /**
     * Raw per-uid app sippers from processAppUsage, before the threshold and the cutoff are
     * applied.
     */
    private final List<BatterySipper> mListAppUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());
    /**
     * Sippers of uid 2000, whose counters are merged into the Bluetooth hardware entry.
     */
    private final List<BatterySipper> mListBluetoothSync = Collections.synchronizedList(new ArrayList<BatterySipper>());
    /**
     * Hardware entries at or above the threshold, as shown in the list.
     */
    private final List<BatterySipper> mListHardwareSync =
            Collections.synchronizedList(new ArrayList<BatterySipper>(5));
    /**
     * Every hardware entry created by addEntry, before the threshold is applied.
     */
    private final List<BatterySipper> mListHardWareUsageSync = Collections.synchronizedList(new ArrayList<BatterySipper>());
    /**
     * Sippers of Process.WIFI_UID, whose counters are merged into the Wi-Fi hardware entry.
     */
    private final List<BatterySipper> mListWifiSync = Collections.synchronizedList(new ArrayList<BatterySipper>());
    private ProgressBar mLoadingProgress = null;
    /**
     * Summed percentage of the apps folded into the Others row.
     */
    private double mOtherAppConsumption = 0;
    private PackageManager mPackageManager = null;
    private PowerProfileHelper mPowerProfile = null;
    private BatteryStatsReflector mStats = null;
    /**
     * Statistics type passed to every BatteryStats query in this class.
     */
    private final int mStatsType = 0;
    private double mWifiPower = 0;
    /**
     * Bin count used both for the signal-strength loop and the screen-brightness loop.
     */
    private final int NUM_SIGNAL_STRENGTH_BINS = 5;
    /**
     * Instance constant used as the code of the delayed adapter-refresh message, distinct from the
     * MSG_ codes 0 to 5.
     */
    private final int REFRESH_ADAPTER = 100;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isDispatch = super.dispatchTouchEvent(ev);
        return isDispatch;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Sets the JDK property that selects the legacy merge sort for java.util sorting, which
        // the Collections.sort calls on the sipper lists go through.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = ConsumptionActivity.this;
        setContentView(R.layout.consumption);
        mHardwareConsumeButton = (Button) this.findViewById(R.id.hardware_consume);
        mAppConsumeButton = (Button) this.findViewById(R.id.app_consume);
        mLoadingProgress = (ProgressBar) this.findViewById(R.id.loading_progress);
        mBatteryUsedView = (TextView) this.findViewById(R.id.battery_used);
        mExpandableListView = (ExpandableListView) this.findViewById(R.id.power_comsume_expandableListView);
        mExpandableListView.setGroupIndicator(null);
        initData();
        // Acts only while the app view is showing. The list is cleared only before the first
        // hardware build; a new hardware task is started on every switch and rebinds the hardware
        // adapter.
        mHardwareConsumeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mIsAppConsumptionShown) {
                    if (!mIsHardwareListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }
                    mIsAppConsumptionShown = false;
                    changeRadioButtonStatus();
                    new HardwareStatsTask().execute();
                    AnalyticsReporter.getInstance().trackHardwareConsumptionRanking();
                }
            }
        });

        // Mirror of the hardware button, except that no new AppStatsTask is started while one is
        // still pending.
        mAppConsumeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!mIsAppConsumptionShown) {
                    if (!mIsAppListInited) {
                        mHandler.sendEmptyMessage(MSG_CLEAR_LIST_VIEW);
                    }
                    mIsAppConsumptionShown = true;
                    changeRadioButtonStatus();
                    if (!mIsAppTaskRuning) {
                        new AppStatsTask().execute();
                    }
                    AnalyticsReporter.getInstance().trackSoftwareConsumptionRanking();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Empties every sipper list and drops the button and spinner references after the view's
        // drawing cache is released.
        super.onDestroy();
        destoryView(mExpandableListView);
        mBatteryUsedView = null;
        clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        changeRadioButtonStatus();
        if (mIsAppConsumptionShown) {
            if (!mIsAppTaskRuning) {
                new AppStatsTask().execute();
            }
        } else {
            new HardwareStatsTask().execute();
        }
        updateBatteryUsageView();
        AnalyticsReporter.getInstance().resumeTracking(this);
    }

    /**
     * Bluetooth power is the on time in ms times bluetooth.on, plus the ping count times
     * bluetooth.at, each divided by 1000, plus the uid 2000 share in mBluetoothPower. For example,
     * 3,600,000 ms at 1.0 gives 3,600 before the uid share is added.
     */
    private void addBluetoothUsage(long uSecNow) {
        long btOnTimeMs = mStats.getBluetoothOnTime(uSecNow) / 1000;
        double btPower = btOnTimeMs * mPowerProfile.getAveragePower("bluetooth.on") / 1000;
        int btPingCount = mStats.getBluetoothPingCount();
        btPower += btPingCount
                * mPowerProfile.getAveragePower("bluetooth.at")
                / 1000;
        BatterySipper bs = addEntry(getString(R.string.consumption_bluetooth),
                DrainType.BLUETOOTH,
                btOnTimeMs, R.drawable.new_ic_settings_bluetooth, mBluetoothPower + btPower);
        aggregateSippers(bs, mListBluetoothSync, "Bluetooth");
    }

    /**
     * Creates a hardware sipper, adds its power to mHardwareTotalPower and queues it in
     * mListHardWareUsageSync; every hardware entry goes through here, so the total and the list
     * stay in step.
     */
    private BatterySipper addEntry(String label, DrainType drainType,
            long time, int iconId, double power) {
        mHardwareTotalPower += power;
        BatterySipper bs = new BatterySipper(ConsumptionActivity.this, label, drainType, iconId, null, power);
        bs.usageTime = time;
        bs.iconId = iconId;
        mListHardWareUsageSync.add(bs);
        return bs;
    }

    /**
     * Idle time is battery realtime minus screen-on time, converted from µs to ms and costed at
     * cpu.idle per 1000.
     */
    private void addIdleUsage(long uSecNow) {
        long idleTimeMs = (uSecNow - mStats.getScreenOnTime(uSecNow)) / 1000;
        double idlePower = (idleTimeMs * mPowerProfile
                .getAveragePower("cpu.idle") / 1000);
        addEntry(getString(R.string.consumption_cpu), DrainType.IDLE,
                idleTimeMs, R.drawable.new_ic_settings_cpu_idle, idlePower);
    }

    /**
     * Runs on the UI thread after the app task. If no app passed the filters and Others is below
     * 0.1, Others is raised to 0.1 so the list still has a row; otherwise the Others row is added
     * only at 0.1 or more.
     */
    private void addOtherAppItemIfNeeded() {
        if (!mIsOtherItemAdded) {
            if((mListAppSync.size() == 0) && (mOtherAppConsumption < MIN_POWER_THRESHOLD)) {
                mOtherAppConsumption = MIN_POWER_THRESHOLD;
            }
            if (!(mOtherAppConsumption < MIN_POWER_THRESHOLD)) {
                BatterySipper otherApp = new BatterySipper(ConsumptionActivity.this,
                        getString(R.string.consumption_others), DrainType.OTHER,
                        R.drawable.ic_power_system, null, mOtherAppConsumption);
                mListAppSync.add(otherApp);
                mIsOtherItemAdded = true;
            }
        }
    }

    /**
     * Call time is costed at radio.active: µs/1000 gives ms, and dividing the product by 1000 puts
     * it on the same scale as the other entries.
     */
    private void addPhoneUsage(long uSecNow) {
        long phoneOnTimeMs = mStats.getPhoneOnTime(uSecNow) / 1000;
        double phoneOnPower = mPowerProfile
                .getAveragePower("radio.active") * phoneOnTimeMs / 1000;
        addEntry(getString(R.string.consumption_call), DrainType.PHONE,
                phoneOnTimeMs, R.drawable.new_ic_settings_voice_calls, phoneOnPower);
    }

    /**
     * Sums the time in each of the five signal bins times radio.on for that bin, plus the scanning
     * time times radio.scanning; the entry's displayed time counts only the signal bins, not
     * scanning.
     */
    private void addRadioUsage(long uSecNow) {
        double power = 0;
        long signalTimeMs = 0;
        for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++) {
            long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i, uSecNow) / 1000;
            power += strengthTimeMs
                    * mPowerProfile.getAveragePowerForIndex("radio.on", i)
                    / 1000;
            signalTimeMs += strengthTimeMs;
        }
        long scanningTimeMs = mStats.getPhoneSignalScanningTime(uSecNow) / 1000;
        power += scanningTimeMs
                * mPowerProfile.getAveragePower("radio.scanning") / 1000;
        BatterySipper bs = addEntry(getString(R.string.consumption_radio), DrainType.CELL,
                signalTimeMs, R.drawable.new_ic_settings_cell_standby, power);
        if (signalTimeMs != 0) {
            // Share of signal time spent in bin 0, in percent; for example, 30,000 ms out of
            // 600,000 ms gives 5.0. It is skipped when there was no signal time, avoiding a
            // division by zero.
            bs.noCoveragePercent = mStats.getPhoneSignalStrengthTime(0, uSecNow) / 1000.0 * 100.0 / signalTimeMs;
        }
    }

    /**
     * Screen power is the on time times screen.on, plus, for each brightness bin i, its time times
     * screen.full times (i + 0.5) / 5, with the whole sum divided by 1000. Bin 2 is therefore
     * charged at half of screen.full and bin 4 at 0.9 of it.
     */
    private void addScreenUsage(long uSecNow) {
        long screenOnTimeMs = mStats.getScreenOnTime(uSecNow) / 1000;
        double power = 0;
        power += screenOnTimeMs
                * mPowerProfile.getAveragePower("screen.on");
        final double screenFullPower = mPowerProfile.getAveragePower("screen.full");
        for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++) {
            double screenBinPower = screenFullPower * (i + 0.5f) / NUM_SIGNAL_STRENGTH_BINS;
            long brightnessTime = mStats.getScreenBrightnessTime(i, uSecNow) / 1000;
            power += screenBinPower * brightnessTime;
        }
        power /= 1000;
        addEntry(getString(R.string.consumption_screen),
                DrainType.SCREEN, screenOnTimeMs, R.drawable.new_ic_settings_display, power);
    }

    /**
     * The Wi-Fi entry's time is the global running time minus the per-app running time summed in
     * processAppUsage, clamped at 0; its power also includes the Process.WIFI_UID share held in
     * mWifiPower.
     */
    private void addWiFiUsage(long uSecNow) {
        long runningTimeMs = mStats.getGlobalWifiRunningTime(uSecNow) / 1000;
        runningTimeMs = runningTimeMs - mAppWifiRunning;
        if (runningTimeMs < 0) {
            runningTimeMs = 0;
        }
        double wifiPower = runningTimeMs * mPowerProfile.getAveragePower("wifi.on") / 1000;
        BatterySipper bs = addEntry(getString(R.string.consumption_wlan),
                DrainType.WIFI, runningTimeMs, R.drawable.new_ic_settings_wifi, mWifiPower + wifiPower);
        aggregateSippers(bs, mListWifiSync, "WIFI");
    }

    /**
     * Adds the per-uid counters of each sipper in from into bs, so the hardware detail rows show
     * the CPU, GPS, wakelock and traffic of the uids routed to that entry.
     */
    private void aggregateSippers(BatterySipper bs, List<BatterySipper> from, String tag) {
        if (from != null) {
            for (BatterySipper wbs : from) {
                bs.cpuTime += wbs.cpuTime;
                bs.gpsTime += wbs.gpsTime;
                bs.wifiRunningTime += wbs.wifiRunningTime;
                bs.cpuFgTime += wbs.cpuFgTime;
                bs.wakeLockTime += wbs.wakeLockTime;
                bs.tcpBytesReceived += wbs.tcpBytesReceived;
                bs.tcpBytesSent += wbs.tcpBytesSent;
            }
        }
    }

    /**
     * Paints the two buttons as a segmented toggle: the selected side gets the pressed background
     * and white text.
     */
    private void changeRadioButtonStatus() {
        if (mIsAppConsumptionShown) {
            mAppConsumeButton.setBackgroundResource(R.drawable.consumption_left_pressed);
            mHardwareConsumeButton.setBackgroundResource(R.drawable.consumption_right_normal);
            mAppConsumeButton.setTextColor(getResources().getColor(R.color.white));
            mHardwareConsumeButton.setTextColor(getResources().getColor(R.color.black_gray));
        } else {
            mAppConsumeButton.setBackgroundResource(R.drawable.consumption_left_normal);
            mHardwareConsumeButton.setBackgroundResource(R.drawable.consumption_right_pressed);
            mAppConsumeButton.setTextColor(getResources().getColor(R.color.black_gray));
            mHardwareConsumeButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void clear() {
        mListAppUsageSync.clear();
        mListWifiSync.clear();
        mListBluetoothSync.clear();
        mListAppSync.clear();
        mListHardwareSync.clear();
        mHardwareConsumeButton = null;
        mAppConsumeButton = null;
        mLoadingProgress = null;
    }

    private void clearListView() {
        if (mExpandableListView == null) {
            return;
        }

    }

    private void destoryView(View view) {
        if (view != null) {
            view.destroyDrawingCache();
        }
    }

    /**
     * Prints "0" below 0.1 and one decimal otherwise; for example, 0.05 gives 0 and 7.3 gives 7.3.
     */
    private String formatPercent(double percent) {
        return percent < MIN_POWER_THRESHOLD ? String.valueOf(0) : mFormat.format(percent);
    }

    /**
     * Returns value when one is given, otherwise the label loaded from the package manager;
     * refreshAppStats always passes null.
     */
    private String initAppInfo(ApplicationInfo ai, String value) {
        return value == null ? ai.loadLabel(mPackageManager).toString() : value;
    }

    /**
     * Reads the battery statistics once. processAppUsage comes first because processMiscUsage
     * reads the totals and lists it fills. If the statistics cannot be parsed, nothing is
     * collected: the hardware list stays empty and the app list ends up holding only the Others
     * row.
     */
    private void initData() {
        mPowerProfile = new PowerProfileHelper(ConsumptionActivity.this);
        mBatteryInfo = FrameworkHelper.getBatteryStats();
        mPackageManager = getPackageManager();
        mStats = NetPowerUtils.parseBatteryStats(mBatteryInfo);
        if (mPowerProfile != null && mStats != null) {
            processAppUsage();
        }
        if (mStats != null) {
            processMiscUsage(mStats);
        }
    }

    /**
     * Estimates power per uid from CPU time per speed step, partial wakelocks, network bytes,
     * Wi-Fi running time and sensor time. Apps go to mListAppUsageSync and mAppTotalPower, while
     * Process.WIFI_UID and uid 2000 go to the Wi-Fi and Bluetooth lists and totals. Root and media
     * sippers are built but placed in no list.
     */
    private void processAppUsage() {
        final SensorManager sensorManager = FrameworkHelper.getSensorManager(this);
        final int speedSteps = mPowerProfile.getNumSpeedSteps();
        // Per-speed-step current draw from the power profile; cpuSpeedStepTimes is reused as
        // scratch space for each process.
        final double[] powerCpuNormal = new double[speedSteps];
        final long[] cpuSpeedStepTimes = new long[speedSteps];
        for (int p = 0; p < speedSteps; p++) {
            powerCpuNormal[p] = mPowerProfile.getAveragePowerForIndex("cpu.active", p);
        }
        final double averageCostPerByte = NetPowerUtils.averageCostPerByte(mPowerProfile, mStats);
        // Battery realtime for now, in µs; dividing by 1000 gives the ms used as the battery used
        // time.
        final long uSecTime = mStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000);
        mBatteryUsedTime = uSecTime / 1000;

        long appWakelockTime = 0;
        BatterySipper osApp = null;

        SparseArray<? extends BatteryStats.Uid> uidStats = mStats.getUidStats();
        final int n = uidStats.size();
        for (int iu = 0; iu < n; iu++) {
            BatteryStats.Uid u = uidStats.valueAt(iu);
            double power = 0;
            double highestDrain = 0;
            String packageWithHighestDrain = null;
            Map<String, ? extends BatteryStats.Uid.Proc> processStats = u.getProcessStats();
            long cpuTime = 0;
            long cpuFgTime = 0;
            long wakelockTime = 0;
            long gpsTime = 0;
            if (processStats.size() > 0) {
                for (Map.Entry<String, ? extends BatteryStats.Uid.Proc> ent : processStats
                        .entrySet()) {
                    BatteryStats.Uid.Proc ps = ent.getValue();
                    long userTime = ps.getUserTime(mStatsType);
                    long systemTime = ps.getSystemTime(mStatsType);
                    long foregroundTime = ps.getForegroundTime(mStatsType);
                    // Foreground, user and system times are multiplied by 10 before use, so
                    // cpuTime and cpuFgTime share that scale.
                    cpuFgTime += foregroundTime * 10;
                    final long tmpCpuTime = (userTime + systemTime) * 10;
                    int totalTimeAtSpeeds = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        // Time at each speed is read per uid, so every process of the same uid
                        // gets the same split across steps.
                        cpuSpeedStepTimes[step] = u.getTimeAtCpuSpeed(0, step, mStatsType);
                        totalTimeAtSpeeds += cpuSpeedStepTimes[step];
                    }
                    // Avoids a division by zero: with no speed data every ratio is 0 and the
                    // process adds no CPU power.
                    if (totalTimeAtSpeeds == 0)
                        totalTimeAtSpeeds = 1;
                    double processPower = 0;
                    for (int step = 0; step < speedSteps; step++) {
                        double ratio = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds;
                        if (ratio <= 0.0d) {
                            ratio = 0;
                        }
                        // Splits the process CPU time across the steps by the uid's time share;
                        // for example, shares of 0.25 and 0.75 at draws of 100 and 200 give
                        // tmpCpuTime times 175.
                        processPower += ratio * tmpCpuTime * powerCpuNormal[step];
                    }
                    cpuTime += tmpCpuTime;
                    power += processPower;
                    // Names the sipper after the process with the highest CPU power, preferring
                    // names that do not start with *: a starred name is kept only until the next
                    // process replaces it.
                    if (packageWithHighestDrain == null || packageWithHighestDrain.startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    } else if (highestDrain < processPower
                            && !ent.getKey().startsWith("*")) {
                        highestDrain = processPower;
                        packageWithHighestDrain = ent.getKey();
                    }
                }
            }
            // Foreground time can exceed summed user and system time, in which case the total CPU
            // time is raised to match it.
            if (cpuFgTime > cpuTime) {
                cpuTime = cpuFgTime;
            }
            // The CPU term is divided by 1000 here; each term added below does its own division by
            // 1000.
            power /= 1000;
            Map<String, ? extends BatteryStats.Uid.Wakelock> wakelockStats = u.getWakelockStats();
            for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> wakelockEntry : wakelockStats
                    .entrySet()) {
                BatteryStats.Uid.Wakelock wakelock = wakelockEntry.getValue();
                // Only partial wakelocks count; their µs totals are summed and then converted to
                // ms.
                BatteryStats.Timer timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                if (timer != null) {
                    wakelockTime += timer.getTotalTimeLocked(uSecTime, mStatsType);
                }
            }
            wakelockTime /= 1000;
            // Collected over every uid, including those skipped below, for the leftover awake time
            // charged to the root sipper.
            appWakelockTime += wakelockTime;
            power += (wakelockTime
                    * mPowerProfile.getAveragePower("cpu.awake") / 1000);
            long tcpBytesReceived = u.getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_RX_DATA, mStatsType)
                    + u.getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_RX_DATA, mStatsType);
            long tcpBytesSent = u.getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_TX_DATA, mStatsType)
                    + u.getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_TX_DATA, mStatsType);
            // Traffic power is the total bytes received and sent times the average cost per byte
            // from NetPowerUtils.
            power += (tcpBytesReceived + tcpBytesSent) * averageCostPerByte;
            long wifiRunningTimeMs = 0;
            // getWifiRunningTime is found by reflection; if the lookup or the call fails, the
            // error is logged and this uid's Wi-Fi time stays 0.
            try {
                Method getWifiRuningTimeMethod = u.getClass().getMethod(
                        "getWifiRunningTime", long.class, int.class);
                Object wifiRuningTimeObject = getWifiRuningTimeMethod.invoke(
                        u, uSecTime, mStatsType);
                wifiRunningTimeMs = (Long) wifiRuningTimeObject / 1000;
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            // Added before the skip below, so addWiFiUsage also subtracts the time of uids that
            // are not listed.
            mAppWifiRunning += wifiRunningTimeMs;
            power += (wifiRunningTimeMs
                    * mPowerProfile.getAveragePower("wifi.on") / 1000);
            SparseArray<? extends BatteryStats.Uid.Sensor> sensorStats = u.getSensorStats();
            for (int is = 0; is < sensorStats
                    .size(); is++) {
                BatteryStats.Uid.Sensor sensor = sensorStats.valueAt(is);
                final int sensorType = sensor.getHandle();
                BatteryStats.Timer timer = sensor.getSensorTime();
                long sensorTime = timer.getTotalTimeLocked(uSecTime, mStatsType) / 1000;
                double multiplier = 0;
                // GPS is costed at gps.on and its time is kept for the detail row; any other
                // sensor uses the power the SensorManager reports for that handle, or 0 when it
                // has no such sensor.
                switch (sensorType) {
                    case BatteryStats.Uid.Sensor.GPS:
                        multiplier = mPowerProfile.getAveragePower("gps.on");
                        gpsTime = sensorTime;
                        break;
                    default:
                        Sensor sensorData = sensorManager.getDefaultSensor(sensorType);
                        if (sensorData != null) {
                            multiplier = sensorData.getPower();
                        }
                }
                power += (sensorTime * multiplier) / 1000;
            }
            String pkgname = "";
            int uid = u.getUid();
            // Takes the first package of the uid; a uid with no packages leaves the name empty
            // because the exception is swallowed.
            try {
                pkgname = mPackageManager.getPackagesForUid(uid)[0];
            } catch (Exception exception) {
            }
            // Uid 0 is kept even with zero power, so the root sipper exists for the awake-time
            // charge after the loop.
            if (power != 0 || uid == 0) {
                Log.d("tracer1", "uid:"+uid + " , power:" + power+"_________________________________________");
                // System uids other than Wi-Fi, Bluetooth, root and media, which are handled below,
                // are skipped entirely, including the power totals below
                if (uid < Process.FIRST_APPLICATION_UID && uid != Process.WIFI_UID && uid != 2000
                        && uid != Process.ROOT_UID && uid != Process.MEDIA_UID) {
                    continue;
                }
                BatterySipper app = new BatterySipper(ConsumptionActivity.this, packageWithHighestDrain,
                        DrainType.APP, 0, u, power);
                app.cpuTime = cpuTime;
                app.gpsTime = gpsTime;
                app.wifiRunningTime = wifiRunningTimeMs;
                app.cpuFgTime = cpuFgTime;
                app.wakeLockTime = wakelockTime;
                app.tcpBytesReceived = tcpBytesReceived;
                app.tcpBytesSent = tcpBytesSent;
                app.defaultPackageName = pkgname;
                // Process.WIFI_UID goes to the Wi-Fi list, uid 2000 to the Bluetooth list, and
                // everything else except root and media to the app list.
                if (uid == Process.WIFI_UID) {
                    mListWifiSync.add(app);
                } else if (uid == 2000) {
                    mListBluetoothSync.add(app);
                } else {
                    if (uid != Process.ROOT_UID && uid != Process.MEDIA_UID) {
                        mListAppUsageSync.add(app);
                    }
                }
                // Only the root sipper is renamed and remembered; media gets no special handling
                // here.
                if (uid == Process.ROOT_UID) {
                    app.name = getString(R.string.consumption_system);
                    osApp = app;
                }
            }

            // Totals follow the same routing, so root and media power belong to no total.
            if(uid == Process.WIFI_UID) {
                mWifiPower += power;
            } else if (uid == 2000) {
                mBluetoothPower += power;
            } else {
                if (uid != Process.ROOT_UID && uid != Process.MEDIA_UID) {
                    mAppTotalPower += power;
                }
            }
        }
        // Charges awake time not covered by the screen-on term or by app wakelocks to the root
        // sipper at cpu.awake. For example, 600,000 minus (200,000 + 100,000) leaves 300,000 ms; a
        // remainder of zero or less adds nothing.
        if (osApp != null) {
            long wakeTimeMillis = mStats.getBatteryUptime(SystemClock.uptimeMillis() * 1000) / 1000;
            wakeTimeMillis -= mStats.getScreenOnTime(SystemClock.elapsedRealtime()) / 1000 + appWakelockTime;
            if (wakeTimeMillis > 0) {
                double power = (wakeTimeMillis
                        * mPowerProfile.getAveragePower("cpu.awake") / 1000);
                osApp.wakeLockTime += wakeTimeMillis;
                osApp.power += power;
            }
        }
    }

    private void processMiscUsage(BatteryStatsReflector stats) {
        // Realtime in µs converted to the battery clock, which every add*Usage call below uses.
        final long realtime = SystemClock.elapsedRealtime() * 1000;
        final long uSecNow = stats.getBatteryRealtime(realtime);
        // Hardware entries are created in this order; refreshHardWareStates sorts them later.
        addPhoneUsage(uSecNow);
        addScreenUsage(uSecNow);
        addWiFiUsage(uSecNow);
        addBluetoothUsage(uSecNow);
        addIdleUsage(uSecNow);
        boolean wifi_only = false;
        try {
            // Ask the Settings app whether the device has no cellular radio
            Context context = ConsumptionActivity.this;
            Context foreApp = context.createPackageContext("com.android.settings",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader loder = foreApp.getClassLoader();
            Class<?> utilsClass = Class.forName("com.android.settings.Utils", true,
                    loder);
            // Calls isWifiOnly(Context) above API 13 and a no-argument isWifiOnly on API 11 to 13.
            // At API 10 and below, or on any failure, wifi_only stays false and the cell entry is
            // added.
            if (Build.VERSION.SDK_INT > 13) {
                Method isWifiOnly = utilsClass.getMethod("isWifiOnly", Context.class);
                wifi_only = (Boolean)isWifiOnly.invoke(utilsClass.newInstance(), ConsumptionActivity.this);
            } else if (Build.VERSION.SDK_INT > 10) {
                Method isWifiOnly = utilsClass.getMethod("isWifiOnly");
                wifi_only = (Boolean)isWifiOnly.invoke(utilsClass.newInstance());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        if (!wifi_only) {
            addRadioUsage(uSecNow);
        }
    }

    /**
     * Updates the used-time text, then binds mListAppSync only while the app tab is selected,
     * creating the adapter just once.
     */
    private void refreshAppListView() {
        if (mBatteryUsedView != null) {
            String useTime = UsageTimeFormatter.format(mContext, mBatteryUsedTime);
            mBatteryUsedView.setText(getString(R.string.battery_usage_use, useTime));
        }
        if (mIsAppConsumptionShown && (mListAppSync != null) && (mExpandableListView != null)) {
            if (null == mAppAdapter) {
                mAppAdapter = new PowerUsageAdapter(mListAppSync);
            } else {
                mAppAdapter.updateSippers(mListAppSync);
            }
            mExpandableListView.setAdapter(mAppAdapter);
            // Collapsing every other group keeps at most one detail panel open at a time.
            mExpandableListView
                    .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                        public final void onGroupExpand(int groupPosition) {
                            for (int i = 0; i < mAppAdapter.getGroupCount(); i++) {
                                if (groupPosition != i) {
                                    mExpandableListView.collapseGroup(i);
                                }
                            }
                        }
                    });
            mAppAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs once on the app task thread and turns the raw app sippers into percentages in
     * mListAppSync.
     */
    private void refreshAppStats() {
        if (!mIsAppListInited) {
            mIsAppListInited = true;
            for (BatterySipper bs : mListAppUsageSync) {
                // Caps this app's own power at 0.2% of the app total; with a total of 500, for
                // example, it is cut to at most 1.0. The total itself is not reduced.
                if (getPackageName().equals(bs.defaultPackageName)
                        && bs.getPower() > mAppTotalPower * 0.002) {
                    bs.setPower(mAppTotalPower * 0.002);
                    break;
                }
            }
            // The order comes from BatterySipper's compareTo; the ten-entry cutoff below keeps the
            // first ten entries in that order.
            if (mListAppUsageSync.size() > 1) {
                Collections.sort(mListAppUsageSync);
            }
            // Guards the division below; with no app power every share comes out tiny and is
            // folded into Others.
            if (mAppTotalPower <= 0) {
                mAppTotalPower = 1;
            }
            List<PackageInfo> packages = mPackageManager
                    .getInstalledPackages(0);
            for (BatterySipper bs : mListAppUsageSync) {
                if (bs.drainType == DrainType.APP) {
                    // For example, a power of 3 out of a total of 200 gives 1.5%.
                    double percentOfTotal = (bs.getPower() / mAppTotalPower) * 100;
                    // Shares below 0.1%, and every app after the first ten already listed, are
                    // summed into the Others percentage.
                    if (percentOfTotal < MIN_POWER_THRESHOLD
                            || mListAppSync.size() >= 10) {
                        mOtherAppConsumption += percentOfTotal;
                        continue;
                    }
                    Drawable icon = null;
                    String label = "";
                    String pkgname = bs.defaultPackageName;
                    try {
                        // Falls back to the launcher icon when the package manager cannot find the
                        // package.
                        icon = mPackageManager.getApplicationIcon(pkgname);
                    } catch (PackageManager.NameNotFoundException e) {
                        icon = getResources().getDrawable(R.drawable.ic_launcher);
                    }
                    // Linear scan of the installed packages for the label; if none matches, the
                    // label stays empty and the entry is dropped below.
                    for (PackageInfo pkginfo : packages) {
                        ApplicationInfo ai = pkginfo.applicationInfo;
                        if (pkgname.equals(ai.packageName)) {
                            label = initAppInfo(ai, null);
                            break;
                        }
                    }
                    // Root and media uids are never added to mListAppUsageSync by processAppUsage,
                    // so in practice the else branch sets the name and icon.
                    if (bs.uidObj.getUid() == Process.ROOT_UID) {
                        bs.name = getString(R.string.consumption_system);
                        bs.icon = getResources().getDrawable(R.drawable.ic_power_system);
                    } else if (bs.uidObj.getUid() == Process.MEDIA_UID) {
                        bs.name = getString(R.string.power_media);
                        bs.icon = getResources().getDrawable(R.drawable.ic_power_system);
                    } else {
                        bs.name = label;
                        bs.icon = icon;
                    }
                    bs.percent = percentOfTotal;
                    // Entries without a name are dropped, and their share is not added to Others.
                    if (!TextUtils.isEmpty(bs.name)) {
                        mListAppSync.add(bs);
                    }
                }
            }

        }
    }

    /**
     * Binds mListHardwareSync only while the hardware tab is selected, creating the adapter once
     * and collapsing other groups on expand, as the app list does.
     */
    private void refreshHardWareListView() {
        if (!mIsAppConsumptionShown && mListHardwareSync != null) {
            if (null == mHardwareAdapter) {
                mHardwareAdapter = new PowerUsageAdapter(mListHardwareSync);
            } else {
                mHardwareAdapter.updateSippers(mListHardwareSync);
            }
            mExpandableListView.setAdapter(mHardwareAdapter);
            mExpandableListView
                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    public final void onGroupExpand(int groupPosition) {
                        for (int i = 0; i < mHardwareAdapter.getGroupCount(); i++) {
                            if (groupPosition != i) {
                                mExpandableListView.collapseGroup(i);
                            }
                        }
                    }
                });
            mHardwareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs once on the task thread. Each entry's percent is its power times 100 divided by the
     * total, so 100 out of 400 gives 25%, and entries under 0.1% are left out.
     */
    private void refreshHardWareStates() {
        if (!mIsHardwareListInited) {
            mIsHardwareListInited = true;
            if (mListHardWareUsageSync.size() > 0) {
                Collections.sort(mListHardWareUsageSync);
            }
            if (mHardwareTotalPower <= 0) {
                mHardwareTotalPower = 1;
            }
            for (BatterySipper bs : mListHardWareUsageSync) {
                double percentOfTotal = (bs.getPower() * 100) / mHardwareTotalPower;
                if (!(percentOfTotal < MIN_POWER_THRESHOLD)) {
                    bs.percent = percentOfTotal;
                    mListHardwareSync.add(bs);
                }
            }
        }
    }

    /**
     * Rereads the statistics on each resume so the used time is current; the lists are not
     * rebuilt. If parsing fails, the old text stays.
     */
    private void updateBatteryUsageView() {
        mStats = NetPowerUtils.parseBatteryStats(mBatteryInfo);
        if (mStats != null) {
            final long uSecTime = mStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000);
            mBatteryUsedTime = uSecTime / 1000;
            String useTime = UsageTimeFormatter.format(mContext, mBatteryUsedTime);
            mBatteryUsedView.setText(getString(R.string.battery_usage_use, useTime));
        }
    }
}
