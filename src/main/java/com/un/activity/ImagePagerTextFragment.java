/*
 * Shows a swipeable pager of images from a list of file entries and lets the user download the
 * current image to external storage or delete it on the connected device. onCreate hands the list
 * to MyHandler from a pool thread, and the handler's 4660 branch saves the URLs to
 * SharedPreferences and builds the pager. The download AsyncTask reports percentages through the
 * handler to a progress dialog. Deletion sends an IO control command and waits on a pool thread
 * for CameraApplication.isRefresh before the handler drops the entry. The list, current index,
 * page count and host activity are static and shared by every instance.
 */
package com.un.activity;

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

import com.bumptech.glide.Glide;
import com.zenvitor.base.BaseFragment;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.SavePicPathShard;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.view.MyViewPager;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.softwinner.un.tool.domain.IOCtrlMessage;
import com.softwinner.un.tool.util.UNIOCtrlDefs;
import com.softwinner.un.tool.util.UNTool;
import com.suncoamba.goaction.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ImagePagerTextFragment extends BaseFragment{
	/**
	 * When true, an idle scroll state skips re-syncing the pager and its label.
	 */
	private boolean isRun;
	
	/**
	 * Static, so the list given to the constructor is the one every instance and the handler edit;
	 * deletion removes from it in place.
	 */
	private static List<FileEntity> entities;
	public static boolean isDelete;
	public static final int CANCEL_VIDEO_DOWNLOAD_SUCCESS = 88; // 下载取消
	private TextView advert_view_text;
	private MyViewPager advertPager;
	/**
	 * Index of the page being shown; page selection updates it, and download and delete read it to
	 * pick the entry.
	 */
	private static int currentPosition;
	/**
	 * Page count reported by the adapter; load and delete set it to entities.size(), and initSetup
	 * caps it by the saved length.
	 */
	private static int advertLenght = 0; // 幻灯片长度
	private ImageAdapter mAdapter; // 图片适配器
	/**
	 * Key passed to SavePicPathShard to pick the preferences store.
	 */
	private static String rentcars_main_advert;
	private SharedPreferences shared; // 数据保存
	private static ReviewsImageActivity context;
	private ImageView down,delete;
	/**
	 * Read from preferences in onCreateView; when true, the pager is built at once instead of
	 * waiting for the 4660 load message.
	 */
	private boolean issecord;
	private int batteryLevel;
	String fileName = null;
	/**
	 * Full local path of the file being downloaded, under DCIM/GoAction on external storage.
	 */
	public String downloadingFilename;
	public long downloadProcess;
	/**
	 * Created by showProgressDialog and used by handler branches 200 and 88, so those messages
	 * assume it already exists.
	 */
	private ProgressDialog ingFrag;
	DownloadFileFromURL downloadFileFromURL;
	private boolean isAlive;
	/**
	 * Polled by the download loop once per chunk; the dialog's cancel button, cancle() and
	 * onPostExecute set it, and each new download resets it.
	 */
	private boolean isCancelled;
	
	private static final int SEND_IOCTRL_MSG = 103;		// 指令发送
	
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
		// Closes any loading indicator left by a pending delete so it does not outlive the
		// fragment.
		hideLoadingUtil();
	}
	public ImagePagerTextFragment(){
		
	}
	/**
	 * 带参数构造方法
	 */
	@SuppressLint("ValidFragment")
	public ImagePagerTextFragment(Context context,String rentcars_main_advert,List<FileEntity> entities,int currentPosition){
		// Writes static fields, so constructing one instance changes what every other instance
		// shows.
		this.context = (ReviewsImageActivity) context;
		ImagePagerTextFragment.currentPosition = currentPosition;
		this.rentcars_main_advert = rentcars_main_advert;
		this.advertLenght = entities.size();
		this.entities = entities;
		
	}
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-reads the host because the no-arg constructor sets no context; the cast requires a
		// ReviewsImageActivity host.
		this.context = (ReviewsImageActivity) getActivity();
		// shared must exist before getData, since the load path's handler branch saves into it.
		shared = SavePicPathShard.getSharedPreferences(rentcars_main_advert, context);
		getData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.damage_adv_view, container, false);
		advertPager = (MyViewPager) view.findViewById(R.id.advert_view_pager);
		advert_view_text = (TextView) view.findViewById(R.id.advert_view_text);
		down = (ImageView) view.findViewById(R.id.down);
		delete = (ImageView) view.findViewById(R.id.delete);
		issecord = SavePicPathShard.getIsSecend(shared);
		if (issecord) { // 有数据 不用刷新
			initSetup();
		}
		down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToastManager.showText(context, MyResources.getString(context, R.string.downloading));
				// Asks any earlier download task to stop before a new one is created.
				if(downloadFileFromURL != null){
					downloadFileFromURL.cancle();
					downloadFileFromURL = null;
				}
				downloadFileFromURL = new DownloadFileFromURL();
				// Skips the download when the index is past the end, e.g. after deletions shrank
				// the list.
				if(currentPosition < entities.size()){
					downloadFileFromURL.execute(entities.get(currentPosition).getFileUrl());
				}
				
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		return view;
	}
	
	/**
	 * 下载进度框
	 * 
	 * @param id
	 */
	public void showProgressDialog(int id)
	{
		ingFrag = new ProgressDialog(context);
		ingFrag.setCancelable(false);
		ingFrag.setTitle(id);
		// Only the download title gets a 0 to 100 bar and a cancel button; other titles get the
		// default style with no button.
		if (id == R.string.downloading)
		{
			ingFrag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ingFrag.setProgress(0);
			ingFrag.setMax(100);
			ingFrag.setButton(getResources().getString(
					R.string.gallery_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The flag makes the running copy loop stop at its next chunk and delete the
					// partial file, while message 88 dismisses the dialog on the handler's thread.
					ImagePagerTextFragment.this.isCancelled = true;
					handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
				}
			});
		}
		ingFrag.show();
	}
	
	/**
	 * 弹出对话框  提示删除文件
	 */
	private void showDeleteDialog(){
		// Nothing to delete when the index is past the end of the list.
		if(currentPosition >= entities.size()){
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.msg_delete_file);
		builder.setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cleared before sending, so the wait loop below ends only when the flag is set
				// true again after this command.
				CameraApplication.isRefresh = false;
				ToastManager.showText(context, MyResources.getString(context, R.string.deleting));
				showLoadingUtil();
				FileEntity entity = entities.get(currentPosition);
				dealFileCmd(41004, entity.getFilePath());
				
				ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
					
					@Override
					public void run() {
						// Polls every 100 ms on a pool thread, keeping the UI thread free, then
						// posts 1281 so the list edit runs on the handler's thread.
						while (true) {
							if (CameraApplication.isRefresh) {
								break;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Message msg = handler.obtainMessage();
						msg.what = 1281; 
						handler.sendMessage(msg);
					}
				});
			}
		});
		builder.setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * IOCtrlMessage
	 * @param file_path
	 */
	private void dealFileCmd(int command, String file_path){
		byte[] path;
		try {
			// The path travels as UTF-8 bytes packed by AW_cdr_handle_file.combindContent, and the
			// message length comes from getTotalSize() rather than from the path length.
			path = file_path.getBytes("UTF-8");
			IOCtrlMessage msg = new IOCtrlMessage(ConnectActivity.unDevice.getSid(), 
					command, UNIOCtrlDefs.AW_cdr_handle_file.combindContent(path), 
					UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize());
			// Sending goes through the handler's SEND_IOCTRL_MSG branch, so UNTool is called on
			// the handler's thread.
			Message msg1 = handler.obtainMessage();
			msg1.what = SEND_IOCTRL_MSG;
			msg1.obj = msg;
			handler.sendMessage(msg1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void sendIOCtrlMsg(IOCtrlMessage ioctlMsg) {
		LogManager.d("", "sendIOCtrlMsg() ioctlMsg = "+ioctlMsg);
		UNTool.getInstance().sendIOCtrlMsg(ioctlMsg);
	}
	
	private void initSetup() {
		// Takes the smaller of the saved length and the list size so getCount never exceeds the
		// list, e.g. saved 5 with 3 entries gives 3 pages.
		advertLenght = Math.min(SavePicPathShard.getAdvertLength(shared), entities.size());
		mAdapter = new ImageAdapter();
		advertPager.setAdapter(mAdapter);
		// Keeps every page alive off screen, so each image is loaded once per adapter.
		advertPager.setOffscreenPageLimit(advertLenght);
		setCurrentPage();
		advertPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// When a swipe comes to rest, re-syncs the pager and the "n/total" label with
				// currentPosition.
				if (state == ViewPager.SCROLL_STATE_IDLE){
					if(!isRun) {
						setCurrentPage();
					}
				}
				
			}
		});
	}
	
	/**
	 * Shows a reconnect prompt that opens ConnectActivity when neither mobile nor Wi-Fi is
	 * connected; with no mobile network info it checks Wi-Fi alone.
	 */
	private class NetState extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connect = (ConnectivityManager) ImagePagerTextFragment.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gInfo = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wInfo = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (gInfo != null) {
				if (!gInfo.isConnected() && !wInfo.isConnected()) {
					AlertDialog.Builder al = new AlertDialog.Builder(ImagePagerTextFragment.context);
					al.setMessage(MyResources.getString(ImagePagerTextFragment.context, R.string.camera_connect_stop));
					al.setPositiveButton(
							MyResources.getString(ImagePagerTextFragment.context, R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(ImagePagerTextFragment.context, ConnectActivity.class));
								}
							}).show();
				}
			} else {
				if (!wInfo.isConnected()) {
					AlertDialog.Builder al = new AlertDialog.Builder(ImagePagerTextFragment.context);
					al.setMessage(MyResources.getString(ImagePagerTextFragment.context, R.string.camera_connect_stop));
					al.setPositiveButton(
							MyResources.getString(ImagePagerTextFragment.context, R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(ImagePagerTextFragment.context, ConnectActivity.class));
								}
							}).show();
				}
			}
		}
	}
	
	private class ImageAdapter extends PagerAdapter {
		 private LayoutInflater inflater;
		 ImageAdapter(){
			inflater = LayoutInflater.from(ImagePagerTextFragment.context);
		 }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page object is its own View, so removal takes it directly and isViewFromObject
			// compares by equality.
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// Reads the shared advertLenght, so that field must be updated before
			// notifyDataSetChanged.
			return advertLenght;
		}
		
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.advert_item_image, view, false);
			ImageView image = (ImageView)imageLayout.findViewById(R.id.image);
			
			// Glide loads the entry's URL asynchronously, showing nopic_big while loading and on
			// failure.
			Glide.with(ImagePagerTextFragment.context)
					.load(entities.get(position).getFileUrl())
					.placeholder(R.drawable.nopic_big)
					.error(R.drawable.nopic_big)
					.crossFade()
					.into(image);
			view.addView(imageLayout, 0);
		
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}
		
		@Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
        
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			// Sent by the dialog's cancel button and by a failed download; it only closes the
			// dialog.
			case CANCEL_VIDEO_DOWNLOAD_SUCCESS:
				ingFrag.dismiss();
				break;
			// Progress message from onProgressUpdate, with arg1 holding a 0 to 100 percent;
			// reaching the bar's max of 100 closes the dialog and reports success.
			case 200:
				String filename = (String) msg.obj;
				int progress = msg.arg1;
             	LogManager.e("", "ingFrag.getProgress() = "+ingFrag.getProgress()+",Max = "+ingFrag.getMax());
             	ingFrag.setProgress(progress);
             	if(ingFrag.getProgress()==ingFrag.getMax()){
					ingFrag.dismiss();
					ToastManager.showText(context, MyResources.getString(context, R.string.down_ok));
				}
			
				break;	
			case 1281:// 删除成功后刷新页面
				hideLoadingUtil();
				ToastManager.showText(context, MyResources.getString(context, R.string.deleted));
				isDelete = true;
				// Removes the shown entry, then resaves the URLs and rebuilds the adapter with the
				// new count; the activity closes when nothing is left.
				entities.remove(currentPosition);
				advertLenght = entities.size();
				savePicPath();
				initSetup();
				// Records whether saved data exists, which decides next time whether onCreateView
				// builds the pager immediately.
				if(advertLenght != 0){
					SavePicPathShard.setIsSecend(true, shared);
				}else{
					SavePicPathShard.setIsSecend(false, shared);
				}
				mAdapter.notifyDataSetChanged();
				if(entities.size() == 0){
					context.finish();// 没数据退出
				}
				break;
			case 4660:// 幻灯片数据
				advertLenght = entities.size();
				savePicPath();
				// Builds the pager only if onCreateView did not already do so from saved data.
				if(!issecord){
					initSetup();
				}
				if(advertLenght != 0){
					SavePicPathShard.setIsSecend(true, shared);
				}else{
					SavePicPathShard.setIsSecend(false, shared);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 4658:
				setCurrentPage();
				break;
			case SEND_IOCTRL_MSG:
				sendIOCtrlMsg((IOCtrlMessage)msg.obj);
				break;
			default:
				break;
			}
			
		}
	};
	
	
	/**
	 * 获取幻灯片的网址
	 */
	 private void getData() {
		download(4660);
	}
	 
	private boolean isAdapter;
	public void download(final int what) {
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			
			@Override
			public void run() {
				// MyHandler receives the message code together with the list and this handler; the
				// matching branch of handleMessage deals with the result.
				MyHandler.sendMessage(what, entities, handler);
			}
		});
	}
	// 保存图片连接地址
	private void savePicPath(){
		SavePicPathShard.setAdvertLength(advertLenght, shared);
		// Stores one URL per index from 0 to advertLenght-1 after the count, which initSetup later
		// uses to cap the pages.
		for(int i=0;i<advertLenght;i++){
			SavePicPathShard.setAdvertId(i, entities.get(i).getFileUrl(), shared);
		}
	}
	
	private void setCurrentPage(){
		
		advertPager.setCurrentItem(currentPosition);
		// Shows the 1-based index over the total; an index past the end, e.g. 3 with 3 entries
		// after a delete, shows 3/3 instead of 4/3.
		if(currentPosition+1 <= entities.size()){
			advert_view_text.setText(currentPosition +1+"/"+entities.size());
		}else{
			advert_view_text.setText(currentPosition +"/"+entities.size());
		}
	}

	// 下载 AsyncTask 任务
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.downloading);
		}
		
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			// The local name is the text after the last '/', e.g. a URL ending in /IMG_1.JPG saves
			// as IMG_1.JPG.
			fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
			downloadingFilename = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/DCIM/GoAction/" + fileName;
			// Reset here so a flag left true by an earlier task or the dialog does not stop this
			// download at once.
			isCancelled = false;
			File tempFile = new File(downloadingFilename);
			try {
				 URL url = new URL(f_url[0]);
				 URLConnection conection = url.openConnection();
				 conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				
				// The first connection serves only the content length; the data comes from a
				// second stream opened on the same URL.
				conection.getInputStream().close();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				
				// output stream
				tempFile.getParentFile().mkdirs();
				OutputStream output = new FileOutputStream(downloadingFilename);
				
				byte data[] = new byte[1024];
				long total = 0;
				boolean stopped = false;
				
				while ((count = input.read(data)) != -1) {
					if(isCancelled){
						stopped = true;
						break;
					}
					// Percent is bytes so far times 100 over the content length, e.g. 512 of 2048
					// bytes gives 25.
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					// writting data to file
					output.write(data, 0, count);
				}
				
				// flushing output
				output.flush();
				
				// closing streams
				output.close();
				input.close();
				
				// A cancelled download removes its partial file and returns "cancelled" without a
				// media scan.
				if(stopped){
					tempFile.delete();
					return "cancelled";
				}
				
				// Registers the file with the media scanner so gallery apps can list it.
				MediaScannerConnection.scanFile(context.getApplicationContext(),new String[] { downloadingFilename }, null,null);
				try {
					Thread.sleep(200);// 稍作延迟
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				Log.e("Error: ", "download failed", e);
				// Dismisses the dialog on any failure, such as a bad URL or a write error.
				handler.obtainMessage(CANCEL_VIDEO_DOWNLOAD_SUCCESS, 0, 0, null).sendToTarget();
				return "error";
			}
			
			// Returns "success" only when the copy ran to the end.
			return "success";
		}
		
		protected void onProgressUpdate(String... progress) {
			Message msg = Message.obtain();
			msg.what = 200;
			// publishProgress carries the percent as a string, parsed back to an int for message
			// 200.
			msg.arg1 = Integer.parseInt(progress[0]);
			handler.sendMessage(msg);
		}
		
		@Override
		protected void onPostExecute(String result) {
			isCancelled = true;
		}
		
		public void cancle(){
			// Sets the flag for the copy loop and also cancels the task with interruption unless
			// it was already cancelled.
			isCancelled = true;
			if(!isCancelled()){
				cancel(true);
				
			}
		}
	}
}
