/*
 * A preference row with an icon, a feature-notify image, a title, a summary and a CheckBox,
 * inflated from power_checkboxpreference. The constructor fills these views from itemAttrs, and
 * callers then drive the row through the setters. Checked state lives only in the CheckBox, so
 * isChecked follows the widget directly, including taps on it. setPreLayoutEnable switches the row
 * between two background colours and turns clicks on or off with it.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.AttrIds;

public class PowerCheckBoxPreference extends LinearLayout implements Checkable {

    public PowerCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.power_checkboxpreference, this);
        mIcon = (ImageView) findViewById(R.id.power_checkboxpreference_icon);
        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        mCheckBox = (CheckBox) findViewById(R.id.power_checkboxpreference_checkbox);
        // The whole row is clickable from the start; setPreLayoutEnable can turn this off later.
        setClickable(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleable.itemAttrs);
        // Visits only attributes set in the XML. Indices 0 and 2 give title and summary text, 5
        // the checkbox background, 6 the icon and 7 the feature-notify image; other indices fall
        // through the switch.
        for (int i = 0, N = typedArray.getIndexCount(); i < N; i++) {
            int type = typedArray.getIndex(i);
            int res;
            switch (type) {
                case 0: {
                    // A resource id above 0 is resolved through Resources; otherwise the raw
                    // attribute value is read.
                    res = typedArray.getResourceId(0, 0);
                    CharSequence firstValue = res > 0 ? typedArray.getResources().getText(res)
                            : typedArray.getString(0);
                    setTitle(firstValue + "");
                    break;
                }
                case 2: {
                    res = typedArray.getResourceId(2, 0);
                    CharSequence firstValue = res > 0 ? typedArray.getResources().getText(res)
                            : typedArray.getString(2);
                    setSummary(firstValue + "");
                    break;
                }
                case 5: {
                    res = typedArray.getResourceId(5, 0);
                    Drawable firstValue = res > 0 ? typedArray.getResources().getDrawable(res)
                            : typedArray.getDrawable(5);
                    mCheckBox.setBackgroundDrawable(firstValue);
                    break;
                }
                case 6: {
                    res = typedArray.getResourceId(6, 0);
                    Drawable firstValue = res > 0 ? typedArray.getResources().getDrawable(res)
                            : typedArray.getDrawable(6);
                    mIcon.setImageDrawable(firstValue);
                    break;
                }
                case 7: {
                    res = typedArray.getResourceId(7, 0);
                    Drawable firstValue = res > 0 ? typedArray.getResources().getDrawable(res)
                            : typedArray.getDrawable(7);
                    mFeatureNotify.setImageDrawable(firstValue);
                    break;
                }
            }
        }
    }

    /**
     * Reads the CheckBox itself, so the result matches what the user sees.
     */
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setCheckBoxVisiblity(boolean checkboxvisible) {
        mCheckBox.setVisibility(checkboxvisible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setFeatureNotifyVisiblity(boolean featureViable) {
        mFeatureNotify.setVisibility(featureViable ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the summary text of the item.
     *
     * @param summary
     */
    public void setSummary(String summary) {
        mSummary.setText(summary);
    }

    /**
     * Sets the title of the item.
     *
     * @param ntitle The title to set to this item.
     */
    public void setTitle(String ntitle) {
        mTitle.setText(ntitle);
    }

    /**
     * Empty body, so Checkable.toggle leaves the state unchanged; callers must use setChecked.
     */
    public void toggle() {
    }

    /**
     * to set the preference layout enable
     *
     * @param mcontext
     * @param enable
     */
    public void setPreLayoutEnable(Context mcontext, boolean enable) {
        // Both colours are read from resources on every call; smart_item is used when enabled and
        // greybg when disabled.
        int normal = mcontext.getResources().getColor(R.color.smart_item);
        int disablecolor = mcontext.getResources().getColor(R.color.greybg);
        if (enable)
            this.setBackgroundColor(normal);
        else
            this.setBackgroundColor(disablecolor);
        // Disabling also stops the row from taking clicks, and enabling restores them.
        this.setClickable(enable);
    }

    /**
     * Each view field is assigned once in the constructor from the inflated layout.
     */
    private final CheckBox mCheckBox;
    private final ImageView mIcon;
    private final ImageView mFeatureNotify;
    private final TextView mSummary;
    private final TextView mTitle;
}
