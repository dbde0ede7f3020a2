/*
 * Builds a full-screen overlay that places five toggle icons around an anchor rectangle taken from
 * the bubble's last touch point, then animates each icon into place. The constructor creates one
 * image and one clickable container per index and binds that index's click listener. It then picks
 * a corner or side layout from the anchor's position, sets margins and a slide animation, and
 * calls a() to animate and add the container. The click listeners change a setting through
 * ShortcutIcons, ModeSettings or SimManager and refresh their own icon. A receiver registered at
 * the end of construction refreshes icons from broadcasts until the panel leaves the window, and
 * any touch that reaches the panel itself broadcasts the close-shortcut-view action.
 */
package com.lenovo.safe.powercenter.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lenovo.device.sim.SimManager;
import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.util.PowerUtils;
import com.lenovo.safe.powercenter.util.ShortcutIcons;

/**
 * Full-screen overlay that fans five toggles out in an arc beside the bubble. The index order is
 * fixed: 0 wifi, 1 data, 2 brightness, 3 timeout, 4 ringer. Click listeners, icon slots and
 * receiver updates all rely on this order.
 */
public final class DetailPanel extends RelativeLayout {
    /**
     * Registration in the constructor and unregistration in onDetachedFromWindow both go through
     * this field, so the pair always uses the same Context.
     */
    private final Context context;
    /**
     * A single instance per panel supplies every stored state value the icons are drawn from:
     * data, brightness, timeout, airplane and the ringer mode.
     */
    private final ModeSettings modeSettings;
    /**
     * Only the constructor loop writes this field, and a() reads it to know which icon to animate
     * and add.
     */
    private int currentIndex = 0;
    /**
     * The constructor replaces this set on each pass, so after construction it holds the set of
     * the last icon that was built.
     */
    private AnimationSet animationSet;
    /**
     * All five slots are filled before any placement branch runs and before the receiver is
     * registered, so the listeners and the receiver never index an empty slot.
     */
    private final ImageView[] iconViews = new ImageView[5];
    /**
     * These wrappers, not the images, are clickable and carry the listeners, animations and layout
     * margins.
     */
    private final LinearLayout[] iconContainers = new LinearLayout[5];
    private final View.OnClickListener brightnessClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The brightness change is made inside ShortcutIcons, and the icon is then drawn from
            // the value ModeSettings reports afterwards.
            ShortcutIcons.cycleBrightness(DetailPanel.this.context);
            int modeStateValue = DetailPanel.this.modeSettings.getModeStateValue("brightness");
            DetailPanel.this.iconViews[2].setImageResource(ShortcutIcons.brightnessIcon(modeStateValue));
        }
    };
    private final View.OnClickListener dataClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Mobile data is left unchanged while airplane mode is on, or when the SIM reports a
            // data type below 1.
            if (1 != DetailPanel.this.modeSettings.getModeStateValue("airplane")) {
                // A new SimManager is created on each click rather than kept on the panel.
                SimManager simManager = new SimManager(DetailPanel.this.context);
                if (simManager.getDataType() < 1) {
                    return;
                }
                // The next state comes from the SIM's current connection state and is written
                // under "data". The icon is then drawn from that stored value, not from the value
                // nextState returned.
                DetailPanel.this.modeSettings.setModeState("data", simManager.nextState(simManager.getDataConnectionState()));
                DetailPanel.this.iconViews[1].setImageResource(ShortcutIcons.dataIcon(DetailPanel.this.modeSettings.getModeStateValue("data")));
            }
        }
    };
    private final View.OnClickListener timeoutClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The same pattern as brightness: ShortcutIcons changes the setting, and the stored
            // "timeout" value picks the icon.
            ShortcutIcons.cycleTimeout(DetailPanel.this.context);
            int modeStateValue = DetailPanel.this.modeSettings.getModeStateValue("timeout");
            DetailPanel.this.iconViews[3].setImageResource(ShortcutIcons.timeoutIcon(modeStateValue));
        }
    };
    private final View.OnClickListener ringerClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ShortcutIcons.cycleRingMode(DetailPanel.this.context);
            // The ringer icon is drawn from getRingerMode, not from a stored mode-state value.
            int ringerMode = DetailPanel.this.modeSettings.getRingerMode();
            DetailPanel.this.iconViews[4].setImageResource(ShortcutIcons.soundIcon(ringerMode));
        }
    };
    private final View.OnClickListener wifiClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The context here is the one passed to the constructor, reached through the View.
            WifiManager wifiManager = (WifiManager) DetailPanel.this.getContext().getSystemService("wifi");
            // The new wifi state is computed from the current one through PowerUtils.signOf. The
            // icon is not set here; it updates when the WIFI_STATE_CHANGED broadcast arrives.
            wifiManager.setWifiEnabled(PowerUtils.signOf(wifiManager.isWifiEnabled() ? 1 : 0) != 0);
        }
    };
    /**
     * Each slot is overwritten in the constructor loop before it is read, so these initial ids are
     * never drawn.
     */
    private int[] iconResIds = {R.drawable.bubble_shortcut_wifi_off, R.drawable.bubble_shortcut_data_off, R.drawable.bubble_shortcut_brightness_min, R.drawable.bubble_shortcut_timeout_15s, R.drawable.bubble_shortcut_sound_on};
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent is ignored. Each matching action refreshes exactly one slot, in the
            // same index order the listeners use.
            if (intent != null) {
                String action = intent.getAction();
                if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                    // Only DISABLED (1) and ENABLED (3) change the icon. The transitional states 0
                    // and 2 leave it as it is.
                    switch (intent.getIntExtra("wifi_state", 0)) {
                        case 1:
                            DetailPanel.this.iconViews[0].setImageResource(R.drawable.bubble_shortcut_wifi_off);
                            return;
                        case 3:
                            DetailPanel.this.iconViews[0].setImageResource(R.drawable.bubble_shortcut_wifi_on);
                            return;
                        default:
                            return;
                    }
                } else if ("com.lenovo.safe.powercenter.UPDATE_DATA_STATE".equals(action)) {
                    // Refreshing from the stored value keeps this icon in step with changes made
                    // outside the panel.
                    DetailPanel.this.iconViews[1].setImageResource(ShortcutIcons.dataIcon(DetailPanel.this.modeSettings.getModeStateValue("data")));
                } else if ("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE".equals(action)) {
                    DetailPanel.this.iconViews[2].setImageResource(ShortcutIcons.brightnessIcon(DetailPanel.this.modeSettings.getModeStateValue("brightness")));
                } else if ("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE".equals(action)) {
                    DetailPanel.this.iconViews[3].setImageResource(ShortcutIcons.timeoutIcon(DetailPanel.this.modeSettings.getModeStateValue("timeout")));
                } else if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
                    DetailPanel.this.iconViews[4].setImageResource(ShortcutIcons.soundIcon(DetailPanel.this.modeSettings.getRingerMode()));
                }
            }
        }
    };
    /**
     * These hold one entry per index. They are written only by the constructor and read by a().
     */
    TranslateAnimation[] mAnimations = new TranslateAnimation[5];
    RelativeLayout.LayoutParams[] mLayoutParams = new RelativeLayout.LayoutParams[5];

    /**
     * The rect gives the anchor in screen pixels. The controller passes a 40-pixel square centred
     * on the bubble's last raw touch point.
     */
    public DetailPanel(Rect rect, Context context) {
        super(context);
        this.context = context;
        this.modeSettings = new ModeSettings(context);
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        // These defaults stay in effect when the width is exactly 1000, 600 or 350, because no
        // branch matches those widths. For example, a width of 720 gives type 1, radius 300 and
        // top 50, while 1080 gives radius 400 and top 75.
        int radius = 0;
        int type = 0;
        int top = 0;
        // Arc radius and vertical offset depend on the screen width
        if (width > 1000) {
            AppLog.logToLogcat("hhh", "type 0");
            type = 0;
            radius = 400;
            top = 75;
        } else if (width < 1000 && width > 600) {
            AppLog.logToLogcat("hhh", "type 1");
            type = 1;
            radius = 300;
            top = 50;
        } else if (width < 600 && width > 350) {
            AppLog.logToLogcat("hhh", "type 2");
            type = 2;
            radius = 200;
            top = 45;
        } else if (width < 350) {
            AppLog.logToLogcat("hhh", "type 3");
            type = 3;
            radius = 150;
            top = 40;
        }
        // Every branch below calls a() at most once per pass, and a bubble in neither edge band
        // adds no icon for that index.
        for (int index = 0; index < 5; index++) {
            // currentIndex is read by a(), so it must be set before any branch below calls a().
            this.currentIndex = index;
            this.iconViews[index] = new ImageView(this.context);
            // All five resource ids are recomputed on every pass, but only the slot for the
            // current index is used.
            boolean isWifiEnabled = ((WifiManager) this.context.getSystemService("wifi")).isWifiEnabled();
            this.iconResIds[0] = isWifiEnabled ? R.drawable.bubble_shortcut_wifi_on : R.drawable.bubble_shortcut_wifi_off;
            this.iconResIds[1] = ShortcutIcons.dataIcon(this.modeSettings.getModeStateValue("data"));
            this.iconResIds[2] = ShortcutIcons.brightnessIcon(this.modeSettings.getModeStateValue("brightness"));
            this.iconResIds[3] = ShortcutIcons.timeoutIcon(this.modeSettings.getModeStateValue("timeout"));
            this.iconResIds[4] = ShortcutIcons.soundIcon(this.modeSettings.getRingerMode());
            this.iconViews[index].setBackgroundResource(R.drawable.bubble_bg);
            this.iconViews[index].setImageDrawable(getResources().getDrawable(this.iconResIds[index]));
            // Wrapping the image in a centred, clickable and focusable container lets the
            // container take the click and the animation as one unit.
            this.iconContainers[index] = new LinearLayout(this.context);
            this.iconContainers[index].addView(this.iconViews[index], new RelativeLayout.LayoutParams(-2, -2));
            this.iconContainers[index].setClickable(true);
            this.iconContainers[index].setFocusable(true);
            this.iconContainers[index].setGravity(Gravity.CENTER);
            // Indices outside 0 to 4 cannot occur, so the switch needs no default.
            switch (index) {
                case 0:
                    this.iconContainers[index].setOnClickListener(this.wifiClickListener);
                    break;
                case 1:
                    this.iconContainers[index].setOnClickListener(this.dataClickListener);
                    break;
                case 2:
                    this.iconContainers[index].setOnClickListener(this.brightnessClickListener);
                    break;
                case 3:
                    this.iconContainers[index].setOnClickListener(this.timeoutClickListener);
                    break;
                case 4:
                    this.iconContainers[index].setOnClickListener(this.ringerClickListener);
                    break;
            }
            // Both dimensions are WRAP_CONTENT (-2). The margins set below are measured from the
            // panel's top-left corner, which is the screen's top-left because the panel fills the
            // screen.
            this.mLayoutParams[index] = new RelativeLayout.LayoutParams(-2, -2);
            // A fresh set is built for each icon, because a() adds this icon's animations and this
            // icon's start offset to it.
            this.animationSet = new AnimationSet(true);
            AppLog.logToLogcat("hhh", "rect.left = " + rect.left + " rect.width() = " + rect.width());
            AppLog.logToLogcat("hhh", "rect.right = " + rect.right + " width = " + width + " rect.width() = " + rect.width());
            AppLog.logToLogcat("hhh", "rect.bottom = " + rect.bottom + " rect.top = " + rect.top + " height = " + height + " rect.height() = " + rect.height());
            // This vertical offset is used only by the two side layouts.
            int offset = 35;
            float density = getResources().getDisplayMetrics().density;
            int rectHeight = rect.height();
            int rectWidth = rect.width();
            // At density 2 or higher the offset and anchor size are scaled by 2·density/3. At
            // density 3 the factor is 2, so an offset of 35 becomes 70.
            if (density >= 2.0f) {
                offset = (int) (35.0f * ((2.0f * density) / 3.0f));
                rectHeight = (int) (((float) rectHeight) * ((2.0f * density) / 3.0f));
                rectWidth = (int) (((float) rectWidth) * ((2.0f * density) / 3.0f));
                AppLog.logToLogcat("hhh", "m = " + offset + " rectHeight = " + rectHeight + " rectWidth = " + rectWidth);
            }
            // Chooses the layout from where the bubble is: near the left edge, then top corner,
            // bottom corner or side. Near the right edge is handled the same way. A bubble in
            // neither band adds no icons at all.
            if (rect.left < rect.width() + (radius / 2)) {
                // With radius 400 and a scaled anchor height of 80 (density 3), the top-corner
                // case needs rect.top < 275 + 80 = 355.
                if (rect.top < ((radius * 11) / 16) + rectHeight) {
                    AppLog.logToLogcat("hhh", "left up jiao");
                    // Corner layouts spread the icons over a quarter circle at 5°, 25°, 45°, 65°
                    // and 85°. With radius 400, icon 0 gets a top margin of about 35 and a left
                    // margin of about 398.
                    this.mLayoutParams[index].topMargin = (int) (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d));
                    // Icon 4 uses angle 85° for the top margin and 5° for the left margin, which
                    // gives a top margin of about 398 and a left margin of about 34, the mirror of
                    // icon 0.
                    this.mLayoutParams[index].leftMargin = (int) (((double) radius) * Math.sin((((double) (85 - (index * 20))) * 3.141592653589793d) / 180.0d));
                    // Each icon slides in from the anchor corner to its final margin.
                    this.mAnimations[index] = new TranslateAnimation((float) (-this.mLayoutParams[index].leftMargin), 0.0f, (float) (-this.mLayoutParams[index].topMargin), 0.0f);
                    a();
                } else if (rect.bottom + (rectHeight / 2) >= height - radius) {
                    AppLog.logToLogcat("hhh", "left down jiao");
                    // The arc is measured up from the screen bottom, then lifted by 2.2 anchor
                    // heights. With height 1920, radius 400 and anchor height 80, icon 0 gets 1521
                    // − 176 = 1345 and icon 4 gets 1885 − 176 = 1709.
                    this.mLayoutParams[index].topMargin = ((int) (height - (((double) radius) * Math.sin((((double) (85 - (index * 20))) * 3.141592653589793d) / 180.0d)))) - ((int) (((double) rectHeight) * 2.2d));
                    this.mLayoutParams[index].leftMargin = (int) (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d));
                    // Each icon starts half its top margin lower and to the left by its left
                    // margin, then rises into place.
                    this.mAnimations[index] = new TranslateAnimation((float) (-this.mLayoutParams[index].leftMargin), 0.0f, (float) (this.mLayoutParams[index].topMargin / 2), 0.0f);
                    a();
                } else {
                    AppLog.logToLogcat("hhh", "lefe side");
                    // Side layouts use a radius 50 smaller than the corner layouts so the half arc
                    // fits vertically.
                    if (type == 0) {
                        radius = 350;
                    } else if (type == 1) {
                        radius = 250;
                    } else if (type == 2) {
                        radius = 150;
                    } else if (type == 3) {
                        radius = 100;
                    }
                    // The angles go 60° down to -60° in 30° steps, so the vertical offset runs
                    // from +r·0.87 to -r·0.87 around the anchor. The 60-30·index > 90 test never
                    // holds for index 0 to 4.
                    double vertical = ((double) radius) * Math.sin((((double) (60 - (index * 30))) * 3.141592653589793d) / 180.0d);
                    // The horizontal factors are sin 30° to sin 150°, so with radius 350 the icons
                    // sit 175, 303, 350, 303 and 175 px out, and the middle icon reaches farthest
                    // from the edge.
                    double horizontal = ((double) radius) * Math.sin((((double) ((index * 30) + 30)) * 3.141592653589793d) / 180.0d);
                    if (60 - (index * 30) > 90) {
                        vertical = -vertical;
                    }
                    // With rect.top 800, top 75, anchor height 80, offset 70 and radius 350, icon
                    // 0 gets 835 − 303.1 = 531.9, then int 531 − 70 = 461. Icon 2 gets 835 − 70 =
                    // 765.
                    this.mLayoutParams[index].topMargin = ((int) (rect.top + top - rectHeight / 2 - vertical)) - offset;
                    // The margin is shifted back by half the scaled anchor width, so the arc
                    // centres on the bubble's edge.
                    this.mLayoutParams[index].leftMargin = ((int) horizontal) - (rectWidth / 2);
                    // The vertical start uses the unscaled rect height, so the slide starts near
                    // the anchor's own row and not at the scaled offset.
                    this.mAnimations[index] = new TranslateAnimation((float) (-this.mLayoutParams[index].leftMargin), 0.0f, (float) ((((double) (rect.height() / 2)) + vertical) - ((double) top)), 0.0f);
                    a();
                }
            } else if (rect.right + (radius / 2) > width - rect.width()) {
                if (rect.top < ((radius * 11) / 16) + rectHeight) {
                    AppLog.logToLogcat("hhh", "right up jiao");
                    this.mLayoutParams[index].topMargin = (int) (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d));
                    // The icons are placed to the left of the anchor, moving in by
                    // r·sin(85−20·index) and then half the scaled anchor width.
                    this.mLayoutParams[index].leftMargin = ((int) (((double) rect.left) - (((double) radius) * Math.sin((((double) (85 - (index * 20))) * 3.141592653589793d) / 180.0d)))) - (rectWidth / 2);
                    // The slide starts shifted right by r·sin(5+20·index) and above the icon by
                    // its full top margin.
                    this.mAnimations[index] = new TranslateAnimation((float) (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d)), 0.0f, (float) (-this.mLayoutParams[index].topMargin), 0.0f);
                    a();
                } else if (rect.bottom + (rectHeight / 2) >= height - radius) {
                    AppLog.logToLogcat("hhh", "right down jiao");
                    this.mLayoutParams[index].topMargin = ((int) (height - (((double) radius) * Math.sin((((double) (85 - (index * 20))) * 3.141592653589793d) / 180.0d)))) - ((int) (((double) rectHeight) * 2.2d));
                    this.mLayoutParams[index].leftMargin = ((int) (((double) rect.left) - (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d)))) - (rectWidth / 2);
                    // This logs icon 0's top margin on every pass, including passes that set later
                    // icons.
                    AppLog.logToLogcat("nnn", "mLayoutParams[0].topMargin = " + this.mLayoutParams[0].topMargin);
                    this.mAnimations[index] = new TranslateAnimation((float) (((double) radius) * Math.sin((((double) ((index * 20) + 5)) * 3.141592653589793d) / 180.0d)), 0.0f, (float) (this.mLayoutParams[index].topMargin / 2), 0.0f);
                    a();
                } else {
                    AppLog.logToLogcat("hhh", "right side");
                    if (type == 0) {
                        radius = 350;
                    } else if (type == 1) {
                        radius = 250;
                    } else if (type == 2) {
                        radius = 150;
                    } else if (type == 3) {
                        radius = 100;
                    }
                    double vertical = ((double) radius) * Math.sin((((double) (60 - (index * 30))) * 3.141592653589793d) / 180.0d);
                    double horizontal = ((double) radius) * Math.sin((((double) ((index * 30) + 30)) * 3.141592653589793d) / 180.0d);
                    if (60 - (index * 30) > 90) {
                        vertical = -vertical;
                    }
                    this.mLayoutParams[index].topMargin = ((int) ((((double) (rect.top - (rectHeight / 2))) + ((double) top)) - vertical)) - offset;
                    // The side icons fan out to the left of the anchor's left edge, and the middle
                    // icon reaches farthest.
                    this.mLayoutParams[index].leftMargin = (int) (((double) rect.left) - horizontal);
                    // A positive horizontal start makes each icon slide in from the right, toward
                    // the bubble's edge.
                    this.mAnimations[index] = new TranslateAnimation((float) horizontal, 0.0f, (float) ((((double) (rect.height() / 2)) - ((double) top)) + vertical), 0.0f);
                    a();
                }
            }
        }
        // The filter lists the same five actions the receiver handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("com.lenovo.safe.powercenter.UPDATE_DATA_STATE");
        intentFilter.addAction("com.lenovo.safe.powercenter.UPDATE_BRIGHTNESS_STATE");
        intentFilter.addAction("com.lenovo.safe.powercenter.UPDATE_TIMEOUT_STATE");
        intentFilter.addAction("android.media.RINGER_MODE_CHANGED");
        // This receiver is registered on every construction and unregistered when the panel is
        // removed from the window; each toggle builds a new panel.
        this.context.registerReceiver(this.stateReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The unregister comes before super, so no broadcast can reach the receiver after the
        // panel is detached.
        this.context.unregisterReceiver(this.stateReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Clicks on icons are consumed by the clickable containers, so only touches elsewhere on
        // the panel reach this method. The bubble's receiver handles this broadcast by hiding the
        // panel through the controller.
        this.context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.action.CLOSE_SHORTCUT_VIEW"));
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Starts icon currentIndex after a delay of index·50 ms (0 to 200 ms), fading it in over 100
     * ms and sliding it over 300 ms with overshoot, then adds it to the layout.
     */
    private void a() {
        // The multiplication comes before the division, so the integer result is exact: 0, 50,
        // 100, 150 and 200 for indices 0 to 4.
        int offset = (this.currentIndex * 200) / 4;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(100);
        this.mAnimations[this.currentIndex].setDuration(300);
        this.animationSet.setStartOffset((long) offset);
        this.animationSet.addAnimation(alphaAnimation);
        this.animationSet.addAnimation(this.mAnimations[this.currentIndex]);
        // A new listener is attached to each set, so every icon's start event runs the
        // make-visible loop again.
        this.animationSet.setAnimationListener(new VisibilityStartListener());
        // The set was built with shareInterpolator true, so this overshoot drives both the fade
        // and the slide.
        this.animationSet.setInterpolator(new OvershootInterpolator(2.0f));
        // The animation is attached before the container is added. It starts once the container is
        // first drawn, after the start offset.
        this.iconContainers[this.currentIndex].startAnimation(this.animationSet);
        addView(this.iconContainers[this.currentIndex], this.mLayoutParams[this.currentIndex]);
    }

    /**
     * Only the start event matters here; the repeat and end callbacks do nothing.
     */
    private final class VisibilityStartListener implements Animation.AnimationListener {
        private VisibilityStartListener() {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // The first animation to start makes all five containers visible, not only its own.
            for (int i = 0; i < 5; i++) {
                DetailPanel.this.iconContainers[i].setVisibility(View.VISIBLE);
            }
        }
    }
}
