/*
 * Asks how to handle a download whose name clashes with existing files and returns the choice to
 * the caller. Two rows act as a radio pair that sets mOption to 1 or 2, and skip forces 3. Both
 * skip and confirm pack mOption into the result before finishing.
 */
package com.brasalix.dv.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.suncoamba.goaction.R;

public class DownloadExceptionActivity extends Activity {

	private LinearLayout btRename;
	private LinearLayout btReload;
	private RadioButton rbRename;
	private RadioButton rbReload;
	private TextView btSkip;
	private TextView btOK;
	private TextView tvContent;

	/**
	 * Chosen action: 1 for the reload row (the default), 2 for rename and 3 for skip; it is saved
	 * and restored across recreation under the key mOption.
	 */
	private int mOption = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why it comes before the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadfile_exception);

		initView();

		// SameFileCount fills the format argument of exception_content, falling back to 0 when the
		// extra is missing.
		tvContent.setText(String.format(
				getString(R.string.exception_content),
				getIntent().getIntExtra("SameFileCount", 0)));

		btRename.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rbReload.setChecked(false);
				rbRename.setChecked(true);

				// The selected row becomes unclickable and the other row clickable, so only a
				// change of choice triggers a click.
				btReload.setClickable(true);
				btRename.setClickable(false);
				mOption = 2;
			}
		});

		btReload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rbReload.setChecked(true);
				rbRename.setChecked(false);

				btReload.setClickable(false);
				btRename.setClickable(true);
				mOption = 1;
			}
		});

		btSkip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mOption = 3;
				setReturnForResult();
				DownloadExceptionActivity.this.finish();
			}
		});

		btOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setReturnForResult();
				DownloadExceptionActivity.this.finish();
			}
		});
	}

	private void initView() {
		tvContent = (TextView) findViewById(R.id.ibContent);
		btRename = (LinearLayout) findViewById(R.id.ibrename);
		btReload = (LinearLayout) findViewById(R.id.ibover_load);
		rbRename = (RadioButton) findViewById(R.id.rbrename);
		rbReload = (RadioButton) findViewById(R.id.rboverload);

		btSkip = (TextView) findViewById(R.id.ibUndo);
		btOK = (TextView) findViewById(R.id.ibConfirm);
	}

	private void setReturnForResult() {
		Intent i = new Intent();
		// The fixed dlgType 5 tags this result alongside the Option value.
		i.putExtra("dlgType", 5);
		i.putExtra("Option", mOption);
		setResult(RESULT_OK, i);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mOption = savedInstanceState.getInt("mOption");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putInt("mOption", mOption);

		super.onSaveInstanceState(outState);
	}
}
