/*
 * Shows the file list parsed from the launching intent's "ServerInfo" extra and lets the user
 * download each entry through UpgradeManager. A row click starts a download, stores its id in
 * downloadId and starts a handler loop that polls progress every 250 ms while the progress dialog
 * is showing. When downloaded bytes reach the total, the file goes to UpgradeManager.installAPK,
 * polling stops and the list refreshes. The dialog's cancel button ends the download instead.
 * downloadId, the dialog and the adapter are shared by the handler, the row listener and the
 * cancel button.
 */
package com.brasalix.dv.updateapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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

import com.suncoamba.goaction.R;

import java.util.List;

public class DownloadActivity extends Activity {
    private static final String TAG = "DownloadActivity";

    private static final int MSG_QUERY_PROGRESS = 2001;
    private static final int MSG_DOWNLOAD_SUCCESS = 2002;
    private static final int MSG_REFRESH_UI = 2003;

    private ListView listViewPackage;
    private ProgressDialog progressDialog;

    /**
     * -1 means no download is in progress; the row click sets it and success or cancel resets it
     * to -1.
     */
    long downloadId = -1;

    ServerFileAdapter adapter;
    List<String> serverFileList;
    String serverInfo;

    /**
     * Created while the activity is constructed on the main thread, so every message, including
     * the polling loop, runs on the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_PROGRESS:
                    // Dismissing the dialog also ends the loop, because a poll that finds it
                    // hidden does not reschedule itself.
                    if (!progressDialog.isShowing()) {
                        return;
                    }
                    // The next poll is queued before this one is handled, so the 250 ms loop
                    // continues until the dialog closes or the message is removed.
                    handler.sendEmptyMessageDelayed(MSG_QUERY_PROGRESS, 250);
                    // Index 0 is used as the bytes downloaded and index 1 as the total: 500 of
                    // 2000 sets max 2000 and progress 500, equal values take the finished branch,
                    // and any value of zero or less resets the bar to 0 of 100.
                    int[] bytesAndStatus = UpgradeManager.getDownloadProgress(DownloadActivity.this, downloadId);
                    if (bytesAndStatus[0] > 0 && bytesAndStatus[1] > 0) {
                        if (bytesAndStatus[0] < bytesAndStatus[1]) {
                            progressDialog.setMax(bytesAndStatus[1]);
                            progressDialog.setProgress(bytesAndStatus[0]);
                        } else if (bytesAndStatus[0] == bytesAndStatus[1]) {
                            // Install is attempted only when the download manager returns a URI,
                            // but the success message is posted either way.
                            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri uri = dm.getUriForDownloadedFile(downloadId);
                            if (null != uri) {
                                UpgradeManager.installAPK(DownloadActivity.this, uri);
                            }
                            handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                        }
                    } else {
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                    }
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    // Drops the poll already queued at the top of the previous pass, so polling
                    // stops.
                    handler.removeMessages(MSG_QUERY_PROGRESS);
                    progressDialog.dismiss();
                    // Rebinding the rows makes the finished file show as downloaded or already
                    // latest.
                    adapter.notifyDataSetChanged();
                    downloadId = -1;
                    break;
                case MSG_REFRESH_UI:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_packages);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry extras with this key; getExtras() returns null when it
        // has none.
        serverInfo = bundle.getString("ServerInfo");
        serverFileList = UpgradeManager.parseServerFileList(serverInfo);
        listViewPackage = (ListView) findViewById(R.id.listViewPackage);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.action_download));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is not cancelable, so only the cancel button below closes it and stops
        // polling.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UpgradeManager.cancelDownload(DownloadActivity.this, downloadId);
                progressDialog.dismiss();
                handler.removeMessages(MSG_QUERY_PROGRESS);
                // The delayed list refresh re-enables row buttons a second later through getView.
                handler.sendEmptyMessageDelayed(MSG_REFRESH_UI, 1000);
                downloadId = -1;
            }
        });
    }

    @Override
    protected void onStart() {
        // The adapter is rebuilt on every start, so each row re-checks its download and version
        // state, for example after returning from the installer.
        adapter = new ServerFileAdapter(this);
        adapter.setDataSource(serverFileList);
        listViewPackage.setAdapter(adapter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class ServerFileAdapter extends BaseAdapter {
        public ServerFileAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        public void setDataSource(List<String> fileList) {
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled, with their views cached in a ViewHolder
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.server_file_item, null);
                holder = new ViewHolder();
                holder.textFileName = (TextView)convertView.findViewById(R.id.textFileName);
                holder.btnDownloadFile = (Button)convertView.findViewById(R.id.btnDownloadFile);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            String filePath = fileList.get(position);
            holder.textFileName.setText(filePath);
            // The button is reset first because a recycled row may carry a disabled button from
            // another file.
            holder.btnDownloadFile.setEnabled(true);
            // .apk rows are disabled when serverHaveLatestAPK returns false, and .sw rows when the
            // file already exists locally; rows with other extensions always stay enabled.
            if (filePath.endsWith(".apk")) {
                if (!UpgradeManager.serverHaveLatestAPK(mContext, filePath)) {
                    holder.btnDownloadFile.setText(R.string.already_latest);
                    holder.btnDownloadFile.setEnabled(false);
                }
            } else if (filePath.endsWith(".sw")) {
                if (UpgradeManager.exists(mContext, filePath)) {
                    holder.btnDownloadFile.setText(R.string.downloaded);
                    holder.btnDownloadFile.setEnabled(false);
                }
            }
            // The path travels in the button's tag, so one shared listener serves every row.
            holder.btnDownloadFile.setTag(filePath);
            holder.btnDownloadFile.setOnClickListener(clickListener);
            return convertView;
        }

        class ViewHolder {
            TextView textFileName;
            Button btnDownloadFile;
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filePath = (String)v.getTag();
                // Only one download id is kept. The button is disabled at once, and polling starts
                // immediately with the dialog reset to 0 of 100.
                downloadId = UpgradeManager.download(mContext, filePath);
                v.setEnabled(false);
                handler.sendEmptyMessage(MSG_QUERY_PROGRESS);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        };

        private Context mContext;
        private LayoutInflater inflater;
        private List<String> fileList;
    }
}
