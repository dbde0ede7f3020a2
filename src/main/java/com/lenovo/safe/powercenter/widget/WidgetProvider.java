/*
 * Starts the 4x1 widget's update service through ServiceLauncher, with argument 1, whenever the
 * widget is updated or first enabled. Stops WidgetUpdateService when the framework reports the
 * widget disabled.
 */
package com.lenovo.safe.powercenter.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.lenovo.safe.powercenter.server.ServiceLauncher;
import com.lenovo.safe.powercenter.util.AppLog;

/**
 * The 4x1 widget's provider: keeps its update service, WidgetUpdateService, alive, passing 1 to
 * ServiceLauncher, as WidgetProvider42 does for the 4x2 widget.
 */
public class WidgetProvider extends AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        AppLog.logToLogcat("WidgetProvider", "WidgetProvider onUpdate");
        // A null context is rejected with IllegalArgumentException before the launcher is reached.
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            ServiceLauncher.startWidgetService(context, 1);
        }
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppLog.logToLogcat("WidgetProvider", "WidgetProvider onEnabled");
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            ServiceLauncher.startWidgetService(context, 1);
        }
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Stops the service by its class, whichever path ServiceLauncher used to start it.
        context.stopService(new Intent(context, WidgetUpdateService.class));
    }

}
