/*
 * A list row with a checkbox, title, time, summary and a notice icon. Taps on the checkbox and on
 * the content area are forwarded, together with the row's mode id, to an OnClickObserver. That
 * observer is a no-op until regClickListener replaces it and goes back to one on
 * unregClickListener. Checked state is held in mIsChecked; the setChecked overloads mirror it to
 * the CheckBox and set the notice icon. The constructor fills the title and summary from
 * itemAttrs.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.AttrIds;

/**
 * Item view of preference
 */
public class ModeCheckBox extends LinearLayout implements View.OnClickListener,
        Checkable {

    /**
     * Receives the current mode id from onClick: clickCheckBox for taps on the checkbox,
     * clickSummary for taps on the content area.
     */
    public interface OnClickObserver {
        public void clickSummary(int modeId);

        public void clickCheckBox(int modeId);
    }

	private final CheckBox mCheckBox;
	private final ImageView mNotice;
	private final TextView mSummary;
	private final TextView mTitle;
	private final TextView mTime;
	private final View mContent;
	/**
	 * Backing value for isChecked, changed only by setChecked and toggle, so a tap that flips the
	 * CheckBox widget itself leaves it unchanged.
	 */
	private boolean mIsChecked;

	private OnClickObserver mClickObserver = null;

	/**
	 * Id handed to the observer on each click; setIndicator replaces it.
	 */
	private int mModeId = 4;

	public ModeCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.preference_checkbox_round, this);
		// Installing a no-op observer means onClick never has to test for null.
		mClickObserver = new NoOpClickObserver();
		mCheckBox = (CheckBox) findViewById(R.id.preference_child_radiobutton);
		mContent = (View) findViewById(R.id.preference_child_content);
		mTitle = (TextView) findViewById(R.id.preference_child_title);
		mTime = (TextView) findViewById(R.id.preference_child_title_time);
		mSummary = (TextView) findViewById(R.id.preference_child_summary);
		mNotice = (ImageView) findViewById(R.id.preference_mode_members_changed_attension);
		mNotice.setVisibility(View.GONE);

		// Both clickable views share this listener, and onClick tells them apart by view id.
		mContent.setOnClickListener(this);
		mCheckBox.setOnClickListener(this);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
		        AttrIds.Styleable.itemAttrs);

		// Visits only attributes present in the XML. Index 0 sets the title and 2 the summary,
		// using the resource text when a resource id is given and otherwise the literal string.
		for (int i = 0, N = typedArray.getIndexCount(); i < N; i++) {
			int attr = typedArray.getIndex(i);
			int type;
			switch (attr) {
			case 0: {
				type = typedArray.getResourceId(0, 0);
				CharSequence firstValue = type > 0 ? typedArray.getResources().getText(
				        type) : typedArray.getString(0);
				setTitle(firstValue + "");
				break;
			}
			case 2: {
				type = typedArray.getResourceId(2, 0);
				CharSequence firstValue = type > 0 ? typedArray.getResources().getText(
				        type) : typedArray.getString(2);
				setSummary(firstValue + "");
				break;
			}
			default:
				break;
			}

		}
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	/**
	 * Views with any other id are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.preference_child_radiobutton: {
			mClickObserver.clickCheckBox(mModeId);
			break;
		}
		case R.id.preference_child_content: {
			mClickObserver.clickSummary(mModeId);
			break;
		}
		}
	}

	/**
	 * Register a callback to be invoked when the ModeCheckBox is clicked
	 * 
	 * @param observer
	 */
	public void regClickListener(OnClickObserver observer) {
		// Rejecting null keeps mClickObserver non-null; unregClickListener is the way to detach.
		if (null == observer) {
			throw new IllegalArgumentException();
		}
		mClickObserver = observer;
	}

	/**
	 * Sets the checked state of the Checkable.
	 * 
	 * @param checked
	 */
	public void setChecked(boolean checked) {
		mIsChecked = checked;
		mCheckBox.setChecked(checked);
		// This one-argument form always hides the notice icon.
		setNoticeVisible(false);
	}

	public void setChecked(boolean checked, boolean isAttensionVisbile) {
		mIsChecked = checked;
		mCheckBox.setChecked(checked);
		setNoticeVisible(isAttensionVisbile);
	}

	/**
	 * the item's identifier
	 * 
	 * @param indicator
	 */
	public void setIndicator(int indicator) {
		mModeId = indicator;
	}

	/**
	 * Sets the visibility of a attension icon.
	 * 
	 * @param attensionVisible
	 */
	public void setNoticeVisible(boolean attensionVisible) {
		mNotice.setVisibility(attensionVisible ? View.VISIBLE : View.GONE);
	}

	public void setTime(String time) {
		mTime.setText(time);
	}

	/**
	 * Sets the title of the item.
	 * 
	 * @param ntitle
	 *            The title to set to this item.
	 */
	public void setTitle(String ntitle) {
		mTitle.setText(ntitle);
	}

	/**
	 * Flips only the stored state; the CheckBox widget is not updated.
	 */
	public void toggle() {
		mIsChecked = !mIsChecked;
	}

	/**
	 * Unregister a callback to be invoked when the ModeCheckBox is clicked
	 * 
	 */
	public void unregClickListener() {
		mClickObserver = new NoOpClickObserver();
	}

	/**
	 * Sets the summary text of the item.
	 * 
	 * @param summary
	 */
	private void setSummary(String summary) {
		mSummary.setText(summary);
	}

	private final class NoOpClickObserver implements OnClickObserver {

		public final void clickCheckBox(int indicator) {
			// Do nothing
		}

		public final void clickSummary(int indicator) {
			// Do nothing
		}
	}
}
