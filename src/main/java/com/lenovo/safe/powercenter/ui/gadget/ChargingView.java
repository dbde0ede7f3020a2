/*
 * Builds a vertical battery widget with an icon, a label, a status text and a frame holding five
 * arrow images that light up one after another while charging. setStatus switches between waiting,
 * charging and completed; only charging shows the arrow frame, pulses the icon and starts a
 * looping alpha animation on the frame. Each repeat of that animation sends a message to the
 * handler, which advances the arrows by one step, so the arrow speed follows the animation cycle.
 * destroy cancels the animation, drops queued steps and nulls the drawables, strings and arrow
 * array, so it must be the last call on the view.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.AttrIds;
import com.lenovo.safe.powercenter.R;

public class ChargingView extends LinearLayout implements android.view.animation.Animation.AnimationListener {
    /**
     * Message code for one arrow step; its value 0 is also used below as the arrow index reset,
     * the first attribute index and the waiting status case.
     */
    private static final int ARROW_MOVE = 0;
    public static final int STATUS_CHARGING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_WAITTING = 0;
    /**
     * Index of the next arrow to set moving, from 0 to 5; 5 means all five arrows are lit and the
     * next step resets them.
     */
    private int current_arrow_id = 0;
    private String charging_completed;
    private String charging_waiting;
    private Drawable arraw_grey;
    private Drawable arraw_light;
    private Drawable arraw_move;
    private Drawable charge_low;
    private Drawable charge_low_charging;
    private final ImageView charging_icon;
    private final ImageView charging_img_1;
    private final ImageView charging_img_2;
    private final ImageView charging_img_3;
    private final ImageView charging_img_4;
    private final ImageView charging_img_5;
    private final TextView charging_label;
    private final LinearLayout frame;
    /**
     * The five arrows in on-screen order, indexed by current_arrow_id.
     */
    private ImageView[] imageViewArray;
    // Steps the arrow row: the previous arrow turns lit, the current one moves, then all reset to grey
    private final Handler handler = new Handler() {
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case ARROW_MOVE:
                    // After the fifth arrow has moved, this step only greys the whole row, so one
                    // full sweep takes six messages.
                    if (ChargingView.this.current_arrow_id == 5) {
                        for (int i = 0; i < 5; i++) {
                            ChargingView.this.imageViewArray[i].setImageDrawable(ChargingView.this.arraw_grey);
                        }
                        // ARROW_MOVE is 0, so the next message starts again at the first arrow.
                        ChargingView.this.current_arrow_id = ChargingView.ARROW_MOVE;
                        return;
                    } else if (ChargingView.this.current_arrow_id != 0) {
                        ChargingView.this.imageViewArray[ChargingView.this.current_arrow_id - 1].setImageDrawable(ChargingView.this.arraw_light);
                        ChargingView.this.imageViewArray[ChargingView.this.current_arrow_id].setImageDrawable(ChargingView.this.arraw_move);
                        ChargingView.this.current_arrow_id = ChargingView.this.current_arrow_id + 1;
                        return;
                    } else {
                        // First step of a sweep: there is no previous arrow to light, so only
                        // arrow 0 starts moving.
                        ChargingView.this.imageViewArray[ChargingView.this.current_arrow_id].setImageDrawable(ChargingView.this.arraw_move);
                        ChargingView.this.current_arrow_id = ChargingView.this.current_arrow_id + 1;
                        return;
                    }
                default:
                    return;
            }
        }
    };
    private TextView charging_status;
    private AlphaAnimation alphaAnimation;
    public ChargingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.charge_view, this);
        setOrientation(1);
        charging_icon = (ImageView) findViewById(R.id.charging_icon);
        charging_label = (TextView) findViewById(R.id.charging_label);
        charging_img_1 = (ImageView) findViewById(R.id.charging_img_1);
        charging_img_2 = (ImageView) findViewById(R.id.charging_img_2);
        charging_img_3 = (ImageView) findViewById(R.id.charging_img_3);
        charging_img_4 = (ImageView) findViewById(R.id.charging_img_4);
        charging_img_5 = (ImageView) findViewById(R.id.charging_img_5);
        frame = (LinearLayout) findViewById(R.id.frame);
        charging_status = (TextView) findViewById(R.id.charging_status);
        imageViewArray = new ImageView[]{charging_img_1, charging_img_2, charging_img_3, charging_img_4, charging_img_5};
        // mutate gives each arrow drawable its own state, so changes made through these views do
        // not reach other users of the same resource.
        arraw_grey = getResources().getDrawable(R.drawable.new_charging_arrow_grey).mutate();
        arraw_light = getResources().getDrawable(R.drawable.new_charging_arrow_light).mutate();
        arraw_move = getResources().getDrawable(R.drawable.new_charging_arrow_move).mutate();
        // Attribute 0 is the label text, 1 the idle icon and 2 the charging icon.
        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.viewAttrs);
        final CharSequence status = a.getText(ARROW_MOVE);
        charge_low = a.getDrawable(1);
        charge_low_charging = a.getDrawable(2);
        charging_completed = getResources().getString(R.string.status_completed);
        charging_waiting = getResources().getString(R.string.status_waiting);
        // The frame pulses from 0.8 to 1.0 alpha over 800 ms, repeating forever and reversing each
        // time (mode 2), so onAnimationRepeat fires every 800 ms.
        alphaAnimation = new AlphaAnimation(0.8f, 1.0f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setRepeatCount(-1);
        alphaAnimation.setRepeatMode(2);
        alphaAnimation.setAnimationListener(this);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        setIcon(charge_low);
        // If the label attribute is absent, getText returns null and the builder writes the text
        // "null".
        setLabel(new StringBuilder().append(status).append("").toString());
    }
    public void destroy() {
        destoryView(charging_icon);
        destoryView(charging_label);
        destoryView(charging_img_1);
        destoryView(charging_img_2);
        destoryView(charging_img_3);
        destoryView(charging_img_4);
        destoryView(charging_img_5);
        destoryView(frame);
        this.charging_status = null;
        this.imageViewArray = null;
        this.arraw_grey = null;
        this.arraw_light = null;
        this.arraw_move = null;
        this.charge_low = null;
        this.charge_low_charging = null;
        this.charging_completed = null;
        this.charging_waiting = null;
        // Cancelling and removing queued ARROW_MOVE messages before the fields are nulled keeps a
        // pending step from reading the nulled arrow array.
        alphaAnimation.cancel();
        handler.removeMessages(ARROW_MOVE);
        alphaAnimation = null;
    }
    public void onAnimationEnd(final Animation animation) {
    }
    /**
     * One arrow step per 800 ms repeat; a full sweep of five arrows plus the reset takes six
     * repeats, about 4.8 seconds.
     */
    public void onAnimationRepeat(final Animation animation) {
        handler.sendEmptyMessage(ARROW_MOVE);
    }
    public void onAnimationStart(final Animation animation) {
    }
    public void setIcon(final Drawable drawable) {
        charging_icon.setImageDrawable(drawable);
    }
    public void setIcon(final int resId) {
        charging_icon.setImageResource(resId);
    }
    public void setLabel(final String text) {
        charging_label.setText(text);
    }
    public void setStatus(final boolean charging) {
    }
    /**
     * Values other than 0, 1 and 2 leave the view unchanged.
     */
    public void setStatus(final int status) {
        switch (status) {
            case ARROW_MOVE:
                setWaittingStatus();
                return;
            case 1:
                setChargingStatus();
                return;
            case 2:
                setCompleteStatus();
                return;
        }
    }
    private void destoryView(final View v) {
        if (v != null) {
            v.destroyDrawingCache();
        }
    }
    /**
     * INVISIBLE rather than GONE keeps the status text's space in the layout while the arrow frame
     * is shown.
     */
    private void setChargingStatus() {
        charging_status.setVisibility(View.INVISIBLE);
        frame.setVisibility(View.VISIBLE);
        charging_icon.setImageDrawable(charge_low_charging);
        // A new icon pulse from 0.2 to 1.0 alpha over 1 s, reversing and repeating forever, is
        // built on each call.
        AlphaAnimation iconAnimation = new AlphaAnimation(0.2f, 1.0f);
        iconAnimation.setDuration(1000);
        iconAnimation.setRepeatCount(-1);
        iconAnimation.setRepeatMode(2);
        charging_icon.startAnimation(iconAnimation);
        // The arrows continue from the current current_arrow_id, which only the waiting state
        // resets to 0.
        frame.startAnimation(alphaAnimation);
    }
    private void setCompleteStatus() {
        frame.setVisibility(View.GONE);
        charging_status.setVisibility(View.VISIBLE);
        // Clearing the frame animation stops the repeats and so stops the arrow steps; the arrows
        // stay in whatever state they reached.
        charging_icon.clearAnimation();
        frame.clearAnimation();
        charging_status.setText(charging_completed);
        charging_status.setTextColor(getResources().getColor(R.color.blue_charging_completed));
        charging_icon.setImageDrawable(charge_low_charging);
    }
    private void setWaittingStatus() {
        charging_icon.clearAnimation();
        frame.clearAnimation();
        frame.setVisibility(View.GONE);
        charging_status.setVisibility(View.VISIBLE);
        charging_status.setTextColor(getResources().getColor(R.color.grey_charging_waiting));
        charging_status.setText(charging_waiting);
        charging_icon.setImageDrawable(charge_low);
        // Resetting the index and greying every arrow makes the next charging state start its
        // sweep at the first arrow.
        this.current_arrow_id = ARROW_MOVE;
        for (int i = 0; i < 5; i++) {
            imageViewArray[i].setImageDrawable(arraw_grey);
        }
    }
}
