/*
 * Builds the charging screen-saver panel from a layout resource and drives its animations. A
 * blinking alpha animation on the arrow frame repeats every 500 ms, and each repeat posts message
 * 0 so the handler moves a highlight across the three arrows. setBatteryLevel turns a percentage
 * into a fill height, shifts the battery background to show that fill, and loops the charge light
 * over the same span. updateTime sets the text line from BatteryNotifier.
 */
package com.lenovo.safe.powercenter.screensaver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.BatteryNotifier;

public class ScreenSaverSplitLayout extends FrameLayout {
	private final Context context;
	private final ImageView batteryBgView;
	private final TextView timeView;
	private final Drawable grayArrow;
	private final Drawable lightArrow;

	private final ImageView arrow1View;
	private final ImageView arrow2View;
	private final ImageView arrow3View;
	private final ImageView[] arrowViews;
	private final RelativeLayout arrowAnimFrame;

	private final ImageView chargeLightView;
	
	/**
	 * Arrow cycle state: 0 means all gray, 1 lights the first arrow, 2 the second and 3 the third.
	 * Each message 0 renders the state and moves to the next, wrapping from 3 to 0, so one full
	 * cycle takes four repeats, about 2 seconds.
	 */
	private int animStep = 0;
	private final Handler animHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (animStep == 3) {
					arrowViews[0].setImageDrawable(grayArrow);
					arrowViews[1].setImageDrawable(grayArrow);
					arrowViews[2].setImageDrawable(lightArrow);

					animStep = 0;
				} else if (animStep == 2) {
					arrowViews[0].setImageDrawable(grayArrow);
					arrowViews[1].setImageDrawable(lightArrow);
					arrowViews[2].setImageDrawable(grayArrow);

					animStep = 3;
				} else if (animStep == 1) {
					arrowViews[0].setImageDrawable(lightArrow);
					arrowViews[1].setImageDrawable(grayArrow);
					arrowViews[2].setImageDrawable(grayArrow);

					animStep = 2;
				} else if (animStep == 0) {
					arrowViews[0].setImageDrawable(grayArrow);
					arrowViews[1].setImageDrawable(grayArrow);
					arrowViews[2].setImageDrawable(grayArrow);

					animStep = 1;
				}
				break;
			case 1: {
				Intent intent = new Intent();
				intent.setAction("com.lenovo.safe.powercenter.action.STOP_CHARGING");
				context.sendBroadcast(intent);
				break;
			}
			}
		}
	};

	private final int batteryMiddleHeight;	
	private final Bitmap batteryMiddleBitmap;
	private TextView powerLevelView = null;
	public ScreenSaverSplitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.screen_saver_split_layout, this);

		chargeLightView = (ImageView) findViewById(R.id.screen_saver_battery_light_charge);
		batteryBgView = (ImageView) findViewById(R.id.screen_saver_battery_bg);
		timeView = (TextView) findViewById(R.id.screen_saver_time);
		powerLevelView = (TextView) findViewById(R.id.screen_saver_powerlevel);

		// mutate gives these drawables their own state, so changes made through them do not reach
		// other users of the same resources.
		grayArrow = getResources().getDrawable(R.drawable.screen_saver_arrow_gray).mutate();
		lightArrow = getResources().getDrawable(R.drawable.screen_saver_arrow_light).mutate();

		arrow1View = (ImageView) findViewById(R.id.screen_saver_arrow_anim1);
		arrow2View = (ImageView) findViewById(R.id.screen_saver_arrow_anim2);
		arrow3View = (ImageView) findViewById(R.id.screen_saver_arrow_anim3);
		arrowViews = new ImageView[] { arrow1View, arrow2View, arrow3View };

		arrowAnimFrame = (RelativeLayout) findViewById(R.id.arrow_anim_frame);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 1.0f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		// REVERSE with INFINITE repeats makes the frame pulse 0.8 → 1.0 → 0.8 without end, and
		// onAnimationRepeat fires at each 500 ms turn.
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setAnimationListener(new ArrowRepeatListener());
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		arrowAnimFrame.startAnimation(alphaAnimation);
		
		batteryMiddleBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.screen_saver_battery_middle);
		batteryMiddleHeight = batteryMiddleBitmap.getHeight();
		// -1 matches no real level, so the first setBatteryLevel call always applies its
		// animations.
		lastBatteryLevel = -1;
	}
	
	// advances the arrow highlight each time the blink animation repeats
	private final class ArrowRepeatListener implements Animation.AnimationListener {

		public final void onAnimationEnd(Animation animation) {}

		public final void onAnimationRepeat(Animation animation) {
			animHandler.sendEmptyMessage(0);
		}

		public final void onAnimationStart(Animation animation) {}
	}
	
	public final void updateTime() {
		// Joins the two texts that BatteryNotifier builds for the current prompt case with " : ".
		final int currentBatteryCase = BatteryNotifier.currentPromptCase();
		timeView.setText(BatteryNotifier.buildTipText(context, currentBatteryCase) + " : "
				+ BatteryNotifier.buildLifeText(context, currentBatteryCase));
	}
	
	private int lastBatteryLevel;
	private int fillHeight;
	
	public final void setBatteryLevel(int batteryLevel) {
		// The number is shown on every call, but the animations are rebuilt only when the level
		// changes.
		powerLevelView.setText(String.valueOf(batteryLevel));
		if (lastBatteryLevel != batteryLevel) {
			lastBatteryLevel = batteryLevel;
			
			if (batteryLevel >= 100) {
				batteryBgView.clearAnimation();
				chargeLightView.clearAnimation();
			} else {
				// The fill is the level's share of the middle image height, at least 1 pixel. A
				// height of 200 at level 37 gives 74, and level 0 gives 0, which is raised to 1.
				fillHeight = batteryMiddleHeight * batteryLevel / 100;
				if (fillHeight == 0) {
					fillHeight = 1;
				}
				
				// A 1 ms animation that keeps its end state shifts the background down by height -
				// fill; for example, a fill of 74 out of 200 leaves it 126 pixels down.
				TranslateAnimation ani = new TranslateAnimation(0, 0, batteryMiddleHeight, batteryMiddleHeight - fillHeight);
				ani.setDuration(1);
				ani.setRepeatCount(0);
				ani.setFillAfter(true);
				batteryBgView.setAnimation(ani);
				
				final TranslateAnimation animation = new TranslateAnimation(0, 0, batteryMiddleHeight, batteryMiddleHeight - fillHeight);
				// The light's sweep time scales with the fill, 3000 ms for a full span, with a
				// floor of 1000 ms. A fill of 74 out of 200 gives 1110 ms; a fill of 40 gives 600,
				// which is raised to 1000.
				final long duration = (fillHeight * 3000) / batteryMiddleHeight;
				animation.setDuration(duration >= 1000 ? duration : 1000);
				// The light rises by the fill height from an offset of the full height, and
				// restarts each time without end.
				animation.setRepeatCount(Animation.INFINITE);	
				
				if (batteryLevel < 100) {
					chargeLightView.setAnimation(animation);
				} else {
					chargeLightView.clearAnimation();
				}
			}
		}
	}

}
