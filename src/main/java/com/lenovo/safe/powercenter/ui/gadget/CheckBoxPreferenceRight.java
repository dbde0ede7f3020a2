/*
 * Shows a clickable settings row with a title, a summary, a status text and, on the right, either
 * a checkbox or an arrow image, all set up from XML attributes in the constructor. The constructor
 * handles only the attributes present, in the order the TypedArray lists them; attribute 4 picks
 * arrow or checkbox, and attribute 6 gives a drawable to whichever of the two was picked at that
 * point. The checked state that isChecked and setChecked report is the CheckBox's own state.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.AttrIds;
import com.lenovo.safe.powercenter.R;

public class CheckBoxPreferenceRight extends LinearLayout implements Checkable {
    /**
     * Changed only by toggle; isChecked and setChecked use the CheckBox and never read this field.
     */
    private boolean mChecked;
    private final ImageView mArrow;
    private final CheckBox mCheckBox;
    private final RelativeLayout mArrowLayout;
    private final TextView mStatus;
    private final TextView mSummary;
    private final TextView mTitle;
    public CheckBoxPreferenceRight(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.preference_checkbox_rectangle, this);
        mArrow = (ImageView) findViewById(R.id.preference_child_radiobutton);
        mTitle = (TextView) findViewById(R.id.preference_child_title);
        mSummary = (TextView) findViewById(R.id.preference_child_summary);
        mStatus = (TextView) findViewById(R.id.preference_child_status);
        mCheckBox = (CheckBox) findViewById(R.id.toggle_check);
        mArrowLayout = (RelativeLayout) findViewById(R.id.layout_selected);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.itemAttrs);
        final int N = a.getIndexCount();
        // Starts as checkbox mode; attribute 6 reads this when it is handled, so if it comes
        // before attribute 4 its drawable becomes the checkbox background.
        boolean rightArrow = false;
        for (int i = 0; i < N; i++) {
            final int attr = a.getIndex(i);
            int rsource = 0;
            switch (attr) {
                case 6:
                    // A resource id above 0 is loaded through the resources; otherwise getDrawable
                    // reads the inline attribute value.
                    rsource = a.getResourceId(6, 0);
                    if (rightArrow) {
                        mArrow.setImageDrawable(rsource > 0 ? a.getResources().getDrawable(rsource)
                                : a.getDrawable(6));
                    } else {
                        mCheckBox.setBackgroundDrawable(rsource > 0 ? a.getResources().getDrawable(rsource)
                                : a.getDrawable(6));
                    }
                    break;
                case 4:
                    // If attribute 4 is absent, the arrow and checkbox keep the visibility the
                    // inflated layout gives them.
                    rightArrow = a.getBoolean(4, false);
                    if (rightArrow) {
                        mArrowLayout.setVisibility(View.VISIBLE);
                        mCheckBox.setVisibility(View.GONE);
                    } else {
                        mArrowLayout.setVisibility(View.GONE);
                        mCheckBox.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0:
                    // As with the drawable, a string resource id wins over the inline text, and
                    // the builder turns the CharSequence into a String.
                    rsource = a.getResourceId(0, 0);
                    setTitle(new StringBuilder().append(rsource > 0 ? a.getResources().getText(rsource)
                            : a.getString(0)).append("")
                            .toString());
                    break;
                case 1:
                    // setTextSize with a plain float is in sp units; 19 is used only when the
                    // attribute holds no float.
                    setTitleSize(a.getFloat(1, 19.0f));
                    break;
                case 2:
                    rsource = a.getResourceId(2, 0);
                    setSummary(new StringBuilder().append(rsource > 0 ? a.getResources().getText(rsource)
                            : a.getString(2)).append("")
                            .toString());
                    break;
                case 3:
                    // Summary size in sp, with 14 as the default.
                    setSummarySize(a.getFloat(3, 14.0f));
                    break;
            }
        }
    }
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }
    public void setChecked(final boolean checked) {
        mCheckBox.setChecked(checked);
    }
    public void setStatus(final String text) {
        mStatus.setText(text);
    }
    public void setSummary(final String text) {
        mSummary.setText(text);
    }
    public void setSummarySize(final float sp) {
        mSummary.setTextSize(sp);
    }
    public void setTitle(final String text) {
        mTitle.setText(text);
    }
    public void setTitleSize(final float sp) {
        mTitle.setTextSize(sp);
    }
    /**
     * Flips mChecked and the CheckBox. isChecked and setChecked use the CheckBox, so toggle
     * changes the value they report.
     */
    public void toggle() {
        mChecked = !mChecked;
        mCheckBox.toggle();
    }
}
