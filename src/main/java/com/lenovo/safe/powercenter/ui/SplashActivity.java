/*
 * Shows a splash screen, with a holiday image when one is active, while a background thread
 * requests root access, then hands off to the next screen. onCreate picks the layout, reads
 * whether the intro was completed and posts LOAD to mHandler. LOAD schedules NEXT 800 ms later,
 * and NEXT starts either the tab screen or the guidance screen and finishes this activity. The
 * launch source is reported to analytics on each onCreate.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.holiday.HolidayPrefs;
import com.lenovo.safe.powercenter.root.RootTools;

import java.io.File;

public class SplashActivity extends Activity {
	private static final int NEXT = 1;
	private static final int LOAD = 2;
	private boolean isLearnedIntro;
	private TextView tv=null;

	@Override
	public void onAttachedToWindow() {
		// Before Android 4.0 the window type is set before super.onAttachedToWindow so that it
		// takes effect when the window is attached. Later versions do not allow the type to change here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
		super.onAttachedToWindow();
	}
	/**
	 * Back is ignored, so the splash cannot be left before the timed hand-off.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Context context = getApplicationContext();
		// Request root in the background, retrying once if the first attempt failed
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				RootTools.acquireRoot(context);
				// The 500 ms pause separates the two root attempts. The thread is never joined, so
				// the splash's own 800 ms timer runs whether or not root has been obtained.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!RootTools.isObtainRoot()){
					RootTools.acquireRoot(context);
				}
			}
		});
		thread.start();
		if (isShowHolidayImage()) {
			setContentView(R.layout.splash_holiday);
			showHolidayImage();
		} else {
			setContentView(R.layout.splash);
			initView();
		}
		SharedPreferences prefs = getSharedPreferences(
				"smartPrefs", 0);
		// Chooses the next screen: the intro on the first run, the tabs after it.
		isLearnedIntro = prefs.getBoolean(
				"isCompletelyLearnedIntro", false);
		mHandler.sendEmptyMessage(LOAD);
		trackLaunchEvent();
	}

	/**
	 * Reports exactly one launch event. The widget extra takes priority over the notification
	 * extra, and a plain launch is reported when neither is set.
	 */
	public void trackLaunchEvent(){
		Intent intent = getIntent();

		boolean fromWidget = intent.getBooleanExtra("fromWidget", false);
		if (fromWidget)
		{
			AnalyticsReporter.getInstance().trackLaunchAppFromWidget();
		}
		else
		{
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
			if (fromNotification)
			{
				AnalyticsReporter.getInstance().trackLaunchAppFromNotification();
			}
			else
			{
				AnalyticsReporter.getInstance().trackLaunchApp();
			}
		}

	}
	private void initView(){
		tv = (TextView)findViewById(R.id.app_name);
		TextPaint tp=tv.getPaint();
		tp.setFakeBoldText(true);	
	}
	/**
	 * True only when the id is non-empty, the image file exists and the current time lies strictly
	 * between start and end. With start 1000 and end 2000, a time of 1500 qualifies but 2000 does
	 * not. A start or end value that fails to convert to a long makes it return false.
	 */
	private boolean isShowHolidayImage() {
		HolidayPrefs hliComm = new HolidayPrefs(this);
		String id = hliComm.getId();
		long lCurrTime = System.currentTimeMillis();
		long lStartTime, lEndTime;
		try {
			lStartTime = Long.valueOf(hliComm.getStartTime());
			lEndTime = Long.valueOf(hliComm.getEndTime());
		} catch (Exception e) {
			return false;
		}
		File file = new File(getFilesDir(), "holiday_img.jpg");
		boolean isFileExists = file.exists();
		return !TextUtils.isEmpty(id) && lCurrTime < lEndTime
				&& lCurrTime > lStartTime && isFileExists;
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has begun finishing are dropped, so a
			// delayed NEXT cannot launch a second screen.
			if (!isFinishing()) {
				switch (msg.what) {
				case LOAD:
					preLoad();
					break;
				case NEXT:
					if (!isFinishing()) {
							Intent i = null;
							if (isLearnedIntro) {
								i= new Intent(
										getApplicationContext(),
										PowerTabActivity.class);
								startActivity(i);
							} else {
								i= new Intent(
										getApplicationContext(),
										GuidanceActivity.class);
								startActivity(i);
							}
							finish();
							// Called after startActivity and finish so the transition applies: the
							// splash slides out to the left with no enter animation.
							overridePendingTransition(0,
									R.anim.translate_out2left);
							break;
						}
					return;
				}
				super.handleMessage(msg);
			}
		}
	};

	private void preLoad() {
		mHandler.sendEmptyMessageDelayed(NEXT, 800);
	}

	/**
	 * Decodes the saved image at full size (inSampleSize 1). If the file has gone since the check,
	 * the image view is left as the layout defines it.
	 */
	private void showHolidayImage() {
		String holidayImgPath = getFilesDir() + "/holiday_img.jpg";
		File mfile = new File(holidayImgPath);
		if (mfile.exists()) {
			Bitmap bm = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			bm = BitmapFactory.decodeFile(holidayImgPath, options);
			ImageView iView = (ImageView) findViewById(R.id.holidayimage);
			iView.setImageBitmap(bm);
		}
	}
}
