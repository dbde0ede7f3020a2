/*
 * Mini variant of the vertical battery gauge, inflated from battery_vertical_mini with the onekey
 * mini red and blue fills. setCapacityDelimit chooses red at a level of 20 or below and blue
 * otherwise, colours both text views, and decodes that drawable's bounds into mBitmapOptions.
 * setCapacityAni then uses the decoded height to slide the fill, so it must come after.
 * setCharging toggles the charging image.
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

public class BatteryVerticalMini extends FrameLayout {

    private final Context mContext;
    private final ImageView mImgBatteryPower;
    private final TextView mPowerChargeValue;
    private final TextView mPowerPercentFlag;
    private final BitmapFactory.Options mBitmapOptions;
    private float mDensity = 1f;
    private final ImageView mImgBatteryFlash;

    public BatteryVerticalMini(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.battery_vertical_mini, this);

        mImgBatteryPower = (ImageView) findViewById(R.id.img_battery_power);
        mImgBatteryFlash = (ImageView) findViewById(R.id.img_battery_flash);
        mPowerChargeValue = (TextView) findViewById(R.id.battery_level);
        mPowerPercentFlag = (TextView) findViewById(R.id.battery_level_suffix);
        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inJustDecodeBounds = true;
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setCapacityAni(int start, int end) {
        int view_height = mBitmapOptions.outHeight;
        // Except at density 1.5 the height is multiplied by density * 2/3, so at density 2.0 a
        // height of 90 becomes 120.
        if (mDensity != 1.5) {
            view_height = (int) (view_height * (mDensity * 2f / 3));
        }
        // The Y offset is (100 - level) percent of the height, so a level of 100 means no offset.
        // From start 10 to end 50 with height 120, the fill moves from 108 to 60 pixels.
        TranslateAnimation translate = new TranslateAnimation(0, 0,
                (100 - start) * view_height / 100, (100 - end) * view_height / 100);
        // The duration is 20 ms per percentage point of change: 40 points take 800 ms, and an
        // unchanged level gives a duration of 0.
        int intervel = Math.abs(end - start) * 2000 / 100;
        translate.setDuration(intervel);
        translate.setFillAfter(true);
        mImgBatteryPower.setAnimation(translate);
    }

    public void setCapacityDelimit(int power) {
        // Colours are opaque ARGB: red text and fill at 20 or below, white text with the blue fill
        // above 20.
        if (power <= 20) {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.onekey_battery_vertical_red_mini, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mImgBatteryPower.setBackgroundResource(R.drawable.onekey_battery_vertical_red_mini);
            mImgBatteryFlash.setImageResource(R.drawable.charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.onekey_battery_vertical_blue_mini, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mImgBatteryPower.setBackgroundResource(R.drawable.onekey_battery_vertical_blue_mini);
            mImgBatteryFlash.setImageResource(R.drawable.charging_normal);

        }
    }

    public void setCharging(boolean isCharging) {
        mImgBatteryFlash.setVisibility(isCharging ? View.VISIBLE : View.GONE);

    }
}
