/*
 * Shows a remaining time as four digit images (hour tens, hour units, minute tens, minute units),
 * each rolled by a one-shot AnimationDrawable built from the number_0 to number_9 drawables. The
 * constructor picks a large or small layout from a styled attribute and starts every digit at a
 * shared zero frame. Callers turn [hours, minutes] into four digits with convert2fourDigits and
 * pass the result to startRemainTimeAni. That method compares it with the previous array in
 * oldTime to choose one direction, up or down, for all digits, then rebuilds the animation of each
 * digit that changed. oldTime is the only state carried between calls and holds the caller's last
 * array.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.AttrIds;

public class EnduranceAnimation extends LinearLayout{

    //the time interval between two picture.
    private static final int INTERVAL = 100;
    /**
     * Compared with attribute 0 of iconAttrs to choose between the endurance and endurance_small
     * layouts.
     */
    private static final String LARGE="large";
    private static final String SMALL="small";
    /**
     * Base for splitting numbers into tens and units, and the point where animationDrawableUp
     * wraps from 9 back to 0.
     */
    private static final int MODULUS_DIGIT = 10;
    /**
     * Upper clamp applied by valadateDigit to any value shown in one digit.
     */
    private static final int MAX_DIGIT = 9;
    /**
     * Returned when hours reach 100 or more, so together with MAX_MINUTE_DIGIT the display
     * saturates at 99:59; these shared arrays are returned as they are, so they must not be
     * written through.
     */
    private static final int MAX_HOUR_DIGIT[] = { 9, 9 };
    private static final int MAX_MINUTE_DIGIT[] = { 5, 9 };
    private final ImageView imageviewHourFront;
    private final ImageView imageviewHourRear;
    private final ImageView imageviewMinuteFront;
    private final ImageView imageviewMinuteRear;
    private final Context mContext;
    /**
     * Previous four-digit array, kept by reference; it starts as all zeros to match the zero frame
     * set in the constructor.
     */
    private int[] oldTime;


    public EnduranceAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Attribute 0 of iconAttrs selects the layout, and the four digit views are looked up in
        // whichever layout was inflated.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AttrIds.Styleable.iconAttrs);
        CharSequence name = typedArray.getText(0);
        if (LARGE.equals(name)) {
            inflate(context, R.layout.endurance, this);
        } else if (SMALL.equals(name)) {
            inflate(context, R.layout.endurance_small, this);
        }
        this.imageviewHourFront = (ImageView) findViewById(R.id.imageview_hour_front);
        this.imageviewHourRear = (ImageView) findViewById(R.id.imageview_hour_rear);
        this.imageviewMinuteFront = (ImageView) findViewById(R.id.imageview_minute_front);
        this.imageviewMinuteRear = (ImageView) findViewById(R.id.imageview_minute_rear);
        // One single-frame, one-shot drawable showing number_0 is shared by all four digits so
        // each starts at zero; setDigitAnimation later gives each digit its own drawable.
        AnimationDrawable aniDrawableInit = new AnimationDrawable();
        Drawable drawable = context.getResources().getDrawable(R.drawable.number_0);
        aniDrawableInit.addFrame(drawable, 10);
        aniDrawableInit.setOneShot(true);
        imageviewHourFront.setBackgroundDrawable(aniDrawableInit);
        imageviewHourRear.setBackgroundDrawable(aniDrawableInit);
        imageviewMinuteFront.setBackgroundDrawable(aniDrawableInit);
        imageviewMinuteRear.setBackgroundDrawable(aniDrawableInit);
        aniDrawableInit.start();
        oldTime = new int [] { 0,0,0,0 };
    }

    // dig digital animation
    public AnimationDrawable animationDrawableDown(int oldValue,int newValue,
            Context context) {
        // Steps backwards from oldValue, wrapping below 0 to 9, adds at most four in-between
        // frames, then the target. Example 1 to 8: j=-1 gives frame 0, then oldValue+j reaches -1
        // so j becomes 8 and frame 9 is added, then 8 equals the target and the loop stops, giving
        // frames 0, 9, 8. When the target is further away, e.g. 9 to 2, frames 8, 7, 6, 5 are
        // followed directly by 2.
        AnimationDrawable ad = new AnimationDrawable();
        int i, j;
        j = -1;
        for (i = 0; i < 4; i++) {
            // Wrap below zero: j is reset so that oldValue + j equals 9.
            if ((oldValue + j) == -1) {
                j = 9 - oldValue;
            }
            if ((oldValue + j) == newValue) {
                break;
            }
            int id = context.getResources().getIdentifier(
                    "number_" + (oldValue + j), "drawable", context.getPackageName());
            Drawable numberDrawable = context.getResources().getDrawable(id);
            ad.addFrame(numberDrawable, INTERVAL);
            j--;
        }
        // The target frame comes last; it is added only when the name resolves, since
        // getIdentifier returns 0 for an unknown name.
        int id = context.getResources().getIdentifier("number_" + newValue,
                "drawable", context.getPackageName());
        if (id != 0) {
            Drawable numberDrawable = context.getResources().getDrawable(id);
            ad.addFrame(numberDrawable, INTERVAL);
        }
        ad.setOneShot(true);
        return ad;
    }

    // dig digital animation
    public AnimationDrawable animationDrawableUp(int oldValue,int newValue,
            Context context) {
        // Mirror of animationDrawableDown counting upwards with a wrap from 9 to 0. Example 7 to
        // 1: frames 8 and 9 are added, then oldValue+j reaches 10 so j becomes -7 and frame 0 is
        // added, then 1 equals the target, giving frames 8, 9, 0, 1.
        AnimationDrawable ad = new AnimationDrawable();
        int i, j;
        j = 1;
        for (i = 0; i < 4; i++) {
            // When the next value would be 10, j becomes -oldValue so that oldValue + j is 0.
            if (((oldValue + j) % MODULUS_DIGIT) == 0) {
                j = -oldValue;
            }
            if ((oldValue + j) == newValue) {
                break;
            }
            int id = context.getResources().getIdentifier(
                    "number_" + (oldValue + j), "drawable", context.getPackageName());
            Drawable numberDrawable = context.getResources().getDrawable(id);
            ad.addFrame(numberDrawable, INTERVAL);
            j++;
        }
        int id = context.getResources().getIdentifier("number_" + newValue,
                "drawable", context.getPackageName());
        if (id != 0) {
            Drawable numberDrawable = context.getResources().getDrawable(id);
            ad.addFrame(numberDrawable, INTERVAL);
        }
        ad.setOneShot(true);
        return ad;
    }

    /**
     * Takes lifeTime as [hours, minutes] and returns [hour tens, hour units, minute tens, minute
     * units]. Example: [5, 42] gives [0, 5, 4, 2], and [123, 10] gives [9, 9, 5, 9] because 100
     * hours or more saturate. When hours are below 100, minutes are split without a range check,
     * so 75 gives tens digit 7.
     */
    public int[] convert2fourDigits(int[] lifeTime) {
        int hour = lifeTime[0];
        int minute = lifeTime[1];
        int res[] = new int[4];
        int hourDigit1 = 0;
        int hourDigit2 = 0;
        int minuteDigit1 = 0;
        int minuteDigit2 = 0;
        int hourDigits[] = valadateHourDigit(hour);
        int minuteDigits[] = valadateMinuteDigit(hour,minute);
        hourDigit1 = hourDigits[0];
        hourDigit2 = hourDigits[1];
        minuteDigit1 = minuteDigits[0];
        minuteDigit2 = minuteDigits[1];
        res[0] = hourDigit1;
        res[1] = hourDigit2;
        res[2] = minuteDigit1;
        res[3] = minuteDigit2;
        return res;
    }

    /**
     * Expects the four-digit array from convert2fourDigits. The early return compares references
     * only: the same array object does nothing, while a new array with equal contents goes on and
     * setDigitAnimation skips each unchanged digit.
     */
    public void startRemainTimeAni(int[] lifeTime){
        if(lifeTime == oldTime){
            return;
        }
        boolean isUp = compareFourDigits(lifeTime,oldTime);
        setDigitAnimation(oldTime[0], lifeTime[0], isUp , imageviewHourFront);
        setDigitAnimation(oldTime[1], lifeTime[1], isUp , imageviewHourRear);
        setDigitAnimation(oldTime[2], lifeTime[2], isUp , imageviewMinuteFront);
        setDigitAnimation(oldTime[3], lifeTime[3], isUp , imageviewMinuteRear);
        // Keeps the caller's array itself rather than a copy.
        oldTime = lifeTime;
    }

    /**
     * Compares digit by digit from the most significant, and the first difference decides.
     * Example: [0,5,4,2] against [0,5,3,9] decides at index 2 because 4 > 3, so the result is true
     * (count up). Equal arrays also give true.
     */
    private Boolean compareFourDigits(int[] it,int[] iu) {
        boolean res = true;
        for (int i = 0; i < 4; i++) {
            if (it[i] > iu[i]) {
                res = true;
                break;
            } else if (it[i] < iu[i]) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Only a changed digit gets a new drawable; the cast relies on every digit view having an
     * AnimationDrawable background from the constructor.
     */
    private void setDigitAnimation(int oldValue,int newValue,boolean isUp,ImageView img){
        if(oldValue != newValue){
            AnimationDrawable ad = (AnimationDrawable) img.getBackground();
            // A roll that is still running is stopped before its drawable is replaced.
            if(ad != null && ad.isRunning()){
                ad.stop();
            }
            // Clamping keeps the frame names within number_0 to number_9.
            int oldDigit = valadateDigit(oldValue);
            int newDigit = valadateDigit(newValue);
            if(isUp){
                ad = animationDrawableUp(oldDigit, newDigit, mContext);
            }else{
                ad = animationDrawableDown(oldDigit, newDigit, mContext);
            }
            img.setBackgroundDrawable(ad);
            ad.start();
        }
    }

    /**
     * Clamps to 0 to MAX_DIGIT: 12 becomes 9 and -3 becomes 0.
     */
    private int valadateDigit(int digit){
        int res = digit;
        if(digit>=MODULUS_DIGIT){
            res = MAX_DIGIT;
        }else if(digit <0){
            res =0;
        }
        return res;
    }

    /**
     * For non-negative hours, hour / 10 >= 10 means hour >= 100; then the constant 9, 9 is
     * returned, otherwise tens and units.
     */
    private int[] valadateHourDigit(int hour){
        int[] res ;
        if(hour/MODULUS_DIGIT >= MODULUS_DIGIT){
            res = MAX_HOUR_DIGIT;
        }else{
            int hourDigit1 = 0;
            int hourDigit2 = 0;
            hourDigit1 = hour / MODULUS_DIGIT;
            hourDigit2 = hour % MODULUS_DIGIT;
            res = new int[] { hourDigit1, hourDigit2 };
        }
        return res;
    }
    /**
     * Saturation depends on the hour rather than the minute, so minutes show 59 exactly when hours
     * show 99.
     */
    private int[] valadateMinuteDigit(int hour,int minute){
        int[] res ;
        if(hour/MODULUS_DIGIT >= MODULUS_DIGIT){
            res = MAX_MINUTE_DIGIT;
        }else{
            int minuteDigit1 = 0;
            int minuteDigit2 = 0;
            minuteDigit1 = minute / MODULUS_DIGIT;
            minuteDigit2 = minute % MODULUS_DIGIT;
            res = new int[] { minuteDigit1, minuteDigit2 };
        }
        return res;
    }
}
