/*
 * Lists local firmware files that UpgradeManager matches to the connected device and uploads the
 * chosen one to the device at G.dv.ip. A row click shows the progress dialog and runs
 * uploadFirmware on a new thread. The manager reports through uploadListener, which only posts
 * messages to handler. The handler updates the bar; on success it shows a toast and returns to
 * ConnectActivity, and on failure it shows a toast. The single upgradeManager instance is shared
 * by the upload thread, the listener and the cancel button.
 */
package com.brasalix.dv.updateapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

public class UpgradeFirmwareActivity extends Activity {
	private static final String TAG = "UpgradeFirmwareActivity";

	private ListView listViewPackage;
	private ProgressDialog progressDialog;
	/**
	 * Created and given the listener in onCreate, before any row can start an upload.
	 */
	private UpgradeManager upgradeManager;
	private final static int MSG_UPLOAD_PROGRESS = 10001;
	private final static int MSG_UPLOAD_SUCCESS = 10002;
	private final static int MSG_UPLOAD_FAILED = 10003;
	private final static int MSG_UPLOAD_CANCELED = 10004;

	/**
	 * Re-read on every onStart, so the list reflects the files present at that moment.
	 */
	String[] packages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_firmware);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		upgradeManager = new UpgradeManager();
		upgradeManager.setUploadListener(uploadListener);
		listViewPackage = (ListView) findViewById(R.id.listViewPackage);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.upload_title));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Asks the manager to stop the upload running on the worker thread.
						upgradeManager.stopUpload();
					}
				});
	}

	@Override
	protected void onStart() {
		packages = UpgradeManager.getMatchedFirmware(this, G.dv.deviceAttr);
		LocalFirmwareAdapter adapter = new LocalFirmwareAdapter(this);
		adapter.setDataSource(packages);
		listViewPackage.setAdapter(adapter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Built during activity construction on the main thread, so dialog, toast and navigation
	 * changes run on the UI thread whichever thread invoked the listener.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_PROGRESS:
				// arg1 carries the total size and arg2 the uploaded size; 250 of 1000 shows a
				// quarter-full bar.
				progressDialog.setMax(msg.arg1);
				progressDialog.setProgress(msg.arg2);
				break;
			case MSG_UPLOAD_SUCCESS:
				progressDialog.dismiss();
				ToastManager.displayToast(UpgradeFirmwareActivity.this, R.string.upload_success);
				Intent intent = new Intent(UpgradeFirmwareActivity.this, 
						ConnectActivity.class);
				// If ConnectActivity is already in the task, the activities above it, this one
				// included, are cleared from the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
                break;
			case MSG_UPLOAD_FAILED:
				progressDialog.dismiss();
				ToastManager.displayToast(UpgradeFirmwareActivity.this, 
						R.string.upload_failed);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each callback only wraps its data in a message, so it may be called from the upload thread.
	 */
	private final UpgradeManager.UploadListener uploadListener = new UpgradeManager.UploadListener() {
		@Override
		public void onUploading(int size, int uploadedSize) {
			Message msg = handler.obtainMessage();
			msg.what = MSG_UPLOAD_PROGRESS;
			msg.arg1 = size;
			msg.arg2 = uploadedSize;
			handler.sendMessage(msg);
		}

		@Override
		public void onUploadSuccess() {
			Message msg = handler.obtainMessage();
			msg.what = MSG_UPLOAD_SUCCESS;
			handler.sendMessage(msg);
		}

		@Override
		public void onUploadFailed() {
			Message msg = handler.obtainMessage();
			msg.what = MSG_UPLOAD_FAILED;
			handler.sendMessage(msg);
		}

		@Override
		public void onUploadCanceled() {
			Message msg = handler.obtainMessage();
			msg.what = MSG_UPLOAD_CANCELED;
			handler.sendMessage(msg);
		}
	};

	class LocalFirmwareAdapter extends BaseAdapter {
		public LocalFirmwareAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		public void setDataSource(String[] packages) {
			this.packages = packages;
		}

		@Override
		public int getCount() {
			return packages.length;
		}

		@Override
		public Object getItem(int position) {
			return packages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.local_firmware_item,
						null);
				holder = new ViewHolder();
				holder.textFirmwareName = (TextView) convertView
						.findViewById(R.id.textFirmwareName);
				holder.btnUpgradeFirmware = (Button) convertView
						.findViewById(R.id.btnUpgradeFirmware);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textFirmwareName.setText((String) getItem(position));
			// A fresh listener is attached on every bind, so a recycled row uploads the file at
			// its current position.
			holder.btnUpgradeFirmware
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String packageName = (String) getItem(position); 
							// The full path is the upgrade directory string joined directly to the
							// file name.
							final String pathName = UpgradeManager.getUpgradePath(mContext) + packageName;
							progressDialog.show();
							// The upload runs off the UI thread; its progress and outcome come
							// back only through uploadListener.
							new Thread() {
								public void run() {
									upgradeManager.uploadFirmware(
											G.dv.ip, pathName);
								}
							}.start();
						}
					});
			return convertView;
		}

		class ViewHolder {
			TextView textFirmwareName;
			Button btnUpgradeFirmware;
		}

		private String[] packages;
		private Context mContext;
		private LayoutInflater inflater;
	}
}
