/*
 * Draws a horizontal battery gauge inflated from battery_horizontal. setCapacity writes the level
 * number, picks the red fill (level 20 or below) or the blue fill, sets the colours and charging
 * icon, and decodes that drawable's bounds into mOptions. setCapacityAnim then slides the fill
 * image sideways using the decoded width, so it must follow setCapacity. destroy cancels a running
 * animation and drops the text view references, after which setCapacity throws
 * NullPointerException.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

public class ChargingBatteryView extends FrameLayout {

    private TextView mPowerChargeValue;
    private TextView mPowerPercentFlag;
    private final ImageView mPowerChargeIcon;
    private final ImageView mPowerBatteryCapacityView;
    private TranslateAnimation mTranslateAnimation;

    public ChargingBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.battery_horizontal, this);

        mPowerChargeValue = (TextView) findViewById(R.id.power_charge_value);
        mPowerPercentFlag = (TextView) findViewById(R.id.power_percent_flag);
        mPowerChargeIcon = (ImageView) findViewById(R.id.power_charge_icon);
        mPowerBatteryCapacityView = (ImageView) findViewById(R.id.power_battery_capacity_view);
        mOptions = new BitmapFactory.Options();
        mOptions.inJustDecodeBounds = true;
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void destroy() {
        // The animation is cancelled before its reference is dropped so that it stops rather than
        // continuing after destroy. Only setCapacityAnim stores this reference.
        if (mTranslateAnimation != null) {
            mTranslateAnimation.cancel();
            mTranslateAnimation = null;
        }
        mPowerChargeValue = null;
        mPowerPercentFlag = null;
        destoryView(mPowerChargeIcon);
        destoryView(mPowerBatteryCapacityView);
    }

    /**
     * These three fields are declared after their first use but are assigned in the constructor
     * before any method reads them.
     */
    private final Context mContext;
    private final BitmapFactory.Options mOptions;
    private float mDensity = 1f;

    public void setCapacity(int power) {
        mPowerChargeValue.setText(String.valueOf(power));
        if (power <= 20) {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.battery_horizontal_red, mOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mPowerBatteryCapacityView.setBackgroundResource(R.drawable.battery_horizontal_red);
            mPowerChargeIcon.setImageResource(R.drawable.charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.battery_horizontal_blue, mOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mPowerBatteryCapacityView.setBackgroundResource(R.drawable.battery_horizontal_blue);
            mPowerChargeIcon.setImageResource(R.drawable.charging_normal);

        }
    }

    public void setCapacityAnim(int last_power, int current_power) {
        int view_width = mOptions.outWidth;
        // Width is scaled by density * 2/3 except at density 1.5, so a width of 150 at density 2.0
        // becomes 200.
        if (mDensity != 1.5) {
            view_width = (int) (view_width * (mDensity * 2f / 3));
        }
        // The fill is pushed left by the empty share of the width. Last 30 and current 50 with
        // width 200 move it from -140 to -100 pixels over 20 * 2000 / 100 = 400 ms, and fillAfter
        // keeps it at the end position.
        mTranslateAnimation = new TranslateAnimation(
                -view_width * (100 - last_power) / 100, -view_width * (100 - current_power) / 100, 0,
                0);
        mTranslateAnimation.setDuration(Math.abs(current_power - last_power) * 2000 / 100);
        mTranslateAnimation.setFillEnabled(true);
        mTranslateAnimation.setFillAfter(true);
        mPowerBatteryCapacityView.startAnimation(mTranslateAnimation);
    }

    public void setCharge(boolean charge) {
        mPowerChargeIcon.setVisibility(charge ? View.VISIBLE : View.GONE);
    }

    /**
     * Releases the drawing cache of a non-null view and skips null views.
     */
    private void destoryView(View view) {
        if (view != null) {
            view.destroyDrawingCache();
        }
    }

}
