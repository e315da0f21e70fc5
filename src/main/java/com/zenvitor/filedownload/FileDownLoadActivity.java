/*
 * Downloads a list of files over HTTP into DCIM/GoAction on one worker thread, then reports the
 * outcome. downloadAll walks the list in order, checks each name with target, and calls download,
 * which streams the body and posts the name and progress to the main thread through handler.
 * cancel runs on the main thread and shares the canceled flag and the open connection with the
 * worker. Disconnecting ends a blocked read, and every loop checks canceled. At the end the worker
 * scans the files that arrived, shows one summary and finishes the screen.
 */
package com.zenvitor.filedownload;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.suncoamba.goaction.R;
import com.welrira.entity.FileEntity;
import com.zenvitor.util.ToastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads each file of the extra "download" (a list of FileEntity) from its url to
 * DCIM/GoAction/&lt;name&gt;, one after the other, showing the progress; Cancel stops. A name that would
 * leave that folder is refused. At the end it tells the user how many files arrived and closes.
 */
public class FileDownLoadActivity extends Activity {

	/**
	 * Bound to the main looper so the worker thread can update views and finish the screen through
	 * it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView tvName, tvCount;
	private ProgressBar progressBar;
	private List<FileEntity> files;
	/**
	 * Written on the main thread and read by the worker. volatile makes the change visible to the
	 * worker at once.
	 */
	private volatile boolean canceled;
	/**
	 * The connection of the file being downloaded, or null between files. cancel disconnects it so
	 * a connect or read waiting on the network returns.
	 */
	private volatile HttpURLConnection connection;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_download);
		// A touch outside the window does not close it, so the download ends only on its own,
		// through Cancel, or through back.
		setFinishOnTouchOutside(false);
		tvName = (TextView) findViewById(R.id.tv_download_name);
		tvCount = (TextView) findViewById(R.id.tv_download_count);
		progressBar = (ProgressBar) findViewById(R.id.pb_download);
		progressBar.setMax(100);
		((Button) findViewById(R.id.btn_download_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		files = (List<FileEntity>) getIntent().getSerializableExtra("download");
		if (files == null) {
			// A missing extra gives an empty list, so the loop does nothing and the summary counts
			// 0 of 0.
			files = new ArrayList<FileEntity>();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadAll();
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen at once. It cancels, and the worker closes the screen
		// after its summary.
		cancel();
	}

	private void cancel() {
		// Set before disconnecting, so when the broken connection throws, the worker already sees
		// canceled and does not count a failure.
		canceled = true;
		// Read once into a local, because the worker may set the field to null between the check
		// and the call.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	private void downloadAll() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
		dir.mkdirs();
		List<String> done = new ArrayList<String>();
		int refused = 0;
		int failed = 0;
		// canceled is checked before each file. Files after a cancel are neither tried nor counted
		// as refused or failed.
		for (int i = 0; i < files.size() && !canceled; i++) {
			FileEntity entity = files.get(i);
			showFile(i, entity.getName());
			File target = target(dir, entity.getName());
			if (target == null) {
				refused++;
				continue;
			}
			try {
				download(entity.getUrl(), target);
				done.add(target.getAbsolutePath());
			} catch (IOException e) {
				// A half-written file is removed, and a file that failed is not tried again.
				target.delete();
				// An error caused by a cancel is not counted as a failure; the summary reports the
				// cancel instead.
				if (!canceled) {
					failed++;
				}
			}
		}
		if (!done.isEmpty()) {
			MediaScannerConnection.scanFile(getApplicationContext(), done.toArray(new String[done.size()]), null, null);
		}
		// download_result receives the arrived and total counts. For example, with five files, one
		// refused name and one failed download gives 3 and 5.
		String msg = String.format(getString(R.string.download_result), done.size(), files.size());
		if (refused > 0) {
			msg += "\n" + String.format(getString(R.string.download_refused), refused);
		}
		if (failed > 0) {
			msg += "\n" + String.format(getString(R.string.download_failed), failed);
		}
		if (canceled) {
			msg += "\n" + getString(R.string.download_canceled);
		}
		// Uses the application context because the screen is about to finish.
		ToastManager.showText(getApplicationContext(), msg);
		// finish runs on the main thread, after the summary has been queued.
		handler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/** The file for name inside dir, or null when the name is empty or would lead out of dir. */
	private static File target(File dir, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			File file = new File(dir, name);
			// Resolving the path and comparing its parent with dir keeps the file directly inside
			// dir. a/b.jpg and ../x.jpg are both refused, because their parent is not dir.
			File parent = file.getCanonicalFile().getParentFile();
			if (parent != null && parent.equals(dir.getCanonicalFile())) {
				return file;
			}
		} catch (IOException e) {
			// an unresolvable name is refused too
		}
		return null;
	}

	private void download(String url, File target) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Published before any network work, so cancel can break off even the connect.
		connection = c;
		// Connecting may wait 10 s, and each read 15 s, before an IOException ends this file.
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		try {
			// This call makes the connection. Any final status other than 200, such as 404 or 206,
			// fails the file.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			// The length is -1 when the server sends none. Progress is then indeterminate, and
			// completeness cannot be checked.
			long total = c.getContentLength();
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[32 * 1024];
				long received = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked after every read, so a cancel that did not break the connection
					// still stops within one block.
					if (canceled) {
						throw new IOException("canceled");
					}
					out.write(buffer, 0, n);
					received += n;
					// Computed in long arithmetic: 16384 of 65536 bytes gives 25. An unknown
					// length gives -1 for every block.
					int percent = total > 0 ? (int) (received * 100 / total) : -1;
					// Posts only when the whole percent changes, so at most 101 updates per file
					// reach the main thread instead of one per block.
					if (percent != lastPercent) {
						lastPercent = percent;
						showProgress(percent);
					}
				}
				// A stream that ends before the announced length counts as a failure, not a
				// finished file.
				if (canceled || (total > 0 && received < total)) {
					throw new IOException("incomplete " + url);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// Cleared before disconnecting, so a later cancel finds no connection belonging to a
			// finished file.
			connection = null;
			c.disconnect();
		}
	}

	private void showFile(final int index, final String name) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tvName.setText(name);
				// Shows a one-based position, so index 1 of five files reads 2/5.
				tvCount.setText((index + 1) + "/" + files.size());
				progressBar.setIndeterminate(false);
				progressBar.setProgress(0);
			}
		});
	}

	private void showProgress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A negative percent means the length is unknown.
				if (percent < 0) {
					progressBar.setIndeterminate(true);
				} else {
					progressBar.setIndeterminate(false);
					progressBar.setProgress(percent);
				}
			}
		});
	}
}
