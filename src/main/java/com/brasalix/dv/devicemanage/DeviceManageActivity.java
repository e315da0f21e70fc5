/*
 * Lists nearby camera Wi-Fi access points in a grid, connects the phone to the one the user taps
 * and opens MainActivity once that link is up. onStart registers ScanResultReceiver and starts a
 * scan loop through handler, and each scan broadcast refreshes wifiScanList and rebuilds
 * DeviceAdapter's data. A tap goes one of four ways: straight to MainActivity if already
 * connected, connect with a stored password, ask for one through Wifipasswdinputfrag, or connect
 * with an empty key on an open network. A connect attempt runs on a background thread, registers
 * NetworkStateReceiver and arms a 13-second timeout. Success, an authentication error or the
 * timeout then clears bConnecting and closes the wait dialog.
 */
package com.brasalix.dv.devicemanage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiDefine;
import com.brasalix.dv.biz.HiWifiManager;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.biz.Utility;
import com.brasalix.dv.dlg.Wifipasswdinputfrag;
import com.brasalix.dv.filebrowser.PriviewImageActvity;
import com.brasalix.dv.live.MainActivity;
import com.brasalix.dv.setting.PhonePreferActivity;
import com.brasalix.dv.ui.CustomDialog_Progress;
import com.suncoamba.goaction.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String TAG = "DeviceManageActivity";

	/**
	 * Each time this message is handled it scans and reposts itself 2000 ms later, so scanning
	 * runs until onPause or a double back press removes all handler messages.
	 */
	public static final int MSG_SCAN_WIFI = 5000;
	/**
	 * Posted 13000 ms after each connect attempt; when it arrives after bConnecting was already
	 * cleared, it does nothing.
	 */
	public static final int MSG_CONNECT_TIMEOUT = 5001;
	/**
	 * Posted by DeviceAdapter.loadData when waitforToConnectSSID shows up in a scan; handled by
	 * connectAP.
	 */
	public static final int MSG_CONNECT_AP = 5002;

	private Context mContext;
	private HiWifiManager mHiWifiManager;
	private CustomDialog_Progress mProgressdlg;
	private Wifipasswdinputfrag mWifi_passwdInput;
		
	private GridView gvDeviceList;
	private ImageView imgRefresh;
	private View imgPhoto, imgSetting;
	private DeviceAdapter adapter = new DeviceAdapter();
	private List<ScanResult> wifiScanList;
	private NetworkStateReceiver networkStateReceiver;
	private ScanResultReceiver scanResultReceiver;
	/**
	 * True from the start of a connect attempt until success, authentication error, timeout or
	 * onPause; the timeout and success paths test it under mConnectLock so only the first of them
	 * acts.
	 */
	private boolean bConnecting = false;
	/**
	 * The network picked by a tap; the key comes from the stored device passwords or from the
	 * password dialog, and onStart resets both to empty.
	 */
	private String connectingSSID = "", connectingKey = "";
	/**
	 * A network to reconnect to once it appears in scan results; an empty SSID means nothing is
	 * awaited.
	 */
	private String waitforToConnectSSID = "", waitforToConnectKey = "";
	public static final Object mConnectLock = new Object();
	/**
	 * Created on the main thread, so every case below runs on the UI thread and may touch dialogs
	 * and views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// password input finished; arg1 == 2 means the user confirmed
			case 2:
				connectingKey = (String)msg.obj;
				// Message 2 comes from the password dialog and from onItemClick for open networks;
				// obj carries the key and only arg1 == 2 starts a connection, any other value just
				// stores the key.
				Log.d(TAG, "msg.arg1:" + msg.arg1);
				if (msg.arg1 == 2)
					startConnectThread();
				break;
			case MSG_CONNECT_AP:
				connectAP();
				break;
			case MSG_SCAN_WIFI:
				mHiWifiManager.startScan();
				sendEmptyMessageDelayed(MSG_SCAN_WIFI, 2000);
				break;
			case MSG_CONNECT_TIMEOUT:
				// Locked so this timeout and NetworkStateReceiver's success branch cannot both
				// close the dialog and report.
				synchronized (mConnectLock) {
					if (bConnecting == false)
						return;
					bConnecting = false;
					closeWaitDialog();
					ToastManager.displayToast(DeviceManageActivity.this, R.string.connect_timeout);
				}		
				break;
			default:
				break;
			}
		}
	};
	private long lastBackPressedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_manage);

		mContext = this;
		gvDeviceList = (GridView) findViewById(R.id.gvDeviceList);
		imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
		imgPhoto = (View) findViewById(R.id.ibphoto);
		imgSetting = (View) findViewById(R.id.ibsetting);

		// A transparent selector hides the grid's press highlight.
		gvDeviceList.setSelector(new ColorDrawable(0));
		mHiWifiManager = new HiWifiManager(this, true);
		gvDeviceList.setOnItemClickListener(this);
		
		// Returning true consumes the long press, so releasing after it does not also fire
		// onItemClick.
		gvDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}
		});

		imgRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		imgPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent itIntent2=new Intent( DeviceManageActivity.this,PriviewImageActvity.class);
			  	// Opens the image browser in its phone-file mode.
			  	itIntent2.putExtra("filebrowserType", HiDefine.FILEBROESER_TYPE_PHONE);
			  	startActivity(itIntent2);
			}
		});

		imgSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DeviceManageActivity.this, PhonePreferActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Clears any attempt left over from before the activity was stopped, so a returning user
		// starts with no dialog and no chosen network.
		bConnecting = false;
		closeWaitDialog();
		connectingSSID = "";
		connectingKey = "";
		// 每次有数据,就处理
		adapter.loadData();
		gvDeviceList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Auto Add Broadcast Receiver
		scanResultReceiver = new ScanResultReceiver();
		// One receiver covers scan results, network state changes and supplicant state changes;
		// supplicant changes are where authentication errors are reported.
		IntentFilter filter = new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(scanResultReceiver, filter);

		// start scan
		handler.sendEmptyMessage(MSG_SCAN_WIFI);
				 
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Reads the cached scan results at once so the grid is filled before the next scan
		// broadcast.
		WifiManager wifiManager = (WifiManager) mContext
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiScanList = wifiManager.getScanResults();
		adapter.loadData();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		// Receivers are unregistered and nulled so the next registration creates fresh instances.
		if (networkStateReceiver != null) {
			this.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
		if (scanResultReceiver != null) {
			this.unregisterReceiver(scanResultReceiver);
			scanResultReceiver = null;
		}
		// Drops the scan loop, any pending timeout and any queued connect message together.
		handler.removeCallbacksAndMessages(null);
		bConnecting = false;
		closeWaitDialog();
		// The password dialog is dismissed here only while the activity is not finishing.
		if (mWifi_passwdInput != null && isFinishing() == false) {
			mWifi_passwdInput.dismiss();
			mWifi_passwdInput = null;
		}

	}

	private void guessDeviceIP()
	{
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = Formatter.formatIpAddress(ipAddress);
		int endIndex = ip.lastIndexOf('.');
		ip = ip.substring(0, endIndex) + ".1";
		G.dv.ip = ip;
		G.DEFAULTE_IP = ip;
	}
	
	/**
	 * Reconnects to waitforToConnectSSID with its stored password, following the same steps as
	 * startConnectThread; with no stored password it gives up and closes the wait dialog.
	 */
	protected void  connectAP()
	{
		// The device IP is reset to its default before any attempt, so a guess from an earlier
		// link does not linger.
		G.dv.setIP(G.dv.getDefaultIP());
		if( waitforToConnectSSID == null)
		{
			Log.d(TAG, "connectAP waitforToConnectSSID is null");
			bConnecting = false;
			closeWaitDialog();
			return;
		}
		waitforToConnectKey = mHiWifiManager.getDevicePassword(waitforToConnectSSID);
		if( waitforToConnectKey == null )
		{
			Log.d(TAG, "connectAP waitforToConnectKey is null");
			bConnecting = false;
			closeWaitDialog();
			return;
		}
		//connect to network
		Thread thread = new Thread() {
		    public void run() {
		    	mHiWifiManager.disconnectWifi();
		    	mHiWifiManager.connectNetwork(Utility.doubleQuote(waitforToConnectSSID),
		    							Utility.doubleQuote(waitforToConnectKey));
		        if( networkStateReceiver == null )
	            {
	    			// Auto Add Broadcast Receiver
	            	networkStateReceiver = new NetworkStateReceiver();
	        		IntentFilter filter = new IntentFilter();
	        		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	        		registerReceiver(networkStateReceiver, filter);
	            }
		    }
		};
		thread.start();
		
        // set timeout 
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 13000);
        bConnecting = true;
        showWaitDialog();			
	}	
	/**
	 * Stores the key for connectingSSID after a successful connection; skipped if either string is
	 * null.
	 */
	private void saveKey()
	{
		if (mHiWifiManager != null && connectingSSID != null && connectingKey != null)
			mHiWifiManager.saveDeviceInfo(connectingSSID, connectingKey);
	}
	/**
	 * Drops the stored entry for connectingSSID after an authentication failure.
	 */
	private void cleanKey()
	{
		if (mHiWifiManager != null && connectingSSID != null && connectingKey != null)
			mHiWifiManager.removeDeviceInfo(connectingSSID);
	}
	
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();  
	    // A second back press within 2000 ms quits: a press at t then t+1500 finishes, while
	    // t+2500 only shows the toast again and starts a new window.
	    if ((currentTime - lastBackPressedTime) < 2000) {  
	        handler.removeCallbacksAndMessages(null);
	        finish();  
	    } else {  
	        lastBackPressedTime = currentTime;  
	        ToastManager.displayToast(this, R.string.press_again_quit);
	    }  
	}
	
	/**
	 * One grid cell; ipaddr is taken from the device's default IP when the item is built.
	 */
	static class GridItem {
		String ssid;
		String bssid;
		String capabilities;
		String ipaddr;
		public GridItem(){
			ipaddr = G.dv.getDefaultIP();
		}
	}

	class DeviceAdapter extends BaseAdapter {

		public List<GridItem> data = new ArrayList<GridItem>();
		/**
		 * Rebuilds data from wifiScanList, keeping only results Utility.isCameraWifi accepts; a
		 * null list gives an empty grid, and an SSID seen under several BSSIDs appears once per
		 * result.
		 */
		public synchronized void loadData() {
			data.clear();
			if(wifiScanList != null)
			{
				for (ScanResult scanResult : wifiScanList) {
					GridItem item = new GridItem();
					item.ssid = scanResult.SSID;
                    //只保留相机WIFI
					if( Utility.isCameraWifi(item.ssid) )
					{
						item.bssid = scanResult.BSSID; 
						item.capabilities = scanResult.capabilities;
						data.add(item);
                        //等待连接的设备出现时,发消息重新连接
						if( waitforToConnectSSID.equals("") == false && waitforToConnectSSID.equals(item.ssid))
						{
							handler.sendEmptyMessage(MSG_CONNECT_AP);
						}
					}
				}
			}
		}

		@Override
		public boolean isEmpty() {
			return data.size() == 0;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever loadData rebuilds the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder deviceViewHolder;
			// Rows are inflated once and their views cached in a ViewHolder tag for reuse.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.device_item, null);				
				deviceViewHolder = new ViewHolder();
				deviceViewHolder.tvWifiName = (TextView) convertView.findViewById(R.id.tvWifiName);
				deviceViewHolder.ivCameraIcon = (ImageView) convertView.findViewById(R.id.ivCameraIcon);
				convertView.setTag(deviceViewHolder);
			} else {
				deviceViewHolder = (ViewHolder) convertView.getTag();
			}

			GridItem itemData;
			itemData = data.get(position);
			String ssid = data.get(position).ssid;
			deviceViewHolder.tvWifiName.setText(ssid);
			// Every camera gets the same icon; only the SSID text differs.
			deviceViewHolder.ivCameraIcon.setImageResource(R.drawable.selector_device_wifi);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView tvWifiName;
		ImageView ivCameraIcon;		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes data directly; data changes only in loadData, which is always
		// followed by notifyDataSetChanged, keeping positions aligned with the grid.
		GridItem gridItem = adapter.data.get(position);	
		
		G.dv.setIP(gridItem.ipaddr);
		Log.i(TAG, "modify dv, IP:" + gridItem.ipaddr);
		connectingSSID = gridItem.ssid;
		// Null when no password is stored for this SSID, which decides below whether to prompt.
		connectingKey  = mHiWifiManager.getDevicePassword(connectingSSID);
		WifiManager wifiManager = (WifiManager) mContext
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Check already connected
		final WifiInfo currentInfo = wifiManager.getConnectionInfo();
        final NetworkInfo.DetailedState detailState = WifiInfo
                .getDetailedStateOf(currentInfo.getSupplicantState());
        Log.d(TAG, "detailState=" + detailState.toString());
		// Counts as already connected only if the SSID matches after removing Android's
		// surrounding quotes ("\"X\"" becomes X), the state is CONNECTED or OBTAINING_IPADDR, and
		// the IP is non-zero.
		if (currentInfo != null
				&& currentInfo.getSSID() != null
				&& currentInfo.getSSID().replace("\"", "").equals(gridItem.ssid) &&
				(detailState == NetworkInfo.DetailedState.CONNECTED || detailState == NetworkInfo.DetailedState.OBTAINING_IPADDR) && currentInfo.getIpAddress() != 0) {
			Log.i(TAG, "already connected to DV:" + currentInfo.getSSID());
			Log.i(TAG, "currentInfo.getSupplicantState():" + currentInfo.getSupplicantState());
			Log.i(TAG, "wifiManager.getWifiState():" + wifiManager.getWifiState());
			
			G.dv.prefer.dvName = gridItem.ssid;
			guessDeviceIP();
			startActivity(new Intent(DeviceManageActivity.this, MainActivity.class));
			return;
		} else if (gridItem.capabilities.contains("WPA") ||
				gridItem.capabilities.contains("WEP")) {
            if( connectingKey != null)
            {
                Log.i(TAG, "will connect to a new DV:" + gridItem.ssid);
				// 进入连接的过程
				startConnectThread();

            }
            else {
                // The dialog reports the typed key back through handler message 2.
                mWifi_passwdInput = Wifipasswdinputfrag.newInstance(connectingSSID);
                mWifi_passwdInput.setHandler(handler);
                mWifi_passwdInput.show(getFragmentManager(),null);
                }
		}			
        else
        {
            Log.i(TAG, gridItem.ssid + " NO PASSWORD");
            //发消息重新连接即可
            Message msg = handler.obtainMessage();
            msg.what   =  2;
            msg.arg1   =  2;
            msg.obj    =  "";
            handler.sendMessage(msg);
        }
	}

	/**
	 * Connects to connectingSSID with connectingKey on a background thread, then arms the 13000 ms
	 * timeout, sets bConnecting and shows the wait dialog.
	 */
	private void startConnectThread()
	{
		Thread thread = new Thread() {
		    public void run() {
		    	mHiWifiManager.disconnectWifi();
		    	mHiWifiManager.connectNetwork(Utility.doubleQuote(connectingSSID), 	Utility.doubleQuote(connectingKey));
		        // Auto Add Broadcast Receiver
		        if( networkStateReceiver == null )
		        {
		            networkStateReceiver = new NetworkStateReceiver();
		    		IntentFilter filter = new IntentFilter();
		    		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		    		registerReceiver(networkStateReceiver, filter);
		        }
		    }
		};
		thread.start();
		
        // set timeout
        handler.removeMessages(DeviceManageActivity.MSG_CONNECT_TIMEOUT);
        handler.sendEmptyMessageDelayed(DeviceManageActivity.MSG_CONNECT_TIMEOUT, 13000);
        bConnecting = true;
        showWaitDialog();		
	}
	 
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	private void showWaitDialog()
	{
		// The dialog is built once per show cycle and cannot be cancelled by touch or back; the
		// back key is forwarded to onBackPressed, so a double press still quits.
		if (mProgressdlg == null) {
			CustomDialog_Progress.Builder builder = new CustomDialog_Progress.Builder(this);
			builder.setTitle(getString(R.string.device_connect));
			builder.setMessage(getString(R.string.please_wait));
			mProgressdlg = builder.create();
			mProgressdlg.setCanceledOnTouchOutside(false);
			mProgressdlg.setCancelable(false);
			mProgressdlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							Log.d(TAG, "KeyEvent.KEYCODE_BACK4");
							onBackPressed();
							return true;
						}
					}
					return false;
				}
			});
		}
		mProgressdlg.show();
	}
	
	private void closeWaitDialog()
	{	
		// Nulling lets the next showWaitDialog build a new dialog; nothing is dismissed while the
		// activity is finishing.
		if (mProgressdlg != null && isFinishing() == false) {
			mProgressdlg.dismiss();
			mProgressdlg = null;
		}
	}

	/**
	 * Touches that no child view handles are swallowed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		//屏蔽触屏事件
		return true ;
	}

	/**
	 * Acts only on CONNECTED or OBTAINING_IPADDR. A match on the awaited reconnect SSID just
	 * clears that wait, while a match on the tapped SSID with an IP finishes the attempt and opens
	 * MainActivity.
	 */
	class NetworkStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
				Log.d(TAG, "NetworkInfo.DetailedState=" + detailState.toString());
				if( detailState == NetworkInfo.DetailedState.CONNECTED ||
					detailState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
				{
					String ssid = mHiWifiManager.getConnectWifiName();

					//返回数据有时为null,这时候直接跳出
					if( adapter.data == null || ssid == null)
						return;

					// The reconnect branch clears the wait state and closes the dialog but does
					// not open MainActivity.
					if( waitforToConnectSSID.equals("") == false && ssid.equals(Utility.removeDoubleQuote(waitforToConnectSSID)) )
					{
						handler.removeMessages(MSG_CONNECT_TIMEOUT);
						
						waitforToConnectSSID = "";
						waitforToConnectKey = "";
						
						bConnecting = false;
						closeWaitDialog();
					}
					else if( connectingSSID.equals("") == false && ssid.equals(Utility.removeDoubleQuote(connectingSSID)) 
						      && mHiWifiManager.getConnectWifiInfo().getIpAddress() != 0)
					{
						synchronized (mConnectLock) 
						{
							// If the timeout already fired, bConnecting is false and this success
							// is ignored.
							if( bConnecting == false)
								return;
							handler.removeMessages(MSG_CONNECT_TIMEOUT);
							bConnecting = false;
							// off wait Dialog
							closeWaitDialog();
							Log.d(TAG, "startActivity MainActivity."
									+ detailState.toString());
							// The key is saved only after a successful link, and the device IP is
							// guessed from the new address before MainActivity starts.
							saveKey();
                            //连接上WIFI之后,推测设备IP地址
							guessDeviceIP();
							startActivity(new Intent(DeviceManageActivity.this,MainActivity.class));
						}
					}
				}
			} else {
				Log.d(TAG, "NetworkStateReceiver:" + action);
			}
		}
	}

	// 监听网络变化
	class ScanResultReceiver extends BroadcastReceiver {
		/**
		 * Refreshes the grid on scan and network broadcasts and ends a connect attempt when the
		 * supplicant reports an authentication error.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			WifiManager wifiManager = (WifiManager) mContext
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			if (action
					.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| action
							.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState netStat = null;
				// Only network state broadcasts carry EXTRA_NETWORK_INFO; scan broadcasts skip the
				// state switch and go straight to the refresh.
				if (networkInfo != null) {
					netStat = networkInfo.getDetailedState();
					Log.d(TAG, "info.state = " + netStat);
					switch (netStat) {
					case CONNECTED:
						break;
					case DISCONNECTED:
						// Make sure WiFi is enabled
						wifiManager.setWifiEnabled(true);
						break;
					default:
						break;
					}

				}
				// 每次有数据,就处理
				wifiScanList = wifiManager.getScanResults();
				adapter.loadData();
				adapter.notifyDataSetChanged();
			} else if (action
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// -1 is the value read when the broadcast carries no error extra.
				int error = intent.getIntExtra(
						WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				// 如果认证错误
				if (error == WifiManager.ERROR_AUTHENTICATING) {
					ToastManager.displayToast(DeviceManageActivity.this, R.string.password_error );

					// An authentication error ends the attempt at once: the timeout is cancelled,
					// bConnecting cleared, the dialog closed and the stored key removed.
					handler.removeMessages(MSG_CONNECT_TIMEOUT);
					bConnecting = false;
					closeWaitDialog();
					
					cleanKey();
				}
			} 		
		}
	}
	
}
