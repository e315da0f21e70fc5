/*
 * Shows the device's Wi-Fi scan results in a HiWifiScrollView and refreshes that list at startup,
 * when the refresh button is tapped, and when the network connects or disconnects. Network-state
 * broadcasts post an empty message to hanRefresh, which rescans only while mBfreshWifiList is
 * true. The scroll view's setEnable callback sets that flag and the refresh button's enabled state
 * together. The receiver registered in onCreate is released in onDestroy.
 */
package com.brasalix.dv.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brasalix.dv.biz.HiWifiManager;
import com.brasalix.dv.biz.Utility;
import com.suncoamba.goaction.R;

import java.util.List;

/**
 * [wifi设备搜索activity]
 * 
 */
public class WifiDeviceActivity extends Activity
{
    private final String TAG = "WifiDeviceActivity";
    private HiWifiManager mWifiManager=null;
    private List<ScanResult> mListScanResult;
    private HiWifiScrollView mWifiScrollView=null;
    private ImageView imgScanRefresh;
    private ImageView imgBack;
    private wifiStateBrodcast mWifiStateBrodcast;
    /**
     * Gates handler-driven rescans; while the scroll view disallows operations, broadcasts no
     * longer rebuild the list under it.
     */
    private boolean mBfreshWifiList = true;  
    private Handler hanRefresh = new Handler()  
    {
        public void handleMessage(Message msg)  
        {  
            // The message contents are ignored, so any message counts as a refresh request.
            if( mBfreshWifiList )
            {
                startScan();
            }
        }  
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_device_list);
        mWifiStateBrodcast = new wifiStateBrodcast();
        // onReceive runs later on the main thread, after onCreate has returned, so mWifiManager
        // set by findView is ready by then.
        registerReceiver(mWifiStateBrodcast, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Must run before the listeners below, because it assigns imgScanRefresh, mWifiScrollView
        // and imgBack.
        findView();
        imgScanRefresh.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                startScan();
            }
        });

        mWifiScrollView.setActivity(new HiWifiScrollView.OnSetActivity() {
            @Override
            public void setEnable(boolean canOpen) {
                // 是否允许操作按键
                imgScanRefresh.setEnabled(canOpen);
                mBfreshWifiList = canOpen;
            }
        });

        imgBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void findView()
    {
        mWifiScrollView = (HiWifiScrollView)findViewById(R.id.wifi_scroll_view);    
        mWifiScrollView.setActivity(this);
        mWifiManager = new HiWifiManager(this);
        // The scroll view gets the same handler, so its refresh requests also respect
        // mBfreshWifiList.
        mWifiScrollView.setHandler(hanRefresh, mWifiManager);
        imgScanRefresh = (ImageView)findViewById(R.id.ibScanWifi);   
        imgBack = (ImageView)findViewById(R.id.ibback);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Fills the list once at startup, before any broadcast arrives.
        startScan();
    }
    
    private void startScan()
    {
        // Reads the results right after requesting a scan instead of waiting for the scan to
        // finish.
        mWifiManager.startScan();
        mListScanResult = mWifiManager.getWifiScanResult();
        // Clears first so that entries from the last refresh never stay when the new result is
        // null.
        mWifiScrollView.clearList();
        if( mListScanResult!=null )
        {        
            if( mListScanResult.size() > 0)
            {
                String connectName = mWifiManager.getConnectWifiName();
                // The connected network is highlighted only if it has a name and a stored
                // password.
                if( connectName != null && !connectName.equals("") 
                        && mWifiManager.getDevicePassword(connectName) != null)
                {
                    // The index is used directly on mListScanResult, so a negative value means the
                    // network was not found.
                    int connectIndex = mWifiManager.findScanResult(connectName);
                    Log.d(TAG, "startScan " +connectName );
                    if( connectIndex >= 0)
                    {
                        ScanResult connectScanResult = mListScanResult.get(connectIndex); 
                        // Camera networks, as judged by Utility.isCameraWifi, are not marked as
                        // the connected entry.
                        if( !Utility.isCameraWifi(connectScanResult.SSID) )
                            mWifiScrollView.setScanWifi(connectScanResult);
                    }
                }   
            }
        }
        // Passed even when null or empty, so the view always receives the latest result.
        mWifiScrollView.setListScanWifi(mListScanResult);
    }
    
    @Override
    protected void onDestroy()
    {
        // Setting the field to null afterwards keeps the receiver from being unregistered twice.
        if( mWifiStateBrodcast != null )
        {
            unregisterReceiver(mWifiStateBrodcast);
            mWifiStateBrodcast = null;
        }
        super.onDestroy();
    }
    class wifiStateBrodcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) )  
            { 
                NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                DetailedState state = info.getDetailedState(); 
                Log.d(TAG, "info.state = " + state +":"+ mWifiManager.getConnectWifiName());                                    
                // Only final states trigger a refresh, so intermediate states such as connecting
                // do not cause repeated rescans.
                switch(state)
                {
                    case CONNECTED:
                    case DISCONNECTED:
                        // Goes through the handler rather than calling startScan directly, so the
                        // mBfreshWifiList check applies.
                        hanRefresh.sendEmptyMessage(0);
                    break;
                }
            }
        }
    }

}
