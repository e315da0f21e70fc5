/*
 * A full-screen viewer that pages through a list of camera media paths, which may be local files
 * or http URLs, taken from the application object. It keeps three decoded bitmaps (previous,
 * current, next) whose per-item flags sit in slots 0, 1 and 2 of bVideoOrJPG and bDecodeSuccess.
 * Swipe messages from SwitchImageView reach Pagehandler, which rotates the slots and then decodes
 * the missing neighbour; if the current item only got a thumbnail or placeholder, a worker thread
 * downloads it and reports through downloadProgress, which re-decodes it. Delete and download run
 * through dialogs whose results come back in onActivityResult. Deleted paths collect in
 * strFileList and go back to the caller through setReturnForResult.
 */
package com.brasalix.dv.imagelookover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiDeleteFile;
import com.brasalix.dv.biz.HiDownloadFile;
import com.brasalix.dv.biz.HiFileInfo;
import com.brasalix.dv.biz.HiShareFile;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.player.PlayControlThread;
import com.brasalix.dv.player.VideoControlActivity;
import com.brasalix.dv.wifi.WifiDisconnectReceiver;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The bitmap fields and the flag arrays must move together: each page step shifts a bitmap, its
 * media path and both flags from one slot to the next.
 */
public class SwitchImageActivity extends Activity {
	private static final String TAG ="SwitchImageActivity";
	private SwitchImageView switchImageView = null;
	/**当前下载进度提示tv*/
	private TextView tvProgress;
	/**下载进度提示pb*/
	private ProgressBar progressBar;
	/**下载按钮*/
	private LinearLayout lineDownload;
	/**分享按钮*/
	private LinearLayout lineShare;
	/**删除按钮*/
	private LinearLayout lineDelete;
	/**文件信息按钮*/
	private LinearLayout lineFileInfo;
	/**记录当前图片/视频URI*/
	private String mCurrentURI;
	/**显示菜单按钮*/
	private ImageView ivModeMenu;
	/**播放视频按钮*/
	private ImageView imgPlay=null;
	/**上一张图片*/
	private Bitmap BackBitmap =null;
	/**下一张图片*/
	private Bitmap NextBitmap =null;
	/**当前播放图片*/
	private Bitmap CurBitmap =null;
	/**last download image*/
	private Bitmap lastDownloadBitmap =null;
	/**记录下载状态，是否已下载*/
	private boolean isDownlaoded =true;
	/**上一张图片URI*/
	private String preMediaPath;
	/**下一张图片URI*/
	private String nextMediaPath;
	/**返回按钮*/
	private  View vBack=null;
	/**
	 * Bound to the looper of mHandlerThread, with the thread itself as callback, so messages sent
	 * here are handled off the UI thread.
	 */
	private Handler mPlayControlHandler;
	/**
	 * Message codes the downLoadVideo worker posts to downloadProgress; START and FINISH bracket
	 * any number of PROGRESS messages.
	 */
	private static final int DOWNLOAD_START=1;
	private static final int DOWNLOAD_PROGRESS=2;
	private static final int DOWNLOAD_FINISH=3;
	/**显示title view*/
	private   View vTopView;
	/**文件菜单弹窗*/
	private PopupWindow preViewMenuWin;
	/**toolbar bar */
	private PopupWindow toolbarWindow;
	/**toolbar的同步锁对象*/
	private final Object toolbarLock =new Object();
	/**
	 * Slot 0 is the previous item, 1 the current and 2 the next. decodeSampledBitmapFromResource
	 * sets a slot true when its path does not end with ".JPG".
	 */
	private boolean[] bVideoOrJPG = new boolean[3];
	private Context mContext;
	/**
	 * In dp. Bitmaps narrower than this many dp are upscaled, and generated video thumbnails use
	 * it for both sides; at density 2 it means 640 px.
	 */
	private static final int MIN_WIDTH=320;
	/**屏幕显示参数*/
	private DisplayMetrics mDispalyMetrix;
	private RelativeLayout relTopTitle;
	/**当前SSID*/
	private String mStrSSID;
	/**
	 * Sent as "dlgType" in the result intent built by setReturnForResult.
	 */
	private static final int NEED_SELECT_DMR=2;
	private ProgressDialog mLoadingDialog; 
	/**图片/视频路径链表*/
	private ArrayList<String> mAllURIs = null;
	/**图片/视频路经个数*/
	private int nPathListlen = -1;
	/**记录遍历索引*/
	private int CurFileIndex=-1;
	/**标记吧当前显示的图片删除了*/
	private boolean bEditFile=false;
	/**已删除的图片/视频路径链表*/
	private ArrayList<String> strFileList = null;

	/***下载标志*****/
	private boolean bDownload=false;
	/**记录下载状态，是否成功解码为当前的标志*/
	private boolean [] bDecodeSuccess=new boolean[3];
	/**wifi disconnect receiver*/
	private WifiDisconnectReceiver mWifiDisReceiver;
	/**download file dialog*/
	private HiDownloadFile mDownloadFile=new HiDownloadFile();
	/**delete file*/
	private HiDeleteFile mDeleteFile=new HiDeleteFile();
	
	/**文件右上角菜单上边偏移*/
	private int mToolbarHeight = 0;
	/**文件右上角菜单左边坐标*/
	private int mToolbarWidth = 0;
	
