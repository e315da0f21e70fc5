/*
 * Builds a themed dialog from one inflated layout that shows either a message or a selectable
 * list, with one or two buttons. Callers chain the Builder setters to store the title, text,
 * entries and listeners, then call create. create reads those fields once, fills the layout and
 * hides the unused parts. It wraps each listener so that the listener receives the dialog and a
 * button constant. The dialog class itself only forwards to the platform constructors.
 */
package com.brasalix.dv.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.suncoamba.goaction.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String mPositiveButtonText;
		private String mNegativeButtonText;

		private CharSequence[] strEnters;

		/**
		 * Index of the entry drawn with the selection icon; the default -1 matches no row, so no
		 * entry is marked.
		 */
		private int curSelected = -1;
		private OnItemClickListener itemClickListener;

		private DialogInterface.OnClickListener mPositiveButtonClickListener, mNegativeButtonClickListener;
		/**
		 * create sets this to true when a positive button text exists and never resets it; it
		 * chooses between the one-button and two-button rows.
		 */
		private boolean isDoubleButton = false;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String sMessage) {
			this.message = sMessage;
			return this;
		}

		public Builder setCurSelected(int iSelected) {
			this.curSelected = iSelected;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set the Dialog entres from string array
		 * 
		 * @param strEnters
		 * @param itemClickListener
		 * @return
		 */

		public Builder setEntres(CharSequence[] strEnters,
								 OnItemClickListener itemClickListener) {
			this.strEnters = strEnters;
			this.itemClickListener = itemClickListener;
			return this;
		}

		/**
		 * Accepts a content view but ignores it.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.mNegativeButtonClickListener = listener;
			this.mNegativeButtonText = negativeButtonText;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.mNegativeButtonClickListener = listener;
			this.mNegativeButtonText = (String) context
					.getText(negativeButtonText);
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.mPositiveButtonClickListener = listener;
			this.mPositiveButtonText = positiveButtonText;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.mPositiveButtonClickListener = listener;
			this.mPositiveButtonText = (String) context
					.getText(positiveButtonText);
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog is final so the click wrappers below can pass it to the caller's
			// listeners.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_listshow, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the dialog title

			((TextView) layout.findViewById(R.id.tvDialogTitle)).setText(title);

			// The OK button gets text and a listener only when a positive text is set; a listener
			// without text is ignored.
			if (mPositiveButtonText != null) {
				((Button) layout.findViewById(R.id.btnDialogOK01))
						.setText(mPositiveButtonText);
				if (mPositiveButtonClickListener != null) {
					layout.findViewById(R.id.btnDialogOK01)
							.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {
											mPositiveButtonClickListener
													.onClick(dialog,
															DialogInterface.BUTTON_POSITIVE);
										}
									});
				}
				isDoubleButton = true;
			}

			if (mNegativeButtonText != null) {
				Button cancel;
				// When there is a positive button, the negative one goes in the two-button row as
				// btnCancel02; when it stands alone, it uses btnCancel01 in the single-button row.
				if (isDoubleButton) {
					cancel = ((Button) layout.findViewById(R.id.btnCancel02));
				} else {
					cancel = ((Button) layout.findViewById(R.id.btnCancel01));
				}
				cancel.setText(mNegativeButtonText);
				if (mNegativeButtonClickListener != null) {
					cancel.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							mNegativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			}
			// Exactly one of the two button rows stays visible; with no button texts at all the
			// single-button row remains, showing whatever the layout defines for btnCancel01.
			if (isDoubleButton) {
				layout.findViewById(R.id.onlyonebutton).setVisibility(View.GONE);
			} else {
				layout.findViewById(R.id.twobutton).setVisibility(View.GONE);
			}

			// A message takes priority: when both a message and entries are set, only the message
			// is shown and the list is hidden.
			if (message != null) {
				((TextView) layout.findViewById(R.id.tvDialogMessage))
						.setText(message);

				layout.findViewById(R.id.ListView01).setVisibility(View.GONE);
			} else if (strEnters != null) {

				final int enterCount = strEnters.length;
				layout.findViewById(R.id.tvDialogMessage).setVisibility(
						View.GONE);
				ListView lt = ((ListView) layout.findViewById(R.id.ListView01));
				List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < enterCount; i++) {

					HashMap<String, Object> map = new HashMap<String, Object>();
					// Only the row whose index equals curSelected gets the icon resource; with
					// curSelected 1 and entries {A, B, C}, B is marked, and for A and C the image
					// key maps to null.
					if (curSelected == i) {
						map.put("ItemImage", R.drawable.icon_select_2);// 添加图像资源的ID

					} else {
						map.put("ItemImage", null);// 添加图像资源的ID
					}
					map.put("ItemTitle", strEnters[i]);// 按序号做ItemText

					mData.add(map);
				}

				// SimpleAdapter binds each map's ItemImage to imagelast and its ItemTitle to
				// ItemTitle in list_items, pairing the from and to arrays position by position.
				SimpleAdapter mSimpleAdapter = new SimpleAdapter(context,
						mData,// 数据来源
						R.layout.list_items,// ListItem的XML实现

						// 动态数组与ListItem对应的子项
						new String[] { "ItemImage", "ItemTitle" },

						// ListItem的XML文件里面的两个控件ID
						new int[] { R.id.imagelast, R.id.ItemTitle });

				// 添加并且显示
				lt.setAdapter(mSimpleAdapter);

				if (itemClickListener != null) {
					lt.setOnItemClickListener(new OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							itemClickListener.onItemClick(parent, view,
									position, id);
							// Dismissal happens after the caller's listener returns, so a
							// selection always closes the dialog; without a listener, taps do
							// nothing and the dialog stays open.
							dialog.dismiss();
						}
					});
				}
			}
			// After the branches above, this sets the filled layout as the dialog content and
			// returns the dialog without showing it; the caller must call show.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
