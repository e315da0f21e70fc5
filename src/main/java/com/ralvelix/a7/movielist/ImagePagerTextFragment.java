/*
 * Shows a swipeable pager of camera photos that starts at a chosen index, with buttons to download
 * the current photo to local storage or delete it on the camera. The owning activity builds it
 * through the four-argument constructor, which stores the list, the index and the activity in
 * static fields that the adapter, the handler and the download task all read. onCreate posts the
 * list to the handler from a pool thread, and message 4660 saves the URLs to preferences and
 * builds the pager unless a saved flag already had it built. A delete request goes out through the
 * camera command helper and comes back through onReceiveMessage as message 1281, which removes the
 * entry and rebuilds the pager. Downloads run in an AsyncTask that reports percentages to the
 * handler, which drives the progress dialog.
 */
package com.ralvelix.a7.movielist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.bumptech.glide.Glide;
import com.zenvitor.base.BaseFragment;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.NetConnectionUtil;
import com.zenvitor.util.SavePicPathShard;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.view.MyViewPager;
import com.welrira.ConnectActivity;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

public class ImagePagerTextFragment extends BaseFragment implements CameraMessageCallback {
	/**
	 * Index of the shown photo. The constructor sets it, page selection updates it, and both
	 * download and delete act on it.
	 */
	private static int currentPosition;
	private static ReviewsImageActivity context;
	/**
	 * Page count the adapter reports. initSetup caps it by the count saved in preferences, so it
	 * can be smaller than entities.size().
	 */
	private static int advertLenght;
	private MyViewPager advertPager;
	private TextView advert_view_text;
	private ImageAdapter mAdapter;
	/**
	 * Name passed in as the cache parent name. It chooses which SharedPreferences file holds the
	 * saved URLs and flags.
	 */
	private static String rentcars_main_advert;
	private SharedPreferences shared;
	/**
	 * Holds the very list object passed to the constructor, so deletions remove entries from the
	 * caller's list in place.
	 */
	public static List<FileEntity> entities;

	private ImageView delete, down;
	/**
	 * Message posted when the user cancels from the progress dialog; the handler only dismisses
	 * the dialog for it.
	 */
	public final static int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88;
	private AmbaCommandHelper mCommandHelper;

	private boolean isAlive;
	private boolean isAdapter;
	private int batteryLevel;
	/**
	 * Set when the camera confirms a delete; ReviewsImageActivity clears it on each resume.
	 */
	public static boolean isDelete;

	public ImagePagerTextFragment() {
		super();
	}

