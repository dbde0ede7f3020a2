/*
 * Animates one image sprite that drifts across its parent in an endless chain of short flights.
 * The constructor picks one of four drawables at random and hides the view. start shows the view
 * and launches the first flight, and the end of each flight plans the next one. Each flight picks
 * random start and end offsets inside the free area of the parent, shortens long steps, and fades
 * in while it moves at an accelerating pace.
 */
package com.lenovo.safe.powercenter.screensaver;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lenovo.safe.powercenter.R;

import java.util.Random;

public final class FlyImageView extends ImageView implements Animation.AnimationListener {
	private static final Random random = new Random();
	private static final int[] flyImages = { R.drawable.screen_saver_fly_0, R.drawable.screen_saver_fly_1,
			R.drawable.screen_saver_fly_2, R.drawable.screen_saver_fly_3 };
	private int rangeX;
	private int rangeY;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private boolean started;
	private static AccelerateInterpolator interpolator = new AccelerateInterpolator();
	

	public FlyImageView(Context context) {
		super(context);
		this.setImageResource(flyImages[Math.abs(random.nextInt()) % 4]);
		this.setVisibility(View.GONE);
		
		rangeY = (int) (Math.random() * 10.0d + 50.0d);
		rangeX = (int) (Math.random() * 10.0d + 50.0d);		
	}

	/**
	 * The listener sits on the translate part of each flight, so every finished flight starts
	 * another.
	 */
	public final void onAnimationEnd(Animation animation) {
		flyRandomly();
	}

	public final void onAnimationRepeat(Animation animation) {}

	public final void onAnimationStart(Animation animation) {}

	public final void start() {
		if (!started) {
			started = true;
			setVisibility(View.VISIBLE);
			flyRandomly();
		}
	}

	private void flyRandomly() {
		final int height = getMeasuredHeight();
		final int width = getMeasuredWidth();
		rangeX = ((View) getParent()).getMeasuredWidth() - width;
		rangeY = ((View) getParent()).getMeasuredHeight() - height;
		// Both ranges are zero before anything is measured, for example when start runs from a
		// parent's constructor. In that case a random area of 5 to 804 by 5 to 404 pixels is used
		// instead.
		if (rangeX == 0 && rangeY == 0) {
			// error handling
			rangeY = ((int) (400 * Math.random())) + 5;
			rangeX = ((int) (800 * Math.random())) + 5;
		}

		startX = (int) (rangeX * Math.random());
		startY = (int) (rangeY * Math.random());
		endX = (int) (rangeX * Math.random());
		endY = (int) (rangeY * Math.random());
		// 相邻两段动画的距离不能大于总长度的1/3
		if (rangeX != 0 && rangeY != 0) {
			// Only a rightward or downward step of at least a third of the range is cut. With
			// rangeX 300, startX 50 and endX 250, the step 200 becomes 200 % 100 = 0, so endX
			// becomes 50.
			if ((endX - startX) >= (rangeX / 3)) {
				endX = ((endX - startX) % (rangeX / 3)) + startX;
			}
			if ((endY - startY) >= (rangeY / 3)) {
				endY = ((endY - startY) % (rangeY / 3)) + startY;
			}
		}
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(2000L);
		
		final TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setDuration((long) (2000 + Math.random() * 2000));

		// 使动画停留在最后位置
		animation.setFillAfter(true);		
		animation.setInterpolator(interpolator);
		animation.setAnimationListener(this);
		
		final AnimationSet set = new AnimationSet(false);
		set.addAnimation(animation);
		set.addAnimation(alphaAnimation);
		startAnimation(set);
		
		startX = endX;
		startY = endY;
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
