/*
 * Lists the media files stored on a connected camera, shows them as a grid or a detail list split
 * into photos and videos, and lets the user select, download, delete or open them. initSetup sends
 * a listing request for the root folder, and onReceiveMessage turns each reply into directory
 * names or FileEntity objects before posting them to handler. The handler then requests one
 * directory after another and, after the last one, splits listAll into listPhoto and listVideo.
 * Both adapters share listSelect and the two media lists by reference. pbMode and selectAllChoose
 * decide whether a tap opens a file or toggles its selection.
 */
package com.ralvelix.a7.movielist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelix.a12.adapter.ListViewDetailsAdapter;
import com.ralvelix.lib.lib.AmbaCommandHelper;
import com.ralvelix.lib.lib.CameraMessage;
import com.ralvelix.lib.lib.CameraMessageCallback;
import com.zenvitor.base.BaseActivity;
import com.zenvitor.filedownload.FileDownLoadActivity;
import com.zenvitor.util.AppConstant;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyHandler;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.util.WriteLogToDevice;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import com.zenvitor.view.PhotoVideoView;
import com.zenvitor.view.PhotoVideoView.OnCheckListener;
import com.welrira.CameraApplication;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieListActivity extends BaseActivity implements
		CameraMessageCallback {
	/**
	 * Static, so the mode outlives this activity instance; onPause and clearSelect put it back to
	 * MODE_PLAYBACK. In MODE_PLAYBACK a tap opens the file, and in MODE_OPERATION it toggles
	 * selection.
	 */
	public static int pbMode = MovieListActivity.MODE_PLAYBACK;
	public static final int MODE_PLAYBACK = 1;
	public static final int MODE_OPERATION = 2;
	/**
	 * Rebuilt over listAll each time the list is reloaded or files are deleted, with the previous
	 * task cancelled first so only one runs.
	 */
	private ThumbDownloadTask thumbTask;
	/**
	 * Cycled by editToggle as 0 → 1 → 2 → 0. At 0 no markers are shown, at 1 markers are shown
	 * unselected, and at 2 everything in the shown list is selected.
	 */
	int selectAllChoose = 0;

	private GridView photoWall;
	private ListView lvDetails;
	private AmbaCommandHelper mCommandHelper;
	/**
	 * Directory names taken from the first listing reply; currentIndex walks them one request at a
	 * time.
	 */
	public List<String> directortyList = new ArrayList<String>();
	private NetState receiver;
	private MovieListActivity mContext;
	/**
	 * Sorted newest-first while directories are collected, then rebuilt as all photos followed by
	 * all videos once the walk ends.
	 */
	private List<FileEntity> listAll;
	private List<FileEntity> listPhoto;
	private List<FileEntity> listVideo;
	int len = 0;
	/**
	 * Index into directortyList of the directory whose listing is pending; a value of 0 makes the
	 * file parser clear listAll before adding.
	 */
	private int currentIndex = 0;
	private String currentDirectory;
	/**
	 * Chooses which of listPhoto or listVideo the click positions and the selection count refer
	 * to.
	 */
	private boolean isPhoto = true;

	/**
	 * Loop flag for the battery polling task started in onResume.
	 */
	private boolean isAlive;

	private ImageView downPhotoBtn;
	private ImageView deletePhotoBtn;
	private ImageView editToggle;
	private Resources res;

	private MovieListAdapter adapter;
	private ListViewDetailsAdapter listViewDetailsAdapter;
	/**
	 * Passed by reference to both adapters, so changes appear after their notifyDataSetChanged.
	 */
	private List<FileEntity> listSelect;
	private TextView totalNumText;
	private PhotoVideoView pv;
	/**
	 * 0 shows the grid (photoWall), 1 shows the detail list (lvDetails).
	 */
	private int curphotoShowMode = 0;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_list1);
		CameraApplication.getInstance().addActivity(this);
		initialize();
		
	}

	/**
	 * The lists must exist before initSetup, because the adapters built there keep references to
	 * them.
	 */
	private void initialize() {
		mContext = this;
		res = getResources();
		listAll = new ArrayList<FileEntity>();
		listPhoto = new ArrayList<FileEntity>();
		listVideo = new ArrayList<FileEntity>();
		listSelect = new ArrayList<FileEntity>();
		// The loading indicator stays up until handler finishes the directory walk or finds no
		// directories.
		showLoadingUtil();
		initView();
		initSetup();
		initializeImageLoader();
	}

	
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		totalNumText = (TextView) findViewById(R.id.totalNumText);
		downPhotoBtn = (ImageView) findViewById(R.id.downPhoto);
		deletePhotoBtn = (ImageView) findViewById(R.id.editToggle);
		editToggle = (ImageView) findViewById(R.id.select_all); 
		photoWall = (GridView) findViewById(R.id.photo_wall);
		pv = (PhotoVideoView) findViewById(R.id.photo_video);
		lvDetails = (ListView)findViewById(R.id.listview_details);
		ivPhotoMode = (ImageView)findViewById(R.id.iv_photo_mode);
		ivPhotoMode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only visibility changes here; both adapters already hold the same lists, so
				// nothing is reloaded.
				switch (curphotoShowMode) {
				case 0:
					curphotoShowMode=1;
					photoWall.setVisibility(View.GONE);
					lvDetails.setVisibility(View.VISIBLE);
					break;
				case 1:
					curphotoShowMode=0;
					lvDetails.setVisibility(View.GONE);
					photoWall.setVisibility(View.VISIBLE);
					break;
				}
				
				
			}
		});
		editToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				pbMode = MODE_OPERATION;
				// getTouchables returns only the item views that currently exist. Rows created
				// later are drawn by the adapter after the notifyDataSetChanged call at the end of
				// this method.
				ArrayList<View> children = null ;
				if(curphotoShowMode==0){
					children = photoWall.getTouchables();
				}else if(curphotoShowMode==1){
					children = lvDetails.getTouchables();
				}
							
				// While isCancle is true, handler message 1025 stops advancing firstPosition.
				isCancle = true;
				// Clearing first means the select-all step below cannot add duplicates, and the
				// exit step leaves nothing selected.
				listSelect.clear();     
				switch (selectAllChoose) {
				case 0:
					editToggle.setImageResource(R.drawable.select_all);
					for (int i = 0; i < children.size(); i++) {
						children.get(i).findViewById(R.id.edit_icon)
								.setBackgroundResource(R.drawable.image_unconfirm);
						children.get(i).findViewById(R.id.edit_icon)
						.setVisibility(View.VISIBLE);
					}
					selectAllChoose = 1;
					CharSequence chars = getTotalNumText();	 
					totalNumText.setVisibility(View.VISIBLE);	
					totalNumText.setText(chars);
					break;
				case 1:
					editToggle.setImageResource(R.drawable.select_cancle);
					for (int i = 0; i < children.size(); i++) {
						children.get(i).findViewById(R.id.edit_icon)
								.setBackgroundResource(R.drawable.image_confirm);
						children.get(i).findViewById(R.id.edit_icon)
						.setVisibility(View.VISIBLE);
					}
					
						// Select-all copies the whole shown list. For 20 photos the count reads 20
						// of 20.
						listSelect.addAll(isPhoto ? listPhoto : listVideo);
						
					
					
					selectAllChoose = 2;
					CharSequence chars2 = getTotalNumText();	 
					totalNumText.setVisibility(View.VISIBLE);	
					totalNumText.setText(chars2);
					break;
				case 2:
					pbMode = MODE_PLAYBACK;
					isCancle =false; 
					editToggle.setImageResource(R.drawable.ic_select);
					for (int i = 0; i < children.size(); i++) {
						children.get(i).findViewById(R.id.edit_icon)
						.setVisibility(View.GONE);
					}
					selectAllChoose = 0;
					totalNumText.setVisibility(View.GONE);
					break;
				}
				
				if(curphotoShowMode==0){
					adapter.notifyDataSetChanged();
				}else if(curphotoShowMode==1){
					listViewDetailsAdapter.notifyDataSetChanged();
				}
	
			}
		});

		// Hands the selection to the download screen as a serializable extra; listSelect is an
		// ArrayList, which satisfies the cast.
		downPhotoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listSelect.isEmpty()) {
					ToastManager.showText(
							mContext,
							MyResources
									.getString(mContext,
											R.string.gallery_no_file_selected));
				} else {
					Intent intent = new Intent(mContext,
							FileDownLoadActivity.class);
					intent.putExtra("download", (Serializable)listSelect);
					startActivity(intent);
				}
			}
		});
		
		deletePhotoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WriteLogToDevice.writeLog("[Normal] -- PbMainActivity: ",
						"press deletePhotoBtn......");

				// In playback mode this handler only shows toasts; the delete dialog opens only in
				// operation mode with a non-empty selection.
				if (pbMode == MODE_PLAYBACK) {
					if (listAll.size() <= 0) {
						ToastManager.showText(
								mContext,
								MyResources.getString(mContext,
										R.string.gallery_no_image));
						return;
					}
					if (listSelect.isEmpty()) {
						ToastManager.showText(
								mContext,
								MyResources
										.getString(mContext,
												R.string.gallery_no_file_selected));
					}
				} else {
					if (listSelect == null || listSelect.isEmpty()) {
						ToastManager.showText(
								mContext,
								MyResources
										.getString(mContext,
												R.string.gallery_no_file_selected));
						return;
					} else {
						showDeleteDialog();
					}
				}
			}
		});
	}

	private void initSetup() {
		receiver = new NetState();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, intentFilter);
		// Calls the receiver directly with a null intent to check connectivity once at start;
		// onReceive reads only the ConnectivityManager, never the intent.
		receiver.onReceive(MovieListActivity.this, null);
		
		mCommandHelper = new AmbaCommandHelper(this);
		// This first reply is parsed as directory names, because isFirst is still true.
		mCommandHelper.sendListingWithOptions(AppConstant.FileHead);
		photoWall.setVisibility(View.VISIBLE);
		
		// Both adapters start on listPhoto. Folder switches later re-point only the grid adapter,
		// which is enough because the detail list can only be opened while photos are shown.
		adapter = new MovieListAdapter(mContext, listPhoto, listSelect);
		photoWall.setAdapter(adapter);
		
		listViewDetailsAdapter = new ListViewDetailsAdapter(mContext, listPhoto, listSelect);
		lvDetails.setAdapter(listViewDetailsAdapter);
		// Positions index the shown list. A path ending in upper-case "MP4" opens the player, and
		// any other path opens the image pager over listPhoto at that position.
		lvDetails.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (pbMode == MODE_OPERATION) {
					markView(view, position);
				} else {
					FileEntity entity = (isPhoto ? listPhoto : listVideo).get(position);
					if (entity.getPath().endsWith("MP4")) {
						Intent intent = new Intent(mContext, PLVideoViewSimpleActivity.class);
						intent.putExtra("videoUrl", entity.getUrl());
						intent.putExtra("videoName", entity.getName());
						intent.putExtra("videoPath", entity.getUrl());
						intent.putExtra("mediaCodec", 2);
						intent.putExtra("liveStreaming", 0);
						intent.putExtra("cache", false);
						intent.putExtra("loop", false);
						intent.putExtra("video-data-callback", false);
						intent.putExtra("audio-data-callback", false);
						startActivity(intent);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("imageposition",
								position);
						bundle.putSerializable("imagereview", (Serializable)listPhoto); 
						
						startActivity(ReviewsImageActivity.class,
								bundle);
					}
				}
			
				
			}

		});

		// A long press enters selection mode with every marker unselected and selectAllChoose at
		// 1, so the next toggle press selects everything. It then marks the pressed item.
		lvDetails.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				pbMode = MODE_OPERATION;
				ArrayList<View> children = lvDetails.getTouchables();
				editToggle.setImageResource(R.drawable.select_all);
				for (int i = 0; i < children.size(); i++) {
					children.get(i).findViewById(R.id.edit_icon)
							.setBackgroundResource(R.drawable.image_unconfirm);
					children.get(i).findViewById(R.id.edit_icon)
					.setVisibility(View.VISIBLE);
				}
				selectAllChoose = 1;
				CharSequence chars = getTotalNumText();	 
				totalNumText.setVisibility(View.VISIBLE);	
				totalNumText.setText(chars);
				markView(view, position);
				return true;
			}
		});
		// Switching between photo and video folders returns to the grid and drops any selection.
		// The mode button is hidden for videos, so the detail list is reachable only for photos.
		pv.setOnCheckListener(new OnCheckListener() {
			
			@Override
			public void onChecked(boolean isPhotoFlag) {
				
				//切换文件夹时候状态要还原
				curphotoShowMode=0;
				lvDetails.setVisibility(View.GONE);
				photoWall.setVisibility(View.VISIBLE);
				isPhoto = isPhotoFlag;
				ivPhotoMode.setVisibility(!isPhoto ? View.GONE : View.VISIBLE);
				
				clearSelect();
				adapter.dataChangeRefreshUI(isPhotoFlag ? listPhoto : listVideo);
			}
		});
		// Same tap logic as the detail list. Videos here pass the camera path rather than the URL
		// as videoPath.
		photoWall.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (pbMode == MODE_OPERATION) {
					markView(view, position);
				} else {
					FileEntity entity = (isPhoto ? listPhoto : listVideo).get(position);
					if (entity.getPath().endsWith("MP4")) {
						CameraApplication.getProxy(mContext).getProxyUrl(entity.getUrl());
						Intent intent = new Intent(mContext, PLVideoViewSimpleActivity.class);
						intent.putExtra("videoUrl", entity.getUrl());
						intent.putExtra("videoName", entity.getName());
						intent.putExtra("videoPath", entity.getPath());
						intent.putExtra("mediaCodec", 2);
						intent.putExtra("liveStreaming", 0);
						
						startActivity(intent);
					} else {
						Bundle bundle = new Bundle();
						bundle.putInt("imageposition",
								position);
						bundle.putSerializable("imagereview", (Serializable)listPhoto); 
						startActivity(ReviewsImageActivity.class,
								bundle);
					}
				}
	
			}
		});
		// Same selection-mode entry as the detail list's long press, applied to the grid's item
		// views.
		photoWall.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				pbMode = MODE_OPERATION;
				ArrayList<View> children = photoWall.getTouchables();
				editToggle.setImageResource(R.drawable.select_all);
				for (int i = 0; i < children.size(); i++) {
					children.get(i).findViewById(R.id.edit_icon)
							.setBackgroundResource(R.drawable.image_unconfirm);
					children.get(i).findViewById(R.id.edit_icon)
					.setVisibility(View.VISIBLE);
				}
				selectAllChoose = 1;
				CharSequence chars = getTotalNumText();

				totalNumText.setVisibility(View.VISIBLE);
				
				totalNumText.setText(chars);
	
				markView(view, position);
				return true;
			}
		});
}
	private ImageView ivPhotoMode;
	
	/**
	 * Fills the two placeholders of one string resource. With 3 of 20 photos selected, "$1$"
	 * becomes "3" and "$2$" becomes "20".
	 */
	private CharSequence getTotalNumText() {
		CharSequence chars;
		if (isPhoto) {
			
			chars = res.getString(R.string.gallery_selection_count)
					.replace("$1$", "" + listSelect.size())
					.replace("$2$", "" + listPhoto.size());
		} else {
			chars = res.getString(R.string.gallery_selection_count)
					.replace("$1$", "" + listSelect.size())
					.replace("$2$", "" + listVideo.size());
		}
		return chars;
	}
	
	/**
	 * Leaves selection mode: empties listSelect, restores the toggle icon, hides markers on the
	 * current views and resets selectAllChoose to 0.
	 */
	private void clearSelect() {
		ArrayList<View> children = null ;
		if(curphotoShowMode==0){
			children = photoWall.getTouchables();
		}else if(curphotoShowMode==1){
			children = lvDetails.getTouchables();
		}
		listSelect.clear();
		pbMode = MODE_PLAYBACK;
		editToggle.setImageResource(R.drawable.ic_select);
		for (int i = 0; i < children.size(); i++) {
			children.get(i).findViewById(R.id.edit_icon)
					.setVisibility(View.GONE);
		}

		selectAllChoose = 0;
		totalNumText.setVisibility(View.GONE);
		
	}
	
	/**
	 * On confirm, resets deleteIndex and sends one delete command per selected file. Each 1281
	 * reply is matched to the next entry of listSelect in order, and the loading indicator stays
	 * up until the last reply arrives.
	 */
	private void showDeleteDialog() {
		AlertDialog dlg = new AlertDialog.Builder(mContext).setTitle(R.string.hint)
		      .setMessage(R.string.msg_delete_file)
		      .setPositiveButton(R.string.setting_yes, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        	showLoadingUtil();
		        	deleteIndex = 0;
		        	for (int i=0; i<listSelect.size(); i++) {
		        		FileEntity entity = listSelect.get(i);
		        		mCommandHelper.sendDeleteFile(entity.getPath());
		        	}
		        	
		        }
		      })
		      .setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        }
		      }).create();
		dlg.show();
	}
