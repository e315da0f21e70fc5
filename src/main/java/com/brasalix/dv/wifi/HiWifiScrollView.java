/*
 * Shows nearby Wi-Fi networks as rows in a scrolling column and drives the connection to whichever
 * row is tapped. Rows come from scan results, plus saved SSIDs that are not in range. A tap opens
 * a detail dialog, a password dialog, or starts connecting to an open network. Connecting first
 * calls G.dv.setWifiToSta on a worker thread, then joins the network on the handler thread.
 * runWifiConnect then polls the supplicant state every 60 ms and updates the row's status through
 * handVerifyDV. On success device info is saved and the activity finishes; on failure the host is
 * re-enabled and a toast is shown.
 */
package com.brasalix.dv.wifi;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiWifiManager;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.biz.Utility;
import com.brasalix.dv.dlg.Wifilinkfrag;
import com.brasalix.dv.dlg.Wifipasswdinputfrag;
import com.brasalix.dv.ui.Verifydvfrag;
import com.suncoamba.goaction.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built in code and added to a LinearLayout with id device_column, which the inflated
 * layout must contain inside this view.
 */
public class HiWifiScrollView extends ScrollView {
	private static final String TAG = "HiWifiScrollView";
	/**
	 * Sizes in dp, scaled by display density where used; for example, with density 2.0 a row is 55
	 * * 2 = 110 px tall.
	 */
	private static final int DEVICE_HEIGHT = 55;
	private static final int DEVICE_LEFT_MARGIN = 15;
	private static final int DEVICE_RIGHT_MARGIN = 20;
	/**
	 * Passed to TextView.setTextSize(float), which reads them as sp.
	 */
	private static final int DEVICE_TEXT_SIZE = 18;
	private static final int CHECK_TEXT_SIZE = 14;
	private static final int BREAK_LINE_LEFT = 30;
	private static final int BREAK_LINE_TOP = 5;
	private static final int BREAK_LINE_BOTTOM = 5;
	private static final int BREAK_LINE_RIGHT = 4;
	private static final int DEVICE_MARGIN = 1;
	/**
	 * CHECK_LINKING to CHECK_IDENTIFING are msg.what codes for handVerifyDV. CHECK_PWD_ID is a
	 * view id; it shares the value 1 with CHECK_POPUP_DLG, but the two are never compared.
	 */
	private static final int CHECK_POPUP_DLG = 1;
	private static final int CHECK_LINKING = 2;
	private static final int CHECK_GET_IP = 3;
	private static final int CHECK_VERIFY = 4;
	private static final int CHECK_IDENTIFING = 5;
	private static final int CHECK_PWD_ID = 1;

	/**
	 * Milliseconds between polls of runWifiConnect, so MAX_COUNT_TIMEOUT polls give roughly 250 *
	 * 60 = 15 s before giving up.
	 */
	private static final int CHECK_CONNECT_TIMES = 60;

	/**
	 * Number of polls since the last connection attempt; reset to zero in connectNetworkAfterSta.
	 */
	private int mCountTimeout = 0;

	/**
	 * SSID of the row last tapped; the connect thread, the poller, the dialogs and the forget
	 * handler all read it.
	 */
	private String mstrSSID = "";
	/**
	 * Name of the network the phone is joined to, refreshed before rows are built so the
	 * "connected" label is current.
	 */
	private String mstrConnectSSID = "";
	/**
	 * Password for the pending connection; null or empty makes the connect thread fall back to the
	 * stored device password.
	 */
	private String mstrPassWord = "";

	// encryption markers in ScanResult.capabilities
	private static final String ENCRY_WPA = "WPA-";
	/**
	 * "WPA2-" does not contain "WPA-" as a substring, so both markers are checked separately.
	 */
	private static final String ENCRY_WPA2 = "WPA2-";

	private LinearLayout layoutColumn;
	private Handler mHandler;
	private Context mContext;
	private DisplayMetrics mDispalyMetrix;
	private HiWifiManager mWifiManager;
	private boolean mBcheckDV = false;
	/**
	 * Row view last tapped; status updates and the password reply write into its CHECK_PWD_ID text
	 * view, so it must be set before they arrive.
	 */
	private View mVCurSelect;

