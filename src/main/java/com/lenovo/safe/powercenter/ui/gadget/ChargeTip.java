/*
 * Vertical, centred tip view inflated from tip_view, whose title and summary text views are filled
 * from a ViewFlipperInfo by setData.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

public class ChargeTip extends LinearLayout {
    private final TextView mTitle;
    private final TextView mSummery;

    public ChargeTip(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.tip_view, this);
        mTitle = (TextView) findViewById(R.id.title);
        mSummery = (TextView) findViewById(R.id.summery);
    }

    /**
     * Each text view is hidden with GONE when its value is null or empty and shown otherwise, so a
     * tip with only a title collapses the summary line. A null data argument throws
     * NullPointerException.
     */
    public void setData(ViewFlipperInfo data) {
        CharSequence title = data.title;
        if (TextUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }

        CharSequence summery = data.summery;
        if (TextUtils.isEmpty(summery)) {
            mSummery.setVisibility(View.GONE);
        } else {
            mSummery.setVisibility(View.VISIBLE);
            mSummery.setText(summery);
        }
    }

}
