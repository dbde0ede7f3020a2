/*
 * TabActivity base class with the same wiring. The instance created while no first activity is
 * recorded initializes the tracker and is stored as the first activity. Every instance is
 * registered on create and removed on destroy. Resume and pause are tracked, and the
 * first-activity slot is freed when that activity is destroyed.
 */
package com.lenovo.lps.reaper.sdk;

import android.app.TabActivity;
import android.os.Bundle;

import com.lenovo.lps.reaper.sdk.util.ReaperAppManager;

public class ReaperTabActivity extends TabActivity {

    private ReaperAppManager appManager = ReaperAppManager.getInstance();
    private AnalyticsTracker tracker = AnalyticsTracker.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appManager.getFirstActivity() == null) {
            tracker.initialize(this);

            appManager.setFirstActivity(this);
        }
        appManager.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.trackResume(this);
    }

    @Override
    protected void onPause() {
        // The pause event is recorded before the framework's own pause handling runs.
        tracker.trackPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.remove(this);

        if (this.equals(appManager.getFirstActivity())) {
            appManager.setFirstActivity(null);
        }
    }

}
