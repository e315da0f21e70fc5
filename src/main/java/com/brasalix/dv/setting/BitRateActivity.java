/*
 * Lets the user read and set the device bit rate. onCreate starts a thread that reads the current
 * rate and posts it to the handler if it is positive. The button checks the typed number and
 * starts another thread that sends it, posting success with the value or a failure. The handler
 * shows the value as "N kbps", or a failure toast, on the main thread.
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

public class BitRateActivity extends Activity{
    private TextView textBitRate;
    private EditText editBitRate;
    private Button btnBitRate;
    /**
     * Private codes between the worker threads and the handler; arg1 carries the rate for the
     * first two.
     */
    private static final int MSG_GOT_BITRATE = 0;
    private static final int MSG_SET_OK = 1;
    private static final int MSG_SET_FAIL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bit_rate);
        textBitRate = (TextView) findViewById(R.id.textBitRate);
        editBitRate = (EditText) findViewById(R.id.editBitRate);
        btnBitRate = (Button) findViewById(R.id.btnBitRate);
        btnBitRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String string = editBitRate.getText().toString();
                // Empty input, and text that Integer.parseInt rejects such as "12a" or a number
                // beyond int range, only change the hint; nothing is sent.
                if (string == null || string.isEmpty()) {
                    editBitRate.setHint("请输入数字");
                    return;
                }
                final int bitrate;
                try {
                    bitrate = Integer.parseInt(string);
                } catch (Exception e) {
                   editBitRate.setHint("输入数字不合法");
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        // A return of 0 from setBitRate counts as success. Any other value posts
                        // MSG_SET_FAIL, and the shown rate stays unchanged.
                        if (G.dv.setBitRate(bitrate) == 0) {
                            message.what = MSG_SET_OK;
                            message.arg1 = bitrate;
                            handler.sendMessage(message);
                        } else {
                            message.what = MSG_SET_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                }.start();
            }
        });
        new Thread() {
            @Override
            public void run() {
                int bitrate = G.dv.getBitRate();
                // Zero or negative results are not posted, so the label keeps its layout text.
                if (bitrate > 0) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_GOT_BITRATE;
                    message.arg1 = bitrate;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both a read and a confirmed set show the rate from arg1; for example, 8000
                // becomes "8000 kbps".
                case MSG_GOT_BITRATE:
                case MSG_SET_OK:
                    String bitrate = msg.arg1 + " kbps";
                    textBitRate.setText(bitrate);
                    break;
                case MSG_SET_FAIL:
                    ToastManager.displayToast(BitRateActivity.this, R.string.operation_failed);
                default:
            }
            super.handleMessage(msg);
        }
    };

}
