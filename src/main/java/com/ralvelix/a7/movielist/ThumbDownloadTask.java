/*
 * Builds JPEG thumbnails for a list of camera files in the background and caches them under
 * CameraApplication.THUMB_DOWNLOAD_PATH, one per file base name. Constructing the task starts it
 * at once. doInBackground skips any row whose cached JPEG already exists, and after each new
 * thumbnail it publishes progress so the adapter redraws on the UI thread. Only files whose
 * extension is exactly "MP4" get a frame from CommonUtils.createVideoThumbnail; every other row
 * gets the empty_photo drawable saved in its place. The static isCancelled flag is shared by all
 * instances: it starts true, is cleared when a run begins, and is set again when the run ends or
 * notices cancellation.
 */
package com.ralvelix.a7.movielist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zenvitor.util.LogManager;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;
import com.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 缩略图异步下载
 *
 */
public class ThumbDownloadTask extends AsyncTask<String, Void, Void> {
	private Context context;
	private List<FileEntity> imageRows;
	private MovieListAdapter listAdapter;
	public static boolean isCancelled = true;// 线程默认已经停止，防止线程未执行，直接取消

	public ThumbDownloadTask(Context context, List<FileEntity> imageRows,
			MovieListAdapter listAdapter) {
		this.context = context;
		this.imageRows = imageRows;
		this.listAdapter = listAdapter;
		// The task starts from the constructor, so callers must not call execute again; AsyncTask
		// throws IllegalStateException on a second execute.
		this.execute();// 启动异步操作
	}

	@Override
	protected Void doInBackground(String... params) {
		if (isCancelled()) {
			isCancelled = true;
		} else {
			isCancelled = false;
		}

		for (int i = 0; i < imageRows.size(); i++) {
			if (isCancelled()) {
				isCancelled = true;
				return null;
			} else {
				FileEntity efile = imageRows.get(i);
				// The base name is the text before the first dot and postfix the text after it, so
				// "clip01.MP4" gives cache file "clip01.jpg" and postfix "MP4"; each name needs a
				// dot, since index 1 is read.
				String fileName = efile.getName().split("\\.")[0];
				String postfix = efile.getName().split("\\.")[1];
				File file = new File(CameraApplication.THUMB_DOWNLOAD_PATH
						+ "/" + fileName + ".jpg");
				// An existing JPEG counts as done, so a thumbnail is built only once per base
				// name, and files that share a base name share one thumbnail.
				if (!file.exists()) {
					LogManager.e("ImageDownloader", "downloadBitmap: " + efile.getUrl());
					downloadBitmap(efile.getUrl(), fileName + ".jpg", postfix);// 下载图片
					this.publishProgress();// 执行会调用onProgressUpdate方法
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Marks the shared flag idle once the loop completes normally.
		isCancelled = true;
		isCancelled();
	}

	/**
	 * 下载缩略图
	 * 
	 * @param urlString
	 *            图片下载链接
	 * @param filename
	 *            文件名
	 * @param postfix
	 *            扩展名
	 */
	private Bitmap downloadBitmap(String urlString, String filename,
			String postfix) {
		LogManager.e("","=====downloadBitmap A12=====");
		File cacheDir = new File(CameraApplication.THUMB_DOWNLOAD_PATH);
		File file = new File(cacheDir, filename);
		try {
			Bitmap bitmap = getThumb(file.toString(), urlString, postfix);
			// Opening the stream creates or truncates the file, after getThumb has already created
			// or removed it.
			final OutputStream output = new FileOutputStream(file);
			// A null bitmap (a non-MP4 file or a failed frame grab) is replaced by the
			// placeholder, so a file is still written and the row is not retried on the next run.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.empty_photo);
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();
			return bitmap;
		} catch (Exception e) {
			LogManager.e("ImageDownloader", "Error downloading image from " + urlString + ",e:"+e.getMessage());
			// Removing the partial file lets the existence check in doInBackground try this row
			// again on a later run.
			file.delete();
		}
		return null;
	}

	/**
	 * 获取缩略图
	 * 
	 * @param name 文件名
	 * @param url 地址
	 * @param postfix 扩展名
	 */
	private Bitmap getThumb(String name, String url, String postfix) {
		LogManager.e("","=====getThumb=====");
		File file = new File(name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			file.delete();
		}
		// 视频类型
		if ("MP4".equals(postfix)) {
			// The comparison is case sensitive, so a "mp4" extension falls to the placeholder
			// branch.
			return CommonUtils.createVideoThumbnail(url, 3);
		} else {// 其他或无类型，创建空缩略图
			return null;
		}
	}

	/**
	 * 取消异步任务
	 */
	public void cancle() {
		// cancel(true) may interrupt the download in progress; the loop then sees isCancelled()
		// before the next row and stops.
		if (!isCancelled()) {
			this.cancel(true);
		}
	}
}
