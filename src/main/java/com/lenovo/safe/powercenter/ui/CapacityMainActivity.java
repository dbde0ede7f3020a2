/*
 * Main battery screen: it drops the title bar, hides the one-key exam button, pauses and resumes
 * analytics tracking with the activity, and on the first resume of each instance asks
 * UpgradeManager for an upgrade check once the intro has been completed and no upgrade is running.
 */
package com.lenovo.safe.powercenter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.battery.status.BatteryActivity;
import com.lenovo.safe.powercenter.download.UpgradeManager;

public class CapacityMainActivity extends BatteryActivity {
	/**
	 * Per instance, so a recreated activity checks for upgrades once more.
	 */
	private boolean isWorkedOnce = false;
	private Button mOneKeyExam = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capacity_main);
		mOneKeyExam = (Button) findViewById(R.id.onekey_exam);
		mOneKeyExam.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsReporter.getInstance().pauseTracking(this);
	}

	@Override
	public void onResume() {		
		super.onResume();
		AnalyticsReporter.getInstance().resumeTracking(this);
	    showUpgradeIfNeeded();
	}

	private void showUpgradeIfNeeded() {
	    if (!isWorkedOnce) {
	      isWorkedOnce = true;

	      SharedPreferences defaults = getSharedPreferences("smartPrefs", 
	          Context.MODE_PRIVATE);
	      // Defaults to false, so no upgrade check happens until the intro flag has been stored in
	      // smartPrefs.
	      boolean isLearnedIntro = defaults.getBoolean("isCompletelyLearnedIntro", false);
	      if (isLearnedIntro && !UpgradeManager.isUpgrading()) {
	    	  UpgradeManager.checkUpgrade(this, 0);
	      }
	    }	  
	}
	
}
