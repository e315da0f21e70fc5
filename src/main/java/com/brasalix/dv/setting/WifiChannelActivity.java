/*
 * Shows the Wi-Fi channel reported by G.dv and lets the user set a new one. The read and the write
 * both run on short-lived background threads, because the calls to G.dv block. Each thread hands
 * its result to the handler on the main thread. The handler writes the channel into the label
 * after a read or a successful set, and shows a failure toast otherwise.
 */
package com.brasalix.dv.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.suncoamba.goaction.R;

public class WifiChannelActivity extends Activity {

    /**
     * Message codes shared by the worker threads and the handler; each thread sends one of them
     * and the handler switches on it.
     */
    private static final int MSG_GOT_WIFI_CHANNEL = 0;
    private static final int MSG_SET_OK = 1;
    private static final int MSG_SET_FAIL = 2;

    private TextView textWifiChannel;
    private EditText editWifiChannel;
    private Button btnSetWifiChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_channel);

        textWifiChannel = (TextView) this.findViewById(R.id.textWifiChannel);
        editWifiChannel = (EditText) this.findViewById(R.id.editWifiChannel);
        btnSetWifiChannel = (Button) this.findViewById(R.id.btnSetWifiChannel);

        btnSetWifiChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String str = editWifiChannel.getText().toString();
                // Empty input only swaps the hint and returns, so the device is never contacted.
                if ((str == null) || str.isEmpty()) {
                    editWifiChannel.setHint("请输入数字");
                    return;
                }
                int channel = 0;
                try {
                    // parseInt rejects text such as "12a" and values outside int range such as
                    // "99999999999". A signed value such as "-3" parses and is sent on unchanged.
                    channel = Integer.parseInt(str);
                } catch(Exception ex) {
                    editWifiChannel.setHint("输入数字不合法");
                    return;
                }
                // The anonymous thread needs a final copy, because channel is reassigned above.
                final int setChannel = channel;
                new Thread() {
                    public void run() {
                        Message msg = handler.obtainMessage();
                        // A return of 0 counts as success. arg1 carries the requested channel, so
                        // the label shows the value just set without reading it back.
                        if (G.dv.setWifiChannel(setChannel) == 0) {
                            msg.what = MSG_SET_OK;
                            msg.arg1 = setChannel;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = MSG_SET_FAIL;
                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        });

        new Thread() {
            public void run() {
                int channel = G.dv.getWifiChannel();
                // Only a positive channel is posted; zero or a negative result leaves the label as
                // the layout defines it.
                if (channel > 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_GOT_WIFI_CHANNEL;
                    msg.arg1 = channel;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
    
    /**
     * Built while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage may touch views.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Both cases fall through to the same code, which turns arg1 into text, e.g. 6 becomes
            // "6".
            case MSG_GOT_WIFI_CHANNEL:
            case MSG_SET_OK:
                String strChannel = ""+msg.arg1;
                textWifiChannel.setText(strChannel);
                break;
            case MSG_SET_FAIL:
                ToastManager.displayToast(WifiChannelActivity.this,
                        R.string.operation_failed);
                break;
            }
            super.handleMessage(msg);
        }
    };
}
