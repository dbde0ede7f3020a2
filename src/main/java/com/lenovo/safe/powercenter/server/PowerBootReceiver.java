/*
 * Handles three broadcasts. On shutdown it logs the event, disables the classic-mode launcher
 * component and calls the classic launcher entrance. On boot it disables that component, starts
 * the app's services, lets the entrance start the classic launcher if enabled, logs, and may start
 * battery recalibration. On a restart action it only restarts the services. Any other action is
 * ignored.
 */
package com.lenovo.safe.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.device.DeviceInfo;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.battery.status.BatteryRecalibrateService;
import com.lenovo.safe.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.util.AppLog;

public class PowerBootReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// A null intent or context ends handling silently, since every branch needs both.
		if (intent == null) {
			return;
		}
		if (context == null) {
			return;
		}

		String action = intent.getAction();
		if (Intent.ACTION_SHUTDOWN.equals(action)) {
			AppLog.insertLog(context, PowerBootReceiver.class.getSimpleName(), context.getString(R.string.log_shut_down));
			AppLog.logToLogcat("PowerBootReceiver", "receive ACTION_SHUTDOWN");
			
			// The launcher component is switched off at both shutdown and boot; on boot,
			// startClassicLauncherIfEnabled runs only after all services are started.
			ClassicModeAssistor.setLauncherEnabled(context, false);
			ClassicPhoneLauncherEntrance.launchClassicLauncher(context);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			AppLog.logToLogcat("PowerBootReceiver", "receive ACTION_BOOT_COMPLETED");
			
			ClassicModeAssistor.setLauncherEnabled(context, false);
			
			ServiceLauncher.startAllServices(context);
			ClassicPhoneLauncherEntrance.startClassicLauncherIfEnabled(context);
			// The boot log entry is written only after services and launcher handling have
			// finished.
			AppLog.insertLog(context, PowerBootReceiver.class.getSimpleName(), context.getString(R.string.log_boot_complete));
			// The calibration check may throw; the failure is logged and the rest of boot handling
			// has already run.
			try {
				if (DeviceInfo.isBatteryCalibrationNeeded(context)) {
					Intent loadAveService = new Intent(context, BatteryRecalibrateService.class);
					context.startService(loadAveService);
				}
			} catch (Exception e) {
				Log.e("PowerBootReceiver", "Can't start load average service", e);
			}
		}else if ("com.lenovo.safe.powercenter.action.RESTART_APP".equals(action)) {
			ServiceLauncher.startAllServices(context);
		}
	}
}
