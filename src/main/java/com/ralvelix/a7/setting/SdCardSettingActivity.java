/*
 * Shows the camera's SD card usage and lets the user format the card, talking to the camera
 * through AmbaCommandHelper. Replies arrive in onReceiveMessage, which stores the values and posts
 * a message with the same command number to the handler, where the views are updated. Space is
 * read in two rounds on one shared flag: free space is requested first, then total space, and the
 * bar and text are filled in only after the total reply. A background check after 800 ms treats an
 * empty percent label as no reply and reports a missing card.
 */
package com.ralvelix.a7.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

import org.json.JSONObject;

/**
 * SD卡设置
 * 
 */
public class SdCardSettingActivity extends BaseActivity implements
		CameraMessageCallback {
	private SdCardSettingActivity mContext;
	private RelativeLayout sendformat;
	private ProgressBar progressBar;
	private TextView percent, space;
	private String total = "";
	private AmbaCommandHelper mCommandHelper;
	/**
	 * isTotal tells which space query is outstanding: false for free, true for total. isOk holds
	 * whether a card is present and gates both the space query and the format button.
	 */
	private boolean isTotal, isOk;
	private long spaceTotal, spaceFree, spaceUse;
	private String sInfoFormat = "";
	private String sFinalInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_sdcard);
		CameraApplication.getInstance().addActivity(this);
		initialize();
	}

	private void initialize() {
		this.mContext = this;
		initBg();
		initTitle();
		initView();
		initSetup();
	}

	private void initTitle() {
		String title = MyResources.getString(mContext,
				R.string.sdcard_need_format);
		initializeTitle(title, 0);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 comes from initSetup, the watchdog and the card-status reply; when a card
			// is present it starts the first round by asking for free space.
			case 1:
				if (isOk) {
					isTotal = false;// 本次消息结束，下次消息为获取空闲空间
					mCommandHelper.sendGetSpace("free");
				} else {
					ToastManager.showText(mContext, MyResources.getString(
							mContext, R.string.no_sdcard));
				}
				break;
			case 5:
				// The first space reply (free) arrives with isTotal false, so the handler flips
				// the flag and asks for the total; the second reply lands in the else branch.
				if (!isTotal) {
					isTotal = true;
					mCommandHelper.sendGetSpace("total");
				} else {
					spaceUse = spaceTotal - spaceFree;
					// The result is truncated to a whole percent: a total of 1,000,000 and free
					// space of 250,000 gives use 750,000 and 75%.
					float spaceP = (float) spaceUse / spaceTotal * 100;
					int percentage = (int) spaceP;
					progressBar.setProgress(percentage);
					String spaceFree_ = "";
					int M = 1024;
					String K = "K", G = "G", M_ = "M";
					// Values are in KB, and the long division drops the remainder before widening,
					// so spaceM is whole megabytes. Free space of 3,500,000 KB gives 3417 M, and
					// 3417/1024 ≈ 3.34 is shown as "3.3G"; 500,000 KB gives 488 M, shown as
					// "488.0M".
					float spaceM = spaceFree / M;
					float space_ = spaceM / M;

					// Below 1024 KB the raw KB count is shown.
					if (spaceM > 0) {
						if (space_ >= 1) {
							spaceFree_ = String.format("%.1f", space_) + G;
						} else {
							spaceFree_ = String.format("%.1f", spaceM) + M_;
						}
					} else {
						spaceFree_ = String.format("%.1f", (float) spaceFree) + K;
					}
					// The same conversion runs for the total, which is kept in a field so the
					// format reply can reuse it.
					spaceM = spaceTotal / M;
					space_ = spaceM / M;
					if (spaceM > 0) {
						if (space_ >= 1) {
							total = String.format("%.1f", space_) + G;
						} else {
							total = String.format("%.1f", spaceM) + M_;
						}
					} else {
						total = String.format("%.1f", (float) spaceTotal) + K;
					}
					sInfoFormat = getResources().getString(
							R.string.sdcard_space);
					sFinalInfo = String.format(sInfoFormat, spaceFree_, total);
					space.setText(sFinalInfo);
					percent.setText(percentage + "%");
				}
				break;
			case 4:
				// After a format the card is shown as empty: 0% used, with free space equal to the
				// total from the last space query (empty if no query finished).
				hideLoadingUtil();
				progressBar.setProgress(0);
				sInfoFormat = getResources().getString(R.string.sdcard_space);
				sFinalInfo = String.format(sInfoFormat, total, total);
				space.setText(sFinalInfo);
				percent.setText("0%");
				ToastManager.showText(mContext, MyResources.getString(mContext,
						R.string.format_sdcard));
				break;
			default:
				break;
			}
		};
	};

	private void initView() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		sendformat = (RelativeLayout) findViewById(R.id.sendformat);
		space = (TextView) findViewById(R.id.space);
		percent = (TextView) findViewById(R.id.percent);

		sendformat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOk) {// 有SD卡时
					showConfirmDialog();// 弹框
				} else {// 无SD卡时
					ToastManager.showText(mContext, MyResources.getString(
							mContext, R.string.no_sdcard));
				}
			}
		});
	}

	private void initSetup() {
		mCommandHelper = new AmbaCommandHelper(this);
		// The card is assumed present until the camera says otherwise, so the first message 1
		// sends the free-space query.
		isOk = true;
		// 进入时判断是否有SD卡
		MyHandler.sendMessage(1, null, handler);
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(
				new Runnable() {
					@Override
					public void run() {
						// If no space reply has set the percent label within 800 ms, the card is
						// treated as absent, and message 1 now shows the toast instead.
						sleep(800);
						if (percent.getText().toString().equals("")) {// 等于空说明收不到消息
							isOk = false;
							MyHandler.sendMessage(1, null, handler);
						}
					}
				});
	}

	/**
	 * 确定格式化
	 */
	private void showConfirmDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage(
						MyResources.getString(mContext,
								R.string.sdcard_format_msg))
				.setPositiveButton(
						MyResources.getString(mContext, R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showLoadingUtil();
								// The reply comes back as command 4 and runs handler case 4, which
								// hides the loading view shown just above.
								mCommandHelper.sendFormat("D:");// 格式化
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

	@Override
	public void onReceiveMessage(CameraMessage message, JSONObject object) {
		// Replies without a JSON body are ignored.
		if (object != null) {
			switch (message.getCommand()) {
			case 1:
				// Any param other than "insert" marks the card absent.
				isOk = object.optString("param").equals("insert");
				MyHandler.sendMessage(1, null, handler);
				break;
			case 4:
				MyHandler.sendMessage(4, null, handler);
				break;
			case 5:
				// The handler sets isTotal before the matching request goes out, so the flag says
				// which value this reply carries.
				if (!isTotal) {
					spaceFree = object.optLong("param");
				} else {
					spaceTotal = object.optLong("param");
				}
				MyHandler.sendMessage(5, null, handler);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage message, JSONObject object) {
	}

	@Override
	public void onReceiveNotification(JSONObject object) {
	}
}
