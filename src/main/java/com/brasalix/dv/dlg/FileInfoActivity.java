/*
 * Displays four file details passed in the starting intent and closes when its cancel button is
 * pressed, returning no result.
 */
package com.brasalix.dv.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class FileInfoActivity extends Activity {
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, which the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_file_info);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		btnCancel = (Button) findViewById(R.id.btnDialogCancel);
		TextView textView = (TextView) findViewById(R.id.ibfilename);
		// Each field reads a String extra; a missing extra yields null, which setText shows as
		// empty text.
		textView.setText(intent.getStringExtra("Filename"));

		textView = (TextView) findViewById(R.id.ibfilesize);
		textView.setText(intent.getStringExtra("FileSize"));

		textView = (TextView) findViewById(R.id.ibmodifyTime);
		textView.setText(intent.getStringExtra("ModifyTime"));

		textView = (TextView) findViewById(R.id.ibstoragepath);
		textView.setText(intent.getStringExtra("StoragePath"));

		SetCancelClickListener();
	}

	private void SetCancelClickListener() {
		btnCancel.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish is called without setResult, so the caller sees RESULT_CANCELED.
				FileInfoActivity.this.finish();
			}
		});
	}
}
