/*
 * Lets the user rename the camera's Wi-Fi network and change its password, then restarts the
 * camera's Wi-Fi and closes the app. The current name and password arrive as intent extras and
 * prefill the fields. Saving asks for confirmation, checks the input and sends the SSID setting
 * first. Camera replies reach onReceiveMessage and become handler messages keyed by command id.
 * The isSetOk flag makes the two replies with id 2 run the password step, then the restart, store
 * and exit step, in that order.
 */
package com.ralvelix.a7.setting;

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

/**
 * AmbaCommandHelper is created with this activity, which implements the camera message callback
 * interface.
 */
public class WifiSettingActivity extends BaseActivity implements View.OnClickListener, CameraMessageCallback {
	private WifiSettingActivity mContext;
	private AmbaCommandHelper mCommandHelper;

	private EditText wifi_name, wifi_pwd;
	private ImageView show_pwd;
	private TextView title_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_wifi);
		initialize();
	}

	private void initialize() {
		mContext = this;
		CameraApplication.getInstance().addActivity(this);
		Intent wifiInfo = getIntent();
		// The extras may be absent, leaving wifiName and wifiPwd null; setText then shows an empty
		// field.
		wifiName = wifiInfo.getStringExtra(AppConstant.WIFI_NAME_KEY);
		wifiPwd = wifiInfo.getStringExtra(AppConstant.WIFI_PWD_KEY);
		initBg();
		initTitle();
		initView();
		initSetup();
	}

	private void initTitle() {
		initializeTitle(MyResources.getString(mContext, R.string.wifi_set),
				0);
	}

	private void initView() {
		wifi_name = (EditText) findViewById(R.id.wifi_name);
		wifi_pwd = (EditText) findViewById(R.id.wifi_pwd);
		show_pwd = (ImageView) findViewById(R.id.show_pwd);
		title_save = (TextView) findViewById(R.id.title_save);
	}

	private void initSetup() {
		// Created before any click listener is set, so mCommandHelper exists whenever the save
		// dialog or the handler sends a command.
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
			// isShow starts false, so the first tap reveals the password; each tap flips the
			// transformation, the icon and the flag together.
			if (!isShow) {
				// 显示密码
				wifi_pwd
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				show_pwd.setImageResource(R.drawable.radio_chk);
			} else {
				// 隐藏密码
				wifi_pwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				show_pwd.setImageResource(R.drawable.radio_nor);
			}
			wifi_pwd.postInvalidate();
			isShow = !isShow;
			break;
		}
	}

	private boolean isSetOk, isShow;

	private String wifiNewNme, wifiNewPwd, wifiName, wifiPwd;

	private void showConfirmDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage(
						MyResources.getString(mContext, R.string.wifi_set_sure))
				.setPositiveButton(
						MyResources.getString(mContext, R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								wifiNewNme = wifi_name.getText().toString();
								wifiNewPwd = wifi_pwd.getText().toString();
								// Only the name is checked for emptiness; the password must be
								// longer than 8 characters, so "12345678" is rejected and
								// "123456789" passes.
								if (wifiNewNme.equals("")) {
									ToastManager.showText(
											mContext,
											MyResources.getString(mContext,
													R.string.wifi_name_msg));

									return;
								} else if (wifiNewPwd.equals("")
										|| wifiNewPwd.length() <= 8) {
									ToastManager.showText(
											mContext,
											MyResources.getString(mContext,
													R.string.password_limit));
									return;
								}
								// Reset so that the first reply with id 2 after this SSID command
								// sends the password rather than restarting Wi-Fi.
								isSetOk = false;
								mCommandHelper.sendSetSetting("wifi_ssid",
										wifiNewNme);
							}
						})
				.setNegativeButton(
						MyResources.getString(mContext, R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the command id of the camera reply
			switch (msg.what) {

			// Replies 259 and 260 each send one further command and 258 schedules the exit; none
			// of them read or change isSetOk.
			case 259:

				mCommandHelper.sendStopVF();
				break;
			case 260:
				mCommandHelper.stopSession();
				break;
			case 258:
				exitAfterWait();
				break;
			case 2:
				// First id-2 reply after saving: the new password is sent and the flag flips, so
				// the next id-2 reply takes the other branch.
				if (!isSetOk) {

					ToastManager.showText(mContext,
							MyResources.getString(mContext, R.string.wifi_set_ok));
					mCommandHelper.sendSetSetting("wifi_password", wifiNewPwd);
					isSetOk = true;
				} else {
					// Second id-2 reply: restarts the camera's Wi-Fi and stores the new SSID and
					// password under CAMERAINFO with the keys "ssid" and "pwd"; commit writes
					// synchronously before the exit is scheduled.
					mCommandHelper.sendRestartWiFis();
					// 保存新的相机账号密码
					SharedPreferences.Editor editor = getSharedPreferences(AppConstant.CAMERAINFO, MODE_PRIVATE)
							.edit();
					editor.putString("ssid", wifiNewNme);
					editor.putString("pwd", wifiNewPwd);
					editor.commit();
					showLoadingUtil();
					exitAfterWait();
				}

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

	/**
	 * 接收相机返回数据
	 * 
	 * @param msg
	 *            请求指令
	 * @param object
	 *            返回json数据
	 * 
	 * **/
	@Override
	public void onReceiveMessage(CameraMessage msg, JSONObject object) {
		// Replies without a JSON body are dropped; for the rest only the command id is passed on
		// with a null payload, so the handler never sees the reply contents.
		if (object != null)
			MyHandler.sendMessage(msg.getCommand(), null, handler);

	}

	@Override
	public void onReceiveErrorMessage(CameraMessage msg, JSONObject object) {

	}

	@Override
	public void onReceiveNotification(JSONObject object) {

	}

}
