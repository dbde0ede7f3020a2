/*
 * Lays out every page of a PagerAdapter as a full-size child, stacked top to bottom, and moves
 * between pages by scrolling the group itself, so page i is shown at scrollY = i × height. Touch
 * moves drag the scroll within the range the pages cover. A release picks a target page, and
 * scrollToItem animates there through the Scroller, whose steps computeScroll applies on each
 * draw. mCurItem, mScrollState and the scroll position are the shared state. The listener hears
 * page selection, scroll-state changes and scroll offsets in ViewPager's terms.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager that stacks its pages vertically, one pager height each, and snaps to a page when a
 * vertical swipe ends. The adapter's pages are all added on the first measure, so the adapter may
 * fill its list after setAdapter.
 */
public class VerticalViewPager extends ViewGroup {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	private PagerAdapter mAdapter = null;
	/**
	 * Set once the adapter's pages have been instantiated; setAdapter clears it so that the next
	 * measure adds the new adapter's pages.
	 */
	private boolean mPopulated = false;
	private int mCurItem = 0;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
	private OnPageChangeListener mListener = null;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker = null;
	private float mLastY;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
		mPopulated = false;
		mCurItem = 0;
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		scrollToItem(item);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mPopulated && mAdapter != null) {
			mPopulated = true;
			mAdapter.startUpdate(this);
			// Every page is instantiated at once and none is recycled. A page is measured and laid
			// out only if instantiateItem adds its view to this group as a child.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mAdapter.instantiateItem(this, i);
			}
			mAdapter.finishUpdate(this);
		}
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets exactly the pager's size, so all pages are uniform and onLayout can
			// place them by index alone.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		// Keeps the current page in view when the height changes.
		if (mScroller.isFinished()) {
			scrollTo(0, mCurItem * height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans from i × height to (i + 1) × height; with a height of 800 the third
			// page occupies 1600 to 2400.
			getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture over once it moves vertically past the touch slop, so taps still
		// reach the pages.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
			// maxY is the top of the last page (0 with no child or one child), so a drag never
			// shows space beyond the pages. For example, 3 pages of 800 px clamp scrollY to
			// 0..1600.
			int maxY = Math.max(0, (getChildCount() - 1) * getHeight());
			int y = Math.max(0, Math.min(maxY, getScrollY() + (int) (mLastY - ev.getY())));
			mLastY = ev.getY();
			scrollTo(0, y);
			dispatchPageScrolled();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A fling of 300 px/s or more moves one page; a slower release snaps to the nearest.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityY = mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Velocity is in px per second; a negative value is an upward fling, which advances to
			// the next page.
			if (velocityY < -300) {
				scrollToItem(mCurItem + 1);
			} else if (velocityY > 300) {
				scrollToItem(mCurItem - 1);
			} else if (getHeight() > 0) {
				// Rounds to the nearest page: at a height of 800, a scrollY of 1300 gives (1300 +
				// 400) / 800 = 2.
				scrollToItem((getScrollY() + getHeight() / 2) / getHeight());
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			dispatchPageScrolled();
			postInvalidate();
		} else if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
			setScrollState(ViewPager.SCROLL_STATE_IDLE);
		}
	}

	private void scrollToItem(int item) {
		// Clamps the item to 0..count-1. With no adapter, or an empty one, the result is 0,
		// because max(0, -1) is 0.
		item = Math.max(0, Math.min(item, mAdapter == null ? 0 : mAdapter.getCount() - 1));
		// Before the first layout there is nothing to scroll; onMeasure then shows the page.
		if (getHeight() > 0) {
			int dy = item * getHeight() - getScrollY();
			// The duration equals the distance in pixels, capped at 600 ms, so a 200 px snap takes
			// 200 ms.
			mScroller.startScroll(0, getScrollY(), 0, dy, Math.min(600, Math.abs(dy)));
			setScrollState(ViewPager.SCROLL_STATE_SETTLING);
			invalidate();
		}
		// mCurItem changes even before the first layout, so onMeasure later scrolls straight to
		// the chosen page.
		if (item != mCurItem) {
			mCurItem = item;
			if (mListener != null) {
				mListener.onPageSelected(item);
			}
		}
	}

	private void setScrollState(int state) {
		if (mScrollState != state) {
			mScrollState = state;
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	}

	private void dispatchPageScrolled() {
		int height = getHeight();
		if (mListener != null && height > 0) {
			// Splits scrollY into a page index and a remainder: scrollY 1000 at a height of 800
			// gives position 1, an offset of 200 px and a fraction of 0.25.
			int position = getScrollY() / height;
			int offsetPixels = getScrollY() - position * height;
			mListener.onPageScrolled(position, (float) offsetPixels / height, offsetPixels);
		}
	}
}
