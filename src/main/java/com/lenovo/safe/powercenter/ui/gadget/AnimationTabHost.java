package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.AppLog;

/**
 * Customize Tab Host (adding animation)
 */
public class AnimationTabHost extends TabHost {

    private static final String TAG = "AnimationTabHost";

    private final static int TAB_COUNTER = 3;

    private boolean mIsGestureToLeft = false;

    private boolean mIsGestureToRight = false;

    private boolean mIsOpenAnimation = false;

    private int mTabCount;

    private static final int ANIMATION_IN = 0;

    private static final int ANIMATION_OUT = 1;

    private final Animation mSlideLeftIn;

    private final Animation mSlideLeftOut;

    private final Animation mSlideRightIn;

    private final Animation mSlideRightOut;

    public AnimationTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        mSlideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        mSlideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        mSlideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
    }

    @Override
    public void addTab(TabSpec tabSpec) {
        // Counts every tab added through this host; getTabCount relies on this count, which never
        // goes down.
        mTabCount ++;
        super.addTab(tabSpec);
    }

    public int getTabCount(){
        return mTabCount;
    }

    @Override
    public void setCurrentTab(int tabIndex) {
        // With animation off the gesture flags are left untouched and stay set until an animated
        // switch clears them.
        if(!mIsOpenAnimation){
            super.setCurrentTab(tabIndex);
            return;
        }
        // The outgoing index must be read before super.setCurrentTab changes it; both dispatch
        // calls compare against it.
        int mCurrentTabID = getCurrentTab();
        // Called before the switch, so getCurrentView() is still the old tab's view and gets the
        // "in" branch animation.
        dispatchAnimation(tabIndex, mCurrentTabID, ANIMATION_IN);
        super.setCurrentTab(tabIndex);
        // After the switch getCurrentView() is the new tab's view, which gets the other animation
        // of the same pair.
        dispatchAnimation(tabIndex, mCurrentTabID, ANIMATION_OUT);
        // Gesture flags apply to one switch only; clearing them lets later programmatic switches
        // fall back to index comparison.
        mIsGestureToLeft = false;
        mIsGestureToRight = false;
    }

    /**
     * Marks whether the next tab switch comes from a gesture to the left.
     */
    public void setGestureToLeft(boolean isGestureToL) {
        mIsGestureToLeft = isGestureToL;
    }

    /**
     * Marks whether the next tab switch comes from a gesture to the right.
     */
    public void setGestureToRight(boolean isGestureToR) {
        mIsGestureToRight = isGestureToR;
    }

    /**
     * Enables or disables the slide animation when switching tabs.
     */
    public void setOpenAnimation(boolean mIsOpenAnimation) {
        this.mIsOpenAnimation = mIsOpenAnimation;
    }

    /**
     * slide_left_out：出画
     * slide_right_in：入画
     * 当手势来自左边：Left图像，出  <-- 画
     * 当手势来自右边：Right图像，入  --> 图
     */
    private void dispatchAnimation(int tabIndex, int currentTab, int type) {
        //Equivalent to (type == ANIMATION_IN) ? true: false;
        //ANIMATION_IN: view is display by a translation animation; (new view animation)
        //ANIMATION_OUT: view is hide by a translation animation; (current view animation)
        boolean isAnimationIn = (type == ANIMATION_IN);
        if (type == ANIMATION_IN || type == ANIMATION_OUT) {
            if (mIsGestureToLeft) {
                AppLog.logToLogcat(TAG, "mIsGestureToLeft");
                //display currentView with slide left out translation animation
                //hide currentView with slide left in translation animation
                getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
            } else if (mIsGestureToRight) {
                AppLog.logToLogcat(TAG, "mIsGestureToRight");
                //display currentView with slide right out translation animation
                //hide currentView with slide right in translation animation
                getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
            } else {
                // Wrap-around from the last tab to the first slides like a backward move, not
                // forward. With 3 tabs, 2 to 0 uses the right pair.
                if (currentTab == (mTabCount - 1) && tabIndex == 0) {
                    AppLog.logToLogcat(TAG, "currentTab == (mTabCount - 1) && tabIndex == 0");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
                } else if (currentTab == 0 && tabIndex == (mTabCount - 1)) {
                    AppLog.logToLogcat(TAG, "currentTab == 0 && tabIndex == (mTabCount - 1)");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
                } else if (tabIndex > currentTab) {
                    AppLog.logToLogcat(TAG, "tabIndex > currentTab");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideLeftOut : mSlideLeftIn);
                } else if (tabIndex < currentTab) {
                    AppLog.logToLogcat(TAG, "tabIndex < currentTab");
                    getCurrentView().startAnimation(isAnimationIn ? mSlideRightOut : mSlideRightIn);
                }
            }
        }
    }
}
