/*
 * A preference row: it inflates power_checkboxpreference_div into this LinearLayout and keeps
 * references to its icon, title, summary, checkbox, arrow, notify image and advanced-setting
 * container. The constructor applies the XML attributes from AttrIds.Styleable.dialogAttrs by
 * index. Indices 0 and 2 set the texts, indices 5 to 7 set drawables, and indices 8 and 9 give the
 * checkbox and the advanced-setting container new view ids. A tap on the arrow is passed on to the
 * advanced-setting container. setPreLayoutEnable switches the background colour and the
 * clickability of the container and the checkbox together, so the arrow forwarding follows that
 * state.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.AttrIds;
import com.lenovo.safe.powercenter.R;

public class PowerCheckBoxPreferenceDiv extends LinearLayout {

    private final CheckBox mCheckBox;
    private final ImageView mIcon;
    private final TextView mSummary;
    private final TextView mTitle;
    private final ImageView mArrow_icon;
    private final ImageView mFeatureNotify;
    private final RelativeLayout mAdanvcedSetting;

    public PowerCheckBoxPreferenceDiv(Context context, AttributeSet aS) {
        super(context, aS);
        inflate(context, R.layout.power_checkboxpreference_div, this);
        mIcon = (ImageView) findViewById(R.id.power_checkboxpreference_icon);
        mArrow_icon = (ImageView) findViewById(R.id.arrow_icon);
        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        mCheckBox = (CheckBox) findViewById(R.id.power_checkboxpreference_checkbox);
        mAdanvcedSetting = (RelativeLayout)findViewById(R.id.setting_layout);
        // The whole row is made clickable here, and setPreLayoutEnable never changes this; only
        // the inner checkbox and the container lose clickability.
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(aS, AttrIds.Styleable.dialogAttrs);

        // getIndexCount covers only the attributes actually set in XML, so any attribute left
        // unset keeps whatever the inflated layout defines.
        int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0: {
                    // A resource reference gives a positive id, and the text is then loaded
                    // through Resources. A literal value gives 0, and the raw string is read
                    // instead.
                    int strId = a.getResourceId(
                            0,
                            0);
                    // Concatenating with "" turns the CharSequence into a plain String through
                    // toString, so any styling spans from getText are dropped.
                    setTitle("" + (strId > 0 ? a.getResources()
                            .getText(strId) : a
                            .getString(0)));
                    break;
                }
                case 2: {
                    int strId = a.getResourceId(
                            2, 0);
                    setSummary("" + (strId > 0 ? a.getResources()
                                    .getText(strId) : a
                                    .getString(2)));
                    break;
                }
                case 5: {
                    int imgId = a.getResourceId(
                            5, 0);
                    // This sets the checkbox's background, not its button drawable, so the
                    // layout's own check mark image still draws on top.
                    mCheckBox.setBackgroundDrawable(imgId > 0 ? a.getResources()
                                    .getDrawable(imgId)
                            : a.getDrawable(5));
                    break;
                }
                case 6: {
                    int imgId = a.getResourceId(6,
                            0);
                    mIcon.setImageDrawable(imgId > 0 ? a.getResources()
                            .getDrawable(imgId)
                            : a.getDrawable(6));
                    break;
                }
                case 7: {
                    int imgId = a.getResourceId(7, 0);
                    mFeatureNotify.setImageDrawable(imgId > 0 ? a.getResources().getDrawable(imgId)
                            : a.getDrawable(7));
                    break;
                }
                case 8: {
                    int id = a.getResourceId(8,
                            0);
                    // After this, findViewById with the XML-supplied id on any ancestor returns
                    // this checkbox.
                    mCheckBox.setId(id);
                    break;
                }
                case 9: {
                    int id = a.getResourceId(9, 0);
                    // The container gets its id the same way, so outside code can find it by that
                    // id and attach a click handler.
                    mAdanvcedSetting.setId(id);
                    break;
                }
            }
        }

        mArrow_icon.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // While setPreLayoutEnable(false) is in effect, the container is not clickable and
                // taps on the arrow do nothing.
                if (mAdanvcedSetting.isClickable()) {
                    mAdanvcedSetting.performClick();
                }
            }
        });
    }

    public RelativeLayout getmAdanvcedSetting() {
        return mAdanvcedSetting;
    }

    /**
     * This returns the checkbox's current checked state, not whether a click happened.
     */
    public boolean isClicked() {
        return mCheckBox.isChecked();
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public void setCheckBoxVisiblity(boolean isVisible) {
        mCheckBox.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The colours are looked up on each call. If ison is true, the background is smart_item and
     * both inner views become clickable. Otherwise the background is greybg and neither inner view
     * takes clicks.
     */
    public void setPreLayoutEnable(Context mcontext, boolean ison) {
        final int normal =  mcontext.getResources().getColor(R.color.smart_item);
        final int disablecolor =  mcontext.getResources().getColor(R.color.greybg);
        if (ison) {
            setBackgroundColor(normal);
        } else {
            setBackgroundColor(disablecolor);
        }
        mAdanvcedSetting.setClickable(ison);
        mCheckBox.setClickable(ison);
    }

    public void setClicked(boolean clicked) {
        mCheckBox.setChecked(clicked);
    }

    public void setFeatureNotifyVisiblity(boolean isVisible) {
        mFeatureNotify.setVisibility(isVisible?View.VISIBLE : View.GONE);
    }

    public void setSummary(String summaryText) {
        mSummary.setText(summaryText);
    }

    public void setTitle(String titleText) {
        mTitle.setText(titleText);
    }

    /**
     * The checked state is left unchanged here; it changes only through setClicked or taps on the
     * checkbox.
     */
    public void toggle() {
    }
}
