/*
 * Starts the app's PowerCenterService and its two widget update services. startServicesIfNeeded
 * first scans the running services in the app's own process and starts only those not found, while
 * startAllServices starts them without checking; in both, each widget service is started only when
 * WidgetUtils reports instances of its widget provider. startWidgetService starts
 * PowerCenterService and then one widget service chosen by type.
 */
package com.lenovo.safe.powercenter.server;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.safe.powercenter.util.WidgetUtils;
import com.lenovo.safe.powercenter.widget.WidgetProvider;
import com.lenovo.safe.powercenter.widget.WidgetProvider42;
import com.lenovo.safe.powercenter.widget.WidgetUpdateService;
import com.lenovo.safe.powercenter.widget.WidgetUpdateService42;

import java.util.List;

/**
 * Launcher for application services
 */
public final class ServiceLauncher {

    /**
     * Starts all services if they are not running
     * 
     * @param context Context to get service manager
     */
    public static void startServicesIfNeeded(final Context context) {
        // A null context is rejected with an exception rather than ignored.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        final String packageName = context.getPackageName();
        // Without a package name no service can be matched to this app's process, so nothing is
        // started.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 100 running services the system reports are examined.
        final List<RunningServiceInfo> services = activityManager
                .getRunningServices(100);

        boolean isWidget4x1Running = false;
        boolean isWiget4X2Running = false;
        boolean isPowerSeviceRunning = false;
        // Check services according to the running services in process
        for (final RunningServiceInfo service : services) {
            // Only check services in its own process
            if (!packageName.equals(service.process)) {
                // Services are matched by a process name equal to the package name, so a service
                // running in another process is not counted as running here.
                continue;
            }

            final String className = service.service.getClassName();
            if (WidgetUpdateService.class.getName().equals(className)) {
                isWidget4x1Running = true;
            } else if (WidgetUpdateService42.class.getName().equals(className)) {
                isWiget4X2Running = true;
            } else if (PowerCenterService.class.getName().equals(className)) {
                isPowerSeviceRunning = true;
            }
            // Stops scanning once all three services have been found.
            if (isWidget4x1Running && isWiget4X2Running && isPowerSeviceRunning) {
                break;
            }
        }

        // PowerCenterService is started whenever it was not found, whether or not any widget
        // exists.
        if (!isPowerSeviceRunning) {
            final Intent psIntent = new Intent(context, PowerCenterService.class);
            context.startService(psIntent);
        }

        // Widget services are only started when their widgets have instances
        if (!isWidget4x1Running
                && WidgetUtils.hasWidgetInstances(context, WidgetProvider.class)) {
            final Intent widgetIntent = new Intent(context, WidgetUpdateService.class);
            context.startService(widgetIntent);
        }

        // Same check for the 4x2 widget, made independently of whether the 4x1 service was just
        // started.
        if (!isWiget4X2Running
                && WidgetUtils.hasWidgetInstances(context, WidgetProvider42.class)) {
            final Intent widgetIntent = new Intent(context, WidgetUpdateService42.class);
            context.startService(widgetIntent);
        }
    }

    /**
     * Starts widget service and PowerCenter service
     * 
     * @param context Context to start services with
     * @param type 1 for the 4x1 widget service, 2 for the 4x2 widget service
     */
    public static void startWidgetService(final Context context, final int type) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final Intent serviceIntent = new Intent(context, PowerCenterService.class);
        context.startService(serviceIntent);

        // Any type other than 1 or 2 starts only PowerCenterService.
        switch (type) {
            case 1:
                final Intent intent = new Intent(context, WidgetUpdateService.class);
                context.startService(intent);
                break;
            case 2:
                final Intent intent42 = new Intent(context, WidgetUpdateService42.class);
                context.startService(intent42);
                break;
        }
    }

    /**
     * Starts all services
     * 
     * @param context Context to start services with
     */
    public static void startAllServices(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Unlike startServicesIfNeeded, no running check is made; calling startService on a
        // service that is already running delivers another start request to it instead of creating
        // a second instance.
        final Intent powerServiceIntent = new Intent(context, PowerCenterService.class);
        context.startService(powerServiceIntent);

        if (WidgetUtils.hasWidgetInstances(context, WidgetProvider.class)) {
            final Intent widgetIntent = new Intent(context, WidgetUpdateService.class);
            context.startService(widgetIntent);
        }
        
        if (WidgetUtils.hasWidgetInstances(context, WidgetProvider42.class)) {
            final Intent widgetIntent = new Intent(context, WidgetUpdateService42.class);
            context.startService(widgetIntent);
        }
    }
}