/**
 * 	mark listSelect as selected
 * @param view
 * @param position
 */
	private void markView(View view, int position) {
		// Toggles the entity at this position of the shown list. contains and remove go by
		// FileEntity equality, and the count text hides once the selection is empty.
		FileEntity entity = (isPhoto ? listPhoto : listVideo).get(position);
		if (listSelect.contains(entity)) {
			view.findViewById(R.id.edit_icon).setBackgroundResource(
					R.drawable.image_unconfirm);
			listSelect.remove((isPhoto ? listPhoto : listVideo).get(position));
		} else {
			view.findViewById(R.id.edit_icon).setBackgroundResource(
					R.drawable.image_confirm);
			view.findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);

			listSelect.add((isPhoto ? listPhoto : listVideo).get(position));
		}
		
		CharSequence chars;
		chars = getTotalNumText();
		totalNumText.setText(chars);
		totalNumText.setVisibility(View.VISIBLE);
		if (listSelect.size() == 0) {
			totalNumText.setVisibility(View.GONE);
		}
	}

/**
 * 	hides the edit icon of every selected item shown in the photo wall
 */
	private void cancelMarkView() {
		// Views are found by a tag equal to the entity's index in listAll. That is why handler
		// calls this before removing the deleted entries from listAll. Entries without a matching
		// view are skipped.
		for (int i = 0; i < listSelect.size(); i++) {
			int pos = listAll.indexOf(listSelect.get(i));
			LogManager.e("", "cancelMarkView pos = " + pos);
			ImageView iv = (ImageView) photoWall.findViewWithTag(pos);
			if (iv != null) {
				View layout = (View) iv.getParent();
				if (layout != null) {
					layout.findViewById(R.id.edit_icon).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onReceiveNotification(JSONObject msgJson) {
	}
	
	private boolean isFirstRun = true;
	private boolean isFirstScroll = false;
	
	@Override
	public void onReceiveMessage(final CameraMessage msg,final JSONObject msgJson) {
		if(msgJson != null){
			if (msg.getCommand() == 1282) {
					if (isFirst) {
						try {
					           JSONArray jsonArray = msgJson.optJSONArray("listing");
							if (jsonArray != null) {
								directortyList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject dir = jsonArray.optJSONObject(i);
									// Each listing entry is an object whose first key is the name,
									// and whose value holds the size and time.
									Iterator it = dir.keys();
									String directory = (String) it.next().toString();
									directortyList.add(directory);									
								}
								MyHandler.sendMessage(1282, directortyList, handler);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
							LogManager.e("", "NumberFormatException:" + e.getMessage());
						}
					} else {
						try {
							JSONArray jsonArray = msgJson.optJSONArray("listing");
							if (jsonArray != null) {
								// Clearing only for the first directory lets files from all
								// directories accumulate in one list.
								if (currentIndex == 0) {
									listAll.clear();
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject file = jsonArray.optJSONObject(i);
									Iterator it = file.keys();
									String name = (String) it.next().toString();
									// info is read as a size, the word "bytes", one separator and
									// the time. For "2048 bytes X", size is "2048 ", the byte
									// count is 2048 and the time is "X".
									String info = file.optString(name);
									FileEntity entity = new FileEntity();
									entity.setName(name);
									entity.setDirectory(currentDirectory);
									String path = currentDirectory + name;
									entity.setPath(path);
									String s2 = path.replace(AppConstant.FileHead, AppConstant.UrlHead);
									// For JPG files, inJustDecodeBounds reads only the image
									// header over HTTP to get width and height. On a failed
									// connection both stay unset and the entry is still added.
									if (name.endsWith("JPG") || name.endsWith("jpg")) {
										try {
											URL url = new URL(s2);
											HttpURLConnection conn = (HttpURLConnection)url.openConnection();
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inJustDecodeBounds = true;
											BitmapFactory.decodeStream(conn.getInputStream(), null, options);
											entity.width = options.outWidth + "";
											entity.height = options.outHeight + "";
										} catch (MalformedURLException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									entity.setUrl(s2);
									int index = info.indexOf("bytes");
									String size = info.substring(0, index);
								    entity.setBytes(Long.valueOf(size.trim()));
								    // Size in KB. For 2048 bytes, mbkb is 2 and the label is "2"
								    // plus KB. For 3145728 bytes, mbkb is 3072, which is over
								    // 1024, so the label is "3.00" plus MB.
								    double mbkb = Double.valueOf(size)/1024;
								    if(mbkb > 1024){
								    	entity.setMbkb(String.format("%.2f", mbkb/1024) + AppConstant.MB);
								    }else{
								    	entity.setMbkb((int) mbkb + AppConstant.KB);
								    }	
									String time = info.substring(index + 6);
									entity.setTime(time);
									
									// Insertion keeps listAll newest-first: the entity goes before
									// the first older entry, and entries with equal times go
									// after. Inserting 5 into times [9,5,3] gives [9,5,5,3].
									boolean isInsert = false;
									for (int j = 0; j < listAll.size(); j++) {
										FileEntity temp = listAll.get(j);
										long millionSeconds = MyResources.getMillionSeconds(time);
										long tempMillion = MyResources.getMillionSeconds(temp.getTime());
										if (millionSeconds > tempMillion) {
											listAll.add(j, entity);
											isInsert = true;
											break;
										}
									}
									
									if (!isInsert) {
										listAll.add(entity);
									}
								}
								
								// Posting the list makes handler request the next directory or,
								// after the last one, split the results.
								MyHandler.sendMessage(1282, listAll, handler);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				
				
			}
			
			// Each reply removes one selected file from its media list, judged by an "MP4" name
			// suffix. After as many replies as there are selected files, handler finishes the
			// delete.
			if (msg.getCommand() == 1281) {
				if (listSelect.get(deleteIndex).getName().endsWith("MP4")) {
					listVideo.remove(listSelect.get(deleteIndex));
				} else {
					listPhoto.remove(listSelect.get(deleteIndex));
				}
				deleteIndex++;
				if (deleteIndex == listSelect.size()) {
					MyHandler.sendMessage(1281, null, handler);
				}
			}
			
		}
	}
	
	@Override
	public void onReceiveErrorMessage(CameraMessage msg, JSONObject msgJson) {		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		isAlive = true;
		isCancle = false;
		// A delete done in the image pager replaces the contents of listPhoto with the pager's
		// list. listAll is rebuilt as photos then videos.
		if (ImagePagerTextFragment.isDelete) {
			ImagePagerTextFragment.isDelete = false;
			
			// Copying first keeps the entries even if the pager's list is the same object as
			// listPhoto, which is cleared next.
			List<FileEntity> kept = new ArrayList<FileEntity>(ImagePagerTextFragment.entities);
			listPhoto.clear();
			listPhoto.addAll(kept);
			listAll.clear();
			listAll.addAll(listPhoto);
			listAll.addAll(listVideo);
			adapter.notifyDataSetChanged();
		}
		
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				while (isAlive) {
					mCommandHelper.sendGetBatteryLevel();
					sleep(10000);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearSelect();
		isAlive = false;
		pbMode = MODE_PLAYBACK;
		if (thumbTask != null) {
			thumbTask.cancle();
			thumbTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoadingUtil();
		// Matches the registerReceiver call in initSetup.
		unregisterReceiver(receiver);
	}

	/**
	 * When neither mobile nor Wi‑Fi is connected, shows a dialog whose OK button kills the app
	 * process. When the device reports no mobile network, only Wi‑Fi is checked.
	 */
	private class NetState extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobNetInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mobNetInfo != null) {
				if (!(mobNetInfo.isConnected() || wifiNetInfo.isConnected())) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage(
							com.zenvitor.util.MyResources.getString(mContext,
									R.string.camera_connect_stop)).setPositiveButton(
							com.zenvitor.util.MyResources.getString(mContext,
									R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).show();
				}
			} else if (!wifiNetInfo.isConnected()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setMessage(
						com.zenvitor.util.MyResources.getString(mContext,
								R.string.camera_connect_stop)).setPositiveButton(
						com.zenvitor.util.MyResources.getString(mContext,
								R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).show();
			
			} 

			

		}
	}
	/**
	 * True until handler processes the directory-name reply; it tells onReceiveMessage how to
	 * parse the next 1282 reply.
	 */
	private boolean isFirst= true;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1282:
				if (isFirst) {
					isFirst = false;
					if (directortyList.size() == 0) {
						ToastManager.showText(
								mContext,
								MyResources.getString(mContext,R.string.no_files));
					}
					if (directortyList.size() > 0) {
						// The full directory path is AppConstant.FileDirectory plus the listed
						// name.
						currentDirectory = AppConstant.FileDirectory + directortyList.get(currentIndex);
						mCommandHelper.sendListingWithOptions(currentDirectory);
					} else {
						hideLoadingUtil();
					}
				} else {	
					// Each file reply moves on to the next directory. After the last one, entries
					// are split by the "MP4" path suffix, which keeps the newest-first order
					// within each group.
					currentIndex ++;
					if (currentIndex < directortyList.size()) {
						currentDirectory = AppConstant.FileDirectory + directortyList.get(currentIndex);
						mCommandHelper.sendListingWithOptions(currentDirectory);
					} else {
						listPhoto.clear();
						listVideo.clear();
						for (int i = 0; i < listAll.size(); i++) {
							FileEntity entity2 = listAll.get(i);
							if (entity2.getPath().endsWith("MP4")) {
								listVideo.add(entity2);
							} else {
								listPhoto.add(entity2);
							}
						}
						// Rebuilding as photos then videos makes listAll match the order in which
						// grid positions, cancelMarkView tags and setListVideo expect entries.
						listAll.clear();
						listAll.addAll(listPhoto);
						listAll.addAll(listVideo);
						hideLoadingUtil();
						adapter.notifyDataSetChanged();
						if (thumbTask != null) {
							thumbTask.cancle();
							thumbTask = null;
						}
						thumbTask = new ThumbDownloadTask(mContext, listAll,adapter);
						
					}
				}
				break;
			case 1281:
				hideLoadingUtil();
				ToastManager.showText(mContext, MyResources.getString(mContext, R.string.deleted));
				// Runs before listAll.removeAll, so the view tags still match the pre-delete
				// indices. Selection mode stays on with selectAllChoose at 1.
				cancelMarkView();
				listAll.removeAll(listSelect);
				listSelect.clear();
				editToggle.setImageResource(R.drawable.select_all);
				selectAllChoose = 1;
				totalNumText.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				if (thumbTask != null) {
					thumbTask.cancle();
					thumbTask = null;
				}
				thumbTask = new ThumbDownloadTask(mContext, listAll,adapter);
				break;
			case 1025:
				// Moves firstPosition past entries whose getBt is already set, stopping at
				// lastPosition or the list end; this is skipped while isCancle is true.
				adapter.notifyDataSetChanged();
				if(!isCancle){
					while(firstPosition < lastPosition
						&& firstPosition<listAll.size() && listAll.get(firstPosition).getBt() !=null){							
							firstPosition++;						
					}		
				}
				break;
			case 55555:
				adapter.notifyDataSetChanged();		
				break;
			}
		}
	};
	private boolean isCancle;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1010 returns an updated video list under "list_video".
		if (resultCode == 1010) {
			setListVideo((List<FileEntity>) data.getSerializableExtra("list_video"));
		}
	}

	/**
	 * Removes the old video entries from listAll before copying the new ones, so videos stay after
	 * all photos. Photo entries are left untouched.
	 */
	public void setListVideo(List<FileEntity> listVideo) {
		listAll.removeAll(this.listVideo);
		this.listVideo.clear();
		for (int i = 0; i < listVideo.size(); i++) {
			this.listVideo.add(listVideo.get(i));
		}
		listAll.addAll(this.listVideo);
		adapter.notifyDataSetChanged();
	}
	
	
	private boolean isAdapter;
	private int firstVisible = 0;
	private int firstPosition=0;
	private int lastPosition=0;
	private int visibleCount=0;
	/**
	 * Number of delete replies received so far; showDeleteDialog resets it to 0 before sending.
	 */
	int deleteIndex;
}
