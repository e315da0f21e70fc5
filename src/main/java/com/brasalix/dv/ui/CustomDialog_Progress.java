/*
 * A plain Dialog subclass whose nested builder gathers a title and a message, from resource ids or
 * strings. create then inflates the progress layout, puts both texts into its two text views and
 * sets the result as the content of a dialog themed with R.style.Dialog. Setters return the
 * builder so calls can be chained before create.
 */
package com.brasalix.dv.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class CustomDialog_Progress extends Dialog {

	public CustomDialog_Progress(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog_Progress(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;

		public Builder(Context context) {
			this.mContext = context;
		}

		public Builder setMessage(int msgId) {
			mMessage = (String) mContext.getText(msgId);
			return this;
		}

		public Builder setTitle(int msgId) {
			mTitle = (String) mContext.getText(msgId);
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * Either text may be left unset; TextView.setText(null) shows an empty field rather than
		 * failing.
		 */
		public CustomDialog_Progress create() {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog_Progress dialog = new CustomDialog_Progress(
					mContext, R.style.Dialog);
			// The layout is inflated with a null root, so it is attached only when it becomes the
			// dialog content below.
			View layout = inflater.inflate(R.layout.alertdialog_progress, null);
			TextView tvTitle = (TextView) layout
					.findViewById(R.id.tvDialogTitle01);
			tvTitle.setText(mTitle);
			TextView tvMessage = (TextView) layout
					.findViewById(R.id.tvDialogMessage01);
			tvMessage.setText(mMessage);
			dialog.setContentView(layout);
			return dialog;
		}
	}

}
