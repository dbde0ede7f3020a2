/*
 * Builds a themed dialog from a fixed layout through a chained Builder that collects a title, an
 * icon, a message, up to three buttons, a list or a custom view. create() inflates
 * R.layout.dialog, fills the title and icon, wires the positive, neutral and negative buttons,
 * then fills the content area. Only one kind of content is shown, in this order: message first,
 * then a single-choice list, then a plain list, then a custom view. The Builder keeps the title
 * view, the button row and the buttons from the last create() call, so reSetTitle and the
 * visibility setters change that dialog only after create() has run.
 */
package com.lenovo.safe.powercenter.ui.gadget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;

import java.security.InvalidParameterException;

/**
 * Adds nothing to Dialog; both constructors pass the context, and optionally a theme, straight to
 * the superclass.
 */
public final class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context ctxt) {
		super(ctxt);
	}

	/**
	 * 构建CustomDialog.
	 */
	public static final class Builder {

		private TextView mTitleView;
		private String mTitle;
		private String mMessage;
		private OnClickListener mPositiveButtonClickListener;
		private OnClickListener mNegativeButtonClickListener;
		private OnClickListener mNeutralButtonClickListener;
		private OnClickListener mNoChoiceListonClickListener;
		private OnClickListener mSingleChoiceItemsCheckListener;

		/**
		 * Row position checked when the single-choice list first appears; the default -1 is passed
		 * to setItemChecked unchanged if setSingleChoiceItems is never called.
		 */
		private int mSingleChoiceCheckedId = -1;

		private String mPositiveButtonText;
		private String mNegativeButtonText;
		private String mNeutralButtonText;
		private Context mContext;
		private int mIcon;
		private View mContentView;
		/**
		 * create() branches only on SINGLE_CHOICE_LIST and NO_CHOICE_LIST; mContentType stays -1
		 * until a list setter runs, and the last list setter called decides the type.
		 */
		private final static int SINGLE_CHOICE_LIST = 0;
		private final static int MULTIPE_CHOICE_LIST = 1;
		private final static int NO_CHOICE_LIST = 2;
		private int mContentType = -1;

		/**
		 * Each button gets one of these two backgrounds, chosen by its own color flag in the
		 * set...ButtonSelector methods.
		 */
		private final int mPositiveBtnSelector = R.drawable.selector_positive_button;
		private final int mCancelBtnSelector = R.drawable.signbtn_bg;

		/**
		 * 取消按钮是否使用确定按钮的背景
		 */
		private boolean mIsColorNegaBn = false;

		/**
		 * 确定按钮是否使用确定按钮的背景
		 */
		private boolean mIsColorPosiBn = true;
		
		/**
		 * 是否点击取消按钮后dialog退出
		 */
		private boolean mIsNegaBnAutoDismiss = true;
		
		/**
		 * 是否点击忽略按钮后dialog退出
		 */
		private boolean mIsNeuBnAutoDismiss = true;
		
		/**
		 * 是否点击确定按钮后dialog退出
		 */
		private boolean mIsPosiBnAutoDismiss = true;
		
		/**
		 * Filled in by create() so the visibility setters can reach the buttons; after a second
		 * create() they point at the newer dialog.
		 */
		private Button mPositiveButton;
		
		private Button mNegativeButton;

		private Button mNeutralButton;

		private boolean mIsColorNeuBn = false;

		/**
		 * String-array resource id for the plain list, read only when sNoChoiceList is null.
		 */
		private int mNoChoiceList = -1;

		/**
		 * When set, this array wins over mNoChoiceList regardless of which setItems overload ran
		 * last, because it is checked first and never cleared.
		 */
		private String[] sNoChoiceList = null;


		/**
		 * Constructor using a context for this builder and the {@link CustomDialog} it creates.
		 */
		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * 创建Dialog.
		 */
		public Dialog create() {
			// Every builder field must be set before this call, since each is read here only once;
			// later setter calls affect only the next create() unless noted.
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Each call makes a new dialog but reuses the builder's state, so mTitleView,
			// mButtonLL and the buttons are rebound to the newest dialog.
			CustomDialog dlg = new CustomDialog(mContext, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog, null);
			dlg.setContentView(layout);
			// The dialog can be closed with the back key and by touching outside it, in addition
			// to any auto-dismissing button.
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);

			// 设置图标：如果有设置则使用，否则隐藏图标。
			ImageView icon = (ImageView) layout.findViewById(R.id.icon);
			// An icon id of 0 means none was set, so the icon view is removed from the layout
			// rather than left empty.
			if (mIcon != 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(mIcon);
			} else {
				icon.setVisibility(View.GONE);
			}

			// Kept so setButtonVisible can show or hide the whole button row after creation.
			mButtonLL = (LinearLayout) layout.findViewById(R.id.button);
			
			// 设置标题
			mTitleView = (TextView) layout.findViewById(R.id.title);
			// A null mTitle is passed to setText as is.
			mTitleView.setText(mTitle);

			// 设置positive按钮的名称和Listener：如果有设置则使用，如果没设置则隐藏按钮。
			createAndConfigPositBn(layout, dlg);

			// 设置neutral按钮的名称和Listener：如果有设置则使用，如果没设置则隐藏按钮。
			createAndConfigNeutBn(layout, dlg);

			// 设置negative按钮的名称和Listener：如果有设置则使用，如果没设置则隐藏按钮。
			createNegAndConfigBn(layout, dlg);

			// 设置content区域：优先显示信息，其次是列表，最后是自定义View。
			if (mMessage != null) {
				((TextView) layout.findViewById(R.id.message)).setText(mMessage);
			} else if (mContentType == SINGLE_CHOICE_LIST) {
				// Reached only when no message was set; for example setMessage("a") plus
				// setSingleChoiceItems(...) shows only "a".
				listItemSingleChoiceMode(layout, dlg);
			} else if (mContentType == NO_CHOICE_LIST) {

				// The plain list hides the button row and dismisses on a row tap; see
				// listItemNoChoiceList.
				listItemNoChoiceList(layout, dlg);
			} else if (mContentView != null) {// 如果定义内容是View
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(
						mContentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// 把主内容设置到对话框
			dlg.setContentView(layout);
			// The dialog is returned unshown; the caller must call show().
			return dlg;
		}

		/**
		 * 动态设置Dialog的标题。
		 */
		public Builder reSetTitle(String title) {
			// Stores the title for the next create() and, if a dialog was already created, updates
			// its title view at once.
			mTitle = title;
			if (mTitleView != null) {
				mTitleView.setText(title);
			}
			return this;
		}

		/**
		 * 设置按钮区域是否显示
		 */
		public Builder setButtonVisible(boolean isVisible) {
			// Has no effect before create(), because mButtonLL is assigned there.
			if (mButtonLL != null) {
				if (isVisible) {
					mButtonLL.setVisibility(View.VISIBLE);
				} else {
					mButtonLL.setVisibility(View.GONE);
				}
			} 
			return this;
		}
		
		/**
		 * 设置取消按钮是否使用确定按钮的背景
		 */
		public Builder setColorNegativeButton(boolean isColorNegativeButton) {
			mIsColorNegaBn = isColorNegativeButton;
			return this;
		}

		/**
		 * 设置忽略按钮是否使用确定按钮的背景
		 */
		public Builder setColorNeutralButton(boolean isColorNeutralButton) {
			mIsColorNeuBn = isColorNeutralButton;
			return this;
		}
		
		/**
		 * 设置确定按钮是否使用确定按钮的背景
		 */
		public Builder setColorPositiveButton(boolean isColorPositiveButton) {
			mIsColorPosiBn = isColorPositiveButton;
			return this;
		}

		/**
		 * 设置图标
		 */
		public Builder setIcon(int icon) {
			mIcon = icon;
			return this;
		}

		/**
		 * 设置列表(来自资源文件)的内容和监听器。
		 */
		public Builder setItems(int itemsId, OnClickListener listener) {
			// A null listener is swapped for an empty one so that a row tap still dismisses the
			// dialog, which listItemNoChoiceList does only when a listener is present.
			mContentType = NO_CHOICE_LIST;
			mNoChoiceList = itemsId;
			if (listener == null) {
				mNoChoiceListonClickListener= new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				};
			} else {
				mNoChoiceListonClickListener = listener;
			}
			return this;
		}

		/**
		 * 设置列表的内容和监听器。
		 */
		public Builder setItems(String[] items, OnClickListener listener) {
			mContentType = NO_CHOICE_LIST;
			// Stored separately from the resource id, and preferred over it when the list is
			// built.
			sNoChoiceList = items;
			if (listener == null) {
				mNoChoiceListonClickListener= new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				};
			} else {
				mNoChoiceListonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置Dialog的内容信息为text资源文件的信息。
		 */
		public Builder setMessage(int message) {
			mMessage = (String) mContext.getText(message);
			return this;
		}

		/**
		 * 设置Dialog的内容信息。
		 */
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * 设置negative按钮和其监听器，使用text资源的信息。
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			// A null listener becomes an empty one so create() still installs the click handler,
			// and the auto-dismiss after a click still takes place.
			mNegativeButtonText = (String) mContext.getText(negativeButtonText);
			if (listener == null) {
				mNegativeButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
												
					}
				};
			} else {
				mNegativeButtonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置negative按钮和其监听器，使用text资源的信息。
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener, boolean isDismissDialog) {
			// Passing false keeps the dialog open after the click; the flag stays set for later
			// create() calls, and the two-argument overloads never reset it.
			mIsNegaBnAutoDismiss = isDismissDialog;
			mNegativeButtonText = (String) mContext.getText(negativeButtonText);
			if (listener == null) {
				mNegativeButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
												
					}
				};
			} else {
				mNegativeButtonClickListener = listener;
			}
			return this;
		}

		/**
		 * 设置negative按钮和其监听器，使用string信息。
		 */
		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			mNegativeButtonText = negativeButtonText;
			if (listener == null) {
				mNegativeButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
											
					}
				};
			} else {
				mNegativeButtonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置Negative button是否显示
		 */
		public Builder setNegativeButtonVisible(boolean isVisible) {
			// 按钮已创建时才显示或隐藏。
			if (mNegativeButton != null) {
				// Works only once create() has assigned mNegativeButton; before that it does
				// nothing.
				if (isVisible) {
					mNegativeButton.setVisibility(View.VISIBLE);
				} else {
					mNegativeButton.setVisibility(View.GONE);
				}
			}
			
			return this;
		}

		/**
		 * 设置neutral按钮和其监听器，使用text资源的信息。
		 */
		public Builder setNeutralButton(int neutralButtonText,
				OnClickListener listener) {
			mNeutralButtonText = (String) mContext.getText(neutralButtonText);
			if (listener == null) {
				mNeutralButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
											
					}
				};
			} else {
				mNeutralButtonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置neutral按钮和其监听器，使用text资源的信息。
		 */
		public Builder setNeutralButton(int neutralButtonText,
				OnClickListener listener, boolean isDismissDialog) {
			mIsNeuBnAutoDismiss = isDismissDialog;
			mNeutralButtonText = (String) mContext.getText(neutralButtonText);
			if (listener == null) {
				mNeutralButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
											
					}
				};
			} else {
				mNeutralButtonClickListener = listener;
			}
			return this;
		}

		/**
		 * 设置neutral按钮和其监听器，使用string信息。
		 */
		public Builder setNeutralButton(String neutralButtonText,
				OnClickListener listener) {
			mNeutralButtonText = neutralButtonText;
			if (listener == null) {
				mNeutralButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
											
					}
				};
			} else {
				mNeutralButtonClickListener = listener;
			}
			return this;
		}

		/**
		 * 设置Neutral button是否显示
		 */
		public Builder setNeutralButtonVisible(boolean isVisible) {
			// 按钮已创建时才显示或隐藏。
			if (mNeutralButton != null) {
				if (isVisible) {
					mNeutralButton.setVisibility(View.VISIBLE);
				} else {
					mNeutralButton.setVisibility(View.GONE);
				}
			}
			
			return this;
		}
		
		/**
		 * 不保存cancel listener，直接返回。
		 */
		public Builder setOnCancelListener(OnCancelListener onCancelListener) {
			return this;
		}

		/**
		 * 设置positive按钮和其监听器，使用text资源的信息。
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			// Same null-listener rule as the negative button: an empty listener keeps the click
			// handler and its dismiss step.
			mPositiveButtonText = (String) mContext.getText(positiveButtonText);
			if (listener == null) {
				mPositiveButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
										
					}
				};
			} else {
				mPositiveButtonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置positive按钮和其监听器，使用text资源的信息。
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener, boolean isDismissDialog) {
			// Passing false leaves the dialog open after a positive click, for example so the
			// caller can validate input first.
			mIsPosiBnAutoDismiss = isDismissDialog;
			mPositiveButtonText = (String) mContext.getText(positiveButtonText);
			if (listener == null) {
				mPositiveButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
										
					}
				};
			} else {
				mPositiveButtonClickListener = listener;
			}
			return this;
		}

		/**
		 * 设置positive按钮和其监听器，使用string信息。
		 */
		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			mPositiveButtonText = positiveButtonText;
			if (listener == null) {
				mPositiveButtonClickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
										
					}
				};
			} else {
				mPositiveButtonClickListener = listener;
			}
			return this;
		}
		
		/**
		 * 设置Positive button是否显示
		 */
		public Builder setPositiveButtonVisible(boolean isVisible) {
			// 按钮已创建时才显示或隐藏。
			if (mPositiveButton != null) {
				if (isVisible) {
					mPositiveButton.setVisibility(View.VISIBLE);
				} else {
					mPositiveButton.setVisibility(View.GONE);
				}
			}
			
			return this;
		}
		/**
		 * 设置列表(来自资源文件)的内容，监听器和互斥选择的成员号码。
		 */
		public Builder setSingleChoiceItems(int singleChoiceItemsId,
				int selectedItemId, OnClickListener listener) {
			// selectedItemId is a row position in the array, handed to ListView.setItemChecked.
			mContentType = SINGLE_CHOICE_LIST;
			mSingleChoiceItemsId = singleChoiceItemsId;
			mSingleChoiceCheckedId = selectedItemId;
			if (listener == null) {
				mSingleChoiceItemsCheckListener= new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				};
			} else {
				mSingleChoiceItemsCheckListener = listener;
			}
			
			return this;
		}
		
		/**
		 * String-array resource id for the single-choice list; only the resource form exists for
		 * this list.
		 */
		private int mSingleChoiceItemsId = -1;

		/**
		 * 设置标题属性资源文件的标题属性。
		 */
		public Builder setTitle(int title) {
			mTitle = (String) mContext.getText(title);
			return this;
		}

		/**
		 * 设置Dialog的标题属性。
		 */
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		/**
		 * 在dialog的内容区域中设置一个自定义的view。
		 */
		public Builder setView(View v) {
			// The custom view is shown only when no message and no list content type is set.
			mContentView = v;
			return this;
		}

		/**
		 * 创建Button部分，并设置事件。
		 */
		private void createAndConfigNeutBn(View layout, final CustomDialog dlg) {
			// Null layout or dialog is rejected with InvalidParameterException before any view
			// lookup.
			if ((layout == null)||(dlg == null)) {
				throw new InvalidParameterException();
			}
			// Without text the button is hidden but still looked up, styled and given its handler,
			// so setNeutralButtonVisible(true) can show it later.
			if (mNeutralButtonText == null) {
				layout.findViewById(R.id.neutralButton).setVisibility(View.GONE);
			}
			mNeutralButton = (Button) layout.findViewById(R.id.neutralButton);
			mNeutralButton.setText(mNeutralButtonText);
			setNeutralButtonSelector();
			if (mNeutralButtonClickListener != null) {
				((Button) layout.findViewById(R.id.neutralButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The listener receives BUTTON3 as which, and runs before the
								// optional dismiss.
								mNeutralButtonClickListener.onClick(dlg,
										DialogInterface.BUTTON3);
								
								if (mIsNeuBnAutoDismiss) {
									dlg.dismiss();
								}
							}
						});
			}
		}

		/**
		 * 创建Button部分，并设置事件。
		 */
		private void createAndConfigPositBn(View layout, final CustomDialog dlg) {
			if (layout == null || dlg == null) {
				throw new InvalidParameterException();
			}
			// Without text the button is hidden and mPositiveButton is not assigned, so it keeps
			// its earlier value (null on the first create) and setPositiveButtonVisible may not
			// reach this dialog's button.
			if (mPositiveButtonText == null) {
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			} else {
				mPositiveButton = (Button) layout
						.findViewById(R.id.positiveButton);
				mPositiveButton.setText(mPositiveButtonText);
				setPositiveButtonSelector();
				if (mPositiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The listener receives BUTTON1 as which; dismissal follows
									// only if mIsPosiBnAutoDismiss is true.
									mPositiveButtonClickListener.onClick(dlg,
											DialogInterface.BUTTON1);
									if (mIsPosiBnAutoDismiss) {
										dlg.dismiss();
									}
								}
							});
				}
			}
		}

		/**
		 * 创建Button部分，并设置事件。
		 */
		private void createNegAndConfigBn(View layout, final CustomDialog dlg) {

			if (layout == null || dlg == null) {
				throw new InvalidParameterException();
			}
			// As with the neutral button, a hidden negative button is still stored, styled and
			// wired, so it can be shown later.
			if (mNegativeButtonText == null) {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}
			
			mNegativeButton = (Button) layout
					.findViewById(R.id.negativeButton);
			mNegativeButton.setText(mNegativeButtonText);
			setNegativeButtonSelector();
			if (mNegativeButtonClickListener != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The listener receives BUTTON2 as which, before the optional
								// dismiss.
								mNegativeButtonClickListener.onClick(dlg,
										DialogInterface.BUTTON2);
								if (mIsNegaBnAutoDismiss) {
									dlg.dismiss();
								}
							}
						});

			}
		}
		
		/**
		 * 该方法没有选择方式
		 */
		private void listItemNoChoiceList(View layout, final CustomDialog dlg) {
			// Uses the in-memory array when given, otherwise loads the string array named by
			// mNoChoiceList.
			String[] strList = null;
			if (sNoChoiceList == null) {
				strList = mContext.getResources().getStringArray(mNoChoiceList);
			} else {
				strList = sNoChoiceList;
			}
			ArrayAdapter<String> listItems = new ArrayAdapter<String>(
					mContext,
					android.R.layout.simple_list_item_1,
					strList);
			ListView listView = new ListView(mContext);
			// Sets the cache color hint from R.color.transparent_background.
			listView.setCacheColorHint(mContext.getResources().getColor(R.color.transparent_background));
			// Next the whole button row is hidden, so plain-list dialogs show no buttons unless
			// setButtonVisible(true) is called afterwards, and the content area is emptied before
			// the list is added.
			listView.setAdapter(listItems);
			
			((LinearLayout) layout.findViewById(R.id.button))
			.setVisibility(View.GONE);
			
			((LinearLayout) layout.findViewById(R.id.content))
					.removeAllViews();
			((LinearLayout) layout.findViewById(R.id.content)).addView(
					listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position,
								final long id) {
							// The row position is passed as which, then the dialog closes; after
							// any setItems call the listener is non-null, so a tap always closes
							// it.
							if (mNoChoiceListonClickListener != null) {
								mNoChoiceListonClickListener.onClick(dlg, position);
								dlg.dismiss();
							}
						}
					});										

		}
		
		/**
		 * 以单选列表方式显示内容
		 */
		private void listItemSingleChoiceMode(View layout, final CustomDialog dlg) {
			// Rows come from the resource id given to setSingleChoiceItems; the row layout draws
			// the radio marks.
			ArrayAdapter<String> listItems = new ArrayAdapter<String>(
					mContext,
					android.R.layout.simple_list_item_single_choice,
					mContext.getResources().getStringArray(
							mSingleChoiceItemsId));
			ListView listView = new ListView(mContext);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setCacheColorHint(mContext.getResources().getColor(R.color.transparent_background));
			listView.setAdapter(listItems);
			listView.setItemsCanFocus(false);
			// Marks the initial row; with CHOICE_MODE_SINGLE a later tap moves the check to the
			// tapped row.
			listView.setItemChecked(mSingleChoiceCheckedId, true);
			((LinearLayout) layout.findViewById(R.id.content))
					.removeAllViews();
			((LinearLayout) layout.findViewById(R.id.content)).addView(
					listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position,
								final long id) {
							if (mSingleChoiceItemsCheckListener != null) {
								// Unlike the plain list, a tap only reports the position and
								// leaves the dialog open, and the button row stays visible, so the
								// choice is usually confirmed or closed with a button.
								mSingleChoiceItemsCheckListener.onClick(dlg, position);
							}
						}
					});
		}
		
		/**
		 * 根据设置选择Button的背景
		 */
		private void setNegativeButtonSelector() {
			// With default flags the negative button uses signbtn_bg, since mIsColorNegaBn starts
			// false.
			if (mIsColorNegaBn) {
				mNegativeButton.setBackgroundResource(mPositiveBtnSelector);
			} else {
				mNegativeButton.setBackgroundResource(mCancelBtnSelector);
			}
		}
		
		/**
		 * The neutral flag also starts false, so by default this button gets the cancel
		 * background.
		 */
		private void setNeutralButtonSelector() {
			if (mIsColorNeuBn) {
				mNeutralButton.setBackgroundResource(mPositiveBtnSelector);
			} else {
				mNeutralButton.setBackgroundResource(mCancelBtnSelector);
			}
		}
		
		/**
		 * mIsColorPosiBn starts true, so by default the positive button gets
		 * selector_positive_button.
		 */
		private void setPositiveButtonSelector() {
			if (mIsColorPosiBn) {
				mPositiveButton.setBackgroundResource(mPositiveBtnSelector);
			} else {
				mPositiveButton.setBackgroundResource(mCancelBtnSelector);
			}
		}
		
		/**
		 * Button部分
		 */
		private LinearLayout mButtonLL;
	}
}