	private Wifipasswdinputfrag mWifi_passwdInput;
	private Verifydvfrag mVerify_dv;
	private Wifilinkfrag mWifiLink;

	/**
	 * After MIN_COUNT_TIMEOUT polls, a DISCONNECTED or INACTIVE state ends the wait early;
	 * MAX_COUNT_TIMEOUT is the hard poll limit.
	 */
	private static final int MIN_COUNT_TIMEOUT = 100;
	private static final int MAX_COUNT_TIMEOUT = 250;
	private static final int ERROR_VALUE = 10;

	private Activity mActvitity;

	public HiWifiScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (mDispalyMetrix == null) {
			mDispalyMetrix = new DisplayMetrics();
		}
		// The metrics object is replaced by the resources' instance, which supplies the density
		// used for every pixel size below.
		mDispalyMetrix = context.getResources().getDisplayMetrics();
		Log.d(TAG, "mDispalyMetrix.density = " + mDispalyMetrix.density);
	}

	/**
	 * Lets the host disable its UI while a connection runs and re-enable it when the attempt
	 * fails.
	 */
	public interface OnSetActivity {
		public void setEnable(boolean bEnable);
	}

	private OnSetActivity mOnsetAct;

	/**
	 * Must be called before setListScanWifi or setScanWifi, which dereference mWifiManager.
	 * mHandler gets an empty message after each connect result, disconnect or forget.
	 */
	public void setHandler(Handler handler, HiWifiManager wifimanager) {
		mHandler = handler;
		mWifiManager = wifimanager;
	}

	/**
	 * Needed before any tap: dialogs are shown through its fragment manager, and it is finished
	 * after a successful connection.
	 */
	public void setActivity(Activity act) {
		mActvitity = act;
	}

	public void setActivity(OnSetActivity act) {
		mOnsetAct = act;
	}

	/**
	 * Appends rows without clearing, so calling it twice without clearList duplicates them; a null
	 * list adds nothing.
	 */
	public void setListScanWifi(List<ScanResult> listDevice) {
		if (listDevice == null) {
			return;
		}
		if (layoutColumn == null) {
			layoutColumn = (LinearLayout) findViewById(R.id.device_column);
		}

		mstrConnectSSID = mWifiManager.getConnectWifiName();

		for (int i = 0; i < listDevice.size(); i++) {
			// The joined network is hidden only when a device password is also stored for it.
			if (mstrConnectSSID != null
					&& mstrConnectSSID.equals(listDevice.get(i).SSID)
					&& mWifiManager.getDevicePassword(mstrConnectSSID) != null) {
				continue;
			}
			if (Utility.isCameraWifi(listDevice.get(i).SSID)) {
				continue;
			}

			addWifiDevice(listDevice.get(i));
			addBreakLine();
		}

		String ssid[] = mWifiManager.getAllSSID();
		if (ssid == null) {
			return;
		}
		for (int i = 0; i < ssid.length; i++) {
			// Saved SSIDs with no matching scan result, except those starting with "3516A", get a
			// greyed "not in range" row.
			if (mWifiManager.findScanResult(ssid[i]) < 0
					&& !ssid[i].startsWith("3516A")) {
				addNotRangeDevice(ssid[i]);
				addBreakLine();
			}
		}
	}

	/**
	 * Does nothing until a set method has looked up the column.
	 */
	public void clearList() {
		if (layoutColumn == null) {
			return;
		}
		layoutColumn.removeAllViews();
	}

	/**
	 * Adds one row; unlike setListScanWifi it does not hide the joined network when a password is
	 * stored.
	 */
	public void setScanWifi(ScanResult result) {
		if (layoutColumn == null) {
			layoutColumn = (LinearLayout) findViewById(R.id.device_column);
		}
		mstrConnectSSID = mWifiManager.getConnectWifiName();
		if (Utility.isCameraWifi(result.SSID)) {
			return;
		}

		addWifiDevice(result);
		addBreakLine();
	}

	/**
	 * 是否加密
	 */
	private boolean judgeEncryption(String strCapabilities) {
		// For example, "[WPA2-PSK-CCMP][ESS]" counts as encrypted, while "[ESS]" does not.
		if (strCapabilities.contains(ENCRY_WPA)
				|| strCapabilities.contains(ENCRY_WPA2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断之前是否保存过该密码
	 * 
	 * @param ssid
	 * @return true if a password is stored for the ssid
	 */
	private boolean judgeCheckPassword(String ssid) {
		// The SSID is the key in the default shared preferences; any stored string, even an empty
		// one, counts as saved.
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				ssid, null) != null) {
			return true;
		}
		return false;
	}

	private void addWifiDevice(ScanResult result) {
		// Scan results with an empty SSID (hidden networks) get no row.
		if (result.SSID.equals("")) {
			return;
		}

		// SSID内容主布局
		RelativeLayout.LayoutParams layoutSSIDMenu = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (DEVICE_HEIGHT
						* mDispalyMetrix.density));

		RelativeLayout relMainSSID = new RelativeLayout(getContext());
		relMainSSID.setLayoutParams(layoutSSIDMenu);
		relMainSSID.setBackgroundResource(R.drawable.selector_wifi_list);
		relMainSSID.setPadding((int) (DEVICE_LEFT_MARGIN * mDispalyMetrix.density),
				0, (int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density), 0);

		// 布局参数
		RelativeLayout.LayoutParams layText = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layText.setMargins(
				(int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density),
				(int) (DEVICE_MARGIN * 5 * mDispalyMetrix.density), 0, 0);

		// SSID
		TextView tvSSID = new TextView(getContext());
		tvSSID.setTextColor(getResources()
				.getColor(R.color.dialog_item_text));
		tvSSID.setLayoutParams(layText);
		tvSSID.setTextSize(DEVICE_TEXT_SIZE);
		tvSSID.setText(result.SSID);
		relMainSSID.addView(tvSSID);

		RelativeLayout.LayoutParams layCheckPassword = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layCheckPassword.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layCheckPassword.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layCheckPassword.setMargins(
				(int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density), 0, 0,
				(int) (DEVICE_MARGIN * 5 * mDispalyMetrix.density));

		// 内容显示 验证密码，输入密码，正在连接，已连接，正在获取IP，正在验证密码，验证OK
		TextView tvCheck = new TextView(getContext());
		tvCheck.setLayoutParams(layCheckPassword);
		tvCheck.setTextColor(getResources()
				.getColor(R.color.gray_text));
		tvCheck.setTextSize(CHECK_TEXT_SIZE);
		// A saved network reads "connected" if it is the joined one, otherwise "password
		// verified". Unsaved networks show their security type instead.
		if (judgeCheckPassword(result.SSID)) {
			if (mstrConnectSSID != null && mstrConnectSSID.equals(result.SSID)) {
				tvCheck.setText(R.string.verify_connected_device);
			} else {
				tvCheck.setText(R.string.verify_password_yes);
			}
		} else {
			String strPassword = "";

			// For capabilities containing both markers the label becomes "WPA/WPA2": each marker
			// is used without its trailing dash.
			if (result.capabilities.contains(ENCRY_WPA)) {
				strPassword = ENCRY_WPA.substring(0,
						ENCRY_WPA.length() - 1);
				if (result.capabilities.contains(ENCRY_WPA2)) {
					strPassword += "/"
							+ ENCRY_WPA2.substring(0,
									ENCRY_WPA2.length() - 1);
				}
			} else if (result.capabilities.contains(ENCRY_WPA2)) {
				strPassword = ENCRY_WPA2.substring(0,
						ENCRY_WPA2.length() - 1);
			}

			// Open networks get an empty status line instead of a formatted "needs password" text.
			if (strPassword.equals("")) {
				tvCheck.setText(strPassword);
			} else {
				tvCheck.setText(String.format(
						mContext.getString(R.string.verify_password_no),
						strPassword));
			}
		}
		// Status views in different rows share this id; lookups stay per row because findViewById
		// is called on the row.
		tvCheck.setId(CHECK_PWD_ID);

		relMainSSID.addView(tvCheck);

		// 加入信号强度图片
		RelativeLayout.LayoutParams layImage = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layImage.addRule(RelativeLayout.CENTER_VERTICAL);

		ImageView ivSingnal = new ImageView(getContext());
		ivSingnal.setLayoutParams(layImage);
		// The lock tag is read back in onClick to decide between connecting directly and asking
		// for a password.
		if (!judgeEncryption(result.capabilities)) {
			ivSingnal.setImageResource(R.drawable.wifi_unlock_level);
			relMainSSID.setTag(R.string.wifi_lock, false);
		} else {
			ivSingnal.setImageResource(R.drawable.wifi_lock_level);
			relMainSSID.setTag(R.string.wifi_lock, true);
		}

		int nSingnal = 0;
		// ScanResult.level is negative dBm, so negating it gives a positive strength; for example,
		// -70 becomes 70 for both the drawable level and getSingnalLevel.
		nSingnal = -result.level;
		ivSingnal.setImageLevel(nSingnal);

		// setTag with a key needs an application resource id, so string resource ids are used as
		// keys.
		relMainSSID.setTag(R.string.wifi_singnal, nSingnal);
		relMainSSID.addView(ivSingnal);
		relMainSSID.setTag(R.string.wifi_name, result.SSID);

		relMainSSID.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WifiInfo wifiInfo;
				ArrayList<String> listKey = new ArrayList<String>();
				ArrayList<String> listValue = new ArrayList<String>();
				boolean bConnectInfo = true;
				mstrSSID = (String) v.getTag(R.string.wifi_name);
				// A saved SSID opens the detail dialog. An unsaved open network connects at once,
				// and an unsaved locked one asks for a password.
				if (judgeCheckPassword(mstrSSID)) {
					wifiInfo = mWifiManager.getConnectWifiInfo();
					Log.d(TAG, "wifiInfo.toString():" + wifiInfo.toString());
					// For the joined network, the detail dialog shows link speed, IP and BSSID,
					// and bConnectInfo is false.
					if (mstrSSID.equals(mWifiManager.getConnectWifiName())) // 如果已连接
					{
						getConnectKeyAndCodeList(v, wifiInfo, listKey,
								listValue);
						bConnectInfo = false;
					} else // 已输入密码
					{
						getCheckKeyAndCodelist(v, listKey, listValue);
					}
					mWifiLink = Wifilinkfrag.newInstance(listKey, listValue,
							bConnectInfo, false, mstrSSID);
					mWifiLink.setHanlder(handler);
					mWifiLink.show(mActvitity.getFragmentManager(), null);
				} else {
					if (!((Boolean) v.getTag(R.string.wifi_lock))) // 如果没有加密
					{
						// A null password makes connectDevice look up a stored device password,
						// and use "" if none is stored.
						mstrPassWord = null;
						((TextView) v.findViewById(CHECK_PWD_ID))
								.setText(R.string.linking);
						connectDevice();
					} else {
						mWifi_passwdInput = Wifipasswdinputfrag
								.newInstance(mstrSSID);
						mWifi_passwdInput.setHandler(handler);
						mWifi_passwdInput.show(mActvitity.getFragmentManager(),
								null);
					}
				}

				// Recorded on every path so later handler messages update this row.
				mVCurSelect = v;
			}

		});

		layoutColumn.addView(relMainSSID);
	}

	/**
	 * Builds a row for a saved SSID with no scan result: no selector background and no signal
	 * icon. Tapping it shows only its state.
	 */
	private void addNotRangeDevice(String ssid) {
		// SSID内容主布局
		RelativeLayout.LayoutParams layoutSSIDMenu = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (DEVICE_HEIGHT
						* mDispalyMetrix.density));
		RelativeLayout relMainSSID = new RelativeLayout(getContext());
		relMainSSID.setLayoutParams(layoutSSIDMenu);
		relMainSSID.setPadding((int) (DEVICE_LEFT_MARGIN * mDispalyMetrix.density),
				0, (int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density), 0);

		// 布局参数
		RelativeLayout.LayoutParams layText = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layText.setMargins(
				(int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density),
				(int) (DEVICE_MARGIN * 5 * mDispalyMetrix.density), 0, 0);

		// SSID
		TextView tvSSID = new TextView(getContext());
		tvSSID.setTextColor(getResources()
				.getColor(R.color.dialog_item_text));
		tvSSID.setLayoutParams(layText);
		tvSSID.setTextSize(DEVICE_TEXT_SIZE);
		tvSSID.setText(ssid);
		relMainSSID.addView(tvSSID);

		RelativeLayout.LayoutParams layCheckPassword = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layCheckPassword.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layCheckPassword.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layCheckPassword.setMargins(
				(int) (DEVICE_RIGHT_MARGIN * mDispalyMetrix.density), 0, 0,
				(int) (DEVICE_MARGIN * 5 * mDispalyMetrix.density));

		// 内容显示 验证密码，输入密码，正在连接，已连接，正在获取IP，正在验证密码，验证OK
		TextView tvCheck = new TextView(getContext());
		tvCheck.setLayoutParams(layCheckPassword);
		tvCheck.setTextColor(getResources()
				.getColor(R.color.gray_text));
		tvCheck.setTextSize(CHECK_TEXT_SIZE);
		tvCheck.setText(R.string.verify_not_range);
		relMainSSID.addView(tvCheck);
		tvCheck.setId(CHECK_PWD_ID);

		relMainSSID.setTag(R.string.wifi_name, ssid);
		relMainSSID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mstrSSID = (String) v.getTag(R.string.wifi_name);
				ArrayList<String> listKey = new ArrayList<String>();
				ArrayList<String> listValue = new ArrayList<String>();
				getNotRangeKeyAndCodeList(listKey, listValue);
				mWifiLink = Wifilinkfrag.newInstance(listKey, listValue, false,
						true, mstrSSID);
				mWifiLink.setHanlder(handler);
				mWifiLink.show(mActvitity.getFragmentManager(), null);
			}
		});

		layoutColumn.addView(relMainSSID);
	}

	/**
	 * Maps the positive strength to a label; for example, 70 is above 60, so level 4. Values above
	 * 100 add no value, which leaves listValue one entry shorter than listKey.
	 */
	private void getSingnalLevel(ArrayList<String> listValue, int nSingnal) {
		if (nSingnal > 100) {

		} else if (nSingnal > 85) {
			listValue.add(mContext
					.getString(R.string.wifi_connect_singnal_level5));
		} else if (nSingnal > 60) {
			listValue.add(mContext
					.getString(R.string.wifi_connect_singnal_level4));
		} else if (nSingnal > 40) {
			listValue.add(mContext
					.getString(R.string.wifi_connect_singnal_level3));
		} else if (nSingnal > 25) {
			listValue.add(mContext
					.getString(R.string.wifi_connect_singnal_level2));
		} else {
			listValue.add(mContext
					.getString(R.string.wifi_connect_singnal_level1));
		}
	}

	/**
	 * 获取已验证的key和value
	 * 
	 * @param v
	 * @param listKey
	 *            存放key list
	 * @param listValue
	 *            存放value list
	 */
	private void getCheckKeyAndCodelist(View v, ArrayList<String> listKey,
			ArrayList<String> listValue) {
		listKey.add(mContext.getString(R.string.wifi_connect_state));
		listValue.add(mContext.getString(R.string.verify_password_yes));

		// Reads the strength stored on the row by addWifiDevice; rows from addNotRangeDevice have
		// no such tag.
		int nSingnal = (Integer) v.getTag(R.string.wifi_singnal);
		listKey.add(mContext.getString(R.string.wifi_connect_singnal));
		getSingnalLevel(listValue, nSingnal);
	}

	private void getNotRangeKeyAndCodeList(ArrayList<String> listKey,
			ArrayList<String> listValue) {
		listKey.add(mActvitity.getString(R.string.wifi_connect_state));
		listValue.add(mActvitity.getString(R.string.verify_not_range));
	}

	/**
	 * 获取已连接上wifi内容
	 * 
	 * @param v
	 * @param wifiInfo
	 * @param listKey
	 *            存放key list
	 * @param listValue
	 *            存放value list
	 */
	private void getConnectKeyAndCodeList(View v, WifiInfo wifiInfo,
			ArrayList<String> listKey, ArrayList<String> listValue) {
		// Five key/value pairs are added in step, so index i in listKey matches index i in
		// listValue.
		listKey.add(mContext.getString(R.string.wifi_connect_state));
		listValue.add(mContext.getString(R.string.verify_connected_device));
		listKey.add(mContext.getString(R.string.wifi_connect_speed));
		listValue.add(wifiInfo.getLinkSpeed() + "Mbps");

		int nSingnal = (Integer) v.getTag(R.string.wifi_singnal);
		listKey.add(mContext.getString(R.string.wifi_connect_singnal));
		getSingnalLevel(listValue, nSingnal);

		listKey.add(mContext.getString(R.string.wifi_connect_ip));
		listValue.add(getIPFromInt(wifiInfo.getIpAddress()));

		listKey.add(mContext.getString(R.string.wifi_connect_mac));
		listValue.add(wifiInfo.getBSSID());
	}

	/**
	 * WifiInfo stores the IPv4 address low byte first; for example, 0x0100A8C0 splits into C0, A8,
	 * 00, 01 and prints as 192.168.0.1.
	 */
	private String getIPFromInt(int nIP) {
		String ret;
		int ip1 = nIP & 0xFF;
		int ip2 = (nIP & 0xFF00) >> 8;
		int ip3 = (nIP & 0xFF0000) >> 16;
		int ip4 = (nIP & 0xFF000000) >> 24;
		byte[] ip = { (byte) ip1, (byte) ip2, (byte) ip3, (byte) ip4 };
		InetAddress Address;
		try {
			Address = Inet4Address.getByAddress(ip);
			ret = Address.getHostAddress();
		} catch (Exception e) {
			// getByAddress only throws for a wrong array length, so with four bytes this fallback
			// is not expected.
			ret = "0.0.0.0";
		}
		return ret;
	}

	private void addBreakLine() {
		LinearLayout.LayoutParams layBreakLine = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DEVICE_MARGIN);
		ImageView ivBreakLine = new ImageView(getContext());
		layBreakLine.setMargins((int) (BREAK_LINE_LEFT * mDispalyMetrix.density), 0,
				(int) (BREAK_LINE_RIGHT * mDispalyMetrix.density), 0);
		ivBreakLine.setLayoutParams(layBreakLine);
		ivBreakLine.setBackgroundColor(getResources()
				.getColor(R.color.dialog_item_divider));
		layoutColumn.addView(ivBreakLine);
	}

	/**
	 * Disables the host first; it is re-enabled only on a failure path, because success finishes
	 * the activity.
	 */
	private void connectDevice() {
		if (mOnsetAct != null) {
			mOnsetAct.setEnable(false);
		}

		// The camera is told to join the chosen network first; the phone drops its own link to
		// the camera only after that call has returned.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				int ret = 0;
				// An explicit password from the dialog takes priority over the stored device
				// password.
				if (mstrPassWord == null || mstrPassWord.equals("")) {
					mstrPassWord = mWifiManager
							.getDevicePassword(mstrSSID);
				}
				if (mstrPassWord == null) {
					mstrPassWord = "";
				}
				
				Log.d(TAG, "setWifiToSta start");
				// Blocking call made off the UI thread; its result is only logged, and the
				// phone-side connect always follows.
				ret = G.dv.setWifiToSta(mstrSSID, mstrPassWord);
				Log.d(TAG, "setWifiToSta ret:" + ret);
				// Moves back to the thread that created handler, so Wi-Fi calls and view updates
				// run there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						connectNetworkAfterSta();
					}
				});
			}
		});

		thread.start();
	}

	private void connectNetworkAfterSta() {
		// Drops the current link before joining the target network.
		mWifiManager.disconnectWifi();
		// SSID and password are wrapped in double quotes, the form WifiConfiguration uses for text
		// SSIDs and pre-shared keys.
		mNetID = mWifiManager.connectNetwork("\"" + mstrSSID + "\"",
				"\"" + mstrPassWord + "\"");
		// A negative network id means the join failed, so the host is re-enabled and notified, and
		// no polling starts.
		if (mNetID < 0) {
			Log.d(TAG, "mNetID = " + mNetID);
			if (mOnsetAct != null) {
				mOnsetAct.setEnable(true);
			}

			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage());
			}
			return;
		}

		Log.d(TAG, "connectDevice:" + mstrSSID);
		mCountTimeout = 0;
		// Starts the poll; runWifiConnect compares the joined network id against mNetID.
		handler.postDelayed(runWifiConnect, CHECK_CONNECT_TIMES);
	}

	private int mNetID;

	/**
	 * Receives replies from the dialogs this view opens.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WifiInfo wifiInfoTmp;

			switch (msg.what) {
			// What 1 disconnects the current network, if any, and notifies the host.
			case 1: // disconnect the current wifi
				wifiInfoTmp = mWifiManager.getConnectWifiInfo();
				if (wifiInfoTmp != null) {
					mWifiManager.disconnectCurWifi(wifiInfoTmp.getNetworkId());
				}
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage());
				}
				break;
			// What 2 carries the entered password in obj; arg1 == 2 starts a connection on the
			// selected row.
			case 2: // password entered: connect (arg1 == 2) or switch the device back to AP
				mstrPassWord = (String) msg.obj;
				Log.d(TAG, "msg.arg1:" + msg.arg1);
				if (msg.arg1 == 2) {
					((TextView) mVCurSelect.findViewById(CHECK_PWD_ID))
							.setText(R.string.linking);
					connectDevice();
				} else {
					// Any other arg1 switches the device back to AP mode and resets its IP on a
					// worker thread, then drops the phone's Wi-Fi link.
					new Thread(new Runnable() {
						public void run() {
							Log.d(TAG, "case WIFI_DISCONNECT setWifiToAp");
							int ret = G.dv.setWifiToAp();
							G.dv
									.setIP(G.DEFAULTE_IP);

							Log.d(TAG, "setWifiToAp ret:" + ret);
							mWifiManager.disconnectWifi();

							if (mHandler != null) {
								mHandler.sendMessage(mHandler
										.obtainMessage());
							}
						}
					}).start();
				}

				break;
			// What 3 removes the saved device entry named in obj and clears the configuration for
			// mstrSSID.
			case 3: // forget the device
				mWifiManager
						.removeDeviceInfo((String) msg.obj);
				mWifiManager.clearConfigure(mstrSSID);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage());
				}
				break;
			// What 4 forces one last poll: unless the next check finds the network connected, it
			// fails at once.
			case 4:
				mCountTimeout = MAX_COUNT_TIMEOUT;
				handler.postDelayed(runWifiConnect, CHECK_CONNECT_TIMES);

				break;
			}
		}
	};

	/**
	 * Each run checks one supplicant state, updates the row, then either finishes or reposts
	 * itself after CHECK_CONNECT_TIMES ms.
	 */
	Runnable runWifiConnect = new Runnable() {

		@Override
		public void run() {
			Message msg;
			WifiInfo wifiInfo = mWifiManager.getConnectWifiInfo();
			// With no connection info the poll stops without reposting, so neither success nor
			// timeout is reported.
			if (wifiInfo == null) {
				return;
			}

			msg = handVerifyDV.obtainMessage();
			boolean bConnect = false;
			SupplicantState supplican = wifiInfo.getSupplicantState();
			// Logs only changes of state, not every poll.
			if (mLastSupplican == null || !mLastSupplican.equals(supplican)) {
				Log.d(TAG, "supplican:" + supplican);
				mLastSupplican = supplican;
			}
			switch (supplican) {
			case DISCONNECTED:
				// After 100 polls (about 6 s), a disconnect jumps the counter to 250; the
				// increment below then reaches 251 and reports failure.
				if (mCountTimeout >= MIN_COUNT_TIMEOUT) {
					mCountTimeout = MAX_COUNT_TIMEOUT;
				}
				break;
			case INACTIVE:
				if (mCountTimeout >= MIN_COUNT_TIMEOUT) {
					mCountTimeout = MAX_COUNT_TIMEOUT;
				}
				break;
			case COMPLETED:
				bConnect = true;
				break;
			// AUTHENTICATING shows "getting IP", SCANNING shows "linking", and FOUR_WAY_HANDSHAKE
			// shows "identifying" on the selected row.
			case AUTHENTICATING:
				msg.what = CHECK_GET_IP;
				msg.obj = mVCurSelect;
				handVerifyDV.sendMessage(msg);
				break;
			case SCANNING:
				msg.what = CHECK_LINKING;
				msg.obj = mVCurSelect;
				handVerifyDV.sendMessage(msg);
				break;
			case FOUR_WAY_HANDSHAKE:
				msg.what = CHECK_IDENTIFING;
				msg.obj = mVCurSelect;
				handVerifyDV.sendMessage(msg);
				break;
			default:
				break;
			}

			// Success needs all three conditions: the network id from connectNetwork, state
			// COMPLETED, and a non-zero IP.
			if (wifiInfo.getNetworkId() == mNetID && bConnect // connected
					&& wifiInfo.getIpAddress() != 0)// get ip success
			{
				Thread thread = new Thread() {
					public void run() {
						if (mWifiManager
								.getDevicePassword(mstrSSID) != null) {
							mBcheckDV = true;
							mWifiManager.saveDeviceInfo(mstrSSID,
									mstrPassWord);
						} else {
							mBcheckDV = true;
							mWifiManager.saveDeviceInfo(mstrSSID,
									mstrPassWord);

						}
					}
				};

				thread.start();
				try {
					// The save runs on its own thread, but join blocks this one until it is done,
					// so mBcheckDV is set before it is read below.
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage());
				}
				if (!mBcheckDV) {
					if (mOnsetAct != null) {
						mOnsetAct.setEnable(true);
					}
					ToastManager.displayToast(mContext,
							R.string.wifi_connect_failed);
				} else {
					// On success the host activity is closed instead of re-enabled.
					mActvitity.finish();
				}
			} else {
				// Each failed poll counts once; for example, the 250th poll (about 15 s) fires the
				// timeout, re-enables the host and shows a toast.
				mCountTimeout++;
				if (mCountTimeout >= MAX_COUNT_TIMEOUT) {
					if (mOnsetAct != null) {
						mOnsetAct.setEnable(true);
					}
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage());
					}
					ToastManager.displayToast(mContext,
							R.string.wifi_connect_failed);
					return;
				}
				handler.postDelayed(this, CHECK_CONNECT_TIMES);
			}
		}
	};
	private SupplicantState mLastSupplican = null;

	/**
	 * Sets the status line of the row passed in msg.obj; CHECK_POPUP_DLG needs no view and opens
	 * the verify dialog for mstrSSID.
	 */
	private Handler handVerifyDV = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_LINKING:
				((TextView) ((View) msg.obj).findViewById(CHECK_PWD_ID))
						.setText(R.string.linking);
				break;
			case CHECK_GET_IP:
				((TextView) ((View) msg.obj).findViewById(CHECK_PWD_ID))
						.setText(R.string.verify_get_ip);
				break;
			case CHECK_IDENTIFING:
				((TextView) ((View) msg.obj).findViewById(CHECK_PWD_ID))
						.setText(R.string.verify_identifing);
				break;
			case CHECK_POPUP_DLG:
				mVerify_dv = Verifydvfrag.newInstance(mstrSSID);
				// The verify dialog replies through handler, so its messages reach the cases
				// above.
				mVerify_dv.setHandler(handler);
				mVerify_dv.show(mActvitity.getFragmentManager(), null);
				break;
			case CHECK_VERIFY:
				((TextView) ((View) msg.obj).findViewById(CHECK_PWD_ID))
						.setText(R.string.verify_checking);
				break;
			}
		}
	};
}
