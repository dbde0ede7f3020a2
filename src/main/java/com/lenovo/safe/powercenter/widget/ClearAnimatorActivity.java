/*
 * Runs a one-key clean each time it is launched, then closes at once. It records an analytics
 * event first. If the last accepted run was no more than six seconds ago, it shows a warning toast
 * and finishes without cleaning. Otherwise it shows a clearing animation overlay at the launching
 * intent's source bounds and starts an AppClearTask.
 */
package com.lenovo.safe.powercenter.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.util.AppClearTask;
import com.lenovo.safe.powercenter.util.AppLog;

public class ClearAnimatorActivity extends Activity {
    
    /**
     * Static, so the throttle holds across activity instances for the life of the process;
     * starting at 0 lets the first launch pass.
     */
    private static long lastClearTime = 0;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsReporter.getInstance().trackOneKeyClear();
        long currTime = System.currentTimeMillis();
        // Inclusive six-second window. Example: last run at 10,000 ms, now 15,999 gives 5,999,
        // which is rejected; 16,001 gives 6,001, which runs. A rejected launch does not move the
        // timestamp.
        if(currTime - lastClearTime <= 6 * 1000) {
            Toast toast = Toast.makeText(this, this.getString(R.string.frequent_clear_warning), Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }
        // Set only for accepted runs, so the window always counts from the last real clean.
        lastClearTime = currTime;
        Context context = getApplicationContext();
        try {  
        		AppLog.logToLogcat("ClearAnimatorActivity", "startAnimation started");
                ClearAnimationLayout clearAnim =  new ClearAnimationLayout(context);
                // Any exception from building or showing the overlay is caught and logged, so the
                // clean below still runs without the animation.
                CleanAppViewManager.showOverlay(context, this.getIntent().getSourceBounds(), clearAnim);
        } catch (Exception e) {
                Log.e("WidgetCleanOnekey",e.getMessage(), e);
        }
                
        if(context == null) {
            throw new IllegalArgumentException();
        } else {
            AppClearTask cleaner = new AppClearTask(context);
            // The overlay was built with the application context rather than this activity, so
            // finishing straight after starting the clean does not depend on the activity staying
            // alive.
            cleaner.startClean(context, 1);
            finish();
        }
    }
    
    protected void onPause() {
        super.onPause();
        AppLog.logToLogcat("ClearAnimatorActivity", "startAnimation onPause");
    }
    
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logToLogcat("ClearAnimatorActivity", "startAnimation onDestroy");
    }
}
