/*
 * Shows the live-broadcast layout and nothing else. Its only control finishes the screen,
 * returning to whatever opened it.
 */
package com.live;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.suncoamba.goaction.R;

/**
 * Creating a live broadcast, opened from the live button of the connect screen. No live broadcast
 * service is named in the app, so the screen tells the user that live broadcasting is not available;
 * the button closes it.
 */
public class CreateLiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_live);
		((Button) findViewById(R.id.btn_live_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setting a result, so an opener that asked for one gets
				// RESULT_CANCELED.
				finish();
			}
		});
	}
}
