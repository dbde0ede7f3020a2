package com.lenovo.safe.powercenter.classicmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;
import com.lenovo.safe.powercenter.settings.ModeSettings;

/**
 * Proxy activity that enables ClassicPhoneLauncher and then starts it.
 */
public class ClassicPhoneLauncherEntrance extends Activity {
    /**
     * Enables the launcher component before starting it, since a disabled component cannot be
     * resolved by the explicit intent below.
     */
    @Override public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (this == null) {
            throw new IllegalArgumentException();
        }
        ClassicModeAssistor.setLauncherEnabled(this, true);
        
        // Start the ClassicPhoneLauncher, keeping this entrance out of the recent tasks.
        final Intent intent = new Intent();
        // Explicit component, so resolution never depends on which home app is preferred.
        intent.setComponent(ClassicPhoneLauncher.LAUNCHER_COMPONENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // An Activity is always an instance of Activity here, so NEW_TASK is never added and the
        // launcher starts in this task.
        if (!(this instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        // Finishing right away leaves no trace of this entrance once the launcher is up.
        finish();
    }
    
    /**
     * Starts the classic launcher, only when classic mode is enabled.
     *
     * @param context a valid Context object.
     * 
     * @throws IllegalArgumentException
     */
    public static void startClassicLauncherIfEnabled(Context context) {
        // Rejects null before any settings are read, so callers get IllegalArgumentException
        // instead of a failure deeper in ModeSettings.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        if (isClassicModeEnabled(context)) {
            ClassicPhoneLauncher.restoreAfterReboot(context);
        }
    }

    /**
     * Builds a fresh ModeSettings on every call, so the latest stored state is always read.
     */
    private static boolean isClassicModeEnabled(Context context) {
        final ModeSettings settings = new ModeSettings(context);
        return settings.isClassicPhoneActivating();
    }
    
    /**
     * Launches ClassicPhoneLauncher with the current mode settings, only when classic mode 
     * is enabled.
     *
     * @param context a valid Context object.
     * 
     * @throws IllegalArgumentException
     */
    public static void launchClassicLauncher(Context context) {
    	if (context == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	 if (isClassicModeEnabled(context)) {
             // A second ModeSettings is built here, so the launcher gets its own instance separate
             // from the one used for the check.
             ClassicPhoneLauncher.restoreDefaultLauncher(context, new ModeSettings(context));
         }
    }
}
