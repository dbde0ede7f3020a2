/*
 * Shows one pushed message as a system notification titled with its head and carrying its body,
 * and fires a VIEW intent when the user taps it. The click action is matched by name against the
 * ClickType constants. Only View uses the click content as the URI; every other case, including no
 * match, opens an empty URI.
 */
package com.lenovo.lps.reaper.sdk.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.lps.reaper.sdk.util.Constants;

class DownloadGlobalMsg {
    
    private int msgId;
    private Context context;
    private String msgHead;
    private String msgBody;
    private String clickAction;
    private String clickContent;
    
   
    public DownloadGlobalMsg(Context context, int msgId, String msgHead, String msgBody, String clickAction, String clickContent){
        this.context = context;
        this.msgId = msgId;
        this.msgHead = msgHead;
        this.msgBody = msgBody;
        this.clickAction = clickAction;
        this.clickContent = clickContent;
    }
    
    
    /**
     * Posts under msgId, so a later message with the same id replaces this notification. The
     * notification uses the app's own icon and is dismissed when tapped.
     */
    @SuppressWarnings("deprecation")
	public void show(){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification(icon, msgBody, System.currentTimeMillis());
        notification.flags =  Notification.FLAG_AUTO_CANCEL;
        Intent intent = getClickIntent(clickAction, clickContent);
        // The immutable pending intent starts the activity that getClickIntent chose, with request
        // code 0 for every message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(msgBody)
                .setContentTitle(msgHead).setContentText(msgBody).setContentIntent(contentIntent)
                .setAutoCancel(true).build();
        mNotificationManager.notify(msgId, notification);
    }
    
    
    
   /**
    * clickAction must not be null, since equals is called on it; MsgManager passes an empty string
    * when the action is absent. Matching is exact and case-sensitive, so "view" gets the empty-URI
    * intent.
    */
   private Intent getClickIntent(String clickAction, String clickContent) {
       Constants.MsgConst.ClickType selectClickType = null;
       Constants.MsgConst.ClickType[] allType = Constants.MsgConst.ClickType.values();
       for (Constants.MsgConst.ClickType type : allType) {
           if (clickAction.equals(type.name())) {
               selectClickType = type;
           }
       }
       Intent intent = null;
       if (selectClickType != null) {
           switch (selectClickType) {
           case View:
               intent = new Intent("android.intent.action.VIEW", Uri.parse(clickContent));
               break;
           default:
               intent = new Intent("android.intent.action.VIEW", Uri.parse(""));
               break;

           }
       } else {
           intent = new Intent("android.intent.action.VIEW", Uri.parse(""));

       }
       return intent;
   }
}
