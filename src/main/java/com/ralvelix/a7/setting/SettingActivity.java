/*
 * Builds the camera settings list from one "all current settings" reply and lets the user change
 * entries. The reply's single-key objects are reordered into a fixed layout with localized section
 * headers, then handed to the handler, which swaps them into the list the adapter shows. Clicking
 * an option row asks the camera for its choices; the choices open DialogActivity, its result is
 * sent as a set command, and the camera's confirmation writes the new value into the clicked row.
 * title, indexItem and indexDialog carry the clicked row across these asynchronous steps, so they
 * always describe the row clicked last.
 */
package com.ralvelix.a7.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralvelix.a7.PreviewActivity;
import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.MyGetDate;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.welrira.CameraApplication;
import com.welrira.DialogActivity;
import com.welrira.adapter.SettingListAdapter;
import com.welrira.entity.SettingEntity;
import com.suncoamba.goaction.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置页面
 * 
 * 
 */
public class SettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, CameraMessageCallback {
	private SettingActivity mContext;
	private AmbaCommandHelper mCommandHelper;
	private List<SettingEntity> listSetting;
	private BaseAdapter adapter;
	private ListView listview;
	private LayoutInflater mInflater;
	/**
	 * Holds the last option returned by DialogActivity; it is static and is reset to empty each
	 * time the screen is set up.
	 */
	public static String result;
	/**
	 * indexDialog is the chosen option's position in dialogList, and indexItem is the clicked
	 * row's position in listSetting.
	 */
	private int indexDialog, indexItem;
	/**
	 * Holds the options for the clicked setting; each command 9 reply refills it, and it is passed
	 * to DialogActivity.
	 */
	private List<String> dialogList;
	/**
	 * Holds the time sent by the last clock sync, which is written into the row when the camera
	 * confirms.
	 */
	private String newCameraClock;
	// 显示固定数据和布局
	private List<String> listSetKey = new ArrayList<String>();
	// 保存当前点击的设置选项名和其当前数值
	private String title = "", currentName = "";
	private boolean isSize;
	/**
	 * Comes from the last all-settings reply and stays null if that reply had no wifi_password.
	 */
	private String wifiPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		CameraApplication.getInstance().addActivity(this);
		initialize();
	}

	private void initialize() {
		this.mContext = this;
		mInflater = LayoutInflater.from(this);
		initBg();
		initTitle();
		initSetup();
		initListview();
	}

	private void initTitle() {
		initializeTitle(R.string.setting, 0);
	}

	private void initSetup() {
		this.isSize = false;
		result = "";
		listSetting = new ArrayList<SettingEntity>();
		dialogList = new ArrayList<String>();
		// The loading view stays up until the handler's case 3 fills the list.
		showLoadingUtil();
		mCommandHelper = new AmbaCommandHelper(this);
		mCommandHelper.sendGetAllCurrentSetting();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:// 收到所有设置选项消息后更新
				listSetting.clear();
				// The contents are replaced rather than the reference, because the adapter was
				// built on this list.
				listSetting.addAll((List<SettingEntity>) msg.obj);
				adapter.notifyDataSetChanged();
				hideLoadingUtil();
				break;
			case 9:// 收到当前设置选项列表消息后更新
				if (title.equals("video_resolution")
						|| title.equals("photo_size")) {
					isSize = true;
				}
				// Only one option dialog is open at a time; a second options reply while it is
				// open is dropped.
				if (DialogActivity._instance != null) {
					return;
				}
				Intent intent = new Intent(mContext, DialogActivity.class);
				intent.putExtra(AppConstant.OPTION_NAME_KEY, title);
				intent.putExtra(AppConstant.OPTION_CURRENT_KEY, currentName);
				intent.putExtra(AppConstant.SET_OPTION_KEY,
						(Serializable) dialogList);
				// Request code 1; the answer comes back through onActivityResult.
				startActivityForResult(intent, 1);
				break;
			case 2:
				// Uses the row and choice saved from the last click and dialog result; indexDialog
				// must be a valid position in dialogList, as set in onActivityResult.
				SettingEntity entity = listSetting.get(indexItem);
				if(title.equals("camera_clock")){
					entity.setResult(newCameraClock);
				}else{
					entity.setResult(dialogList.get(indexDialog));
				}
				// Removing and then adding at the same index keeps the row in its position.
				listSetting.remove(indexItem);
				listSetting.add(indexItem, entity);
				adapter.notifyDataSetChanged();
				// 控制设置成功后再关闭后台传向前端的DialogActvity
				if (DialogActivity._instance != null) {
					DialogActivity._instance.finish();
				}
				ToastManager.showText(mContext, MyResources.getString(mContext,
						R.string.setting_ok));
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the loading view in case the activity closes before the settings reply arrives.
		hideLoadingUtil();
	}

	private void initListview() {
		listview = (ListView) findViewById(R.id.setting_list);
		adapter = newAdapter(listSetting);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	/** The rows' adapter; the A12 screen, built on this one, binds them with its own. */
	protected BaseAdapter newAdapter(List<SettingEntity> list) {
		return new SettingListAdapter(list, mContext);
	}

	/** The screen that renames the camera's Wi-Fi, which differs per firmware. */
	protected Class<?> wifiSettingScreen() {
		return WifiSettingActivity.class;
	}

	@Override
	public void onReceiveMessage(CameraMessage m, JSONObject obj) {
		if (obj != null) {
			switch (m.getCommand()) {
			// 设置选项成功回复
			case 2:
				MyHandler.sendMessage(2, null, handler);
				break;
			// 获取所有设置选项回复
			case 3:
				try {
					JSONArray array = obj.optJSONArray("param");
					if (array != null) {
						List<SettingEntity> tempList = new ArrayList<SettingEntity>();
						List<String> currentListSetKey = new ArrayList<String>();
						listSetKey.clear();
						// built here and handed to the main thread, which owns the list the ListView shows
						List<SettingEntity> listSetting = new ArrayList<SettingEntity>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject objJson = array.optJSONObject(i);
							// Each entry is an object with one key, so its first key is the
							// setting name.
							String keyStr = objJson.keys().next().toString();
							String valueStr = objJson.optString(objJson.keys()
									.next().toString());
							currentListSetKey.add(keyStr);
							if(keyStr.equals("wifi_password")){
								wifiPwd = valueStr;
							}
							if (keyStr.equals("sw_version")) {
								try {
									// Keeps the text between the first and second underscores, so
									// "A7_1.2.3_build" becomes "1.2.3". With no second underscore
									// the second substring throws, and the value keeps everything
									// after the first underscore.
									valueStr = valueStr.substring(valueStr
											.indexOf("_") + 1);
									valueStr = valueStr.substring(0,
											valueStr.indexOf("_"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(keyStr.equals("sdcard_need_format")){
								// The format row shows no value; clicking it opens the SD card
								// screen.
								valueStr = "";
							}
							SettingEntity entity = new SettingEntity();
							entity.setName(keyStr);
							entity.setResult(valueStr);
							tempList.add(entity);
						}
						// 初始化固定项
						// 视频
						listSetKey.add(MyResources.getString(mContext,
								R.string.setting_tab_video));
						listSetKey.add("video_quality");
						listSetKey.add("video_stamp");
						listSetKey.add("video_resolution");
						// 照片
						listSetKey.add(MyResources.getString(mContext,
								R.string.setting_tab_photo));
						listSetKey.add("photo_size");
						listSetKey.add("photo_stamp");
						// 相机
						listSetKey.add(MyResources.getString(mContext,
								R.string.setting_tab_camera));
						listSetKey.add("buzzer_volume");
						listSetKey.add("wifi_ssid");
						listSetKey.add("led_mode");
						listSetKey.add("camera_clock");
						
						// 设备
						listSetKey.add(MyResources.getString(mContext,
								R.string.setting_tab_device));
						listSetKey.add("hw_version");
						listSetKey.add("serial_number");
						listSetKey.add("sw_version");
						listSetKey.add("sdcard_need_format");
						
						for (int i = 0; i < listSetKey.size(); i++) {
							String data = listSetKey.get(i);
							if (data.equals(MyResources.getString(mContext,
									R.string.setting_tab_video))
									|| data.equals(MyResources.getString(
											mContext, R.string.setting_tab_photo))
									|| data.equals(MyResources.getString(
											mContext, R.string.setting_tab_camera))
									|| data.equals(MyResources.getString(
											mContext, R.string.setting_tab_device))) {
								listSetting.add(new SettingEntity(data, ""));
							} else {
								// Rows follow the listSetKey order, not the reply order.
								int index = currentListSetKey.indexOf(data);
								// 若后台返回的选项列表有所需要的目标对象则添加，没有则直接跳过，防崩溃
								if(index >= 0){
									listSetting.add(tempList.get(index));
								}
							}
						}
						// 插入后台提供的固定项
						if (!currentListSetKey.contains("sdcard_need_format")) {
							listSetting.add(new SettingEntity("sdcard_need_format", ""));
						}
						// 插入本地固定项
						listSetting.add(new SettingEntity(MyResources.getString(
								mContext, R.string.base_color), ""));
						// The local list is posted instead of the field, so the field changes only
						// on the handler's thread.
						MyHandler.sendMessage(3, listSetting, handler);
					}
				} catch (NumberFormatException e2) {
					e2.printStackTrace();
				}
				break;
			case 9:
				try {
					JSONArray array = obj.optJSONArray("options");
					if (array != null) {
						dialogList.clear();
						for (int i = 0; i < array.length(); i++) {
							String json = array.opt(i).toString();
							// Options containing "240P" or "480 120P" are left out of the dialog.
							if(json.contains("240P") || json.contains("480 120P")){// 移除此类分辨率
							} else {
								dialogList.add(json);
							}
						}
					}
					// The message is sent even when the reply has no options array; the dialog
					// then shows the previous options.
					MyHandler.sendMessage(9, dialogList, handler);
				} catch (NumberFormatException e2) {
					e2.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage m, JSONObject obj) {
	}

	@Override
	public void onReceiveNotification(JSONObject obj) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		indexItem = position;
		// These values are saved for the reply handlers and onActivityResult.
		title = listSetting.get(indexItem).getName();
		currentName = listSetting.get(indexItem).getResult();
		// Section header rows do nothing when clicked.
		if (!title.equals(MyResources.getString(mContext, R.string.setting_tab_video))
				&& !title.equals(MyResources.getString(mContext, R.string.setting_tab_photo))
				&& !title.equals(MyResources.getString(mContext, R.string.setting_tab_camera))
				&& !title.equals(MyResources.getString(mContext, R.string.setting_tab_device))) {
			if (title.equals("wifi_ssid")) {
				Intent intent = new Intent(mContext, wifiSettingScreen());
				intent.putExtra(AppConstant.WIFI_NAME_KEY,listSetting.get(indexItem).getResult());
				intent.putExtra(AppConstant.WIFI_PWD_KEY, wifiPwd);
				startActivity(intent);
		}else if(title.equals("camera_clock")){//点击同步
				showLockDialog();
			}else if (title.equals("hw_version")||title.equals("serial_number")) {
			}else if (title.equals("sw_version")) {//介绍
				ToastManager.showText(mContext, MyResources.getString(mContext, R.string.setting_vision_hint));
			}else if(title.equals("sdcard_need_format")){
				startActivity(SdCardSettingActivity.class);
			}else if(title.equals(MyResources.getString(mContext, R.string.base_color))){
				Intent intent = new Intent(mContext, DialogActivity.class);
				intent.putExtra(AppConstant.OPTION_COLOR_KEY, true);
				intent.putExtra(AppConstant.OPTION_NAME_KEY, title);
				startActivity(intent);
			}else {
				// The reply is command 9, which fills dialogList and opens the option dialog.
				mCommandHelper.sendGetSingleSettingOptions(title);
			}
		}
	}
	private void showLockDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.setting_camera_hint)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击按钮动作
						 newCameraClock=MyGetDate.getdate();
						 // The confirmation comes back as command 2, which writes newCameraClock
						 // into the row.
						 mContext.mCommandHelper.sendSetSetting("camera_clock",newCameraClock);
					}
				})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code sends nothing.
		if (resultCode == AppConstant.SELECT_OPTION_CODE) {
			result = data.getStringExtra(AppConstant.OPTION_KEY);
			if (refused(title, result)) {
				return;
			}
			// This is -1 if the returned text is not one of the listed options.
			indexDialog = dialogList.indexOf(result);
			mContext.mCommandHelper.sendSetSetting(title, result);
		}
	}

	/** Whether this choice breaks the firmware's time-lapse rule; if so, the toast says why. */
	protected boolean refused(String title, String result) {
		// A choice is refused only for video_resolution while PreviewActivity.modeType is 2 and
		// the choice contains neither "30P" nor "60P": "1080 120P" is refused and "1080 30P"
		// passes.
		if (title.equals("video_resolution") && PreviewActivity.modeType == 2
				&& ((PreviewActivity.modeType == 2
				&& !result.contains("30P") && !result.contains("60P")))) {
			ToastManager.showText(mContext, MyResources.getString(mContext, R.string.timelapse_limit2));
			return true;
		}
		return false;
	}
}
