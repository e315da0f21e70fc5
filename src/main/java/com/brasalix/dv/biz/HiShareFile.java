/*
 * Shares local files through the system chooser. shareImg first checks the current Wi-Fi. If there
 * is no connection info, no IP or no SSID, or Utility.isCameraWifi accepts the SSID, it
 * disconnects and clears that network's configuration. It then calls connectStartInternet and
 * shares. One path is sent with ACTION_SEND; several go with ACTION_SEND_MULTIPLE and a MIME type
 * chosen from their suffixes.
 */
package com.brasalix.dv.biz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;

import com.suncoamba.goaction.R;

import java.io.File;
import java.util.ArrayList;

public class HiShareFile {
	private static void shareImage(Context context  ,String strPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Any name not ending in .JPG is sent as video/mp4.
		if (strPath.endsWith(HiDefine.FILE_SUFIX_JPG)) {
			intent.setType("image/jpg");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					context.getString(R.string.share_image));
		} else {
			intent.setType("video/mp4");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					context.getString(R.string.share_video));
		}
		Uri u = Uri.fromFile(new File(strPath));
		intent.putExtra(Intent.EXTRA_STREAM, u);
		context.startActivity(Intent.createChooser(intent,
				context.getString(R.string.action_share)));
	}

	private static void shareImage(Context context  ,ArrayList<String> listPath) {
		// A single file goes through ACTION_SEND; several use SEND_MULTIPLE with a type matching
		// the files.
		if (listPath.size() == 1) {
			shareImage(context  ,listPath.get(0));
			return;
		}
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		boolean hasImage = false;
		boolean hasVideo = false;
		for (int i = 0; i < listPath.size(); i++) {
			imageUris.add(Uri.fromFile(new File(listPath.get(i))));
			if (listPath.get(i).endsWith(HiDefine.FILE_SUFIX_JPG)) {
				hasImage = true;
			} else {
				hasVideo = true;
			}
		}

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		shareIntent.setType(hasVideo ? (hasImage ? "*/*" : "video/mp4") : "image/jpg");
		context.startActivity(Intent.createChooser(shareIntent,
				context.getString(R.string.action_share)));
	}
	
	public static void shareImg (Context context ,ArrayList<String> pathList) {
		HiWifiManager wifiMgr = new HiWifiManager(context);

		WifiInfo info = wifiMgr.getConnectWifiInfo();
		if (info == null || info.getIpAddress() == 0
				|| info.getSSID() == null
				|| Utility.isCameraWifi(info.getSSID())) {
			wifiMgr.disconnectWifi();
			// info can be null at this point; clearConfigure needs its SSID, so the call is
			// skipped in that case.
			if (info != null) {
				wifiMgr.clearConfigure(info.getSSID());
			}
			wifiMgr.connectStartInternet();
		}

		HiShareFile.shareImage(context ,pathList);
	}
	
}
