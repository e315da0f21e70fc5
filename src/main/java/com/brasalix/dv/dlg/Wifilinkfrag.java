/*
 * Shows details of one Wi-Fi network in a dialog fragment and sends the user's choice to a handler
 * supplied by the host. newInstance packs the key and code lists, the SSID and the flags into the
 * arguments. onCreateView reads them to fill the view and set the connect button's state. The
 * forget and connect buttons dismiss the dialog before posting a message.
 */
package com.brasalix.dv.dlg;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brasalix.dv.ui.HiwifiInfoScrollView;
import com.suncoamba.goaction.R;

import java.util.ArrayList;

public class Wifilinkfrag extends DialogFragment {
	private String mStrSSID;
	private int mConnect;
	private boolean mBhideConnect;
	/**
	 * The handler is kept only in this field, not in the arguments, so without setHanlder the
	 * buttons dismiss the dialog but send nothing.
	 */
	private Handler mHandler;

	public static Wifilinkfrag newInstance(ArrayList<String> alkey,
			ArrayList<String> alcode, boolean bConnect, boolean hideConnect,
			String Ssname) {
		Wifilinkfrag f = new Wifilinkfrag();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("ListKey", alkey);
		bundle.putStringArrayList("ListCode", alcode);
		bundle.putString("SSID", Ssname);
		bundle.putBoolean("bConnect", bConnect);
		bundle.putBoolean("hideConnect", hideConnect);
		f.setArguments(bundle);
		return f;
	}

	public void setHanlder(Handler handler) {
		mHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wifi_set_connect, container, false);
		HiwifiInfoScrollView mHiWifiInfo = (HiwifiInfoScrollView) v.findViewById(R.id.hi_wifi_info);
		TextView mTitle = (TextView) v.findViewById(R.id.tvDialogTitle);
		Button mUndo = ((Button) v.findViewById(R.id.ibUndo));
		Button mForget = ((Button) v.findViewById(R.id.ibforget));
		Button mConnectbtn = ((Button) v.findViewById(R.id.ibConnect));
		View breakline = v.findViewById(R.id.ibbreakline);
		Bundle bundle = getArguments();
		mHiWifiInfo.setKeyAndCode(bundle.getStringArrayList("ListKey"),
				bundle.getStringArrayList("ListCode"));
		mStrSSID = bundle.getString("SSID");
		mBhideConnect = bundle.getBoolean("hideConnect");
		// bConnect true stores 2 and false stores 1; only at 1 does the connect button text become
		// the disconnect string, and this value goes out as arg1.
		if (!mBhideConnect) {
			if (bundle.getBoolean("bConnect", false)) {
				mConnect = 2;
			} else {
				mConnect = 1;
			}
			if (mConnect == 1) {
				mConnectbtn.setText(R.string.disconnect);
			}
		} else {
			// With hideConnect the connect button and its divider are removed, and mConnect keeps
			// its default of 0.
			mConnectbtn.setVisibility(View.GONE);
			breakline.setVisibility(View.GONE);
		}
		mTitle.setText(mStrSSID);
		mUndo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mForget.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					// Forget posts what 3 with the SSID string as obj.
					msg.what = 3;
					msg.obj = mStrSSID;
					mHandler.sendMessage(msg);
				}

			}
		});

		mConnectbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					// Connect posts what 2 with mConnect in arg1 and no object.
					msg.what = 2;
					msg.arg1 = mConnect;
					msg.obj = null;
					mHandler.sendMessage(msg);
				}
			}
		});

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not close the dialog; dismissal comes from the buttons.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
