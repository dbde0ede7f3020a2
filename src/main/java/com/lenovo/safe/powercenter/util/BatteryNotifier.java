/*
 * Builds and posts the app's battery notifications: a one-off charging-completed alert under id
 * 2002 and an ongoing status notification under id 2004 whose custom layout is rebuilt on every
 * refresh. The constructor captures the context, the notification manager, a wifi-state snapshot
 * and the BatteryMonitor singleton, and every later render reads battery level and charging state
 * from that monitor. The ongoing Notification object is static, so all instances share it:
 * showOngoingNotification creates it lazily, and setOngoingEnabled(false) cancels and drops it.
 * refreshOngoing and onWifiStateChanged re-render only when ModeSettings reports the notification
 * setting on. Static helpers turn battery state into a prompt case (0 charging, 1 discharging, 2
 * full) and that case into tip and remaining-life texts.
 */
package com.lenovo.safe.powercenter.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.server.BatteryMonitor;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.ui.NotificationCancel;
import com.lenovo.safe.powercenter.ui.SplashActivity;

/**
 * The Class BatteryNotifier, which handle all the notification functions of the application.
 */
public final class BatteryNotifier {

    /**
     * The notification ID of charging completed. (2002)
     */
    private static final int CHARGING_COMPLETED_NOTIFICATION_ID = 2002;

    /**
     * The notification ID of cut power. (2003)
     */
    private static final int CUT_POWER_NOTIFICATION_ID = 2003;

    /**
     * The notification ID of the ongoing battery notification. (2004)
     */
    private static final int CHARGING_NOTIFICATION_ID = 2004;

    /**
     * The ongoing battery notification, shared by all instances.
     */
    private static Notification ongoingNotification = null;

    /**
     * The flag which indicate whether wifi enabled or not.
     */
    private boolean wifiEnabled;

    /**
     * Constructor of the class BatteryNotifier.
     *
     * @param notifierContext The context
     */
    public BatteryNotifier(Context notifierContext) {
        super();

        // A null context is rejected early because every other instance method uses the stored
        // context for system services, resources and preferences.
        if (notifierContext == null) {
            throw new IllegalArgumentException();
        }
        
        context = notifierContext;
        
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wifi state is read only once here; after that it changes only through
        // onWifiStateChanged.
        wifiEnabled = wifiManager.isWifiEnabled();
        
        batteryInfo = BatteryMonitor.getInstance();
    }

    /**
     * Show the notification that the charging is completed.
     * @param mContext the User Interface Context.
     */
    public final void showChargingCompleted(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException();
        }

        // Clears whatever is shown under id 2003 before the completion alert is posted.
        this.notificationManager.cancel(BatteryNotifier.CUT_POWER_NOTIFICATION_ID);
        CharSequence contentTitle = mContext.getString(R.string.notificaition_title);
        CharSequence contentText = mContext.getString(R.string.notificaition_charging_completed);

        Notification notification = new Notification(R.drawable.notifiction_icon, 
              mContext.getString(R.string.notificaition_charging_completed), System.currentTimeMillis());
        
        Intent notificationIntent = new Intent(mContext, NotificationCancel.class);
        // The action carries the notification id as text, "2002", so the opened activity can read
        // it from the intent. It also makes this intent distinct from others aimed at the same
        // activity.
        notificationIntent.setAction(String.valueOf(BatteryNotifier.CHARGING_COMPLETED_NOTIFICATION_ID));
      
        notification.contentIntent = PendingIntent.getActivity(
              mContext, 0, notificationIntent, 0);

        PendingIntent contentIntent = PendingIntent.getActivity(
             mContext, 0, notificationIntent, 0);

        // The PendingIntent passed here becomes the notification's content intent, so it replaces
        // the one assigned just above; both are built from the same intent.
        notification.setLatestEventInfo(mContext, contentTitle, contentText,
                contentIntent);
        
