/*
 * A text-only preference row: it inflates preference_checkbox_left_checkbox, finds its arrow
 * image, title, summary and status text, and centres its children vertically. XML attributes from
 * AttrIds.Styleable.itemAttrs are applied by index. Indices 0 and 2 set the title and summary, 1
 * and 3 set their text sizes, and 6 shows the arrow with a drawable. The status text has no
 * attribute and is set only through setStatus.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.AttrIds;
import com.lenovo.safe.powercenter.R;

public class PreferenceWithoutCheckbox extends LinearLayout{
	
	private final TextView mTitle;
	private final TextView mSummary;
	private final ImageView mArrow;
	private final TextView mStatus;
	
	
	public PreferenceWithoutCheckbox(Context context,AttributeSet attr){
		super(context, attr);
		inflate(context, R.layout.preference_checkbox_left_checkbox, this);
		
		mArrow = (ImageView)findViewById(R.id.preference_child_radiobutton);
		mTitle = (TextView)findViewById(R.id.preference_child_title);
		mSummary = (TextView)findViewById(R.id.preference_child_summary);
		mStatus = (TextView)findViewById(R.id.preference_child_status);
		
		setGravity(Gravity.CENTER_VERTICAL);		
		
		// Only the attributes present in XML are visited, so any view not named by an attribute
		// keeps its settings from the inflated layout.
		TypedArray a = context.obtainStyledAttributes(attr, AttrIds.Styleable.itemAttrs);
		
		int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr1 = a.getIndex(i);
		
			switch (attr1) {
			case 0: {
				int strId = a.getResourceId(
						0,
						0);
				setTitle("" + (strId > 0 ? a.getResources()
						.getText(strId) : a
						.getString(0)));
				
				break;
			}
			case 1: {
				// The float goes to setTextSize, which reads it in scaled pixels (sp); for
				// example, 19 gives a 19sp title.
				float strsize = a.getFloat(
						1,
						19);
				setTitleSize(strsize);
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
			case 3: {
				float strsize = a.getFloat(
						3,
						14);
				setSummarySize(strsize);
				break;
			}
			case 6:{
				// The arrow is made visible only when attribute 6 is given; otherwise it keeps the
				// visibility set in the layout.
				mArrow.setVisibility(View.VISIBLE);
				int imgId = a.getResourceId(
						6,
						0);
				// A resource reference loads the drawable by id; any other value is read directly
				// from the TypedArray.
				mArrow.setImageDrawable(imgId > 0 ? a.getResources()
						.getDrawable(imgId)
						: a.getDrawable(6));
				break;
			}
			}
		}	
		
		
	
	}
	
	/**
	 * No XML attribute feeds the status text, so this method is its only source.
	 */
	public void setStatus(String str){
		mStatus.setText(str);
	}
	
	public void setSummary(String str) {
		 mSummary.setText(str);
	}
	
	public void setSummarySize(float size) {
		mSummary.setTextSize(size);
	}

	public void setTitle(String str) {
		mTitle.setText(str);
	}
	
	public void setTitleSize(float size) {
		mTitle.setTextSize(size);
	}

}
