/*
 * Lets the user change the camera's Wi-Fi name and password and then restarts the app around the
 * new settings. The current values arrive as intent extras and fill two edit fields. Saving opens
 * a confirm dialog, and confirming sends the SSID to the camera. Camera replies come back through
 * the CameraMessageCallback methods and are relayed into handler. The first acknowledgement sends
 * the password, and the second restarts the camera's Wi-Fi, stores both values locally and exits
 * the app after a wait. isSetOk is the only state that tells those two acknowledgements apart.
 */
package com.ralvelix.a12.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

import org.json.JSONObject;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener,CameraMessageCallback {
	private WifiSettingActivity mContext;
	private EditText wifi_name, wifi_pwd;
	/**
	 * wifiNewNme and wifiNewPwd are captured when the dialog is confirmed and reused later, for
	 * the password command and for the saved preferences.
	 */
	private String wifiName, wifiPwd, wifiNewNme, wifiNewPwd;
	private TextView title_save;
	private ImageView show_pwd;
	/**
	 * isShow is true while the password is shown as plain text. isSetOk false means the next
	 * acknowledgement answers the SSID; true means it answers the password.
	 */
	private boolean isShow, isSetOk;
	private AmbaCommandHelper mCommandHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_wifi);
		CameraApplication.getInstance().addActivity(this);
		initialize();
	}
	
	private void initialize() {
		mContext = this;
		Intent intent = getIntent();
		// The extras are read before initSetup runs, because initSetup copies them into the edit
		// fields.
		wifiName = intent.getStringExtra(AppConstant.WIFI_NAME_KEY);
		wifiPwd = intent.getStringExtra(AppConstant.WIFI_PWD_KEY);
		initBg();
		initTitle();
		initView();
		initSetup();
	}
	
	private void initTitle() {
		initializeTitle(MyResources.getString(mContext, R.string.wifi_set), 0);
	}
	
	private void initView() {
		wifi_name = (EditText) findViewById(R.id.wifi_name);
		wifi_pwd = (EditText) findViewById(R.id.wifi_pwd);
		show_pwd = (ImageView) findViewById(R.id.show_pwd);
		title_save = (TextView) findViewById(R.id.title_save);
	}
	
	private void initSetup() {
		// This is created before the listeners are set, so every click path and handler case can
		// rely on it.
		mCommandHelper = new AmbaCommandHelper(this);
		wifi_name.setText(wifiName);
		wifi_pwd.setText(wifiPwd);
		title_save.setVisibility(View.VISIBLE);
		title_save.setOnClickListener(this);
		show_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_save:
			showConfirmDialog();
			break;
		case R.id.show_pwd:
			// isShow flips after the view is updated, so its value always matches what the field
			// currently shows.
			if (!isShow) {
				wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				show_pwd.setImageResource(R.drawable.radio_chk);
			} else {
				wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				show_pwd.setImageResource(R.drawable.radio_nor);
			}
			wifi_pwd.postInvalidate();
			isShow = !isShow;
			break;
		default:
			break;
		}
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(MyResources.getString(mContext, R.string.wifi_set_sure));
		builder.setPositiveButton(MyResources.getString(mContext, R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						wifiNewNme = wifi_name.getText().toString();
						wifiNewPwd = wifi_pwd.getText().toString();
						// Nothing is sent unless both fields are non-empty; the name is checked
						// first, so an empty name wins over an empty password.
						if (!wifiNewNme.equals("")) {
							if (!wifiNewPwd.equals("")) {
								// The reset makes the next acknowledgement send the password, even
								// if an earlier save already ran.
								isSetOk = false;
								mCommandHelper.sendSetSetting("wifi_ssid", wifiNewNme);
							} else {
								ToastManager.showText(mContext, MyResources.getString(mContext, R.string.wifi_pwd_msg));
							}
						} else {
							ToastManager.showText(mContext, MyResources.getString(mContext, R.string.wifi_name_msg));
						}
					}
				});
		builder.setNegativeButton(MyResources.getString(mContext, R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		builder.create().show();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// set setting acknowledged: first the SSID, then the password
			case 2:
				// Only the first acknowledgement after a confirm takes this branch, then the flag
				// is set so the following one finishes the sequence.
				if (!isSetOk) {
					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.wifi_set_ok));
					mCommandHelper.sendSetSetting("wifi_password", wifiNewPwd);
					isSetOk = true;
				} else {
					mCommandHelper.sendRestartWiFis();
					SharedPreferences sharedPreferences = getSharedPreferences(
							AppConstant.CAMERAINFO, 0); 
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("ssid", wifiNewNme);
					editor.putString("pwd", wifiNewPwd);
					editor.commit();
					showLoadingUtil();
					exitAfterWait();
				}
				break;
			case 1537:
				break;
			case 258:
				// Code 258 skips the saving steps and only runs the same delayed exit.
				exitAfterWait();
				break;
			case 259:
				mCommandHelper.sendStopVF();
				break;
			case 260:
				mCommandHelper.stopSession();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Waits 5000 ms on a pool thread, so the loading view stays responsive while the camera
	 * restarts its Wi-Fi, then hides it and exits the whole app.
	 */
	private void exitAfterWait() {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				sleep(5000);
				hideLoadingUtil();
				CameraApplication.getInstance().exit();
			}
		});
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage cameraMessage,
			JSONObject errMsg) {
	}

	@Override
	public void onReceiveMessage(CameraMessage cameraMessage, JSONObject msg) {
		// Replies with a null body are dropped, so they never reach handler.
		if (msg != null) {
			MyHandler.sendMessage(cameraMessage.getCommand(), null, handler);
		}
	}

	@Override
	public void onReceiveNotification(JSONObject notification) {
	}

}
