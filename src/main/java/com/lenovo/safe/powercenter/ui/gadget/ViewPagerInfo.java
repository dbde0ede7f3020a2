/*
 * A vertically paged panel of three charging tips with a row of three dot indicators, inflated
 * from charge_tips. Each page is a ChargeTip view filled from a ViewFlipperInfo made from a pair
 * of string resources. The views are created once and kept in mViewList, and the adapter adds and
 * removes these same instances as the pager asks. This view listens for page changes, so
 * onPageSelected keeps exactly one dot enabled, matching the current page. setPage lets callers
 * move the pager directly.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.safe.powercenter.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerInfo extends FrameLayout implements VerticalViewPager.OnPageChangeListener {
	/**
	 * There is one dot per page, indexed like the pager positions, and only the dot for the shown
	 * page is enabled.
	 */
	private ImageView[] mDots = null;
	/**
	 * This holds three fixed pages in display order, reused for the whole life of the view.
	 */
	private List<View> mViewList = null;
	private VerticalViewPager mViewpager = null;
	
	public ViewPagerInfo(Context context, AttributeSet attr) {
		super(context, attr);
		
		inflate(context, R.layout.charge_tips, this);
		
        ImageView dot1 = (ImageView)findViewById(R.id.dot1);
        ImageView dot2 = (ImageView)findViewById(R.id.dot2);
        ImageView dot3 = (ImageView)findViewById(R.id.dot3);
        mDots = new ImageView[]{dot1,dot2,dot3};
        // The first dot starts enabled because the pager starts on page 0.
        mDots[0].setEnabled(true);
        mDots[1].setEnabled(false);
        mDots[2].setEnabled(false);

    	mViewpager = (VerticalViewPager)findViewById(R.id.viewpager);
        mViewpager.setAdapter(new TipPagerAdapter());
        // Registering this view as the listener lets onPageSelected drive the dot states.
        mViewpager.setOnPageChangeListener(this);

        ViewFlipperInfo tipInfo1 = new ViewFlipperInfo();
        tipInfo1.title   = getResources().getString(R.string.fast_charge_tip_title);
        tipInfo1.summery = getResources().getString(R.string.fast_charge_tip_summery);
        ViewFlipperInfo tipInfo2 = new ViewFlipperInfo();
        tipInfo2.title   = getResources().getString(R.string.consucutive_charge_tip_title);
        tipInfo2.summery = getResources().getString(R.string.consucutive_charge_tip_summery);
        ViewFlipperInfo tipInfo3 = new ViewFlipperInfo();
        tipInfo3.title   = getResources().getString(R.string.trickle_charge_tip_title);
        tipInfo3.summery = getResources().getString(R.string.trickle_charge_tip_summery);
        
        ChargeTip tipview1 = new ChargeTip(context);
        ChargeTip tipView2 = new ChargeTip(context);
        ChargeTip tipview3 = new ChargeTip(context);
        
        tipview1.setData(tipInfo1);
        tipView2.setData(tipInfo2);
        tipview3.setData(tipInfo3);

        // The order of adding sets the page order: 0 is the fast_charge tip, 1 the
        // consucutive_charge tip and 2 the trickle_charge tip.
        mViewList = new ArrayList<View>();
        mViewList.add(tipview1);
        mViewList.add(tipView2);
        mViewList.add(tipview3);
	}
	
	/**
	 * This adapter uses the View-based PagerAdapter callbacks. Because the pages are prebuilt,
	 * each page's key object is its view.
	 */
	private final class TipPagerAdapter extends PagerAdapter {

		@Override
		public final void destroyItem(View container, int position, Object object) {
			((VerticalViewPager)container).removeView(mViewList.get(position));
		}

		@Override
		public final void finishUpdate(View container) {
		}

		@Override
		public final int getCount() {
			return mViewList.size();
		}

		@Override
		public final Object instantiateItem(View container, int position) {
			((VerticalViewPager)container).addView(mViewList.get(position));
			return mViewList.get(position);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public final void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public final Parcelable saveState() {
			// No state is saved, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public final void startUpdate(View container){
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// All dots are disabled first, so the previously selected dot is cleared before the new
		// one is enabled.
		for (ImageView imageview : mDots) {
			imageview.setEnabled(false);
        }
        // arg0 indexes mDots directly, so it has to stay within 0 to 2, matching the three pages.
        mDots[arg0].setEnabled(true);		
	}
	
    public void setPage(int pageId) {
    	// pageId uses the same 0 to 2 positions as mViewList.
    	mViewpager.setCurrentItem(pageId);
    }
}
