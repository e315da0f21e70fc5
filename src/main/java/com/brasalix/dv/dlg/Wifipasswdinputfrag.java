/*
 * Prompts for a Wi-Fi password in a dialog fragment titled with the SSID from its arguments, and
 * posts the typed password to the host's handler. The connect button is enabled only while the
 * text has at least eight characters.
 */
package com.brasalix.dv.dlg;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class Wifipasswdinputfrag extends DialogFragment {
	private EditText mEtPasswd;
	private Handler mHandler;
	private Button mBtnConnect;

	/**
	 * The SSID travels in the arguments bundle so onCreateView can read it after the fragment is
	 * created.
	 */
	public static Wifipasswdinputfrag newInstance(String SSID) {
		Wifipasswdinputfrag f = new Wifipasswdinputfrag();
		Bundle args = new Bundle();
		args.putString("SSID", SSID);
		f.setArguments(args);
		return f;
	}

	public void setHandler(Handler hand) {
		mHandler = hand;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wifi_passwd_link, container,
				false);
		Bundle args = getArguments();
		TextView tvTitle = (TextView) view.findViewById(R.id.tvDialogTitle);
		mEtPasswd = (EditText) view.findViewById(R.id.etPasswd);
		Button mUndo = ((Button) view.findViewById(R.id.ibUndo));
		mBtnConnect = ((Button) view.findViewById(R.id.ibConnect));
		mUndo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mEtPasswd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fewer than eight characters disables connect: with seven typed it stays off, and
				// the eighth turns it on. Before any edit, the button keeps the state the layout
				// gives it.
				if (s.length() < 8) {
					mBtnConnect.setEnabled(false);
				} else {
					mBtnConnect.setEnabled(true);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mBtnConnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes first; with no handler set, the click ends there and the
				// password is dropped.
				dismiss();
				if (mHandler == null) {
					return;
				}
				Message msg = mHandler.obtainMessage();
				// This uses the same what 2 as the connect message in Wifilinkfrag, with arg1
				// fixed at 2 and the password as obj.
				msg.what = 2;
				msg.arg1 = 2;
				msg.obj = mEtPasswd.getText().toString();
				mHandler.sendMessage(msg);
			}
		});
		tvTitle.setText(args.getString("SSID"));
		return view;
	}

}
