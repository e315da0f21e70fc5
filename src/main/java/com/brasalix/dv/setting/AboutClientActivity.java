/*
 * Shows the app's version and build date taken from its versionName, and checks a server for
 * updates. Tapping the check text fetches server info on a new thread, and the result is posted to
 * a Handler on the main thread. That Handler opens DownloadActivity with the text in the
 * "ServerInfo" extra, or shows a network-failure toast. The serverInfo field carries the fetched
 * text from the worker thread to the Handler.
 */
package com.brasalix.dv.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.updateapp.DownloadActivity;
import com.brasalix.dv.updateapp.UpgradeManager;
import com.suncoamba.goaction.R;

public class AboutClientActivity extends Activity {

    private TextView textClientVersion;
    private TextView textBuildDate;
    private TextView textCheckUpdate;
    private PackageInfo packageInfo;
    private PackageManager packageManager;

    /**
     * Private message codes between the worker thread and the handler: 4097 for success and 4098
     * for failure.
     */
    private static final int MSG_GET_SERVER_INFO_SUCCESS = 0x1001;
    private static final int MSG_GET_SERVER_INFO_FAILED = 0x1002;
    private String serverInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_client);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        packageManager = this.getPackageManager();
        findViews();
        setTextViews();
        textCheckUpdate.setOnClickListener(clickListener);
    }

    /**
     * Each tap starts a separate thread, so repeated taps can run several fetches; each one
     * overwrites serverInfo and posts its own result.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Thread() {
                @Override
                public void run() {
                    serverInfo = UpgradeManager.getServerInfo();
                    // Only text that starts with "[{" counts as valid server info; null or
                    // anything else is reported as a failure.
                    if (serverInfo != null && serverInfo.startsWith("[{")) {
                        handler.sendEmptyMessage(MSG_GET_SERVER_INFO_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(MSG_GET_SERVER_INFO_FAILED);
                    }
                }
            }.start();
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there, where starting an activity and showing a toast can happen.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_SERVER_INFO_SUCCESS:
                    Intent intent = new Intent(AboutClientActivity.this, DownloadActivity.class);
                    intent.putExtra("ServerInfo", serverInfo);
                    startActivity(intent);
                    break;
                case MSG_GET_SERVER_INFO_FAILED:
                    ToastManager.displayToast(
                            AboutClientActivity.this, R.string.get_server_info_fail_check_network);
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void findViews() {
        textClientVersion = (TextView) findViewById(R.id.textClientVersion);
        textBuildDate = (TextView) findViewById(R.id.textBuildDate);
        textCheckUpdate = (TextView) findViewById(R.id.textCheckUpdate);
    }

    /**
     * Splits versionName at its first '-': the text before it is the version and the last eight
     * characters are the build date. For "3.4-x12345678" the version is "3.4" and the date is
     * "12345678". A name with no '-', or one that starts with '-', leaves both views unchanged.
     */
    private void setTextViews() {
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int loc = versionName.indexOf('-');
            if (loc > 0){
                String version = versionName.substring(0, loc);
                String date = versionName.substring(versionName.length() - 8);
                textClientVersion.setText(version);
                textBuildDate.setText(date);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
