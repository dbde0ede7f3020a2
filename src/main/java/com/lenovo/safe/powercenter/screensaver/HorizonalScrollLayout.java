/*
 * Pages its children side by side horizontally and lets the user drag between them, starting on
 * page 1. onMeasure gives every child the layout's own specs and scrolls to the current page.
 * onLayout places the non-GONE children left to right when the bounds change. onTouchEvent drags
 * the content and, on release, picks a page that scrollToScreen animates to through the Scroller,
 * which computeScroll advances frame by frame. Snapping back one page also broadcasts the
 * stop-charging action 200 ms later.
 */
package com.lenovo.safe.powercenter.screensaver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lenovo.safe.powercenter.util.AppLog;

public class HorizonalScrollLayout extends ViewGroup {
	private int currentScreen;
	private final int defaultScreen = 1;
	private float lastX;
	private int deltaX;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private OnScreenChangeListener screenChangeListener;
	private Context context;
	private final Handler stopHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Intent intent = new Intent();
				intent.setAction("com.lenovo.safe.powercenter.action.STOP_CHARGING");
				context.sendBroadcast(intent);
				break;
			}
			}
		}
	};

	public HorizonalScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroll(context);
	}

	public HorizonalScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroll(context);
	}

	private void initScroll(Context context) {
		this.context = context;
		currentScreen = defaultScreen;
		scroller = new Scroller(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			int childLeft = 0;
			final int childCount = getChildCount();

			for (int i = 0; i < childCount; i++) {
				final View childView = getChildAt(i);
				if (childView.getVisibility() != View.GONE) {
					final int childWidth = childView.getMeasuredWidth();
					childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
					childLeft += childWidth;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the view on the current page after each measure; for example, page 1 at width 480
		// is scrollX 480.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		int screenWidth = (int) getWidth();
		// Rounds the scroll position to a page, counting a page as reached once the scroll is
		// within a third of a width of it. At width 480, scrollX 300 gives (300 + 160) / 480 = 0,
		// and scrollX 320 gives 1.
		int dstScreen = (getScrollX() + screenWidth / 3) / getWidth();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}

			// A touch during a snap stops the snap, so the drag starts from where the content
			// currently is.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			deltaX = (int) (lastX - x);
			int scrollX = getScrollX();

			boolean canScroll = true;

			// Blocks dragging past the first page's left edge or past the last page's start, which
			// is (childCount - 1) × width.
			if (scrollX <= 0 && deltaX < 0) {
				canScroll = false;
			} else if (scrollX >= ((getChildCount() - 1) * getWidth()) && deltaX > 0) {
				canScroll = false;
			}

			if (canScroll) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				lastX = x;
				scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			int velocityX = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
			}

			// Goes back one page when not on page 0, the last move was not leftward, and the
			// position is not on page 1. Otherwise, a leftward fling faster than 300 px/s moves
			// one page on, and anything else returns to the current page.
			if (currentScreen > 0 && deltaX <= 0 && dstScreen != 1) {
				AppLog.logToLogcat("Scroll", "111111");
				scrollToScreen(currentScreen - 1);
				stopHandler.sendEmptyMessageDelayed(1, 200);
			} else if (velocityX < -300 && currentScreen < getChildCount() - 1) {
				AppLog.logToLogcat("Scroll", "222222");
				scrollToScreen(currentScreen + 1);
			} else {
				AppLog.logToLogcat("Scroll", "333333");
				scrollToScreen(currentScreen);
			}
			
			AppLog.logToLogcat("Scroll", "444444" + "  velocityX > SNAP_VELOCITY = " + (velocityX > 300) + " mCurScreen > 0 = " + (currentScreen > 0)
					+ " velocityX < -SNAP_VELOCITY = " + (velocityX < -300)
					+ " mCurScreen < getChildCount() - 1 = " + (currentScreen < getChildCount() - 1)
					+ "  getScrollX() = " + getScrollX() + " deltaX = " + deltaX
					+ " destScreen = " + dstScreen);

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		// Consumes every event so this view keeps getting the move and up events of the gesture.
		return true;
	}

	private void scrollToScreen(int whichScreen) {
		// Clamps the target to 0 .. childCount - 1. The snap lasts 2 ms per pixel, so a 480-pixel
		// move takes 960 ms.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (getScrollX() != (whichScreen * getWidth())) {

			final int delta = whichScreen * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			currentScreen = whichScreen;
			invalidate();
			if (screenChangeListener != null) {
				// the listener interface declares no callback
			}
		}
	}

}
