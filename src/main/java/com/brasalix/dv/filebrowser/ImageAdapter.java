/*
 * Backs a grid of file thumbnails in which each cell is a RelativeLayout built in code, and its
 * children are found by fixed ids: 1 time text, 2 select icon, 3 thumbnail, 4 mask, 5 play icon.
 * getView binds only tags, overlay visibility and selection state. Pixels arrive after a caller
 * runs startTask on a cell: its LoadImageTask fetches the .THM file to a local path and then
 * queues the cell on the shared ImageLoader for decoding. The path list is shared with that
 * background work and is mostly read under HiDefine.mFileListLock.
 */
package com.brasalix.dv.filebrowser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.GetLocalPath;
import com.brasalix.dv.biz.HiDefine;
import com.suncoamba.goaction.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageAdapter extends ArrayAdapter<HiDefine.PathConnection> {

	private static final int IMAGE_WIDTH_HEIGHT = 85;
	private static final int SELECT_X_POS = 2;
	private static final int SELECT_Y_POS = 2;
	private static final int TIME_TEXT_SIZE = 7;
	/**
	 * Swapped by setFileList and dataChangeRefreshUI. Most reads take HiDefine.mFileListLock
	 * because tasks and the UI reach it from different threads.
	 */
	private List<HiDefine.PathConnection> mPathConList = null;
	private DisplayMetrics mDispalyMetrix = new DisplayMetrics();
	private Context mContext;
	private GetLocalPath mGetLocalPath;
	private ImageLoader imgLoader;
	/**
	 * Each LoadImageTask adds itself here in its constructor and removes itself after a normal
	 * finish. cancelAllTasks cancels and empties the whole set.
	 */
	private Set<LoadImageTask> taskCollection = null;
	/**
	 * When true, getView blanks each recycled cell after position 0 and evicts its cached bitmap,
	 * so the bitmap is decoded again.
	 */
	private boolean bClearShow = true;
	private static final String TAG = "ImageAdapter";
	
	public ImageAdapter(Context context, int resource,
			List<HiDefine.PathConnection> objects) {
		super(context, resource, objects);
		mPathConList = objects;
		DisplayMetrics dm = new DisplayMetrics();//获取屏幕分辨率等相关信息
		dm = context.getResources().getDisplayMetrics(); 
		mDispalyMetrix = dm;
		mContext = context;
		imgLoader = new ImageLoader();
		mGetLocalPath = new GetLocalPath(context);
		taskCollection = new HashSet<LoadImageTask>();
	}
	
	public void setFileList(final List<HiDefine.PathConnection> objects){
		// Cancelling first stops downloads and queued decodes meant for cells of the old list
		// before the list is replaced.
		cancelAllTasks();
		synchronized (HiDefine.mFileListLock) {
			mPathConList = objects;
		}
	}

	public void release(){
		imgLoader.release();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// 缩略图显示时间的控件
		TextView thumbTime = null;
		ImageView thumbSelect, thumbMask, iPlayImg;
		HiImageView iThumb;

		// 根据JPG和LRV或者MP4类型来控制，是否显示控件
		boolean bISJpgFile = false;
		
		// A recycled view already has the child ids; only a fresh cell is built.
		if (rowView == null) {
			rowView = addImage();
		}

		String strPath = null;
		final HiDefine.PathConnection pathCon;
		synchronized (HiDefine.mFileListLock) {
			// An out-of-range position returns the view unbound, which can happen when the list
			// shrinks while the grid still lays out old positions.
			if (mPathConList == null || mPathConList.size() <= position)
				return rowView;
			pathCon = mPathConList
					.get(position);
		}
		thumbTime = (TextView) rowView
				.findViewById(1);
		iPlayImg = (ImageView) rowView
				.findViewById(5);
		thumbSelect = (ImageView) rowView
				.findViewById(2);
		thumbMask = (ImageView) rowView
				.findViewById(4);
		iThumb = (HiImageView) rowView
				.findViewById(3);
		strPath = pathCon.strPath;
		
		// Replaces the last four characters with .THM, for example "DCIM/A001.MP4" becomes
		// "DCIM/A001.THM". A path shorter than four characters would throw.
		String strLrv = strPath.substring(0, 
				strPath.length() - ".THM".length()) + ".THM";
		// ImageLoader reads this tag later as the local file to decode.
		iThumb.setTag(R.string.image_url, mGetLocalPath.getImagePath(strLrv));
		// Blanks the image before evicting, because the eviction recycles the bitmap this view may
		// still be drawing.
		if (bClearShow && position > 0) {
			iThumb.setImageBitmap(null);
			imgLoader.removeBitmapMemoryCache(strPath);
			thumbTime.setText("");
		}
		// The match is case-sensitive. Any other ending is treated as a video and shows the time
		// and play overlays.
		if (strPath.endsWith(".JPG")) {
			bISJpgFile = true;
		} else {
			bISJpgFile = false;
		}

		if (bISJpgFile) {
			thumbTime.setVisibility(View.GONE);
			iPlayImg.setVisibility(View.GONE);
		} else {
			thumbTime.setVisibility(View.VISIBLE);
			iPlayImg.setVisibility(View.VISIBLE);
		}

		if (pathCon.bSelect) {
			thumbSelect.setVisibility(View.VISIBLE);
			thumbMask.setVisibility(View.VISIBLE);
		}else{
			thumbSelect.setVisibility(View.GONE);
			thumbMask.setVisibility(View.GONE);
		}

		// ImageLoader uses this tag as the cache key and passes it to GetLocalPath.getFileAttr. It
		// is read when the decode runs, so it reflects the cell's latest binding.
		rowView.setTag(R.string.origin_file,strPath);

		return rowView;
	}

	@Override
	public int getCount() {
		if (mPathConList == null)
			return 0;
		else
			return mPathConList.size();
	}

	@Override
	public long getItemId(int position) {
		synchronized (HiDefine.mFileListLock) {
			if (mPathConList == null || mPathConList.size() <= position)
				return 0;
			else
				return mPathConList.get(position).nPathID;
		}
	}


	/**
	 * Both the cell and the thumbnail are 85 dp squares converted to pixels by density, so density
	 * 2.0 gives 170 by 170 px. Children stack in the order added, so the mask, select icon, play
	 * icon and time text draw over the thumbnail.
	 */
	private View addImage() {

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
				(int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));

		HiImageView iThumbnail = new HiImageView(getContext());

		ImageView iSelectMask = new ImageView(getContext());

		iThumbnail.setLayoutParams(layoutParams);
		iSelectMask.setLayoutParams(layoutParams);

		iThumbnail.setBackgroundResource(R.drawable.pic_default_img);
		iSelectMask.setBackgroundResource(R.drawable.mask_layer);

		iThumbnail.setPadding(1, 1, 1, 1);
		iThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout showLayout = new RelativeLayout(getContext());
		AbsListView.LayoutParams absLayout = new AbsListView.LayoutParams(
				(int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
				(int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));
		showLayout.setLayoutParams(absLayout);

		iThumbnail.setId(3);
		showLayout.addView(iThumbnail);

		ImageView iSelectImg = new ImageView(getContext());
		RelativeLayout.LayoutParams selectImgContent = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		selectImgContent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		selectImgContent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// density is cast to int before multiplying, so density 1.5 gives a margin of 2 px, not 3.
		selectImgContent.topMargin = SELECT_Y_POS * (int) mDispalyMetrix.density;
		selectImgContent.rightMargin = SELECT_X_POS * (int) mDispalyMetrix.density;
		iSelectImg.setLayoutParams(selectImgContent);
		iSelectImg.setBackgroundResource(R.drawable.icon_select);

		iSelectMask.setId(4);
		showLayout.addView(iSelectMask);

		iSelectImg.setId(2);
		showLayout.addView(iSelectImg);

		ImageView iPlayImg = new ImageView(getContext());
		TextView iTimeShow = new TextView(getContext());
		iPlayImg.setBackgroundResource(R.drawable.selector_play);

		RelativeLayout.LayoutParams layoutPlayParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutPlayParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutPlayParam.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout.LayoutParams layoutTimeShowParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutTimeShowParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutTimeShowParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		iPlayImg.setLayoutParams(layoutPlayParam);
		iTimeShow.setTextColor(mContext.getResources().getColor(
				R.color.button_text_color));
		iTimeShow.setBackgroundResource(R.drawable.video_time_bg);
		iTimeShow.setLayoutParams(layoutTimeShowParam);
		// The single-argument setTextSize uses sp, so this is 7 sp.
		iTimeShow.setTextSize(TIME_TEXT_SIZE);
		iTimeShow.setGravity(Gravity.CENTER);

		iTimeShow.setId(1);
		iPlayImg.setId(5);
		showLayout.addView(iPlayImg);
		showLayout.addView(iTimeShow);
		return showLayout;
	}

	/**
	 * The new task registers itself in taskCollection even when the list is null or nPos is out of
	 * range and nothing runs. A rejected execute shows up as an IllegalStateException, which is
	 * logged here.
	 */
	public void startTask(View vShowLayout, int nPos) {
		LoadImageTask task = new LoadImageTask(vShowLayout);
		try{
    		synchronized (HiDefine.mFileListLock) {
    			if(null == mPathConList)
    				return;
    			
    			if(mPathConList.size() > nPos){
    				task.execute(mPathConList.get(nPos).strPath);
    			}
    		}
		}catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(TAG, "IllegalStateException");
		}
	}

	/**
	 * Also refreshes the grid. setClearShowNotFresh sets the same flag without a refresh.
	 */
	public void setClearShow(boolean bClearShow) {
		this.bClearShow = bClearShow;
		notifyDataSetChanged();
	}
	
	public void updateSSID(){
		mGetLocalPath.setClearSSID();
	}
	
	public void setClearShowNotFresh(boolean bClearShow) {
		this.bClearShow = bClearShow;
	}

	/**
	 * Evicts and recycles the cached bitmap for each path. A null list does nothing.
	 */
	public void removeBitmap(List<String> strPathList){
		if(null == strPathList)
			return ;
		for(int i=0; i< strPathList.size() ;i++){
			imgLoader.removeBitmapMemoryCache(strPathList.get(i));
		}
	}
	
	/**
	 * nLen is turned into an exclusive end index. With 10 items, start 4 and length 3 evict 4, 5
	 * and 6, while start 8 and length 5 clamp the end to 10 and evict 8 and 9. A negative length
	 * evicts nothing.
	 */
	public void clearAllBitmap(int nStart, int nLen) {
		synchronized (HiDefine.mFileListLock) {
			if(null == mPathConList)
				return ;
			if(nStart < 0 || nStart >= mPathConList.size())
				return;
			if((nStart + nLen) > mPathConList.size() ){
				nLen = mPathConList.size();
			}else{
			    nLen += nStart ;
			}
			while(nStart < nLen){
				imgLoader.removeBitmapMemoryCache(mPathConList.get(nStart).strPath);
				nStart++;
			}
		}
	}

	/**
	 * cancel(true) may interrupt the download thread, and downloadImage also checks isCancelled
	 * after each chunk. Clearing the decode queue drops cells already handed to ImageLoader but
	 * not yet started.
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (LoadImageTask task : taskCollection) {
				task.cancel(true);
			}
			taskCollection.clear();
		}

		imgLoader.clearDecodeData();
	}

	/**
	 * Unlike setFileList, this leaves running tasks and queued decodes in place.
	 */
	public void dataChangeRefreshUI(List<HiDefine.PathConnection> objects){
		mPathConList = objects;
		notifyDataSetChanged();
	}
	
	/**
	 * Downloads a cell's .THM file in the background and then asks ImageLoader to decode that
	 * cell.
	 */
	private class LoadImageTask extends AsyncTask<String, Void, Void> {

		private View mVShowlayout;

		public LoadImageTask(View vShowLayout) {
			taskCollection.add(this);
			mVShowlayout = vShowLayout;
		}

  		/**
  		 * Created in the constructor, so it posts to the Looper of the thread that builds the
  		 * task. It ignores msg.obj and queues this task's own cell.
  		 */
  		private Handler decodeHandler = new Handler() {
  			@Override
  			public void handleMessage(Message msg) {
  				imgLoader.decodeSampledBitmapFromResource(
  						mContext.getResources(), (RelativeLayout)mVShowlayout);
  			}
  		};

  		@Override
		protected Void doInBackground(String... params) {
  			// Swaps the remote path's last four characters for .THM, just as getView derives the
  			// local image_url tag.
  			String strLrv = params[0].substring(0, 
					params[0].length() - ".THM".length()) + ".THM";
			downloadImage(strLrv);
			return null;
		}

		@Override
		protected void onPostExecute(Void nTypeReg) {
			super.onPostExecute(nTypeReg);
			// Runs only after a normal finish; a cancelled task stays in the set until
			// cancelAllTasks clears it.
			taskCollection.remove(this);
		}

		/**
		 * Needs mounted external storage and a local path from GetLocalPath. It downloads only
		 * when that file is missing and the URL contains the device download path; otherwise it
		 * goes straight to the decode request.
		 */
		private void downloadImage(String imgUrl) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "has no sdcard");
				return;
			}

			String strLocalName = mGetLocalPath.getImagePath(imgUrl);
			if(null == strLocalName){
				Log.d(TAG, "LocalFileName is null");
				return;
			}
			File DownloadFile = new File(strLocalName);
			if (!DownloadFile.exists() && imgUrl.contains(G.dv.getDownloadPath())) {
				HttpURLConnection conn = null;
				
				long nFileLenght = 0;
				boolean bFailed = false;
				BufferedInputStream inStream  = null;
				BufferedOutputStream outStream = null;

				try {
					Log.d(TAG, imgUrl);
					URL imgUrlSrc = new URL(imgUrl);
					conn = (HttpURLConnection)imgUrlSrc.openConnection();

					// Connect timeout is 5 s and read timeout is 6 s; a timeout lands in the catch
					// and marks the download failed.
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(6 * 1000);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					inStream = new BufferedInputStream(conn.getInputStream());
            		// Writes to a .TMP name first, so a partial file never sits under the final
            		// name that the exists check above treats as done.
            		String strLocalTempName = strLocalName + ".TMP";
        			DownloadFile = new File(strLocalTempName);
        			FileOutputStream fileOutputStream = new FileOutputStream(DownloadFile);
        			outStream = new BufferedOutputStream(fileOutputStream);
					byte[] buffer  = new byte[1024];

					int nCount = 0;
					// The content length is only logged; the copy runs until end of stream
					// regardless.
					nFileLenght = conn.getContentLength();
					Log.d(TAG, "nFileLenght:" + nFileLenght);
					while((nCount = inStream.read(buffer)) != -1){
						outStream.write(buffer, 0, nCount);
						outStream.flush();
						// Checked after each chunk of up to 1 KB is written, so a cancel stops the
						// copy within one chunk.
						if (isCancelled()) {
							Log.d(TAG, "isCancelled");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					bFailed = true;
				} finally {
					try {
						if (inStream != null)
							inStream.close();

						if (outStream != null)
							outStream.close();
						
						if(conn != null)
							conn.disconnect();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	
				// A cancelled or failed download deletes the temporary file and queues no decode.
				if (isCancelled() || bFailed) {
					if (DownloadFile.exists()) {
						boolean bRet = DownloadFile.delete();
						if (!bRet) {
							Log.d(TAG,
									DownloadFile.getAbsolutePath()
											+ " delete() failed");
						}
					}
					return;
				}

				File renameFile = new File(strLocalName);
				// Only a download that finished without an exception is renamed to the final
				// name.
				boolean bRet = DownloadFile.renameTo(renameFile);
				// A failed rename is only logged, and the decode is still requested. ImageLoader
				// then picks another local file or the failure image.
				if (!bRet) {
					Log.d(TAG, DownloadFile.getAbsolutePath() + " renameTo() failed");
				}
				
				Message msg = decodeHandler.obtainMessage();
			    msg.obj =  strLocalName;
			    decodeHandler.sendMessage(msg);
			} else {
				// Also covers a URL outside the download path with no local file, where
				// ImageLoader handles the absence.
				Message msg = decodeHandler.obtainMessage();
			    msg.obj =  strLocalName;
			    decodeHandler.sendMessage(msg);
				Log.d(TAG, "" + strLocalName + " is exists");
			}
		}
	}
}