	/**
	 * Every value goes into static fields, so the no-argument constructor sees whatever the last
	 * call here stored. The context must be a ReviewsImageActivity, or the cast throws
	 * ClassCastException.
	 */
	@SuppressLint("ValidFragment")
	public ImagePagerTextFragment(Context context, String mCacheParentName,
			List<FileEntity> entities, int currentPosition) {
		ImagePagerTextFragment.context = (ReviewsImageActivity) context;
		ImagePagerTextFragment.currentPosition = currentPosition;
		rentcars_main_advert = mCacheParentName;
		advertLenght = entities.size();
		ImagePagerTextFragment.entities = entities;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment as the callback, so camera replies arrive in onReceiveMessage.
		mCommandHelper = new AmbaCommandHelper(this);
		shared = SavePicPathShard.getSharedPreferences(rentcars_main_advert,
				context);
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.damage_adv_view, container, false);
		advertPager = (MyViewPager) view.findViewById(R.id.advert_view_pager);
		advert_view_text = (TextView) view.findViewById(R.id.advert_view_text);
		down = (ImageView) view.findViewById(R.id.down);
		delete = (ImageView) view.findViewById(R.id.delete);
		// A true flag means an earlier load saved a non-empty list, so the pager is built at once
		// from the saved count instead of waiting for message 4660.
		issecord = SavePicPathShard.getIsSecend(shared);
		if (issecord) {
			initSetup();
		}
		/** 添加图片下载监听器 **/
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastManager.showText(
						context,
						MyResources.getString(context, R.string.downloading));
				// Cancels any download still running before starting a new one, so a repeated tap
				// does not leave the earlier task going beside the new one.
				if (downloadFileFromURL != null) {
					downloadFileFromURL.cancle();
					downloadFileFromURL = null;
				}
				downloadFileFromURL = new DownloadFileFromURL();
				downloadFileFromURL.execute(entities.get(currentPosition)
						.getUrl());
			}
		});
		/** 添加图片删除监听器 **/
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		return view;
	}

	private ProgressDialog ingFrag;
	private boolean issecord;

	/**
	 * Each call creates a new dialog and keeps it in ingFrag, which the handler updates. Only the
	 * downloading title gets the horizontal 0-100 bar and a cancel button. That button sets the
	 * shared isCancelled flag, which stops the download loop at its next chunk, and posts the
	 * cancel message to dismiss the dialog.
	 */
	public void showProgressDialog(int titleId2) {
		ingFrag = new ProgressDialog(context);
		ingFrag.setCancelable(false);
		ingFrag.setTitle(titleId2);
		if (titleId2 == R.string.downloading) {
			ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
			ingFrag.setButton(getResources().getString(R.string.gallery_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isCancelled = true;
							handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS,
									0, 0, null).sendToTarget();
						}
					});
		}
		ingFrag.show();
	}

	private void showDeleteDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.hint)
				.setMessage(R.string.msg_delete_file)
				.setPositiveButton(R.string.setting_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ToastManager.showText(
										context,
										MyResources.getString(context,
												R.string.deleting));
								// The loading indicator stays up until the camera's confirmation
								// arrives as message 1281.
								showLoadingUtil();
								// If the index is past the end of the list, it steps back to the
								// last item first. For example, position 3 in a list now of size 3
								// deletes index 2.
								if (currentPosition < entities.size()) {
									mCommandHelper.sendDeleteFile(entities
											.get(currentPosition).getPath());
								} else {
									currentPosition--;
									mCommandHelper.sendDeleteFile(entities.get(
											currentPosition).getPath());
								}

							}
						})
				.setNegativeButton(R.string.setting_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	private boolean isRun;

	private void initSetup() {
		// Takes the smaller of the saved count and the live list size, so pages do not outnumber
		// the list at setup time.
		advertLenght = Math.min(SavePicPathShard.getAdvertLength(shared), entities.size());
		mAdapter = new ImageAdapter();
		advertPager.setAdapter(mAdapter);
		// Keeps up to the full page count alive on each side, so images load up front instead of
		// on swipe.
		advertPager.setOffscreenPageLimit(advertLenght);
		setCurrentPage();
		advertPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				currentPosition = arg0;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Once scrolling settles (state 0, idle), it re-syncs the pager and the "n/total"
				// label to currentPosition.
				if (arg0 == 0 && !isRun) {
					setCurrentPage();
				} else if (arg0 == 1) {
				}
			}
		});
	}

	/**
	 * Loads only when a connection is reported. Without one, the pager exists only if onCreateView
	 * built it from the saved flag.
	 */
	private void getData() {
		if (NetConnectionUtil.isConn(context)) {
			download(4660);
		}
	}

	/**
	 * Hands the entity list to the handler as message type from a pool thread, so the result is
	 * handled on the handler's thread.
	 */
	public void download(final int type) {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				MyHandler.sendMessage(type, entities, handler);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4660: // photo list loaded
				// The pager is built here only on the first load; otherwise the adapter is just
				// refreshed. The isSecend flag records whether the list was non-empty, so the next
				// open can build the pager at once.
				advertLenght = entities.size();
				savePicPath();
				if (!issecord) {
					initSetup();
				}
				if (advertLenght != 0) {
					SavePicPathShard.setIsSecend(true, shared);
				} else {
					SavePicPathShard.setIsSecend(false, shared);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 4658: // refresh current page
				setCurrentPage();
				break;
			case 200: // download progress
				// arg1 carries the percent from onProgressUpdate. Reaching the dialog's maximum of
				// 100 closes the dialog and reports success.
				String totalPer = (String) msg.obj;
				int oldSize = msg.arg1;
				LogManager.e("", "ingFrag.getProgress() = "
						+ (ingFrag.getProgress()) + ",Max = "
						+ ingFrag.getMax());
				ingFrag.setProgress(oldSize);
				if (ingFrag.getProgress() == ingFrag.getMax()) {
					ingFrag.dismiss();
					ToastManager.showText(
							context,
							MyResources.getString(context, R.string.down_ok));
				}
				break;

			case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
				ingFrag.dismiss();
				break;
			case 1281: // file deleted on camera
				hideLoadingUtil();
				ToastManager.showText(context,
						MyResources.getString(context, R.string.deleted));
				isDelete = true;
				/* 从集合删除该图片，刷新界面 */
				entities.remove(currentPosition);
				advertLenght = entities.size();
				savePicPath();
				initSetup();
				if (advertLenght != 0) {
					SavePicPathShard.setIsSecend(true, shared);
				} else {
					SavePicPathShard.setIsSecend(false, shared);
				}
				mAdapter.notifyDataSetChanged();
				if (entities.size() == 0) {
					context.finish();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Writes the count, then each URL by index. It loops up to advertLenght, so callers set that
	 * to entities.size() first.
	 */
	private void savePicPath() {
		SavePicPathShard.setAdvertLength(advertLenght, shared);
		for (int i = 0; i < advertLenght; i++) {
			SavePicPathShard.setAdvertId(i, entities.get(i).getUrl(), shared);
		}
	}

	/**
	 * The label is 1-based: position 0 of 5 shows "1/5". A position past the end shows the raw
	 * index instead, so 5 of 5 shows "5/5".
	 */
	private void setCurrentPage() {
		advertPager.setCurrentItem(currentPosition);
		if ((currentPosition + 1) <= entities.size()) {
			advert_view_text.setText((currentPosition + 1) + "/"
					+ entities.size());
		} else {
			advert_view_text.setText((currentPosition) + "/" + entities.size());
		}
	}

	/**
	 * Inflates one view per page and uses that view as the page key, which isViewFromObject
	 * compares with equals.
	 */
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImageAdapter() {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return advertLenght;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.advert_item_image,
					view, false);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			// Pages whose index is past the list get the placeholder image instead of a load.
			if (position < entities.size()) {
				Glide.with(context).load(entities.get(position).getUrl())
						.placeholder(R.drawable.nopic_big)
						.error(R.drawable.nopic_big).crossFade()
						.into(imageView);
			} else {
				imageView.setImageResource(R.drawable.nopic_big);
			}
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * No state is saved or restored, so pages are always rebuilt from the static list.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	String fileName = null;
	/**
	 * Full local path of the file being written, set by the background task.
	 */
	public String downloadingFilename;
	public long downloadProcess;
	DownloadFileFromURL downloadFileFromURL;

	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.downloading);
		}

		/**
		 * Saves into DCIM/GoAction on external storage, named by the last URL segment; for
		 * example, "a/b/IMG1.JPG" becomes "IMG1.JPG". One connection is opened only to read the
		 * content length, then a second stream reads the data.
		 */
		protected String doInBackground(String... f_url) {
			int count;
			fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
			downloadingFilename = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/DCIM/GoAction/" + fileName;
			// Resets the shared flag, so a cancel left over from an earlier task does not stop
			// this one.
			isCancelled = false;
			File destFile = new File(downloadingFilename);
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();
				connection.getInputStream().close();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				OutputStream output = new FileOutputStream(downloadingFilename);

				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					if (isCancelled) {
						break;
					}
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / fileLength));

					output.write(data, 0, count);
				}
				// Output stream
				output.flush();
				output.close();
				// closing streams
				input.close();
				// A cancel leaves the loop but still closes both streams, then removes the partial
				// file.
				if (isCancelled) {
					destFile.delete();
					return "cancel";
				}
				
				// Asks the media scanner to index the new file so gallery apps can list it.
				MediaScannerConnection.scanFile(
						context.getApplicationContext(),
						new String[] { downloadingFilename }, null, null);

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return "success";

			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()), e);
				// On any exception the partial file is deleted, and the method falls through to
				// return "error".
				destFile.delete();
			}
			// Reached only when the download threw; the result tells it apart from a finished one.
			return "error";

		}

		/**
		 * Runs on the UI thread and forwards the percentage as arg1 of message 200.
		 */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			Message msg = Message.obtain();
			msg.what = 200;
			msg.arg1 = Integer.parseInt(progress[0]);
			handler.sendMessage(msg);
		}

		@Override
		protected void onPostExecute(String url) {
			// Only the error result closes the dialog here. Success relies on message 200 reaching
			// the maximum, and cancel relies on the cancel message.
			if ("error".equals(url)) {
				ingFrag.dismiss();
				ToastManager.showText(context, MyResources.getString(context, R.string.soft_update_download_fail));
			}
			isCancelled = true;
		}

		/**
		 * Sets the shared flag first, so the loop stops at its next chunk. It then cancels with
		 * interruption if AsyncTask's own isCancelled(), which is not the field, still reports
		 * false.
		 */
		public void cancle() {

			isCancelled = true;
			if (!isCancelled()) {
				this.cancel(true);
			}
		}

	}

	/**
	 * Shared by the dialog's cancel button, the download loop and cancle, and written from both
	 * the UI thread and the background thread.
	 */
	private boolean isCancelled;

	/**
	 * Shows a dialog leading to ConnectActivity when neither mobile nor Wi-Fi is connected. When
	 * no mobile network info exists, it checks Wi-Fi alone.
	 */
	private class NetState extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) ImagePagerTextFragment.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mobNetInfo != null) {
				if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
					// 无网际连接

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ImagePagerTextFragment.context);
					builder.setMessage(MyResources.getString(
							ImagePagerTextFragment.context,
							R.string.camera_connect_stop));
					builder.setPositiveButton(MyResources.getString(
							ImagePagerTextFragment.context, R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									startActivity(new Intent(
											ImagePagerTextFragment.context,
											ConnectActivity.class));
								}
							}).show();
				}
			} else {
				if (!wifiNetInfo.isConnected()) {
					// 无网际连接

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ImagePagerTextFragment.context);
					builder.setMessage(MyResources.getString(
							ImagePagerTextFragment.context,
							R.string.camera_connect_stop));
					builder.setPositiveButton(MyResources.getString(
							ImagePagerTextFragment.context, R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									startActivity(new Intent(
											ImagePagerTextFragment.context,
											ConnectActivity.class));
								}
							}).show();
				}
			}
		}

	}

	@Override
	public void onReceiveMessage(CameraMessage msg, JSONObject json) {
		// Command 1281 confirms a delete and is forwarded to the handler so the UI work runs on
		// its thread. Command 13 records the battery level and whether its type is "adapter".
		if (json != null) {
			// delete file response
			if (msg.getCommand() == 1281) {
				MyHandler.sendMessage(1281,
						null, handler);
			}
			// battery status
			if (msg.getCommand() == 13) {
				batteryLevel = json.optInt("param");
				if (json.optString("type").equals(
						"adapter")) {
					isAdapter = true;
				} else {
					isAdapter = false;
				}
				MyHandler.sendMessage(13, "",
						handler);

			}

		}
	}

	@Override
	public void onReceiveErrorMessage(CameraMessage msg, JSONObject json) {
	}

	@Override
	public void onReceiveNotification(JSONObject json) {
	}

	@Override
	public void onResume() {
		super.onResume();
		isAlive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isAlive = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the loading indicator so it does not outlive the fragment when no delete reply
		// arrived.
		hideLoadingUtil();
	}

}