        ModeSettings modeSettings = new ModeSettings(this.context);
        boolean isInNightRange = modeSettings.isNightModeActive();
        // Outside night mode the default sound plays; in night mode defaults stays 0, so the alert
        // is posted silently.
        if (!isInNightRange) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        
        notificationManager.notify(BatteryNotifier.CHARGING_COMPLETED_NOTIFICATION_ID, notification);
    }

    /**
     * Cancels any id, including 2002, 2003 or 2004; cancelling 2004 this way leaves the static
     * ongoing object in place, unlike setOngoingEnabled(false).
     */
    public final void cancelNotification(int id) {
        this.notificationManager.cancel(id);
    }

    /**
     * Set the setting's state.
     *
     * @param state The current state of the setting, true for on and false for off
     */
    public final void setOngoingEnabled(boolean state) {

        // Turning on posts at once, without checking the ModeSettings notification flag. Turning
        // off also nulls the shared object, so the next show rebuilds its flags and launch intent.
        if (state) {

            // Show the notification every time when notification is turned on.
            showOngoingNotification();
            
        } else {
            
            // Cancel the ongoing notification.
            notificationManager.cancel(BatteryNotifier.CHARGING_NOTIFICATION_ID);
            ongoingNotification = null;
        }
        
    }
    
    /**
     * Refresh the notification, if it's supposed to be shown.
     *
     */
    public final void refreshOngoing() {

        // Only refresh when the notification setting is on.
        ModeSettings modeSettings = new ModeSettings(this.context);
        boolean  notificationOn = modeSettings.isNotificationOn();
        // Gated on the stored setting, so a refresh while the setting is off posts nothing.
        if (notificationOn) {
            showOngoingNotification();
        }
    }

    /**
     * Store the wif state.
     *
     * @param state The current state of the setting, true for on and false for off
     */
    public final void onWifiStateChanged(boolean state) {
        // The flag is stored before the refresh so the rebuilt view shows the new wifi icon.
        this.wifiEnabled = state;
        refreshOngoing();
    }
    
    /**
     * Build the remote view of low power mode.
     *
     * @param packageName Name of the package
     * @return The remote views of low power mode
     */
    private RemoteViews buildLowModeViews(String packageName) {
        // Shared by both branches of the layout choice below whenever low power is active.
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.notification_low_mode);
        setLevelIcon(remoteViews);

        return remoteViews;
    }

    /**
     * Show the notification in the drop down Windows.
     */
    private void showOngoingNotification() {
        
        // Built only once and reused; later calls replace only its content view and icon.
        if (ongoingNotification == null) {
            
            // Recreate a new notification.
            ongoingNotification = new Notification();
            // Ongoing plus no-clear keeps the notification from being removed by the user's
            // clear-all action.
            ongoingNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            Intent it = new Intent();
            it.setComponent(new ComponentName(context.getApplicationContext(), SplashActivity.class));
            it.putExtra("fromNotification", true);
            it.setAction(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 and no flags: an existing matching PendingIntent is reused as is.
            PendingIntent ot = PendingIntent.getActivity(context, 0, it, 0);
            
            ongoingNotification.contentIntent = ot;

        }
        
        // Get app's package name.
        String packageName = context.getPackageName();

        RemoteViews remoteViews;

        ModeSettings modeSettings = new ModeSettings(this.context);

        boolean isInNightRange;
        isInNightRange = modeSettings.isNightModeActive();
       
        boolean isInLowRange  = modeSettings.isInLowPowerNow();

        // Low power takes priority over night mode; night mode without low power uses the sleep
        // layout, and everything else uses the default layout.
        if (isInNightRange) {
            if (isInLowRange) {
                remoteViews = buildLowModeViews(packageName);
            } else {
                remoteViews = new RemoteViews(packageName, R.layout.notification_sleep);
                setLevelIcon(remoteViews);
            }
        } else {
            if (isInLowRange) {
                remoteViews = buildLowModeViews(packageName);
            } else {
                remoteViews = new RemoteViews(packageName, R.layout.notification);
                setLevelIcon(remoteViews);
            }
        }
        
        Notification tempNotification = ongoingNotification;

        int level = batteryInfo.getLevel();
        boolean charging = batteryInfo.isCharging();
        boolean charged = batteryInfo.isStatusFull() && batteryInfo.isConnected();
        // For example, charging=true with a full, connected battery gives 2, not 0.
        int statusId = toPromptCase(charging, charged);

        // Update the level icon
        int roundedLevel = PowerUtils.roundToStep(level);
        
        // The drawable is found by name from the rounded level; getIdentifier returns 0 when no
        // drawable has that name.
        remoteViews.setImageViewResource(R.id.notification_level,
                context.getResources().getIdentifier("notification_level_" + roundedLevel, "drawable", context.getPackageName()));

        // Set the text.
        remoteViews.setTextViewText(R.id.notification_value, String.valueOf(level));
        remoteViews.setTextViewText(R.id.notify_battery_tip, buildTipText(context, statusId));
        remoteViews.setTextViewText(R.id.notify_battery_level, buildLifeText(context, statusId));
        remoteViews.setTextViewText(R.id.app_name, context.getString(R.string.app_name));
        // The charging sign shows only while charging and not yet full and connected.
        if (charging && !charged) {
            remoteViews.setViewVisibility(R.id.charging_sign, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.charging_sign, View.GONE);
        }
        
        SharedPreferences recordPreferences = context.getSharedPreferences("recordPrefs", Context.MODE_PRIVATE);
        // Defaults to off when the key has never been stored.
        boolean simCardState = recordPreferences.getBoolean("sim_state",false);


        // Night mode picks the sleep variants of the phone and message icons; otherwise the small
        // variants are used.
        if (simCardState) {
            if (isInNightRange) {
                remoteViews.setImageViewResource(R.id.notification_phone, R.drawable.notify_sleep_phone_on);
                remoteViews.setImageViewResource(R.id.notification_message, R.drawable.notify_sleep_message_on);
            } else {
                remoteViews.setImageViewResource(R.id.notification_phone, R.drawable.small_phone_on);
                remoteViews.setImageViewResource(R.id.notification_message, R.drawable.small_message_on);
            }
        } else {
            if (isInNightRange) {
                remoteViews.setImageViewResource(R.id.notification_phone, R.drawable.notify_sleep_phone_off);
                remoteViews.setImageViewResource(R.id.notification_message, R.drawable.notify_sleep_message_off);
            } else {
                remoteViews.setImageViewResource(R.id.notification_phone, R.drawable.small_phone_off);
                remoteViews.setImageViewResource(R.id.notification_message, R.drawable.small_message_off);
            }
        }
        if (wifiEnabled) {
            if (isInNightRange) {
                remoteViews.setImageViewResource(R.id.notification_wifi, R.drawable.notify_sleep_wifi_on);
            } else {
                remoteViews.setImageViewResource(R.id.notification_wifi, R.drawable.small_wifi_on);
            }
        } else {
            if (isInNightRange) {
                remoteViews.setImageViewResource(R.id.notification_wifi, R.drawable.notify_sleep_wifi_off);
            } else {
                remoteViews.setImageViewResource(R.id.notification_wifi, R.drawable.small_wifi_off);
            }
        }
        
        ModeSettings ms = new ModeSettings(context);
        int dataState = ms.getModeStateValue("data");
        // In night mode the data icon is always the off image, whatever dataState holds.
        if (isInNightRange) {
            remoteViews.setImageViewResource(R.id.notification_gprs, R.drawable.notify_sleep_data_off);
        } else {
            // Data state: 0 is off, 1 to 3 are the on states.
            switch (dataState) {
                case 0:
                    remoteViews.setImageViewResource(R.id.notification_gprs, R.drawable.small_data_off);
                    break;
                case 1:
                    remoteViews.setImageViewResource(R.id.notification_gprs, R.drawable.small_data_on);
                    break;
                case 2:
                    remoteViews.setImageViewResource(R.id.notification_gprs, R.drawable.small_data_on);
                    break;
                case 3:
                    remoteViews.setImageViewResource(R.id.notification_gprs, R.drawable.small_data_on);
                    break;
                // Values outside 0 to 3 leave the data image as the layout provides it.
                default:
                    break;
            }
        }

        tempNotification.contentView = remoteViews;

        // The status bar icon uses the exact level rather than the rounded one, e.g. level 47
        // looks up stat_battery_47.
        int iconId = context.getResources()
                .getIdentifier("stat_battery_" + batteryInfo.getLevel(), "drawable", packageName);
        
        // tempNotification and ongoingNotification are the same object, so the content view set
        // above and this icon end up on one notification.
        ongoingNotification.icon = iconId;
        
        // Posting again under id 2004 replaces the previous ongoing notification instead of adding
        // a new one.
        notificationManager.notify(BatteryNotifier.CHARGING_NOTIFICATION_ID, ongoingNotification);
    }

    /**
     * Set the level icon by the given level.
     *
     * @param tempView The remote views needed to be updated
     */
    private void setLevelIcon(RemoteViews tempView) {
        // Level is rounded with PowerUtils.roundToStep, so several nearby levels map to one
        // drawable.
        int level = batteryInfo.getLevel();
        int roundedLevel = PowerUtils.roundToStep(level);
        
        int drawableId = context.getResources()
                .getIdentifier("notification_level_" + roundedLevel, "drawable",
                        context.getPackageName());
        tempView.setImageViewResource(R.id.notification_level, drawableId);
    }

    private BatteryMonitor batteryInfo = null;

    private Context context = null;

    private NotificationManager notificationManager = null;

    public static final class NotificationIds {
        /**
         * Computed once when the class is first used: the current time in milliseconds, cast to
         * int, then halved for chargingBaseId.
         */
        private static final int uniqueBaseId = (int) System.currentTimeMillis();
        private static final int chargingBaseId = uniqueBaseId / 2;
    }

    public static Notification createLaunchNotification(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException();
        }

        Notification notification = new Notification();

        Intent launchIntent = new Intent(mContext, SplashActivity.class);
        launchIntent.putExtra("fromNotification", true);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int chargingBaseId = NotificationIds.chargingBaseId;
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and
        // intent but replaces its extras with these.
        notification.contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(),
                chargingBaseId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is only built here, not posted; the caller chooses the id and posts it.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    public static int currentPromptCase() {
        BatteryMonitor bi = BatteryMonitor.getInstance();
        boolean charging = bi.isCharging();
        // Full counts only when the battery reports full and a charger is connected.
        boolean full = bi.isStatusFull() && bi.isConnected();
        return toPromptCase(charging, full);
    }

    private static int toPromptCase(boolean charging, boolean full) {
        // Starts at 1 (discharging); charging sets 0 and full sets 2. Full is checked last, so it
        // overrides charging.
        int prompt = 1;
        if (charging) {
            prompt = 0;
        }
        if (full) {
            prompt = 2;
        }
        return prompt;
    }

    public static String buildTipText(Context context, int prompt) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String text = context.getString(R.string.battery_life);
        // Case 1, or any other value, keeps the battery_life text.
        switch (prompt) {
            case 0:
                text = context.getString(R.string.notification_charging_estimate);
                break;
            case 2:
                text = context.getString(R.string.notificaition_charging_completed);
                break;
        }
        return text;
    }

    public static String buildLifeText(Context context, int prompt) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Remaining time is read from preferences on every call, including case 2, which does not
        // use it.
        final int[] remainTime = RemainTimeHelper.getRemainTimeFromPrefs(context);
        String text;
        
        // Case 2 shows the cut-power text; all other cases format the stored remaining time.
        switch (prompt) {
            case 2:
                text = context.getString(R.string.notificaition_cut_power);
                break;
            default:
                text = PowerUtils.formatTime(context, remainTime, true);
                break;
        }
        
        return text;
    }
}
