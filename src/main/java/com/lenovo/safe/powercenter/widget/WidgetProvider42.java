/*
 * Keeps a home-screen widget's background service running. On update and on enable it asks
 * ServiceLauncher to start the widget service with argument 2, so either callback alone starts the
 * service. When the last instance of the widget is removed, onDisabled stops
 * WidgetUpdateService42.
 */
package com.lenovo.safe.powercenter.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lenovo.safe.powercenter.server.ServiceLauncher;
import com.lenovo.safe.powercenter.util.AppLog;

public class WidgetProvider42 extends AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AppLog.logToLogcat("WidgetProvider42","WidgetProvider42 onUpdate");
        if(context == null) {
            throw new IllegalArgumentException();
        } else {
        	// appWidgetIds is not used; one service call covers every placed instance.
        	ServiceLauncher.startWidgetService(context, 2);
        }
    }
    
	public void onEnabled(Context context) {
        super.onEnabled(context);
        AppLog.logToLogcat("WidgetProvider42","WidgetProvider42 onEnabled");
        if(context == null) {
            throw new IllegalArgumentException();
        } else {
        	ServiceLauncher.startWidgetService(context, 2);
        }
	}

    public void onDisabled(Context context) {
        super.onDisabled(context);
        // onDisabled is called only after the last instance of this widget is deleted, so the
        // service stops only when no instance remains.
        context.stopService(new Intent(context, WidgetUpdateService42.class));
    }

}
