/*
 * Presents a file action menu for one file and reports the chosen action back as an activity
 * result. onCreate reads the file name and visibility flags from the intent, and findView binds
 * the rows and hides the ones that do not apply. Each row's click stores a fixed code with dlgType
 * 1 before finishing. onResume then re-decides the push row on every resume.
 */
package com.brasalix.dv.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.suncoamba.goaction.R;

public class PopupWinforPreviewActivity extends Activity {

	private String strFileName = null;
	private boolean bDownloadVisiable = false;
	private boolean bShareVisiable = false;
	private boolean bPushVisiable = false;

	private LinearLayout linePopupEdit;
	private LinearLayout linePopupDownload;
	private LinearLayout linePopupShare;
	private LinearLayout linePopupDelete;
	private LinearLayout linePopupFileInfo;
	private LinearLayout linePopupPush;
	private Button btnPopupUndo;
	private TextView tvPopupTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_file_action);

		Intent intent = getIntent();
		strFileName = intent.getStringExtra("OriFileName");

		bDownloadVisiable = intent.getBooleanExtra("bDownloadVisiable", false);
		// Download is hidden unless its extra is true, while share and push stay shown unless
		// their extras are false.
		bShareVisiable = intent.getBooleanExtra("bShareVisiable", true);
		bPushVisiable = intent.getBooleanExtra("bPushVisiable", true);

		findView();

		linePopupEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Codes returned in oprateType: 6 edit, 3 download, 2 share, 1 delete, 4 file
				// info, 5 push, and 0 for the cancel button.
				setResultForActivity(6);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		linePopupDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResultForActivity(3);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		linePopupShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultForActivity(2);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		linePopupDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultForActivity(1);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		linePopupFileInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultForActivity(4);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		linePopupPush.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResultForActivity(5);
				PopupWinforPreviewActivity.this.finish();
			}
		});

		btnPopupUndo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setResultForActivity(0);
				PopupWinforPreviewActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// This runs after onCreate, so its choice overrides the bPushVisiable hiding from
		// findView: the push row shows whenever G.dv.ip differs from G.DEFAULTE_IP.
		if (!G.dv.ip.equals(G.DEFAULTE_IP)) {
			linePopupPush.setVisibility(View.VISIBLE);
		} else {
			linePopupPush.setVisibility(View.GONE);
		}

		super.onResume();
	}

	private void findView() {
		linePopupEdit = (LinearLayout) findViewById(R.id.ibedit);
		linePopupDownload = (LinearLayout) findViewById(R.id.ibdownload);
		linePopupShare = (LinearLayout) findViewById(R.id.ibshare);
		linePopupDelete = (LinearLayout) findViewById(R.id.ibdelete);
		linePopupFileInfo = (LinearLayout) findViewById(R.id.ibfileInfo);
		linePopupPush = (LinearLayout) findViewById(R.id.ibPush);

		btnPopupUndo = (Button) findViewById(R.id.btnDialogCancel);
		tvPopupTitle = (TextView) findViewById(R.id.tvDialogTitle);

		// The title is the part after the last slash, so an OriFileName of /a/b/clip.mp4 gives
		// clip.mp4. A name without a slash stays whole, because lastIndexOf returns -1 and the
		// start becomes 0.
		tvPopupTitle.setText(strFileName.substring(strFileName.lastIndexOf("/")+1));

		if (!bPushVisiable) {
			linePopupPush.setVisibility(View.GONE);
		}

		if (!bDownloadVisiable) {
			linePopupDownload.setVisibility(View.GONE);
		}

		if (!bShareVisiable) {
			linePopupShare.setVisibility(View.GONE);
		}

		// Edit is hidden for names that end in .jpg in any letter case or begin with http.
		if (strFileName.toLowerCase().endsWith(".jpg")
				|| strFileName.toLowerCase().startsWith("http")) {
			linePopupEdit.setVisibility(View.GONE);
		}
	}

	private void setResultForActivity(int oprateType) {
		Intent i = new Intent();
		i.putExtra("dlgType", 1);
		i.putExtra("oprateType", oprateType);
		setResult(RESULT_OK, i);
	}
}