	/**
	 * Created once by startMessageHandler and stopped in onDestroy. Its results arrive on mHandler
	 * on the UI thread.
	 */
	private PlayControlThread mHandlerThread=null;
	/**播放控制线程的结果消息*/
	private Handler mHandler=new Handler(){	
		@Override
		public void handleMessage(Message msg) {
			// Codes 104 and 106 dismiss the loading dialog, 203 hides the menu button, and 205 and
			// 206 show it again.
			switch(msg.what){
			case 104:
			case 106:
				showLoadingDialog(false);
				break;
			case 203:
				ivModeMenu.setVisibility(View.GONE);
				break;
			case 205:
			case 206:
				ivModeMenu.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * The null check keeps this to a single worker thread. start() runs before the Handler is
	 * built so that the thread has a looper to give it.
	 */
	private void startMessageHandler(){
		if (mHandlerThread == null){
			mHandlerThread=new PlayControlThread("dmcImageControlThread",mHandler);
			mHandlerThread.start();
			mPlayControlHandler=new Handler(mHandlerThread.getLooper(), mHandlerThread);
		}
	
	}
	/**
	 * Expects a running thread, which onDestroy checks first. Clearing the field lets
	 * startMessageHandler create a new thread.
	 */
	private void stopMessageHandler(){
		mHandlerThread.quit();
		mHandlerThread=null;
	}
	/**删除文件处理handler**/
	private Handler DeleteHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Runs after processDeleteConfirm sees a confirmed delete, and always acts on the item
			// at CurFileIndex.
			String sfileUri = mAllURIs.get(CurFileIndex);
			File tmpFile = new File(sfileUri);
			if (strFileList == null)
			{
				strFileList=new ArrayList<String>();
				if (strFileList == null) return;
			}
			
			// A path that exists on disk is deleted here together with its ".THM" sibling, and the
			// list is updated straight away. Any other path goes to the HiDeleteFile dialog, and
			// its success result (dlgType 4) later reaches StartHandleProcess.
			if(tmpFile.exists()) 
			{
				if (!tmpFile.delete()) {
					Log.d(TAG, tmpFile.getAbsolutePath() + " delete failed");
				}
				// Replaces the last four characters with ".THM", so "/x/A.MP4" becomes "/x/A.THM".
				String sthmlUri = sfileUri.substring(0, sfileUri.length() - ".THM".length()) + ".THM";
				tmpFile = new File(sthmlUri);
				if(tmpFile.exists()) {
					if (!tmpFile.delete())
						Log.d(TAG, tmpFile.getAbsolutePath() + " delete failed");
				}
				bEditFile = true;
				StartHandleProcess.sendEmptyMessage(0);
			}
			else
			{
				ArrayList<String> udnFileList = new ArrayList<String>();
				udnFileList.add(sfileUri);
				mDeleteFile.startDeleteDlg(udnFileList, null,SwitchImageActivity.this);
			}
		}
	};

    private Handler StartHandleProcess = new Handler()
    {
        @Override
		public void handleMessage(Message msg) 
		{
			// Removes the current item from mAllURIs, records it in strFileList for the caller,
			// and keeps nPathListlen equal to the list size.
			if (strFileList == null) return;
			Log.d(TAG, (String)mAllURIs.get(CurFileIndex));
			strFileList.add(mAllURIs.get(CurFileIndex));
			mAllURIs.remove(CurFileIndex);
			nPathListlen--;
			// If the removed item was last, the view wraps to the first item, or to -1 once the
			// list is empty. With 3 items at index 2, removing one leaves 2 items, and since 2 > 1
			// the index becomes 0.
			if (CurFileIndex>nPathListlen-1)
			{
				if (nPathListlen>0) {
					CurFileIndex = 0;
					Log.i(TAG,"CurFileIndex="+CurFileIndex);
				}
				else{
					CurFileIndex=-1;
					Log.i(TAG,"CurFileIndex="+CurFileIndex);
				}		
			}
			if(CurBitmap!=null)
			{
				CurBitmap.recycle();
				CurBitmap=null;
			}
			bEditFile=true;
			// The old "next" bitmap is exactly the item now at CurFileIndex: either the following
			// item that slid down into this index, or item 0 after the wrap, which getNextPathName
			// also returned for the last index. So it becomes current and only a new next must be
			// decoded. The previous slot stays as it is.
			if (CurFileIndex>=0)
			{
				CurBitmap=NextBitmap;
				mCurrentURI = nextMediaPath;
				bVideoOrJPG[1] = bVideoOrJPG[2];
				bDecodeSuccess[1]=bDecodeSuccess[2];
				NextBitmap =decodeSampledBitmapFromResource(getNextPathName(),2,getNextPathTHM());	
				nextMediaPath= getNextPathName();
				if(CurBitmap!=null)
					switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],true);
			}
			else
			{
				// Nothing is left to show, so the activity returns its delete list and closes.
				setReturnForResult();
				finish();
			}
			ToastManager.displayToast(SwitchImageActivity.this,R.string.delete_finish2);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext=this;
		/**获取下载路由地址集合*/
		mAllURIs=((CameraApplication)getApplication()).getPathList();
		if(mAllURIs==null){
			finish();
			Log.d(TAG, "mAllURIs == null");
			return;
		}
		setContentView(R.layout.image_lookover);
		findView();
		
		startMessageHandler();
		
		/**获取当前路由索引*/
		Intent intent = getIntent();
		// "PathNum" must equal the size of mAllURIs, because the neighbour lookups wrap with
		// nPathListlen and not with the list size.
		CurFileIndex = intent.getIntExtra("CurIndex", 0);
		Log.i(TAG,"CurFileIndex="+CurFileIndex);
		nPathListlen =intent.getIntExtra("PathNum", 0);
		mStrSSID=intent.getStringExtra("wifiSSID");
		// Decodes next, previous and then current. Each call writes its own slot of the flag
		// arrays through its index argument, so the order of these calls does not matter.
		NextBitmap =decodeSampledBitmapFromResource(getNextPathName(),2,getNextPathTHM());	
		nextMediaPath= getNextPathName();
		BackBitmap =decodeSampledBitmapFromResource(getBackPathName(),0,getBackPathTHM());	
		preMediaPath= getBackPathName();
		// The current item's thumbnail path is built the same way as in getNextPathTHM: the last
		// four characters are swapped for ".THM".
		CurBitmap =decodeSampledBitmapFromResource(mAllURIs.get(CurFileIndex),1,mAllURIs.get(CurFileIndex).substring(0, mAllURIs.get(CurFileIndex).length()-".THM".length())+".THM");
		mCurrentURI = mAllURIs.get(CurFileIndex);
		if(!mCurrentURI.startsWith("http")){
			ivModeMenu.setVisibility(View.VISIBLE);
		}
		switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],false);
		ivModeMenu.setVisibility(View.VISIBLE);
		// Swipe results go to Pagehandler and taps go to onClickHandle.
		switchImageView.setPageChange(Pagehandler,onClickHandle);
		
		// Items whose path contains G.dv.getDownloadPath() keep the download entry and lose share.
		// All other items lose download, and they also drop any Wi-Fi receiver, the same receiver
		// onStart registers only for the first kind.
		if(CurFileIndex != -1) {
        	if(!mAllURIs.get(CurFileIndex).contains(G.dv.getDownloadPath())) {
        		lineDownload.setVisibility(View.GONE);
        		if(mWifiDisReceiver != null) {
        			mWifiDisReceiver.release();
        			unregisterReceiver(mWifiDisReceiver);
        			mWifiDisReceiver=null;
        		}
        	}
        	else {
				lineShare.setVisibility(View.GONE);
			}
        }
		
		lineFileInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				preViewMenuWin.dismiss();
				HiFileInfo.fileInfoDialog(SwitchImageActivity.this,mAllURIs.get(CurFileIndex));
			}
		});
		
		// Only asks for confirmation here; processDeleteConfirm starts the actual deletion when
		// the dialog result says it was confirmed.
		lineDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				preViewMenuWin.dismiss();
				mDeleteFile.confirmDeletefile(SwitchImageActivity.this);
			}
		});
		
    	// HiDownloadFile gets a one-item list together with the SSID that getImagePath also uses
    	// for the cache folder.
    	lineDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<String> tmpList=new ArrayList<String>();
				tmpList.add(mAllURIs.get(CurFileIndex));
				mDownloadFile.downloadExceptionDlg(tmpList,mStrSSID,SwitchImageActivity.this);
				preViewMenuWin.dismiss();
			}
    	});
    	
    	lineShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The receiver is unregistered and the field nulled before sharing, so the check
				// in onStop skips it and unregisterReceiver is not called twice for the same
				// receiver.
				if(mWifiDisReceiver != null) {
	        		mWifiDisReceiver.release();
	    			unregisterReceiver(mWifiDisReceiver);
	    			mWifiDisReceiver=null;
        		}
        		ArrayList<String> tmpList=new ArrayList<String>();
        		tmpList.add(mAllURIs.get(CurFileIndex));
        		HiShareFile.shareImg(SwitchImageActivity.this, tmpList);
        		preViewMenuWin.dismiss();
			}
    	});
    	
		// While a download runs, the first press only cancels it; a later press sets the result
		// and closes.
		vBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(undoDownloadTask())
					return;
				setReturnForResult();
				finish();
			}
		});
		ivModeMenu.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showMenu();
			}	
		});
		
		imgPlay.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// open media player to play video
				toPlayVideoActivity();
			}
		});
	}
	
	@Override
	protected void onStart() {
		// Registers for network state changes plus a custom broadcast action, and only for items
		// whose path contains the download path. onStop is the matching unregister.
		if(CurFileIndex != -1 && mAllURIs.get(CurFileIndex).contains(G.dv.getDownloadPath())) {
			mWifiDisReceiver=new WifiDisconnectReceiver(SwitchImageActivity.this);
			IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction("com.brasalix.dv.DV_ISALIVE_ACTION");
			registerReceiver(mWifiDisReceiver, intentFilter);
		}
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Release and unregister happen together and the field is nulled, so a second onStop
		// without an onStart does nothing.
		if(mWifiDisReceiver != null) {
			mWifiDisReceiver.release();
			unregisterReceiver(mWifiDisReceiver);
			mWifiDisReceiver=null;
		}
		super.onStop();
	}
    
	/***遍历下一个图片路径***/
	private String getNextPathName()
	{
		// Wraps at the end. With 5 items at index 4 it returns item 0. With one item or none there
		// is no neighbour, and the null makes the decoder return null.
		if (nPathListlen<=1) return null;
		if(CurFileIndex>=nPathListlen-1) 
			return  mAllURIs.get(0);
		else 
			return  mAllURIs.get(CurFileIndex+1);
	}
	/***遍历下一个图片路径 THM ***/
	private  String getNextPathTHM(){
		if (nPathListlen<=1) return null;
		String path=null;
		if(CurFileIndex>=nPathListlen-1) 
			path=mAllURIs.get(0);
		else
			path=mAllURIs.get(CurFileIndex+1);
		// For a next item "/d/C.MP4" this gives "/d/C.THM".
		path=path.substring(0, path.length()-".THM".length())+".THM";
        Log.d(TAG, path);
		return path;
	}
	
	/**
	 * Toggles the toolbar under toolbarLock. Hiding it also stops SwitchImageView's auto-hide
	 * timer, and showing it through showToolBar starts the timer.
	 */
	private void OnSingleClick(){
		synchronized (toolbarLock) {
			if(toolbarWindow.isShowing()){
				vTopView.setVisibility(View.INVISIBLE);
				toolbarWindow.dismiss();
				switchImageView.shutHidetoolbarTime();	
			}
			else
			{
				showToolBar();
			}
			return;
		}
	
	}
	
	private void OnLongClick(){
		
	}
	/***遍历前一个图片路径***/
	private String getBackPathName(){ 
		// Wraps at the start. With 5 items at index 0 it returns item 4.
		if (nPathListlen<=1) return null;
		if(CurFileIndex==0) 
			return mAllURIs.get(nPathListlen-1);
		else 
			return mAllURIs.get(CurFileIndex-1);	
	}
	/***遍历上一个图片路径 THM***/
	private String getBackPathTHM(){
		if (nPathListlen<=1) return null;
		String path=null;
		if(CurFileIndex==0) 
			path= mAllURIs.get(nPathListlen-1);
		else
			path= mAllURIs.get(CurFileIndex-1);
		return path.substring(0, path.length()-".THM".length())+".THM";
	}
	/***步进到前一张图片***/
	private void BackPage(){
		// No paging while bDownload is set, so the item being downloaded stays current until
		// DOWNLOAD_FINISH or a cancel. Slots shift right: the old next is recycled, current
		// becomes next, previous becomes current, and the previous slot is left null until
		// Pagehandler case 3 decodes it.
		if(bDownload==true)
			return;
		if (nPathListlen==1) return;
		CurFileIndex--;Log.i(TAG,"CurFileIndex="+CurFileIndex);
		if(CurFileIndex<0) {CurFileIndex=nPathListlen-1;Log.i(TAG,"CurFileIndex="+CurFileIndex);}
		if (NextBitmap != null){
			NextBitmap.recycle();
			NextBitmap=null;
		}
		NextBitmap =CurBitmap;
		nextMediaPath=mCurrentURI;
		bVideoOrJPG[2] = bVideoOrJPG[1];
		bDecodeSuccess[2]=bDecodeSuccess[1];
		CurBitmap   =BackBitmap;
		mCurrentURI=preMediaPath;
		bVideoOrJPG[1] = bVideoOrJPG[0];
		bDecodeSuccess[1]=bDecodeSuccess[0];
		BackBitmap =null;
		preMediaPath=null;
		switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],true);
	}
	/**步进到下一张图片**/
	private void   NextpPage(){
		// Mirror of BackPage: slots shift left. The old previous is recycled and the next slot is
		// left null for Pagehandler case 3. With 4 items at index 3 the index wraps to 0.
		if(bDownload==true)
			return;
		if (nPathListlen==1) return;
		CurFileIndex++;Log.i(TAG,"CurFileIndex="+CurFileIndex);
		if(CurFileIndex>nPathListlen-1) {CurFileIndex=0;Log.i(TAG,"CurFileIndex="+CurFileIndex);}
		if (BackBitmap != null){
			BackBitmap.recycle();
			BackBitmap=null;
		}
		BackBitmap =CurBitmap;
		preMediaPath=mCurrentURI;
		bVideoOrJPG[0] = bVideoOrJPG[1];
		bDecodeSuccess[0]=bDecodeSuccess[1];
		CurBitmap  =NextBitmap;
		mCurrentURI=nextMediaPath;
		bVideoOrJPG[1] = bVideoOrJPG[2];
		bDecodeSuccess[1]=bDecodeSuccess[2];
		NextBitmap =null;
		nextMediaPath=null;
		switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],true);
	}
	/**触笔滑动交互消息变量**/
	private Handler Pagehandler=new Handler(){
		public void   handleMessage(Message msg){
			switch(msg.what)
			{	
			// Code 1 means a backward swipe and code 2 a forward swipe. Code 3 follows a page
			// change. Each code 3 message refills at most one empty neighbour slot, because of the
			// else-if.
			case 1:
				BackPage();	
				return;
			case 2:
				NextpPage();
				return;
			case 3:
				if(BackBitmap==null) {
					BackBitmap =decodeSampledBitmapFromResource(getBackPathName(),0, getBackPathTHM());
					preMediaPath= getBackPathName();
					switchImageView.updateImageBack(BackBitmap);
				}
				else if(NextBitmap==null) {
					NextBitmap =decodeSampledBitmapFromResource(getNextPathName(),2, getNextPathTHM());	
					nextMediaPath= getNextPathName();
					switchImageView.updateImageNext(NextBitmap);
				}
				// A current item that ended up with only a placeholder, or with only the thumbnail
				// of a JPG, is fetched in full on a worker thread.
				if(!bDecodeSuccess[1]) {
					if (CurFileIndex==-1 || mAllURIs==null || CurFileIndex >=nPathListlen)
					{
						Log.i(TAG,"CurFileIndex="+CurFileIndex);
						break;
					}
					// Set before the thread starts, so BackPage and NextpPage refuse to move while
					// the download runs; DOWNLOAD_FINISH or undoDownloadTask clears it.
					bDownload=true;
					
					new Thread(){
						public void run(){
							// A JPG downloads its own path. Other media download only their ".THM"
							// thumbnail, which then becomes the cached file the decoder finds.
							String path=mAllURIs.get(CurFileIndex);
							if(!path.endsWith(".JPG"))
								path=path.substring(0, path.length()-".THM".length())+".THM";
							downLoadVideo(path);
						}
					}.start();
				}else
					switchImageView.updateImageBitmap(null);
				return;
			default:
				return;
			}
			
		}
	};

	private Handler onClickHandle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Code 1 is a single tap and code 2 a long tap. Code 3 hides the toolbar, but only
			// while the file menu popup is closed, so an open menu keeps the toolbar in place.
			switch(msg.what){
			case 1:
				OnSingleClick();
				break;
			case 2:
				OnLongClick();
				break;
			case 3:
				synchronized (toolbarLock) {
					if(toolbarWindow.isShowing() && !preViewMenuWin.isShowing()){
						vTopView.setVisibility(View.INVISIBLE);
						toolbarWindow.dismiss();
						switchImageView.shutHidetoolbarTime();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler downloadProgress=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, so the worker in downLoadVideo changes views only through
			// these messages.
			switch(msg.what){
			case DOWNLOAD_START:
				isDownlaoded=false;
				tvProgress.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_PROGRESS:
				// arg1 holds the whole percent computed in downLoadVideo.
				tvProgress.setText(msg.arg1+"%");
				break;
			case DOWNLOAD_FINISH:
				isDownlaoded=true;
				tvProgress.setText("");
				tvProgress.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				if(bVideoOrJPG[1])
					imgPlay.setVisibility(View.VISIBLE);
				bDownload=false;
				// The previous current bitmap is kept in lastDownloadBitmap and recycled only at
				// the next finish or in onDestroy. This way the bitmap the view still holds is not
				// recycled before updateImageBitmap replaces it.
				if(lastDownloadBitmap!=null){
					lastDownloadBitmap.recycle();
				}
				lastDownloadBitmap=CurBitmap;
				if (CurFileIndex != -1)
				{
					mCurrentURI=mAllURIs.get(CurFileIndex);
					// Decoded again from the original path, so getImagePath now finds the freshly
					// renamed cache file.
					CurBitmap=decodeSampledBitmapFromResource(mAllURIs.get(CurFileIndex), 1, mAllURIs.get(CurFileIndex).substring(0, mAllURIs.get(CurFileIndex).length() - ".THM".length()) + ".THM");
					switchImageView.updateImageBitmap(CurBitmap);
				}
				break;	
			default:
				break;
			}
			
		}
		
	};
	
	private String getImagePath(String path){
		if(new File(path).exists())
			return path;
		String fileName=path.substring(path.lastIndexOf("/")+1);
		if (G.localDataPath == null)
			return null;
		String tDir=G.localDataPath.getAbsolutePath()+"/cache/";
		File tmpFile= new File(tDir);
		if (!tmpFile.exists()){
			if (!tmpFile.mkdirs()) {
				Log.d(TAG, tmpFile.getAbsolutePath() + " mkdirs() failed");
			}
		}
		String strSpecDir =mStrSSID;
		return tDir+strSpecDir+"/"+fileName;
	}

	@SuppressWarnings("deprecation")
	private Bitmap decodeSampledBitmapFromResource(String path,int index,String PathTHM){
		if(path==null) return null;
		if(!path.endsWith(".JPG")){
			bVideoOrJPG[index] = true;
		}
		else{
			bVideoOrJPG[index] = false;
		}
		String tmpPath = getImagePath(path);
		if (tmpPath==null) return null;
		Bitmap bitmap=null;
		Log.d(TAG, tmpPath);
		// inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500. RGB_565 uses
		// 2 bytes per pixel, which keeps that near 6 MB.
		if(tmpPath.endsWith(".JPG")){
			try {
				File tmpFile1=new File(tmpPath);
				if(tmpFile1.exists()){
					InputStream is = new BufferedInputStream(new FileInputStream(tmpFile1));
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap= BitmapFactory.decodeStream(is, null, options);
					is.close();         
				}
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch(OutOfMemoryError e) { 
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Assumed decoded; the fallback branch below resets the flag and sets it again only for
		// the cases it treats as complete.
		bDecodeSuccess[index]=true;
		if (bitmap==null)
		{
			Log.d(TAG, PathTHM);
			PathTHM=getImagePath(PathTHM);
			File file=new File(PathTHM);
			bDecodeSuccess[index]=false;
			if(file.exists()) {
				try {  			
					InputStream is = new BufferedInputStream(new FileInputStream(file));
					bitmap=BitmapFactory.decodeStream(is);
					is.close();	
					
					// The failure image marks a thumbnail file that could not be decoded. A
					// decoded thumbnail counts as complete only for non-JPG items, so a JPG that
					// showed only its thumbnail is still downloaded by Pagehandler case 3.
					if (bitmap == null)
		    			bitmap=  BitmapFactory.decodeStream( getResources().openRawResource(R.drawable.pic_fail_view_img));
					else {
						if (!tmpPath.endsWith(".JPG"))
							bDecodeSuccess[index]= true;
			    	}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) { 
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else
			{	
				// Applies to non-JPG items with no thumbnail file whose path lacks the download
				// path: a square thumbnail is generated from the media file itself.
				if (!tmpPath.endsWith(".JPG") && !path.contains(G.dv.getDownloadPath())) 
				{
					bitmap=getVideoThumbnail(tmpPath,(int)(MIN_WIDTH*mDispalyMetrix.density),(int)(MIN_WIDTH*mDispalyMetrix.density));						    
					bDecodeSuccess[index]= true;
				}
				
				// A null here gets the default image, and bDecodeSuccess stays false.
				if (bitmap == null)
				{
					try {
						bitmap=  BitmapFactory.decodeStream( getResources().openRawResource(R.drawable.pic_default_view_img));
					} catch(OutOfMemoryError e) { 
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
		}
		if(bitmap==null)
			return null;

		//use zoom
		if(bitmap.getWidth()<MIN_WIDTH*mDispalyMetrix.density){
			try {
				int width =(int)(MIN_WIDTH*mDispalyMetrix.density);
				int height=bitmap.getHeight()*width/bitmap.getWidth();
				
				Bitmap temp= Bitmap.createBitmap(width,height, Config.ARGB_8888);
		        Canvas canvas = new Canvas(temp);
		        Matrix matrix= new Matrix();
		        matrix.reset(); 
		        float scalew = (float)width/bitmap.getWidth();   
		        matrix.postScale(scalew, scalew); 
		        canvas.drawBitmap(bitmap, matrix, null);  
		        canvas.save(Canvas.ALL_SAVE_FLAG);//保存画布 
		        canvas.restore();
		        bitmap.recycle();
		        
		        return temp;
	        }catch (OutOfMemoryError e) { 
	        	e.printStackTrace();
				return null;
			}
		}else
			return bitmap;
	}
	
	private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
		try{
			Bitmap bitmap = null;
			// The video thumbnail is then centre-cropped to width x height. OPTIONS_RECYCLE_INPUT
			// recycles the intermediate bitmap.
			bitmap =ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);//MICRO_KIND表示生成96*96大小的缩略图
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
			return bitmap; 
		}catch(OutOfMemoryError e) { 
        	e.printStackTrace();
			return null;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Between DOWNLOAD_START and DOWNLOAD_FINISH the key is swallowed with a toast. Before
		// START arrives, undoDownloadTask can still cancel. Otherwise the result is set and
		// super.onKeyDown handles the close.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			if(isDownlaoded==false){
				com.zenvitor.util.ToastManager.showText(mContext, getString(R.string.unlaod));
				return true;
			}
			if(undoDownloadTask())
				return true;
			setReturnForResult();
		}
		// The menu key opens the file menu only while the toolbar is visible, since the menu is
		// anchored under it.
		if (keyCode==KeyEvent.KEYCODE_MENU)
		{
			if( toolbarWindow.isShowing())
				showMenu();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs on a worker thread and ends with DOWNLOAD_FINISH on every path after START, so the UI
	 * always leaves the progress state. Returns true only when the whole body was received and
	 * written.
	 */
	private boolean downLoadVideo(String realPath){
		String path = getImagePath(realPath);
		if (path==null) return false;
		String tempPath = path +".tmp";
		
		InputStream connIn = null;	
		Message msg = downloadProgress.obtainMessage();
		msg.what = DOWNLOAD_START;
		downloadProgress.sendMessage(msg);
		BufferedInputStream in = null;
		FileOutputStream out = null;
		File tmpPathFile=null;
		boolean complete=false;
		BufferedOutputStream bos = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(realPath);

			conn = (HttpURLConnection) url.openConnection();

			// 设置超时间为5秒
			conn.setConnectTimeout(5*1000);
			// 设置读取数据超时
			conn.setReadTimeout(6*1000);
			// 设置输入可读
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			in = new BufferedInputStream(conn.getInputStream());
			connIn=in;
			tmpPathFile=new File(tempPath);
			out = new FileOutputStream(tmpPathFile);
			bos = new BufferedOutputStream(out);
			byte[] buf = new byte[1024];
			int len = 0;
			int progress = 0;
			int length = conn.getContentLength();
			
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
				bos.flush();
				progress += len;
				msg = downloadProgress.obtainMessage();
				msg.what =DOWNLOAD_PROGRESS;
				// Percent of the Content-Length, e.g. 51200 of 204800 bytes gives 25.
				msg.arg1 = (int) (progress * 1.0f / length * 100.0f);
				downloadProgress.sendMessage(msg);
				// undoDownloadTask clears bDownload on the UI thread; the loop notices after the
				// current 1 KB chunk and stops with complete still false.
				if(bDownload==false){
					break;
				}
			}
			// True only when read() reported end of stream, not when the loop was cancelled or an
			// exception was thrown.
			complete = (len == -1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connIn != null) {
					in.close();
					in=null;
				}
				if (bos != null) {
					bos.close();
					bos=null;
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		msg = downloadProgress.obtainMessage();
		msg.what =DOWNLOAD_FINISH;
		
		// A null file means the connection failed before the temp file was created, so there is
		// nothing to delete.
		if(tmpPathFile==null){
			downloadProgress.sendMessage(msg);
			return false;
		}
		// The data goes to a ".tmp" file first so a half-written file never sits at the cache path
		// that getImagePath() returns. A failed or cancelled transfer discards the temp file.
		if (!complete) {
			if (!tmpPathFile.delete())
				Log.d(TAG, tmpPathFile.getAbsolutePath() + " delete failed");
			downloadProgress.sendMessage(msg);
			return false;
		}
		// Moves the finished temp file to the cache path that decodeSampledBitmapFromResource
		// reads.
		if (!tmpPathFile.renameTo(new File(getImagePath(realPath)))) {
			Log.d(TAG, tmpPathFile.getAbsolutePath() + " renameTo failed");
		}
		downloadProgress.sendMessage(msg);
		return true;
	}
	
	/**
	 * Rebuilds state from the saved bundle instead of the application object, then decodes all
	 * three slots in the same order as onCreate.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mStrSSID=savedInstanceState.getString("SSID");
		bEditFile=savedInstanceState.getBoolean("bEditFile");
		CurFileIndex=savedInstanceState.getInt("CurFileIndex");
		Log.d(TAG, CurFileIndex+"");
		if (bEditFile)
			strFileList = savedInstanceState.getStringArrayList("strFileList");
		
		mAllURIs = savedInstanceState.getStringArrayList("strpathList");
		nPathListlen = savedInstanceState.getInt("nPathListlen");
		boolean menuIsShow=savedInstanceState.getBoolean("menuIsShowing");
		boolean toolbarIsShow=savedInstanceState.getBoolean("toorbarIsShowing");
		NextBitmap =decodeSampledBitmapFromResource(getNextPathName(),2,getNextPathTHM());	
		nextMediaPath=getNextPathName();
		BackBitmap =decodeSampledBitmapFromResource(getBackPathName(),0,getBackPathTHM());	
		preMediaPath=getBackPathName();
		CurBitmap =decodeSampledBitmapFromResource(mAllURIs.get(CurFileIndex),1,mAllURIs.get(CurFileIndex).substring(0, mAllURIs.get(CurFileIndex).length() - ".THM".length()) + ".THM");
		mCurrentURI = mAllURIs.get(CurFileIndex);
		if(!mCurrentURI.startsWith("http")&& !G.dv.ip.equals(G.DEFAULTE_IP)){
			ivModeMenu.setVisibility(View.VISIBLE);
		}
		switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],false);
	     if(CurFileIndex != -1) {
	        	if(!mAllURIs.get(CurFileIndex).contains(G.dv.getDownloadPath())) {
	        		lineDownload.setVisibility(View.GONE);
	        		
	        	}
	        	else {
					lineShare.setVisibility(View.GONE);
				}
	     }
	     // Posted rather than shown directly, so the toolbar and then the menu appear after this
	     // restore pass returns. The menu is restored only together with the toolbar.
	     if(toolbarIsShow){
	    	 Handler handler=new Handler();
	    	 handler.postDelayed(runShowToolbar, 10);
	    	 if (menuIsShow){
	    		 handler.postDelayed(runMenu, 10);
	    	 }
	     }
	     ivModeMenu.setVisibility(View.VISIBLE);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onRestoreInstanceState reads back. mAllURIs is saved
		// in full, so the list survives the process being recreated.
		outState.putBoolean("bEditFile", bEditFile); 
		outState.putInt("CurFileIndex", CurFileIndex); 
		outState.putStringArrayList("strFileList", strFileList); 
		outState.putStringArrayList("strpathList", mAllURIs);
		outState.putInt("nPathListlen", nPathListlen);
		outState.putBoolean("menuIsShowing", preViewMenuWin.isShowing());
		outState.putBoolean("toorbarIsShowing", toolbarWindow.isShowing());
		outState.putString("SSID", mStrSSID);
		if(mLoadingDialog!=null){
			outState.putBoolean("loadingDialogIsShow", mLoadingDialog.isShowing());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Places the menu at the right-hand offset computed in findView and onConfigurationChanged.
	 */
	private void showMenu(){
		preViewMenuWin.showAsDropDown(vTopView,mToolbarWidth, mToolbarHeight);
	}
	
	private void showToolBar(){	
		try {
			// toolbarLock serialises this with OnSingleClick and onClickHandle, so the toolbar
			// state and its timer change together.
			synchronized (toolbarLock) {
				if(!toolbarWindow.isShowing()){
			
					vTopView.setVisibility(View.VISIBLE);
					toolbarWindow.showAsDropDown(vTopView);
					switchImageView.openHidetoolbarTime();
				}
				
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	
	}
	
	Runnable runMenu=new Runnable(){
		public void run(){
			showMenu()	;
		}
	};
	Runnable runShowToolbar=new Runnable(){
		public void run(){
			showToolBar();
		}
	};
	
	private void findView(){
		switchImageView=(SwitchImageView)findViewById(R.id.switch_image_view);
		imgPlay=(ImageView) findViewById(R.id.playVideo);
		tvProgress=(TextView) findViewById(R.id.ibprogress);
		progressBar=(ProgressBar) findViewById(R.id.ibPBarProgress);
		switchImageView.setPlayBtn(imgPlay);
		
		// -2 is WRAP_CONTENT. The file menu popup is focusable, while the toolbar popup is not, so
		// taps keep reaching the activity's views. A zero ColorDrawable makes both backgrounds
		// transparent.
		View view=View.inflate(getApplicationContext(), R.layout.menu_file,  null);
        preViewMenuWin = new PopupWindow(view, -2,-2,true);
        preViewMenuWin.setBackgroundDrawable(new ColorDrawable(0));
        
		View toolBarView =View.inflate(getApplicationContext(), R.layout.image_toolbar, null);
        mDispalyMetrix = getResources().getDisplayMetrics();
        toolbarWindow=new PopupWindow(toolBarView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,false);
        toolbarWindow.setBackgroundDrawable(new ColorDrawable(0));
        
        vBack=toolBarView.findViewById(R.id.ibback);
        ivModeMenu=(ImageView) toolBarView.findViewById(R.id.ibPreviewMenu);
        relTopTitle = (RelativeLayout)toolBarView.findViewById(R.id.ibtopTitle);
        vTopView = (View)findViewById(R.id.topView);
        // At density 2 on a 1080 px wide screen, the menu drops 80 px below the anchor and starts
        // at x = 1080 - 226 = 854.
        mToolbarHeight = (int)(40*mDispalyMetrix.density);
        mToolbarWidth = mDispalyMetrix.widthPixels - (int)(113*mDispalyMetrix.density);
        
        lineDownload=(LinearLayout) view.findViewById(R.id.ibdownload);
    	lineShare=(LinearLayout) view.findViewById(R.id.ibshare);
    	lineDelete=(LinearLayout) view.findViewById(R.id.ibdelete);
    	lineFileInfo=(LinearLayout) view.findViewById(R.id.ibfileInfo);
	}
	
	
    /**
     * Always reports RESULT_OK. "isDeletefile" tells the caller whether strFileList holds deleted
     * paths; "imgPathLen" is 0 when nothing was recorded.
     */
    private void setReturnForResult()
	{
		Intent intent = new Intent();
		intent.putExtra("dlgType", NEED_SELECT_DMR);
		if (bEditFile)
		{
			intent.putExtra("isDeletefile", true);
			if (strFileList!=null)
			{
				intent.putExtra("imgPathLen", strFileList.size());
				intent.putStringArrayListExtra("imgPath", strFileList);
			}
			else
				intent.putExtra("imgPathLen", 0);
		}
		else
			intent.putExtra("isDeletefile", false);
		switchImageView.shutHidetoolbarTime();
		SwitchImageActivity.this.setResult(RESULT_OK, intent);
	}
    
    /**
     * Recycles every bitmap this activity holds, including the one kept back by DOWNLOAD_FINISH,
     * then stops the worker thread if it was started.
     */
    protected void onDestroy() {
    	super.onDestroy();
    	if(CurBitmap!=null)
    		CurBitmap.recycle();
    	if(NextBitmap!=null)
    		NextBitmap.recycle();
    	if(BackBitmap!=null)
    		BackBitmap.recycle();
    	if(lastDownloadBitmap!=null)
    		lastDownloadBitmap.recycle();
    	if(switchImageView!=null)
    		switchImageView.shutHidetoolbarTime();
    	
    	if(mLoadingDialog!=null){
			mLoadingDialog.dismiss();
			mLoadingDialog=null;
		}
    	if(mHandlerThread!=null){
    		mHandlerThread.unRegisterDeviceListener();
    		stopMessageHandler();
    	}
	}
	
    /**
     * Returns true when a download was running. Clearing bDownload also stops the loop in
     * downLoadVideo, and the play button comes back for non-JPG items.
     */
    private boolean undoDownloadTask(){
    	if(bDownload) {
    		if(bVideoOrJPG[1])
    			imgPlay.setVisibility(View.VISIBLE);
			bDownload=false;
			progressBar.setVisibility(View.GONE);
			tvProgress.setVisibility(View.GONE);
			return true;
		}
    	return false;
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		if (data == null) return;	
		Bundle bDelbundle = data.getExtras();
		if (bDelbundle == null) return;	
		Message msg;
		
		// "dlgType" selects the handling: 3 carries a delete confirmation, 4 a delete outcome and
		// 5 a chosen download option.
		switch( bDelbundle.getInt("dlgType")) 
		{
			// delete confirmation
			case 3:
				processDeleteConfirm(bDelbundle);
				break;
			// delete finished
			case 4:{
				boolean reslut =bDelbundle.getBoolean("bDeleteSuccess");
				if(!reslut){
					ToastManager.displayToast(this, R.string.delete_finish_failed);
				}else{
					msg = StartHandleProcess.obtainMessage();
					StartHandleProcess.sendMessage(msg);
				}
			}
			break;
			// download option chosen
			case 5:{
				processDownloadOption(bDelbundle);
			}
			break;
		}
	}
	/**
	 * Passes the chosen "Option" and the SSID on to the download dialog.
	 */
	private void processDownloadOption(Bundle b){
		int option=b.getInt("Option");
		mDownloadFile.downloadFileDialg(this,mStrSSID,option);
	}
	/**
	 * Deletion starts only when "oprateType" is true; a missing key counts as not confirmed.
	 */
	private void processDeleteConfirm(Bundle b)
	{
		boolean bConfirmed = b.getBoolean("oprateType",false);
		if (bConfirmed)
		{
			Message msg=DeleteHandle.obtainMessage();
			DeleteHandle.sendMessage(msg);
		}
	}
	/**
	 * Redraws with the current slots and recomputes the menu offsets; an open menu is dismissed
	 * and shown again at the new position.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		switchImageView.setImageBitmap(CurBitmap,NextBitmap,BackBitmap,bVideoOrJPG[1],false);
		mToolbarHeight = (int)(40*mDispalyMetrix.density);
        mToolbarWidth = mDispalyMetrix.widthPixels - (int)(113*mDispalyMetrix.density);
		if(preViewMenuWin.isShowing()){
			preViewMenuWin.dismiss();
			preViewMenuWin.showAsDropDown(vTopView,mToolbarWidth, mToolbarHeight);
		}
	}
	/**
	 * The dialog is created once and reused. true shows it and makes it non-cancelable, and false
	 * dismisses it if it is showing.
	 */
	private void  showLoadingDialog(boolean flag){
		if(mLoadingDialog==null){
			mLoadingDialog = new ProgressDialog(this,R.style.ott_process_dialog);
			View loadingView =LayoutInflater.from(this).inflate(R.layout.common_layout_progress_dialog_fullscreen, null);
			mLoadingDialog.setView(loadingView);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.setMessage(getResources().getString(R.string.push_waiting));
			mLoadingDialog.setCanceledOnTouchOutside(true); 
			mLoadingDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
		if(flag){
			if(!mLoadingDialog.isShowing()){
				mLoadingDialog.setCancelable(false);
				mLoadingDialog.show();
			}
		}else{
			if(mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
		}
		
	}
	/**
	 * Only ".LRV" and ".MP4" paths are passed on. The start index is the current item's position
	 * in that filtered list, so for [A.JPG, B.MP4, C.LRV] with C.LRV current it is 1, and for a
	 * current item outside the list it is -1.
	 */
	private void toPlayVideoActivity(){
		ArrayList<String> videoList=new ArrayList<String>();
		String path;
		for(int i=0;i<mAllURIs.size();i++){
			path=mAllURIs.get(i);
			if(path.endsWith(".LRV") ||path.endsWith(".MP4"))
				videoList.add(path);
		}
		Log.i(TAG, "All URI num:"+videoList.size());
		Log.i(TAG, "Current URI:"+mCurrentURI);
		Log.i(TAG, "current URI index:"+videoList.indexOf(mCurrentURI));
		Intent intent=new Intent(this, VideoControlActivity.class);
		intent.putExtra("start", videoList.indexOf(mCurrentURI));
		intent.putStringArrayListExtra("list", videoList);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
