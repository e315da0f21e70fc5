/*
 * Lists the photo and video files on a connected camera, fetched by URL commands on a pool thread,
 * in a grid or a details list, and lets the user open, select, download or delete them.
 * initAllList fills listPhoto, listVideo and listAll on the UI thread; the adapters and click
 * handlers read those same lists, with positions indexed into listPhoto or listVideo depending on
 * isPhoto. Selection lives in listSelect, pbMode and selectAllChoose: a long press or the select
 * toggle enters operation mode, where taps toggle items instead of opening them, and clearSelect
 * returns to playback mode. Deletion sends one command per selected file, then trims the lists on
 * the UI thread and resets the selection.
 */
package com.tortetec.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.a12.adapter.ListViewDetailsAdapter;
import com.zenvitor.filedownload.FileDownLoadActivity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import com.zenvitor.view.PhotoVideoView;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.welrira.entity.SendCmdParseEntity;
import com.suncoamba.goaction.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListActivity extends Activity{
	private static final String TAG = "FileListActivity";
	/**
	 * Holds this activity; used as the Context for intents, toasts, dialogs and both adapters.
	 */
	private FileListActivity mContext;
	private MovieListAdapter adapter;
	private GridView photoWall;
	private ListView lvDetails;
	private ImageView deletePhotoBtn,editToggle,downPhotoBtn,ivPhotoMode;
	private TextView totalNumText;
	private PhotoVideoView pv;
	
	/**
	 * Photos followed by videos; rebuilt after loading and in onResume, and checked for emptiness
	 * by the delete button.
	 */
	private List<FileEntity> listAll;
	/**
	 * Static, so every instance shares it and each onCreate replaces it; the adapters keep the
	 * reference they were given, which is why refreshes use clear and addAll rather than assigning
	 * a new list.
	 */
	public static List<FileEntity> listPhoto;
	private List<FileEntity> listVideo;
	/**
	 * Entities chosen in operation mode; the same list is handed to both adapters, so they see the
	 * selection without being told.
	 */
	private List<FileEntity> listSelect;
	/**
	 * Static and shared by all instances: in MODE_PLAYBACK a tap opens the file, in MODE_OPERATION
	 * a tap toggles its selection.
	 */
	public static int pbMode = 1; //回放模式
	public static final int MODE_PLAYBACK = 1;
	public static final int MODE_OPERATION = 2;
	private Resources res;
	public static boolean isFileList;
	/**
	 * State of the select toggle: 0 means edit icons hidden, 1 icons shown with nothing chosen, 2
	 * every item of the current list chosen; each toggle click moves 0 to 1 to 2 and back to 0.
	 */
	int selectAllChoose = 0;
	/**
	 * Chooses the list the grid shows and the list that item positions index into: true for
	 * listPhoto, false for listVideo.
	 */
	private boolean isPhoto=true;
	
	/**
	 * 0 shows the grid, 1 the details list; decides whose touchable views get their edit icons
	 * updated.
	 */
	private int curphotoShowMode = 0;
	
	/**
	 * listviewDetailsadapter
	 */
	private ListViewDetailsAdapter listViewDetailsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_movie_list1);
		LogManager.e(TAG,"进入清单界面之后的类型是：" +getIntent().getIntExtra("mode", 0));

		mContext = this;
		CameraApplication.getInstance().addActivity(this);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.app_bg);
		layout.setBackgroundDrawable(getResources().getDrawable(CameraApplication.BgColor));
		
		ImageView imageView = (ImageView) findViewById(R.id.title_back);
		imageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
        
        // The lists must exist before the adapters are built, since the adapters hold these
        // references.
        listAll = new ArrayList<FileEntity>();
        listPhoto = new ArrayList<FileEntity>();
        listVideo = new ArrayList<FileEntity>();
        listSelect = new ArrayList<FileEntity>();
        
        res = getResources();
        
        totalNumText = (TextView)findViewById(R.id.totalNumText);
        downPhotoBtn = (ImageView)findViewById(R.id.downPhoto);
        deletePhotoBtn = (ImageView)findViewById(R.id.editToggle);
        editToggle = (ImageView)findViewById(R.id.select_all);
        pv = (PhotoVideoView)findViewById(R.id.photo_video);
        photoWall = (GridView) this.findViewById(R.id.photo_wall);
        ivPhotoMode = (ImageView) findViewById(R.id.iv_photo_mode);
        lvDetails = (ListView) findViewById(R.id.listview_details);
        
        // The grid adapter is later pointed at the video list through dataChangeRefreshUI, while
        // the details adapter always shows listPhoto.
        adapter = new MovieListAdapter(mContext, listPhoto, listSelect);
        photoWall.setAdapter(adapter);
        listViewDetailsAdapter = new ListViewDetailsAdapter(mContext, listPhoto, listSelect);
        lvDetails.setAdapter(listViewDetailsAdapter);
        
        // The details list is only reachable in photo mode, because ivPhotoMode is hidden for
        // videos and onChecked switches back to the grid, so pos here indexes listPhoto.
        lvDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
    		public void onItemClick(AdapterView<?> parent, View conView, int pos,long id) {
    			if(pbMode == FileListActivity.MODE_OPERATION){
    				markView(conView, pos);
    			}else{
    				FileEntity fileEntity = listPhoto.get(pos);
    				Intent intent = new Intent(FileListActivity.this, GalleryUrlActivity.class);
					Bundle bundle = new Bundle();
					// The whole photo list goes along with pos so the gallery can page on from the
					// tapped photo.
					bundle.putSerializable("listData", (Serializable) listPhoto);
					bundle.putString("name", fileEntity.getName());
					bundle.putString("url", fileEntity.getUrl());
					bundle.putInt("position", pos);
					intent.putExtras(bundle);
					startActivity(intent);
    			}
    		}});
        // A long press enters operation mode, puts the unchecked icon on each row, sets
        // selectAllChoose to 1 so the next toggle click selects all, then marks the pressed row.
        lvDetails.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view,
    				int pos, long id) {
    			pbMode = FileListActivity.MODE_OPERATION;
    			// getTouchables only returns views currently laid out, so rows off screen are not
    			// touched here.
    			ArrayList<View> list_view=lvDetails.getTouchables();
    			editToggle.setImageResource(R.drawable.select_all);
   		    	for (int i = 0; i < list_view.size(); i++) {
					list_view.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
					list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
				}
    		    selectAllChoose = 1;
	    		CharSequence num = getTotalNumText();
	    		totalNumText.setVisibility(View.VISIBLE);
	    		totalNumText.setText(num);
    			markView(view, pos);
    			return true;
    		}
    	});
        // Loading runs asynchronously, so the lists stay empty until its posted UI step runs.
        initAllList();
        initSetup();
        
	}
	private void initSetup() {
		ivPhotoMode.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Runs before the mode flips, because clearSelect picks views by the current
				// curphotoShowMode and must hide the icons in the view being left.
				clearSelect();
				switch (curphotoShowMode) {
					case 0:
						//图标模式：切换到详情
						curphotoShowMode = 1;
						photoWall.setVisibility(View.GONE);
						lvDetails.setVisibility(View.VISIBLE);
						break;
					case 1:
						//详情模式：切换到图标
						curphotoShowMode = 0;
						lvDetails.setVisibility(View.GONE);
						photoWall.setVisibility(View.VISIBLE);
						break;
				}
				
				
			}
		});
		pv.setOnCheckListener(new PhotoVideoView.OnCheckListener() {
			@Override
			public void onChecked(boolean bPhoto) {
				// Switching between photos and videos always returns to the grid and clears the
				// selection, so listSelect never mixes the two kinds.
				curphotoShowMode = 0;
				lvDetails.setVisibility(View.GONE);
				photoWall.setVisibility(View.VISIBLE);
				
				isPhoto = bPhoto;
				// The details view is offered only for photos.
				ivPhotoMode.setVisibility(isPhoto ? View.VISIBLE : View.GONE);
				clearSelect();
				adapter.dataChangeRefreshUI(bPhoto?listPhoto:listVideo);
			}
		});
		photoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View conView,
					int pos, long id) {
				if(pbMode == FileListActivity.MODE_OPERATION){
					markView(conView, pos);
				}else{
					// pos is a position in whichever list the grid adapter currently shows, chosen
					// by isPhoto.
					FileEntity fileEntity = (isPhoto?listPhoto:listVideo).get(pos);
					
					// The file type is decided from the name; a name that passes neither the photo
					// nor the video test opens nothing.
					if (Util.isContainExactWord(fileEntity.getName(),"JPG")||Util.isContainExactWord(fileEntity.getName(),"jpg")) {
						Intent intent = new Intent(FileListActivity.this, GalleryUrlActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("listData", (Serializable) listPhoto);
						bundle.putString("name", fileEntity.getName());
						bundle.putString("url", fileEntity.getUrl());
						bundle.putInt("position", pos);
						intent.putExtras(bundle);
						startActivity(intent);
						
					}else if(Util.isContainExactWord(fileEntity.getName(),"MP4")||Util.isContainExactWord(fileEntity.getName(),"mp4")||Util.isContainExactWord(fileEntity.getName(),"MOV")) {
						
						// The player gets only the tapped file's name and URL; the mediaCodec and
						// liveStreaming extras are values read by PLVideoViewSimpleActivity.
						Intent intent = new Intent(mContext, PLVideoViewSimpleActivity.class);
						String videoPath;
						videoPath = fileEntity.getName(); //playback
						intent.putExtra("videoName", videoPath);
						intent.putExtra("videoUrl", fileEntity.getUrl());
						intent.putExtra("mediaCodec", 2);
						intent.putExtra("liveStreaming", 0);
						startActivity(intent);
					}
				}
			}});
		photoWall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				pbMode = FileListActivity.MODE_OPERATION;
				ArrayList<View> list_view=photoWall.getTouchables();
				editToggle.setImageResource(R.drawable.select_all);
				 for (int i = 0; i < list_view.size(); i++) {
					 	list_view.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
						list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
					}
				selectAllChoose = 1;
	    		CharSequence num = getTotalNumText();
	    		totalNumText.setVisibility(View.VISIBLE);
	    		totalNumText.setText(num);
				markView(view, pos);
				return true;
			}
		});
		editToggle.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				pbMode = MODE_OPERATION;
				ArrayList<View> list_view = null;
				if (curphotoShowMode == 0) {
					list_view=photoWall.getTouchables();
				}else if (curphotoShowMode == 1 ) {
					list_view=lvDetails.getTouchables();
				}
				// Cleared on every click, so state 1 starts with nothing chosen and state 2
				// refills it with the whole current list.
				listSelect.clear();
				switch(selectAllChoose) {
					case 0:
						editToggle.setImageResource(R.drawable.select_all);
						for (int i = 0; i < list_view.size(); i++) {
							list_view.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
							list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
						}
						selectAllChoose = 1;
						CharSequence num0 = getTotalNumText();
						totalNumText.setVisibility(View.VISIBLE);
						totalNumText.setText(num0);
						break;
					case 1:
						editToggle.setImageResource(R.drawable.select_cancle);
						for (int i = 0; i < list_view.size(); i++) {
							list_view.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
							list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
						}
						// For example, with 12 photos this selects all 12 and the count text then
						// reads 12 of 12.
						listSelect.addAll(isPhoto?listPhoto:listVideo);
						selectAllChoose = 2;
						CharSequence num1 = getTotalNumText();
						totalNumText.setVisibility(View.VISIBLE);
						totalNumText.setText(num1);
						break;
					case 2:
						// The third click leaves operation mode, hiding the icons as clearSelect
						// does.
						pbMode = MODE_PLAYBACK;
						editToggle.setImageResource(R.drawable.ic_select);
						for (int i = 0; i < list_view.size(); i++) {
							list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
						}
						selectAllChoose = 0;
						totalNumText.setVisibility(View.GONE);
						break;
					default:
				}
				// Notifying the adapter of the shown view makes it rebind its rows, including ones
				// getTouchables did not return.
				if (curphotoShowMode == 0) {
					adapter.notifyDataSetChanged();
				}else if (curphotoShowMode == 1 ) {
					listViewDetailsAdapter.notifyDataSetChanged();
				}
			}
		});
		
		downPhotoBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Downloading needs at least one selected file; listSelect itself is passed as the
				// Serializable extra.
				if (listSelect.isEmpty()) {
					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
				}else {
					Intent intent = new Intent(mContext, FileDownLoadActivity.class);
					intent.putExtra("download", (Serializable)listSelect);
					startActivity(intent);
				}
			}
		});
		deletePhotoBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// In playback mode the button only shows a hint toast; the delete dialog opens
				// only in operation mode with a non-empty selection.
				if (pbMode == FileListActivity.MODE_PLAYBACK) {
					if (listAll.size() <= 0) {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_image));
						return;
					}else if (listSelect.isEmpty()) {
						ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
					}
				} else if (null == listSelect || listSelect.isEmpty()) {
					ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
				}else {
					showDeleteDialog();
				}
			}
		});
	}
	private void showDeleteDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(R.string.hint);
		alertDialog.setMessage(R.string.msg_delete_file);
		alertDialog.setPositiveButton(R.string.setting_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setLoading(true);
						// A snapshot of the selection, so changes to listSelect on the UI thread
						// cannot disturb the loop.
						final List<FileEntity> toDelete = new ArrayList<FileEntity>(listSelect);
						ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
							@Override
							public void run() {
								// Runs off the UI thread on a copy of the selection; listPhoto,
								// listVideo and listAll are changed in posted UI runnables, and
								// listSelect is cleared on the UI thread after them.
								for (int i = 0; i < toDelete.size(); i++) {
									final FileEntity entity = toDelete.get(i);
									String ack = null;
									String encodeResult = null;
									try {
										// Encoding turns the separators into escapes, for example
										// ':' into %3A and '\' into %5C, so the path fits in the
										// str parameter.
										encodeResult = URLEncoder.encode(entity.getPath().toString(), "ISO-8859-1");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									// One request per file, sent in turn; the reply's status is
									// only logged.
									ParseResult delResult = SendCmdParseEntity.qryResult(SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=4003&str="+encodeResult,4003));
									if (delResult != null) {
										ack = delResult.getStatus();
									}
									
									LogManager.e(TAG, "delFileFromUrl ack = " + ack);
									// The removal is posted whatever ack holds, so the file leaves
									// the lists even when the device replied with a failure or
									// nothing; paths containing JPG or jpg leave listPhoto, the
									// rest listVideo.
									runOnUiThread(new Runnable(){
										public void run() {
											if (entity.getPath().toString().contains("JPG")||entity.getPath().toString().contains("jpg")) {
												listPhoto.remove(entity);
											} else {
												listVideo.remove(entity);
											}
											listAll.remove(entity);
										}});
								}
								// Posted after every removal runnable, and the UI thread runs them
								// in order, so the lists are already trimmed when the adapters are
								// notified.
								runOnUiThread(new Runnable(){
									public void run() {
										setLoading(false);
										ToastManager.showText(mContext, MyResources.getString(mContext, R.string.deleted));
										// Must run before listSelect.clear, since it walks the
										// selection.
										cancelMarkView();
										listSelect.clear();
										editToggle.setImageResource(R.drawable.select_all);
										selectAllChoose = 1;
										// clearSelect sets the final state: playback mode,
										// selectAllChoose 0 and the ic_select icon.
										clearSelect();
										adapter.notifyDataSetChanged();
										listViewDetailsAdapter.notifyDataSetChanged();
									}});
							}
						});
					}
				});
		alertDialog.setNegativeButton(R.string.setting_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.create().show();
	}

	/**
	 * Leaves operation mode: empties the selection, hides the edit icons of the view now shown and
	 * hides the count; used on display or type switches, after deleting and on pause.
	 */
	private void clearSelect() {
		ArrayList<View> list_view = null;
		if (curphotoShowMode == 0) {
			list_view = photoWall.getTouchables();
		}else if (curphotoShowMode == 1){
			list_view = lvDetails.getTouchables();
		}
		listSelect.clear();
		pbMode = MODE_PLAYBACK;
		editToggle.setImageResource(R.drawable.ic_select);
		for (int i = 0; i < list_view.size(); i++) {
			list_view.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
		}
		selectAllChoose = 0;
		totalNumText.setVisibility(View.GONE);
	}
	/**
	 * Toggles the entity at pos in the current list in and out of the selection and updates its
	 * icon and the count. For example, with 2 chosen, tapping a chosen item leaves 1 and the count
	 * shows it; tapping the last one leaves 0 and the count is hidden.
	 */
	private void markView(View conView, int pos) {
		FileEntity entity = (isPhoto?listPhoto:listVideo).get(pos);
		if(listSelect.contains(entity)){
			conView.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
			listSelect.remove((isPhoto?listPhoto:listVideo).get(pos));
		}else{
			conView.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
			conView.findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
			listSelect.add((isPhoto?listPhoto:listVideo).get(pos));
		}

 		CharSequence num = getTotalNumText();
		totalNumText.setText(num);
		totalNumText.setVisibility(View.VISIBLE);
		if(listSelect.size() == 0){
			totalNumText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the two placeholders of the count string: with 3 selected out of 12 photos, "$1$"
	 * becomes 3 and "$2$" becomes 12.
	 */
	private CharSequence getTotalNumText() {
		return isPhoto
				? res.getString(R.string.gallery_selection_count).replace("$1$", String.valueOf(listSelect.size())).replace("$2$", String.valueOf(listPhoto.size()))
				: res.getString(R.string.gallery_selection_count).replace("$1$", String.valueOf(listSelect.size())).replace("$2$", String.valueOf(listVideo.size()));
	}
	/**
	 * For each selected entity, finds its index in listAll and hides the edit icon of the grid
	 * cell whose ImageView carries that index as tag; cells not found, such as those off screen,
	 * are skipped by the null checks.
	 */
	private void cancelMarkView() {
		for (int i = 0; i < listSelect.size(); i++) {
			int pos = listAll.indexOf(listSelect.get(i));
			LogManager.e("", "cancelMarkView pos = " + pos);
			// pos is boxed to an Integer, and findViewWithTag matches tags by equals.
			ImageView cur_big_cover = (ImageView)photoWall.findViewWithTag(pos);
			if(cur_big_cover != null){
				View vvv = (View)cur_big_cover.getParent();
				if(vvv != null){
					vvv.findViewById(R.id.edit_icon).setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		isFileList = true;
		// Rebuilt from the current lists, photos first, so the delete button's emptiness check
		// sees the latest content.
		listAll.clear();
		listAll.addAll(listPhoto);
		listAll.addAll(listVideo);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen always drops operation mode, and since pbMode is static, other
		// instances see playback mode too.
		clearSelect();
		pbMode = MODE_PLAYBACK;
	}
	
	/**
	 * Shows the loading panel, then fetches and sorts the camera's file list on a pool thread.
	 */
	private void initAllList(){

		setLoading(true);
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			@RequiresApi(api = Build.VERSION_CODES.N)
			public void run() {
				// Runs on a pool thread: the results are collected into local lists, and the
				// shared lists are cleared, refilled and the adapters notified on the UI
				// thread.
				SendCmdParseEntity.sendCommand(Util.url()+"?custom=1&cmd=3001&par=2",3001);
				String cmd1 = Util.url()+"?custom=1&cmd=3015";
				String result2 = SendCmdParseEntity.sendCommand(cmd1,3015);
				ParseResult getresult = SendCmdParseEntity.qryFileListResult(result2);
				final List<FileEntity> photos = new ArrayList<FileEntity>();
				final List<FileEntity> videos = new ArrayList<FileEntity>();
				FileEntity videoInfo;
				// A null result or list leaves both local lists empty, so the UI step clears the
				// screen.
				if(getresult!=null && getresult.getFileItemList()!=null) {
					for(int i = 0; i < getresult.getFileItemList().size();i++) {
						videoInfo = new FileEntity();
						// A name must both end with the extension and pass Util.isContainExactWord
						// for it to be kept.
						if((getresult.getFileItemList().get(i).NAME.endsWith("JPG"))||(getresult.getFileItemList().get(i).NAME.endsWith("jpg"))) {
							if(Util.isContainExactWord(getresult.getFileItemList().get(i).NAME, "JPG")|| Util.isContainExactWord(getresult.getFileItemList().get(i).NAME, "jpg")){
								// 设置URL
								
								String mUrl = getresult.getFileItemList().get(i).FPATH.replace("A:", "http://" + Util.getDeciceIP());
								mUrl = mUrl.replace("\\", "/");
								// For example, SIZE 3145728 gives 3072 KB, which is over 1024, so
								// the text is 3.00 plus AppConstant.MB; SIZE 512000 gives 500 KB
								// and the text 500 plus AppConstant.KB.
								double bytes = Double.valueOf(getresult.getFileItemList().get(i).SIZE);
								double kb = bytes / 1024.0;
								String fileSize;
								if(kb > 1024) {
									double MB = kb / 1024.0;
									fileSize = String.format("%.2f",MB) + AppConstant.MB;
								}else {
									 fileSize = (int)kb + AppConstant.KB;
								}
								videoInfo.setMbkb(fileSize);
								// SIZE must parse as a whole number, since Long.valueOf throws
								// otherwise.
								videoInfo.setBytes(Long.valueOf(getresult.getFileItemList().get(i).SIZE));
								videoInfo.setUrl(mUrl);
								videoInfo.setName(getresult.getFileItemList().get(i).NAME);
								videoInfo.setPath(getresult.getFileItemList().get(i).FPATH);
								videoInfo.setTime(getresult.getFileItemList().get(i).TIME);
								photos.add(videoInfo);
							}
						}else if((getresult.getFileItemList().get(i).NAME.endsWith("MP4")) || getresult.getFileItemList().get(i).NAME.endsWith("mp4") || getresult.getFileItemList().get(i).NAME.endsWith("MOV")) {
							if(Util.isContainExactWord(getresult.getFileItemList().get(i).NAME, "MP4")|| Util.isContainExactWord(getresult.getFileItemList().get(i).NAME, "mp4")
							|| Util.isContainExactWord(getresult.getFileItemList().get(i).NAME, "MOV")){
								// 设置URL
								String mUrl = getresult.getFileItemList().get(i).FPATH.replace("A:", "http://" + Util.getDeciceIP());
								mUrl = mUrl.replace("\\", "/");
								// Videos get the byte count but no size text.
								videoInfo.setBytes(Long.valueOf(getresult.getFileItemList().get(i).SIZE));
								videoInfo.setUrl(mUrl);
								videoInfo.setName(getresult.getFileItemList().get(i).NAME);
								videoInfo.setPath(getresult.getFileItemList().get(i).FPATH);
								videoInfo.setTime(getresult.getFileItemList().get(i).TIME);
								videos.add(videoInfo);
							}
						}
					}
					// Both lists are shown in the reverse of the order the device listed them.
					Collections.reverse(photos);
					Collections.reverse(videos);
				}
				// The shared lists are emptied and refilled in place, and listSelect is cleared as
				// well, so no selection survives a reload.
				runOnUiThread(new Runnable(){
					public void run() {
						listPhoto.clear();
						listVideo.clear();
						listAll.clear();
						listSelect.clear();
						listPhoto.addAll(photos);
						listVideo.addAll(videos);
						listAll.addAll(listPhoto);
						listAll.addAll(listVideo);
						setLoading(false);
						adapter.notifyDataSetChanged();
						listViewDetailsAdapter.notifyDataSetChanged();
					}});
			}
		});
	}

	/**
	 * Shows or hides the loading panel; set on before each background job and off in its final UI
	 * step.
	 */
	private void setLoading(boolean flag){
		if(flag){
			findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}
	}
}
