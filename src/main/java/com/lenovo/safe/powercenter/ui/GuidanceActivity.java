/*
 * Shows a four-page swipeable introduction and then closes it. The user can leave by pressing the
 * start button on the third page, by pressing Back, or by swiping onto the fourth page. init
 * inflates the pages into a list that the inner adapter serves to the ViewPager. init runs again
 * on every configuration change, so the pages are rebuilt and the pager returns to page 0. Each
 * way out first records the intro as learned in shared preferences and then calls startUsing,
 * which opens the main tab screen unless the guide was launched from settings.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class GuidanceActivity extends Activity implements View.OnClickListener {

    /**
     * Guidance open states.
     */
    public static final int GUIDE_NOT_SHOW = 0;
    public static final int GUIDE_IS_SHOWING = 1;
    public static final int GUIDE_HAS_SHOW = 2;

    private ViewPager mGuidePager = null;
    private GuidePagerAdapter mPagerAdapter = null;
    private List<View> mPagerViews = null;

    private Button mStartUse = null; // 立即使用按钮

    /**
     * Pixel limits used by initOrientation: a display whose longer side is at most 1200 and whose
     * shorter side is at most 750 is locked to portrait.
     */
    private static final float NORMAL_WIDTH = 1200f;
    private static final float NORMAL_HEIGHT = 750f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.power_guide);
        init();
        // Runs only here and not in onConfigurationChanged, so the orientation lock is decided
        // from the display metrics at creation.
        initOrientation();
    }

    @Override
    public void onBackPressed() {
        saveFirstInRecord();
        startUsing();
    }

    @Override
    public void onClick(View v) {
        saveFirstInRecord();
        startUsing();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflating the layout again and rerunning init replaces every page view and the adapter,
        // and the pager starts over at page 0.
        setContentView(R.layout.power_guide);
        init();
    }

    @Override
    protected void onDestroy() {
        setResult(Activity.RESULT_OK);
        super.onDestroy();
    }

    private void init() {
        LayoutInflater infater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The capacity of 4 matches the four pages added below, and their order in the list is
        // their order in the pager.
        mPagerViews = new ArrayList<View>(4);

        View mPageFirst = infater.inflate(R.layout.guide_page_first, null);
        mPagerViews.add(mPageFirst);

        View mPageSecond = infater.inflate(R.layout.guide_page_second, null);
        mPagerViews.add(mPageSecond);

        View mPageThird = infater.inflate(R.layout.guide_page_third, null);
        mPagerViews.add(mPageThird);

        View mPageFourth = infater.inflate(R.layout.guide_page_fourth, null);
        mPagerViews.add(mPageFourth);

        mGuidePager = (ViewPager) findViewById(R.id.guidepager);
        mPagerAdapter = new GuidePagerAdapter();
        mGuidePager.setAdapter(mPagerAdapter);

        // The start button belongs to the third page's layout, so it is looked up in that inflated
        // view rather than in the activity layout.
        mStartUse = (Button) mPageThird.findViewById(R.id.imageviewStart);
        mStartUse.setOnClickListener(this);

        mGuidePager.setCurrentItem(0);
        mGuidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public final void onPageSelected(int arg0) {
                // Arriving on the last page, index 3 of four, ends the guide the same way the
                // start button does.
                if (arg0 == mPagerViews.size() - 1) {
                    Log.d("kkk", "arg0 = " + arg0);
                    saveFirstInRecord();
                    startUsing();
                }
            }
        });

    }

    private void initOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float w = dm.widthPixels;
        float h = dm.heightPixels;
        // In landscape the width is compared with 1200 and the height with 750, and in portrait
        // the two are swapped. For example, 1024x600 or 600x1024 is locked to portrait, while
        // 1280x800 is left free.
        if (w > h) {
            if (w <= NORMAL_WIDTH && h <= NORMAL_HEIGHT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (h <= NORMAL_WIDTH && w <= NORMAL_HEIGHT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void saveFirstInRecord() {
        SharedPreferences prefs = getSharedPreferences("smartPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        PrefsUtil.putBoolean(editor, "isCompletelyLearnedIntro", true);
    }

    private void startUsing() {
        setResult(Activity.RESULT_OK);
        // The default is false, so a plain launch goes on to PowerTabActivity, while a launch from
        // settings just closes the guide with RESULT_OK.
        boolean launchFromSettings = getIntent().getBooleanExtra("launchFromSettings", false);
        if (!launchFromSettings) {
            finish();
            Intent intent = new Intent(getApplicationContext(), PowerTabActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Serves the prebuilt views from mPagerViews to the pager, and each view serves as its own
     * page key.
     */
    private final class GuidePagerAdapter extends PagerAdapter {

        @Override
        public final void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mPagerViews.get(arg1));
        }

        @Override
        public final void finishUpdate(View arg0) {
        }

        @Override
        public final int getCount() {
            return mPagerViews.size();
        }

        @Override
        public final Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mPagerViews.get(arg1), 0);
            return mPagerViews.get(arg1);
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        @Override
        public final void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public final Parcelable saveState() {
            // Returns no state, so the adapter keeps nothing of its own across a restore.
            return null;
        }

        @Override
        public final void startUpdate(View arg0) {
        }
    }

}
