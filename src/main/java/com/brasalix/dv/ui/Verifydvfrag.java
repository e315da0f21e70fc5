/*
 * A dialog fragment that shows an SSID as its title and offers two buttons. Either button
 * dismisses the dialog and, if a handler was supplied, sends it one message: what 1 from ibUndo
 * and what 4 from ibverify, with no object. The dialog has no title bar and ignores touches
 * outside it.
 */
package com.brasalix.dv.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class Verifydvfrag extends DialogFragment {

	/**
	 * Not kept in the arguments, so a fragment recreated by the system has no handler and its
	 * buttons only dismiss.
	 */
	private Handler mHandler;

	public static Verifydvfrag newInstance(String strWifiSSID) {
		Verifydvfrag frag = new Verifydvfrag();
		Bundle args = new Bundle();
		args.putString("SSID", strWifiSSID);
		frag.setArguments(args);
		return frag;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.wifi_verify_device, container, false);
		Bundle args = getArguments();
		TextView contentTV = (TextView) v.findViewById(R.id.tvDialogTitle);
		// getArguments is set only when built through newInstance; the title shows the SSID passed
		// there.
		contentTV.setText(args.getString("SSID"));

		Button ibUndo = (Button) v.findViewById(R.id.ibUndo);
		Button ibverify = (Button) v.findViewById(R.id.ibverify);

		ibUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The dialog is dismissed before the message is sent, so the receiver runs after
				// the dialog is gone.
				dismiss();
				if (null == mHandler) {
					return;
				}
				Message msg = mHandler.obtainMessage();
				// The codes 1 and 4 must match the cases the receiving handler checks.
				msg.what = 1;
				msg.obj = null;
				mHandler.sendMessage(msg);
			}
		});

		ibverify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				if (null == mHandler) {
					return;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = 4;
				msg.obj = null;
				mHandler.sendMessage(msg);
			}
		});

		return v;
	}

}
