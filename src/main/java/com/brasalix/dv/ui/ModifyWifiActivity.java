/*
 * A form for changing the device's SSID and password. The SSID is prefilled from
 * G.dv.prefer.wifiSSID. Apply checks both values, starts a one-shot worker thread that sends them
 * to the device, and closes the form. One second after the send, the handler removes the stored
 * data for the last connected network and opens ConnectActivity. A text watcher keeps Apply
 * disabled while the password is under 8 characters.
 */
package com.brasalix.dv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zenvitor.util.ToastManager;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiWifiManager;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

import java.util.regex.Pattern;

public class ModifyWifiActivity extends Activity {
	private final static String TAG = "ModifyWifiActivity";
	private Button btnApply;
	private Button btnCancel;

	private EditText etSSID;
	private EditText etPassword;

	private String ssid;
	private String pwd;
	private Context mContext;
	private final static int MSG_MODIFY_RESULT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_modify_wifi);
		mContext = this;
		etSSID = (EditText) findViewById(R.id.etSSID);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnApply = (Button) findViewById(R.id.btnDialogApply);
		btnCancel = (Button) findViewById(R.id.btnDialogCancel);

		etSSID.setText(G.dv.prefer.wifiSSID);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ssid = etSSID.getText().toString().trim();

				// Allows 1 to 20 letters, digits or underscores: "cam_01" passes, while "my cam"
				// fails on the space.
				if (!Pattern.compile("^[0-9a-zA-Z_]{1,20}$").matcher(ssid)
						.matches()) {
					ToastManager.showText(mContext, "SSID"
							+ getString(R.string.matches));
					return;
				}

				pwd = etPassword.getText().toString();

				// With the 8-character minimum enforced by the watcher, a password can be sent
				// only with 8 to 20 such characters.
				if (!Pattern.compile("^[0-9a-zA-Z_]{1,20}$").matcher(pwd)
						.matches()) {
					ToastManager.showText(mContext, "PASSWORD"
							+ getString(R.string.matches));
					return;
				}

				// A Thread can be started only once; isAlive is false both before start and after
				// run has returned.
				if (!threadModifyWifi.isAlive())
					threadModifyWifi.start();
				// Finishing does not stop the worker, and its delayed message still reaches the
				// handler on the main looper.
				finish();

			}
		});

		etPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Length is never negative, so the test reduces to length under 8. The watcher
				// runs only after a change, so the initial state comes from the layout.
				if (s.length() < 8 && s.length() >= 0) {
					btnApply.setEnabled(false);
				} else {
					btnApply.setEnabled(true);
				}

			}
		});
	}

	private Thread threadModifyWifi = new Thread() {

		@Override
		public void run() {

			G.dv.setWifiSsidPassword(ssid, pwd);
			// The 1000 ms delay separates the send from the cleanup and the switch to
			// ConnectActivity.
			handler.sendEmptyMessageDelayed(MSG_MODIFY_RESULT, 1000);

		}
	};

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_MODIFY_RESULT) {

				HiWifiManager hiwifiManager = new HiWifiManager(
						ModifyWifiActivity.this);

				String strSSID = hiwifiManager.getLastConnectDeviceInfo();

				hiwifiManager.clearConfigure(strSSID);
				hiwifiManager.removeDeviceInfo(strSSID);

				Log.d(TAG, "strSSID:" + strSSID);

				Intent mIntent = new Intent(ModifyWifiActivity.this,
						ConnectActivity.class);
				// If ConnectActivity is already in the task, the activities above it are cleared
				// rather than a second copy being stacked.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

}
