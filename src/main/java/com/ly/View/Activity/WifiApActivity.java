/*
 * Screen that shows the activity_wifi_ap layout on creation and adds no logic of its own beyond
 * BaseActivity.
 */
package com.ly.View.Activity;

import android.os.Bundle;

import com.suncoamba.goaction.R;

public class WifiApActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_ap);
    }

}
