/*
 * Shows a confirm layout as an activity and reports only a positive choice back to the caller
 * through the activity result.
 */
package com.brasalix.dv.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.suncoamba.goaction.R;

public class ConfirmForActivity extends Activity {
	private Button btnCancel;
	private Button btnOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		findView();

		// Cancel finishes without calling setResult, so the caller receives the default
		// RESULT_CANCELED with no data.
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmForActivity.this.finish();
			}
		});
		btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultForActivity(true);
				ConfirmForActivity.this.finish();
			}
		});

	}

	private void setResultForActivity(boolean flag) {
		// The result carries dlgType 3 and oprateType true, since the OK button is the only caller
		// and it passes true.
		Intent i = new Intent();
		i.putExtra("dlgType", 3);
		i.putExtra("oprateType", flag);
		setResult(RESULT_OK, i);
	}

	private void findView() {
		btnCancel = (Button) findViewById(R.id.btnDialogCancel);
		btnOK = (Button) findViewById(R.id.btnDialogOK);
	}
}
