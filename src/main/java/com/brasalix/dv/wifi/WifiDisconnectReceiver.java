/*
 * Turns Wi-Fi state and camera-alive broadcasts into either a listener callback or a return to
 * ConnectActivity. onReceive does nothing once mActivity is null. That happens after release() or
 * after the first leave(), so one receiver leaves its screen at most once.
 */
package com.brasalix.dv.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.brasalix.dv.biz.HiWifiManager;
import com.brasalix.dv.biz.ToastManager;
import com.suncoamba.goaction.R;
import com.welrira.ConnectActivity;

/**
 * Watches the camera link for a screen. Wi-Fi CONNECTED/DISCONNECTED go to the listener when one
 * is set; otherwise a lost Wi-Fi link, like a camera that stopped answering
 * (com.brasalix.dv.DV_ISALIVE_ACTION), warns and goes back to ConnectActivity.
 */
public class WifiDisconnectReceiver extends BroadcastReceiver {

	/**
	 * Receives only CONNECTED or DISCONNECTED, because onReceive drops every other detailed state
	 * before calling it.
	 */
	public interface setNetworkListener {
		void onWifiStateChanged(NetworkInfo.DetailedState detailedState);
	}

	public HiWifiManager mHiWifiManager;
	private Activity mActivity;
	private setNetworkListener mListener;

	public WifiDisconnectReceiver(Activity activity) {
		mActivity = activity;
		mHiWifiManager = new HiWifiManager(activity);
	}

	public void setOnWifilistener(setNetworkListener listener) {
		mListener = listener;
	}

	/**
	 * After this, onReceive returns at once, so broadcasts still queued for a registered receiver
	 * have no effect.
	 */
	public void release() {
		mActivity = null;
		mListener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mActivity == null) {
			return;
		}
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info == null) {
				return;
			}
			NetworkInfo.DetailedState state = info.getDetailedState();
			// Intermediate states such as connecting or obtaining an address are dropped, so
			// neither the listener nor leave() ever sees them.
			if (state != NetworkInfo.DetailedState.CONNECTED && state != NetworkInfo.DetailedState.DISCONNECTED) {
				return;
			}
			// A set listener takes both Wi-Fi states, and the receiver itself then never leaves on
			// Wi-Fi loss. Only the alive broadcast still leaves.
			if (mListener != null) {
				mListener.onWifiStateChanged(state);
			} else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
				leave();
			}
		} else if ("com.brasalix.dv.DV_ISALIVE_ACTION".equals(intent.getAction())
				&& !intent.getBooleanExtra("isAlive", false)) {
			// A missing isAlive extra reads as false, so an alive broadcast without it also
			// leaves.
			leave();
		}
	}

	/**
	 * mActivity is nulled before the toast, so any broadcast arriving meanwhile returns early.
	 * FLAG_ACTIVITY_CLEAR_TOP drops the screens above an existing ConnectActivity instead of
	 * stacking a new one.
	 */
	private void leave() {
		Activity activity = mActivity;
		mActivity = null;
		ToastManager.displayToast(activity, R.string.disconnect);
		Intent intent = new Intent(activity, ConnectActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
