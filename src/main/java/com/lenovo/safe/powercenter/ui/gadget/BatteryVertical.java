/*
 * Draws a vertical battery gauge inflated from battery_vertical. setCapacityDelimit picks the red
 * fill (level 20 or below) or the blue fill, sets the text colours, and reads that drawable's
 * size. setCapacityAni slides the fill image vertically to show a level change, and setCharging
 * shows or hides the charging flash. setCapacityDelimit must run before setCapacityAni, because
 * the animation height comes from the bounds it decodes into mBitmapOptions.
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

public class BatteryVertical extends FrameLayout {

    private final Context mContext;
    private final ImageView mImgBatteryPower;
    private final TextView mPowerChargeValue;
    private final TextView mPowerPercentFlag;
    private final BitmapFactory.Options mBitmapOptions;
    private float mDensity = 1f;
    private final ImageView mImgBatteryFlash;

    public BatteryVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate(context, R.layout.battery_vertical, this);

        mImgBatteryPower = (ImageView) findViewById(R.id.img_battery_power);
        mImgBatteryFlash = (ImageView) findViewById(R.id.img_battery_flash);
        mPowerChargeValue = (TextView) findViewById(R.id.battery_level);
        mPowerPercentFlag = (TextView) findViewById(R.id.battery_level_suffix);
        mBitmapOptions = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds only fills outWidth and outHeight, so no bitmap is
        // allocated.
        mBitmapOptions.inJustDecodeBounds = true;
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setCapacityAni(int start, int end) {
        int view_height = mBitmapOptions.outHeight;
        // Heights are scaled by density * 2/3 except at density 1.5. At density 3.0 an outHeight
        // of 150 becomes 300.
        if (mDensity != 1.5) {
            view_height = (int) (view_height * (mDensity * 2f / 3));
        }
        // The fill is shifted down by the empty share of the height. Start 40 and end 60 with
        // height 300 move it from 180 to 120 pixels, and the duration is 20 * 2000 / 100 = 400 ms,
        // which is 20 ms per percent.
        TranslateAnimation translate = new TranslateAnimation(0, 0,
                (100 - start) * view_height / 100, (100 - end) * view_height / 100);
        int intervel = Math.abs(end - start) * 2000 / 100;
        translate.setDuration(intervel);
        translate.setFillAfter(true);
        mImgBatteryPower.setAnimation(translate);
    }

    public void setCapacityDelimit(int power) {
        if (power <= 20) {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.battery_vertical_red, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffff0000);
            mPowerPercentFlag.setTextColor(0xffff0000);
            mImgBatteryPower.setBackgroundResource(R.drawable.battery_vertical_red);
            mImgBatteryFlash.setImageResource(R.drawable.charging_red);
        } else {
            BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.battery_vertical_blue, mBitmapOptions);
            mPowerChargeValue.setTextColor(0xffffffff);
            mPowerPercentFlag.setTextColor(0xffffffff);
            mImgBatteryPower.setBackgroundResource(R.drawable.battery_vertical_blue);
            mImgBatteryFlash.setImageResource(R.drawable.charging_normal);

        }
    }

    public void setCharging(boolean isCharging) {
        mImgBatteryFlash.setVisibility(isCharging ? View.VISIBLE : View.GONE);

    }
}
