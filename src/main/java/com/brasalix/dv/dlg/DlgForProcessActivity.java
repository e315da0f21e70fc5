/*
 * Builds its views in code, then runs the whole delete or download loop on one background thread
 * while the UI thread only shows progress. The worker and the cancel button share bCancel. The
 * worker makes every UI change through handler, including the final setResult and finish. Each
 * file takes 100 units of the bar, so progress is the file index times 100 plus that file's
 * percent.
 */
package com.brasalix.dv.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiDefine;
import com.suncoamba.goaction.R;
import com.welrira.CameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Progress dialog that deletes camera files (progressType 1) or downloads them into
 * localDataPath/download (progressType 2); the paths come from CameraApplication.getPathList().
 * A delete answers dlgType 4 with bDeleteSuccess and leaves the ids of the deleted files
 * (nTaskIDArray, in path order) in CameraApplication.getIntArray(). A download answers nothing.
 */
public class DlgForProcessActivity extends Activity {
	private TextView tvTitle;
	private ProgressBar progressBar;
	/**
	 * Volatile because the UI thread sets it while the worker reads it between files and between
	 * download buffers.
	 */
	private volatile boolean bCancel = false;
	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		tvTitle = new TextView(this);
		tvTitle.setTextSize(18);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		Button btnCancel = new Button(this);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bCancel = true;
			}
		});
		layout.addView(tvTitle);
		layout.addView(progressBar);
		layout.addView(btnCancel);
		setContentView(layout);
		setFinishOnTouchOutside(false);

		final ArrayList<String> paths = ((CameraApplication) getApplication()).getPathList();
		final int type = getIntent().getIntExtra("progressType", HiDefine.PROGRESS_DELETE);
		// With nothing to do, the activity ends at once and sets no result.
		if (paths == null || paths.isEmpty()) {
			finish();
			return;
		}
		progressBar.setMax(paths.size() * 100);
		if (type == HiDefine.PROGRESS_DELETE) {
			final ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("nTaskIDArray");
			new Thread() {
				@Override
				public void run() {
					deleteFiles(paths, ids);
				}
			}.start();
		} else {
			// Any option other than RENAME_OP or SKIP_OP, the default included, lets an existing
			// file be overwritten.
			final int option = getIntent().getIntExtra("option", HiDefine.RELOAD_OP);
			new Thread() {
				@Override
				public void run() {
					downloadFiles(paths, option);
				}
			}.start();
		}
	}

	private void showProgress(final int index, final int count, final int percent, final int titleRes) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tvTitle.setText(getString(titleRes) + " (" + (index + 1) + "/" + count + ")");
				// For example, the second of three files at 40 percent shows (2/3) and sets the
				// bar to 140 of 300.
				progressBar.setProgress(index * 100 + percent);
			}
		});
	}

	private void deleteFiles(ArrayList<String> paths, ArrayList<Integer> ids) {
		final ArrayList<Integer> deleted = new ArrayList<Integer>();
		int ok = 0;
		for (int i = 0; i < paths.size() && !bCancel; i++) {
			showProgress(i, paths.size(), 0, R.string.action_delete);
			String name = paths.get(i);
			// The name is upper-cased only for this check. The last four characters are then cut
			// and FILE_SUFIX_MP4 is appended, so the camera deletes the matching MP4.
			if (name.toUpperCase().endsWith(HiDefine.FILE_SUFIX_LRV)) {
				name = name.substring(0, name.length() - 4) + HiDefine.FILE_SUFIX_MP4;
			}
			if (G.dv.deleteFile(name) == 0) {
				ok++;
				// ids pairs with paths by index. A path without an id is still deleted but reports
				// no id.
				if (ids != null && i < ids.size()) {
					deleted.add(ids.get(i));
				}
			}
		}
		// A cancel or any single failure makes this false, because ok then falls short of the path
		// count.
		final boolean success = ok == paths.size();
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CameraApplication) getApplication()).setIntArray(deleted);
				Intent i = new Intent();
				i.putExtra("dlgType", HiDefine.DLG_FOR_PROGRESS_PATH_LIST);
				i.putExtra("bDeleteSuccess", success);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	private void downloadFiles(ArrayList<String> paths, int option) {
		File dir = new File(G.localDataPath, HiDefine.DOWNLOAD_PATH);
		dir.mkdirs();
		for (int i = 0; i < paths.size() && !bCancel; i++) {
			showProgress(i, paths.size(), 0, R.string.action_download);
			String url = paths.get(i);
			File target = new File(dir, url.substring(url.lastIndexOf('/') + 1));
			// RENAME_OP picks a free numbered name. SKIP_OP keeps the existing file and moves on
			// without further progress for it.
			if (target.exists() && option == HiDefine.RENAME_OP) {
				target = freeName(target);
			} else if (target.exists() && option == HiDefine.SKIP_OP) {
				continue;
			}
			download(url, target, i, paths.size());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Finishing without setResult leaves the caller with RESULT_CANCELED, even after a
				// complete download.
				finish();
			}
		});
	}

	private static File freeName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot);
		// Counts up until a name is free, so A.MP4 gives A(1).MP4, then A(2).MP4. A name without a
		// dot gets the number at its end.
		for (int n = 1; ; n++) {
			File f = new File(file.getParentFile(), base + "(" + n + ")" + ext);
			if (!f.exists()) return f;
		}
	}

	private void download(String url, File target, int index, int count) {
		HttpURLConnection conn = null;
		boolean done = false;
		boolean opened = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HiDefine.DOWNLOAD_CONNECT_TIMEOUT);
			conn.setReadTimeout(HiDefine.DOWNLOAD_READ_TIMEOUT);
			// A non-OK status returns before the file is created, so no empty file is left behind.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			// Marks that the target now exists, so the finally block knows a partial file may need
			// deleting.
			opened = true;
			try {
				byte[] buf = new byte[8192];
				long got = 0;
				int n;
				// Checked on every buffer, so a cancel stops a large file partway through.
				while (!bCancel && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					got += n;
					// An unknown length of -1 shows no progress within the file. got times 100 is
					// computed in long, so large files do not overflow: 5 MB of 20 MB gives 25.
					if (total > 0) showProgress(index, count, (int) (got * 100 / total), R.string.action_download);
				}
				// A cancel during the read leaves done false, so the partial file is removed.
				done = !bCancel;
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			done = false;
		} finally {
			if (conn != null) conn.disconnect();
			// Any failure or cancel after the file was opened deletes it, so only complete files
			// stay in the download folder.
			if (!done && opened) target.delete();
		}
	}

	@Override
	public void onBackPressed() {
		// Does not finish directly. The worker sees the flag, stops after its current step and
		// finishes through handler.
		bCancel = true;
	}
}
