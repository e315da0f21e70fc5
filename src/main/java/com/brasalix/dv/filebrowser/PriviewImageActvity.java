/*
 * Shows a grid of camera (DV) or phone media files whose thumbnails load lazily per visible cell,
 * and runs delete, share and download on one long-pressed file or on a multi-selection. The intent
 * extra "filebrowserType" picks phone or DV mode. onResume loads the list from FileListManager
 * into ImageAdapter, and the scroll listener frees bitmaps that left the screen and starts load
 * tasks for the cells now shown. FileListManager reports results as messages to priViewHan, which
 * reloads the list and flags a refresh. operType (0 browse, 1 delete, 2 share, 3 download) decides
 * what taps, the confirm button and Back do, and activities started for a result answer through
 * onActivityResult keyed on "dlgType". A Wi-Fi receiver and an SD card receiver, registered in
 * onStart and removed in onStop, lead to FileListManager refreshes in DV mode.
 */
package com.brasalix.dv.filebrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitor.util.LogManager;
import com.zenvitor.view.PhotoVideoView;
import com.brasalix.dv.biz.FileListManager;
import com.brasalix.dv.biz.GetLocalPath;
import com.brasalix.dv.biz.HiDefine;
import com.brasalix.dv.biz.HiDeleteFile;
import com.brasalix.dv.biz.HiDownloadFile;
import com.brasalix.dv.biz.HiFileInfo;
import com.brasalix.dv.biz.HiShareFile;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.dlg.PopupWinforPreviewActivity;
import com.brasalix.dv.imagelookover.SwitchImageActivity;
import com.brasalix.dv.player.VideoControlActivity;
import com.brasalix.dv.wifi.WifiDisconnectReceiver;
import com.welrira.CameraApplication;
import com.suncoamba.goaction.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the grid, the popup menu and the mode flags that the listeners set up in onCreate read and
 * change.
 */
public class PriviewImageActvity extends Activity {
	private static final String TAG = "PriviewImageActvity";
	private PhotoVideoView photoVideo;
	private HiGridView hiGridView;
	private ImageView ivModeMenu;
	private TextView tvSelectAll;
	private Button btnConfirm;
	private Button btnUndo;
	private View layoutBack;
	private LinearLayout lineDelete;
	private LinearLayout lineShare;
	private LinearLayout lineDownload;
	private LinearLayout lineFileInfo;
	private PopupWindow preViewWindow;
	private SdcardReceiver mSdcardReceiver;
	private WifiDisconnectReceiver mWifiDisReceiver;
	private ImageAdapter mImgAdapter;
	private Context mContext;
	private GetLocalPath mGetLocalPath;

	/**
	 * First visible position and visible count from the latest onScroll; the mLast pair is a
	 * snapshot taken when a touch scroll starts, so on idle the two pairs bound the range that
	 * left the screen.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mLastFirstVisibleItem;
	private int mLastVisibleItemCount;
	/**
	 * Number of cells freed, starting at mFirstVisibleItem, when FileListManager asks to drop all
	 * bitmaps.
	 */
	private final int MAX_VISIBLE_COUNT = 50;
	/**
	 * Current file list shared with the adapter; null until the first onResume, which is also how
	 * onStart tells a first start from a return to the screen.
	 */
	private ArrayList<HiDefine.PathConnection> listPathCon = null;

	/**
	 * Lists that the photo/video toggle hands to the adapter.
	 */
	private ArrayList<HiDefine.PathConnection> listPhoto = new ArrayList<HiDefine.PathConnection>();
	private ArrayList<HiDefine.PathConnection> listVideo = new ArrayList<HiDefine.PathConnection>();
	private boolean isPhoto = true;

	private FileListManager mFilelistManager = new FileListManager();
	/**
	 * Browser mode from the intent; HiDefine.FILEBROESER_TYPE_DV enables the Wi-Fi receiver, the
	 * download entries and DV-side deletion.
	 */
	private int mFilebrowserType = 0;
	/**
	 * Selection mode: 0 browse, 1 delete, 2 share, 3 download; the menu handlers set it and
	 * UndoOperate resets it to 0.
	 */
	private int operType = 0;
	private boolean bSelectAll = false;
	private HiDeleteFile mDeleteFile = new HiDeleteFile();
	private HiDownloadFile mDownloadFile = new HiDownloadFile();
	/**
	 * Count of selected items shown on the confirm button, kept in step by taps and by Select All.
	 */
	private int nSelectCount = 0;
	/**
	 * SSID saved when Wi-Fi drops, compared on reconnect to spot a different camera network.
	 */
	private String mStrSSID = null;
	/**
	 * Grid position of the last long-pressed item, or -1; processDeleteConfirm uses -1 to tell
	 * multi-select deletion from single-item deletion.
	 */
	private int mLongPressPos = -1;


	/**
	 * When true, the next onScroll starts load tasks for all visible cells; it is cleared once a
	 * pass sees a non-zero visible count.
	 */
	private boolean isRefresh = true;
	/**
	 * Lets onScroll re-arm isRefresh once after a reload if more cells became visible than before;
	 * handler messages 5, 6 and 10 reset it.
	 */
	private boolean bLoadOnce = false;
	/**
	 * Gates both grid click listeners; when false, taps and long presses do nothing.
	 */
	private boolean isGridClickEnable = true;
	/**
	 * Last SD card event (5, 6 or 16) from SdcardReceiver; handler message 8 reads it to pick the
	 * toast and to decide whether to retry.
	 */
	private int mEvent = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PriviewImageActvity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_browser_gridview);
		mContext = this;
		// Falls back to phone mode when the extra is absent.
		mFilebrowserType = getIntent().getIntExtra(
				"filebrowserType",
				HiDefine.FILEBROESER_TYPE_PHONE);

		// 初始化控制
		findView();

		// Must follow findView, since it toggles menu entries that findView inflates.
		photoOrDVswitch();

		// listPathCon is still null here; onResume supplies the real list through setFileList.
		mImgAdapter = new ImageAdapter(this, R.id.ibImgGridView, listPathCon);
		hiGridView.setAdapter(mImgAdapter);
		/*
		 *  删除DV回收后的图片
		 */
		mFilelistManager.setFileListManagerListen(new FileListManager.FileListManagerListener() {
			@Override
			public void onRemoveBitmap(int position) {
				// Drops the cached bitmap of a single position.
				mImgAdapter.clearAllBitmap(position,1);
				
			}

			@Override
			public void onRemoveAllBitmap() {
				// Frees MAX_VISIBLE_COUNT cells from the first visible one, e.g. positions 30 to
				// 79 when the grid's first visible cell is 30.
				mImgAdapter.clearAllBitmap(mFirstVisibleItem, MAX_VISIBLE_COUNT);
				
			}
		});

		hiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "onItemClick");
				if(!isGridClickEnable){
					return;
				}
				// In browse mode a tap opens the item; in any selection mode it toggles the item's
				// bSelect flag.
				if (operType == 0) {
					startImageDetail(listPathCon.get(position).strPath,
						position);
				} else {
					// 如果是分享，只能选择JPG格式
					if (2 == operType) {
						// Share mode accepts only paths ending in uppercase .JPG; taps on other
						// items are ignored without feedback.
						if (!listPathCon.get(position).strPath.endsWith(".JPG")) {
							return;
						}
					}

					// The two views looked up by numeric id are shown or hidden together with
					// bSelect, so the cell updates without redrawing the grid.
					View checkselect = view.findViewById(2);
					View selectBg = view.findViewById(4);
					if (listPathCon.get(position).bSelect) {
						// 取消选择
						listPathCon.get(position).bSelect = false;
						checkselect.setVisibility(View.GONE);
						selectBg.setVisibility(View.GONE);
						nSelectCount--;
					} else {
						listPathCon.get(position).bSelect = true;
						checkselect.setVisibility(View.VISIBLE);
						selectBg.setVisibility(View.VISIBLE);
						nSelectCount++;
					}
					// Relabels the confirm button and enables or disables it for the new count.
					updateConfirmText();
				}
			}

		});

		hiGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int nScrollState) {
				Log.d(TAG, "nScrollState:" + nScrollState + "mVisibleItemCount:"
						+ mVisibleItemCount);
				switch (nScrollState) {
				// On idle, frees the cached bitmaps of cells that scrolled off since the touch
				// began, then starts load tasks for the cells now visible.
				case SCROLL_STATE_IDLE:
					int nStartIndex, nVisibleCount;
					int i, jumpOffset;
					boolean rollDown;

					// Content moved forward, so the cells that left sit at the start of the old
					// range. Example: old first 0 with 12 visible and new first 4 frees 0 to 3; a
					// new first of 20 jumps past the old range, so all 12 old cells, 0 to 11, are
					// freed.
					if (mLastFirstVisibleItem < mFirstVisibleItem) {
						jumpOffset = mFirstVisibleItem - mLastFirstVisibleItem;
						// 如果是跳转后的停止
						if (jumpOffset > mLastVisibleItemCount) {
							// 跳后第一帧加载后的停止
							nVisibleCount = mLastVisibleItemCount;
						} else {
							nVisibleCount = mFirstVisibleItem
									- mLastFirstVisibleItem;
						}
						nStartIndex = mLastFirstVisibleItem;
						Log.d(TAG, "mLastFirstVisibleItem" + nStartIndex
								+ "nVisibleCount" + nVisibleCount);
						rollDown = false;
					} else {
						// Content moved back or stayed, and jumpOffset is the gap between the new
						// range's end and the old start. Example: old first 20, new first 4 and 12
						// visible give 20-4-12 = 4, so the whole old range 20 to 31 is freed.
						jumpOffset = mLastFirstVisibleItem - mFirstVisibleItem
								- mVisibleItemCount;
						// 如果是跳转后的停止
						if (jumpOffset >= 0) {
							// 跳后第一帧加载后的停止
							nStartIndex = mLastFirstVisibleItem;
							nVisibleCount = mLastVisibleItemCount;
						} else {
							// The ranges overlap, so the old tail past the new end is freed.
							// Example: old first 10, new first 6, 12 visible now and before: start
							// 18, count 12+10-18 = 4, so cells 18 to 21 are freed. With no
							// movement the count is 0.
							nStartIndex = mFirstVisibleItem + mVisibleItemCount;
							if (mFirstVisibleItem + mVisibleItemCount < mLastFirstVisibleItem) {
								// 跳前最后一帧加载后的停止 跳前显示：1-2-3-4-5 当前显示：11-12-13-14-15
								// 而原始显示是1-2-3-4-5-6-7-8-9-10-11-12-13-14-15 所以加载就包括6-7-8-9-10
								nVisibleCount = mLastVisibleItemCount;
							} else {
								// 跳后的正常滚动
								// 跳前：1-2-3-4-5-6-7-8-9-10
								// 当前：3-4-5-6-7-8-9-10-11-12-13-14-15
								// 图片：15-2-3-4-5-6-7-8-9-10-11-12-13-14-15
								// 所以加载内容：2-3-4-5-6-7-8-9-10-11-12-13-14(mFirstVisibleItem+mVisibleItemCount-mLastFirstVisibleItem)
								nVisibleCount = mLastVisibleItemCount
										+ mLastFirstVisibleItem
										- (mFirstVisibleItem + mVisibleItemCount);
							}
						}
						Log.d(TAG, "mLastFirstVisibleItem:" + nStartIndex
								+ "nVisibleCount:" + nVisibleCount);
						rollDown = true;
					}

					mImgAdapter.clearAllBitmap(nStartIndex, nVisibleCount);

					// With rollDown set, tasks start from the bottom cell upward, otherwise from
					// the top down; child i always maps to position mFirstVisibleItem + i.
					for (i = 0; i < mVisibleItemCount; i++) {
						if (rollDown) {
							mImgAdapter.startTask(view
									.getChildAt(mVisibleItemCount - i - 1),
									mVisibleItemCount - i - 1 + mFirstVisibleItem);
						} else {
							mImgAdapter.startTask(view.getChildAt(i),
									mFirstVisibleItem + i);
						}
					}
					mImgAdapter.setClearShow(false);
					break;
				// A new touch cancels pending loads and snapshots the current range for the idle
				// computation; flings do not update the snapshot.
				case SCROLL_STATE_TOUCH_SCROLL:
					mImgAdapter.cancelAllTasks();
					mImgAdapter.setClearShowNotFresh(true);
					mLastFirstVisibleItem = mFirstVisibleItem;
					mLastVisibleItemCount = mVisibleItemCount;
					break;
				case SCROLL_STATE_FLING:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d(TAG, "onScrollfirstVisibleItem:" + firstVisibleItem
						+ "visibleItemCount:" + visibleItemCount);
				int i;
				mFirstVisibleItem = firstVisibleItem;
				// 防止加载多次调用
				if (!bLoadOnce && !isRefresh) {
					if (mVisibleItemCount < visibleItemCount) {
						isRefresh = true;
					}
					bLoadOnce = true;
				}

				mVisibleItemCount = visibleItemCount;

				if (isRefresh) {
					Log.d(TAG, "mFirstVisibleItem" + mFirstVisibleItem
							+ "mVisibleItemCount" + mVisibleItemCount);
					// A pass with zero visible cells keeps isRefresh set, so the next callback
					// retries once children exist.
					if (mVisibleItemCount != 0) {
						isRefresh = false;
					}
					for (i = 0; i < mVisibleItemCount; i++) {
						mImgAdapter.startTask(view.getChildAt(i),
								mFirstVisibleItem + i);
					}
				}

			}
		});

		// 长按弹出操作菜单
		hiGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Log.d(TAG, "onItemLongClick");
						if(!isGridClickEnable){
							return true;
						}
						// Long press works only in browse mode; returning true consumes the press
						// so no tap follows.
						if (operType != 0) {
							return true;
						}
						Intent intent = new Intent(PriviewImageActvity.this,
								PopupWinforPreviewActivity.class);

						intent.putExtra("OriFileName",
								listPathCon.get(position).strPath);
						// DV mode shows download and push and hides share; phone mode hides only
						// push.
						if (mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV) {
							intent.putExtra("bDownloadVisiable", true);
							intent.putExtra("bShareVisiable", false);
							intent.putExtra("bPushVisiable", true);
						} else {
							intent.putExtra("bPushVisiable", false);
						}

						startActivityForResult(intent, 0);
						// The result arrives later through onActivityResult, so the position is
						// stored by the time it is read.
						mLongPressPos = position; // 保存长按列表的值，用于一些操作
						return true;
					}
				});

		// 菜单按钮
		ivModeMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu();
			}
		});

		// 分享菜单
		lineShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Choosing the mode that is already active only closes the popup; otherwise the
				// mode is entered and the selection reset.
				if (operType == 2) {
					preViewWindow.dismiss();
				} else {
					menuShare();
				}

			}
		});

		// 删除菜单
		lineDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (operType == 1) {
					preViewWindow.dismiss();
				} else {
					menuDelete();
				}

			}
		});
		
		// 下载菜单
		lineDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (operType == 3) {
					preViewWindow.dismiss();
				} else {
					menuDownload();
				}

			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOperate();
			}
		});

		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UndoOperate();
			}
		});

		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In browse mode, leaves the screen after stopping the list manager and freeing
				// visible bitmaps; in a selection mode, only leaves the mode.
				if (operType == 0) {

					mFilelistManager.exit(); // 结束筛选列表
					mImgAdapter.cancelAllTasks(); // 取消所有图片生成线程的运行
					mImgAdapter.clearAllBitmap(mFirstVisibleItem,
							mVisibleItemCount);
					finish();
				} else {
					UndoOperate();
				}
			}
		});

		// 全选
		tvSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the selection: selecting all takes the count from setSelectStatusAll,
				// deselecting sets it to 0, and isRefresh makes the next scroll callback reload
				// the visible cells with the new flags.
				nSelectCount = 0;
				if (!bSelectAll) {
					nSelectCount = mFilelistManager.setSelectStatusAll(
							mFilebrowserType, true);
					btnConfirm.setEnabled(true);
					bSelectAll = true;
				} else {
					mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
					nSelectCount = 0;
					bSelectAll = false;
				}
				updateConfirmText();
				isRefresh = true;
				mImgAdapter.setClearShow(false);
			}
		});

		// The photo/video toggle starts hidden; its listener swaps the adapter between listPhoto
		// and listVideo and leaves any selection mode.
		photoVideo.setVisibility(View.GONE);
		photoVideo.setOnCheckListener(new PhotoVideoView.OnCheckListener() {
			@Override
			public void onChecked(boolean isPhotoV) {
				isPhoto = isPhotoV;
				mImgAdapter.dataChangeRefreshUI(isPhoto ? listPhoto
						: listVideo);
				UndoOperate();
			}
		});
	}
	/**
	 * Sets the confirm button from operType and nSelectCount. With none selected it shows the
	 * plain action name and is disabled; otherwise the action's format string gets the count, e.g.
	 * 3 in delete mode fills delete_format with 3, and the button is enabled. In browse mode (0)
	 * only the enabled state changes.
	 */
	private void updateConfirmText() {

		if (nSelectCount == 0) {
			switch (operType) {
			case 1:
				btnConfirm.setText(String
						.format(getString(R.string.action_delete)));
				break;
			case 2:
				btnConfirm.setText(String
						.format(getString(R.string.action_share)));
				break;
			case 3:
				btnConfirm.setText(String .format(getString(R.string.action_download)));
				break;
			default:
				break;
			}

			btnConfirm.setEnabled(false);
		} else {
			switch (operType) {
			case 1:
				btnConfirm.setText(String.format(
						getString(R.string.delete_format), nSelectCount));
				break;
			case 2:
				btnConfirm.setText(String.format(
						getString(R.string.share_format), nSelectCount));
				break;
			case 3:
				btnConfirm.setText(String.format(
						getString(R.string.download_format), nSelectCount));
				break;
			default:
				break;
			}

			btnConfirm.setEnabled(true);
		}
	}

	/**
	 * Receives FileListManager results (wired in findView), with msg.obj read as a Boolean success
	 * flag. Each case that reloads sets isRefresh, so the next onScroll restarts thumbnail loads.
	 */
	private Handler priViewHan = new Handler() {

		// Caps the retries of the empty-list refresh that follows SD card event 16.
		private static final int MAX_FRESH_COUNT = 3;
		private int mFreshCount = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On a true flag the list is fetched again and bLoadOnce is reset, so onScroll may
			// re-arm loading; visible cells reload either way.
			case 5:
			case 6:
				if ((Boolean) msg.obj == true) { // 删除成功
					bLoadOnce = false;
					listPathCon = mFilelistManager
							.getImageUrl(mFilebrowserType);
					LogManager.e(TAG,"获取剩余文件时" + listPathCon.size());
				}

				isRefresh = true;
				mImgAdapter.setClearShow(false);
				break;
			case 7:
				Log.d(TAG, "HiDefine.PREVIEW_GET_FILE_LIST = 7");
				mImgAdapter.notifyDataSetChanged();
				break;
			case 8:
				// The sync succeeded: reload, then react to the SD card event that triggered it;
				// event 5 also clears the download cache for the current SSID.
				if ((Boolean) msg.obj == true) { // 同步成功了
					listPathCon = mFilelistManager
							.getImageUrl(mFilebrowserType);
					LogManager.e(TAG,"获取SD卡状态时" + listPathCon.size());
					isRefresh = true;
					mImgAdapter.setClearShow(false);

					switch (mEvent) {
					case 5:
						mFilelistManager.clearDownloadCache(mGetLocalPath.getStrSSID());
						ToastManager.displayToast(PriviewImageActvity.this, R.string.event_sdcard_not_exist);
						mFreshCount = 0;
						break;
					case 6:
						ToastManager.displayToast(PriviewImageActvity.this, R.string.event_sdcard_error);
						mFreshCount = 0;
						break;
					case 16:
						break;
					}
				}else{
					// 列表仍为空时延时重试刷新
					if (mEvent == 16 && listPathCon.size() == 0 && mFreshCount < MAX_FRESH_COUNT) {
						this.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mFilelistManager.refresh(8);
								mFreshCount++;
							}
						}, 2000);
					}else{
						mFreshCount = 0;
					}
				}

				break;

			// Sent after reconnecting to a different network: reload, reset the load flags and let
			// the adapter pick up the new SSID.
			case 10: // 刷新文件列表
				if ((Boolean) msg.obj == true) {
					mFilelistManager.getImageUrl(mFilebrowserType);

					isRefresh = true;
					bLoadOnce = false;
					mImgAdapter.updateSSID();
					mImgAdapter.setClearShow(false);
				}
			}
		}
	};

	@Override
	protected void onStart() {
		Log.d("PriviewImageActvity", "onStart");
		/**
		 * 只有DV图片才监听
		 */
		starListenWifi();
		// listPathCon is non-null only after an earlier onResume, so this refresh runs on a return
		// to the screen, not on the first start.
		if ((mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV)
				&& (listPathCon != null)) {
			mFilelistManager.refresh(5);
		}
		isRefresh = true;
		mImgAdapter.setClearShow(false);
	
		// A new receiver on each start; onStop unregisters it and nulls it, so each registration
		// has one matching removal.
		mSdcardReceiver = new SdcardReceiver();
		registerReceiver(mSdcardReceiver, new IntentFilter("com.brasalix.dv.MESSAGE_ACTION"));

		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("PriviewImageActvity", "onResume");
		// Phone lists are rebuilt on every resume, with the old entries cleared first; a DV list
		// is fetched only the first time, and later changes come through FileListManager
		// refreshes.
		if ((listPathCon == null)
				|| (mFilebrowserType == HiDefine.FILEBROESER_TYPE_PHONE)) {
			if (listPathCon != null) {
				// 删除筛选后的图片和缩略图，释放内存
				listPathCon.clear();
			}

			listPathCon = mFilelistManager.getImageUrl(mFilebrowserType);
			LogManager.e(TAG,"获取焦点时" + listPathCon.size());
			mImgAdapter.setFileList(listPathCon);
			mImgAdapter.setClearShow(true);
		}
		// Every resume leaves selection mode.
		UndoOperate();
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.d("PriviewImageActvity", "onStop");
		/**
		 * 只有DV图片才监听
		 */
		stopLislenWifi();
		mFilelistManager.exit(); // 结束筛选列表
		mImgAdapter.cancelAllTasks(); // 取消所有图片生成线程的运行
		if(mSdcardReceiver != null){
			unregisterReceiver(mSdcardReceiver);
			mSdcardReceiver = null;
		}

		super.onStop();

	}

	private void findView() {
		photoVideo = (PhotoVideoView) findViewById(R.id.photo_video);
		hiGridView = (HiGridView) findViewById(R.id.ibImgGridView);
		ivModeMenu = (ImageView) findViewById(R.id.ibPreviewMenu);
		tvSelectAll = (TextView) findViewById(R.id.ibSelectAll);
		btnConfirm = (Button) findViewById(R.id.ibConfirm);
		btnUndo = (Button) findViewById(R.id.ibUndo);

		layoutBack = findViewById(R.id.ibback);
		// Routes FileListManager results to priViewHan; this must happen before any refresh call.
		mFilelistManager.setHandler(priViewHan);

		View popupwindowView = View.inflate(getApplicationContext(),
				R.layout.menu_file, null);
		lineDownload = (LinearLayout) popupwindowView.findViewById(R.id.ibdownload);
		lineShare = (LinearLayout) popupwindowView.findViewById(R.id.ibshare);
		lineDelete = (LinearLayout) popupwindowView.findViewById(R.id.ibdelete);
		lineFileInfo = (LinearLayout) popupwindowView
				.findViewById(R.id.ibfileInfo);

		// Popup menu sized to its content and focusable, as set by the last argument true.
		preViewWindow = new PopupWindow(popupwindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0);
		// 设置弹出窗体的背景
		preViewWindow.setBackgroundDrawable(dw);
		mGetLocalPath = new GetLocalPath(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		// In a selection mode, Back only leaves the mode and is consumed; in browse mode, loads
		// are cancelled and visible bitmaps freed before the default Back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (operType != 0) {
				UndoOperate();
				return true;
			} else {
				mImgAdapter.cancelAllTasks();
				mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
		mImgAdapter.release();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data or extras, such as a cancelled launch, are ignored.
		if (data == null) {
			return;
		}

		Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}

		// Each dlgType value routes to one process method; other values are dropped.
		switch (bundle.getInt("dlgType")) {
		case 1:
			processPopupForWin(bundle);
			break;

		case 2:
			processSwitchImage(bundle);
			break;

		case 3:
			processDeleteConfirm(bundle);
			break;

		case 5:
			processDownloadOption(bundle);
			break;
		case 4:
			processDeleteFresh(bundle);
			break;

		default:
			break;
		}
	}

	/**
	 * 处理图片列表删除
	 */
	private void processSwitchImage(Bundle bundle) {
		// Paths deleted in the image viewer are dropped from the adapter's cache and from the DV
		// or phone list. The shared path list that startImageDetail set is cleared in every case.
		if (bundle.getBoolean("isDeletefile")) {
			if (bundle.getInt("imgPathLen") != 0) {
				ArrayList<String> PathList = bundle
						.getStringArrayList("imgPath");
				mImgAdapter.removeBitmap(PathList);
				if (mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV) {
					for (int i = 0; i < PathList.size(); i++) {
						mFilelistManager.deleteDVFileList(PathList.get(i));
					}
				} else {
					for (int i = 0; i < PathList.size(); i++) {
						mFilelistManager.deletePhotoFileList(PathList.get(i));
					}
				}
			}
		}

		((CameraApplication) getApplication()).setPathList(null);
	}

	/**
	 * 处理PopupForWin对话框所回调的结果
	 */
	private void processPopupForWin(Bundle bundle) {
		// oprateType is the menu choice for the item at mLongPressPos. The share, download and
		// file-info branches reset mLongPressPos to -1 at once, while delete keeps it for
		// processDeleteConfirm.
		switch (bundle.getInt("oprateType")) {
		// 删除菜单
		case 1:
			mDeleteFile.confirmDeletefile(this);
			break;
		// 分享
		case 2:
			// The Wi-Fi receiver is removed before sharing, as in doOperate; onStart registers it
			// again.
			stopLislenWifi();
			ArrayList<String> path = new ArrayList<String>();
			path.add(listPathCon.get(mLongPressPos).strPath);
			HiShareFile.shareImg(this, path);

			mLongPressPos = -1;
			break;
		// 下载
		case 3:
			ArrayList<String> path2 = new ArrayList<String>();
			path2.add(listPathCon.get(mLongPressPos).strPath);
			mDownloadFile.downloadExceptionDlg(path2, mGetLocalPath.getStrSSID(), this);
			mLongPressPos = -1;
			break;
		// 文件信息
		case 4:
			HiFileInfo.fileInfoDialog(this,
					listPathCon.get(mLongPressPos).strPath);
			mLongPressPos = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * 处理删除后的刷新列表
	 */
	private void processDeleteFresh(Bundle bundle) {
		ArrayList<Integer> list = ((CameraApplication) getApplication())
				.getIntArray();
		for (int i = 0; i < list.size(); i++) {
			Log.d(TAG, list.get(i) + "");
			mFilelistManager.deleteDVFileList(list.get(i).intValue());
		}
		if(list.size() > 0){
			ToastManager.displayToast(this, R.string.deletefile_success);
		}else{
			ToastManager.displayToast(this, R.string.delete_finish_failed);
		}
		isRefresh = true;
		mImgAdapter.setClearShow(false);
	}

	/**
	 * 处理下载方式
	 */
	private void processDownloadOption(Bundle bundle) {
		int option = bundle.getInt("Option");
		mDownloadFile.downloadFileDialg(this,mGetLocalPath.getStrSSID(), option);
	}

	/**
	 * 处理删除选项
	 */
	private void processDeleteConfirm(Bundle bundle) {
		// Only a confirm continues. mLongPressPos of -1 means the request came from selection
		// mode, and that mode is left here.
		if (bundle.getBoolean("oprateType", false)) { // 点击了确定按钮
			if (mLongPressPos == -1) {
				operType = 0;
				View bottomtool = (View) findViewById(R.id.bottom_toolbar);
				bottomtool.setVisibility(View.GONE);
				tvSelectAll.setVisibility(View.GONE);
				bSelectAll = false;
			}
			// DV files: collects the paths and their nPathID values, either all selected items or
			// the single long-pressed one, and hands them to the delete dialog.
			if (mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV) {
				// 删除DV端文件，使用删除对话框，在删除对话框里执行删除

				ArrayList<String> path = new ArrayList<String>();
				ArrayList<Integer> nPathID = new ArrayList<Integer>();

				if (mLongPressPos == -1) {
					path = mFilelistManager.getSelectPath(mFilebrowserType,
							false, nPathID);
				} else {
					path.add(listPathCon.get(mLongPressPos).strPath);
					nPathID.add(listPathCon.get(mLongPressPos).nPathID);
				}

				mDeleteFile.startDeleteDlg(path, nPathID, this);
				
			} else {
				// Phone files are deleted here directly, either every selected file or the
				// long-pressed one.
				isRefresh = true;
				// 删除手机文件，直接删除就可以了
				if (mLongPressPos == -1) {
					mFilelistManager.deleteSelectFile(mFilebrowserType);
				} else {
					// 删除文件
					String strFile = listPathCon.get(mLongPressPos).strPath;
					File file = new File(strFile);
					if (file.exists()) {
						if (!file.delete()) {
							Log.d(TAG, file.getAbsolutePath() + " delete failed");
						}
					}

					// 删除缩略图
					String strThumbnail = strFile.substring(0,
							strFile.length() - 4) + ".THM";
					// The thumbnail path replaces the last four characters with .THM, e.g.
					// /DCIM/IMG_0001.JPG becomes /DCIM/IMG_0001.THM.
					file = new File(strThumbnail);
					file.delete();
					
					// 由于手机端不会主动删除文件，所以必须进行删除缓冲的位图
					mImgAdapter.clearAllBitmap(mLongPressPos, 1);
					// The bitmap for this position is freed first, while mLongPressPos still
					// indexes the entry being removed.
					listPathCon.remove(mLongPressPos);
				}
				mImgAdapter.setClearShow(false);
				ToastManager.displayToast(this, R.string.deletefile_success);
			}
		}

		// Reset on every path, including a cancelled confirm.
		mLongPressPos = -1;
	}

	private void starListenWifi() {
		// DV模式才需要监听wifi连接
		if (mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV && mWifiDisReceiver == null) {
			// Created only in DV mode and only when no receiver is active, so it is never
			// registered twice.
			mWifiDisReceiver = new WifiDisconnectReceiver(this);
			mWifiDisReceiver
					.setOnWifilistener(new WifiDisconnectReceiver.setNetworkListener() {

						@Override
						public void onWifiStateChanged(
								NetworkInfo.DetailedState detailedState) {
							Log.d(TAG, "detailedState" + detailedState);
							switch (detailedState) {
							case CONNECTED:
								// CONNECTED triggers refresh(10) only after a disconnect has saved
								// an SSID and the current SSID differs from it; reconnecting to
								// the same network does nothing.
								if (mStrSSID == null) {
									break;
								}

								if (mStrSSID
										.equals(mGetLocalPath.getStrSSID())) {
									break;
								}

								mFilelistManager
										.refresh(10);

								break;

							case DISCONNECTED:
								// Saves the SSID before GetLocalPath clears it, so the reconnect
								// can compare the two.
								mStrSSID = mGetLocalPath.getStrSSID();
								Log.d(TAG, "mStrSSID:" + mStrSSID);
								mGetLocalPath.setClearSSID();
								break;
							default:
								break;
							}

						}
					});

			IntentFilter filter = new IntentFilter(
					WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// Listens for both the platform network-state broadcast and the app's own alive
			// action.
			filter.addAction("com.brasalix.dv.DV_ISALIVE_ACTION");
			registerReceiver(mWifiDisReceiver, filter);
		}
	}

	private void stopLislenWifi() {
		// Does nothing when no receiver is registered, so repeated calls from share and onStop
		// have no effect.
		if (mWifiDisReceiver != null) {
			mWifiDisReceiver.release();
			unregisterReceiver(mWifiDisReceiver);
			mWifiDisReceiver = null;
		}
	}

	/**
	 * 显示菜单
	 */
	private void showMenu() {
		lineFileInfo.setVisibility(View.GONE);
		// 这里需要睡眠，不然获取的宽度是0
		while (preViewWindow.getWidth() == 0) {
			Log.d(TAG, "showMenu");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The offsets are dp values scaled by density: at density 2.0 the popup opens 148 px to
		// the left of and 26 px below the menu icon.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int xOff = -(int) (74.0f * dm.density);
		int yOff = (int) (13.0f * dm.density);

		preViewWindow.showAsDropDown(ivModeMenu, xOff, yOff);
	}

	/**
	 * 手机端/DV端 切换
	 */
	private void photoOrDVswitch() {
		// 手机端显示分享，DV端显示下载
		if (mFilebrowserType == HiDefine.FILEBROESER_TYPE_PHONE) {
			lineDownload.setVisibility(View.GONE);
			lineShare.setVisibility(View.VISIBLE);

		} else {
			lineDownload.setVisibility(View.VISIBLE);
			lineShare.setVisibility(View.GONE);

		}

	}

	/**
	 * Enters delete mode: shows the bottom toolbar and Select All, clears every selection flag and
	 * disables confirm until an item is picked. menuShare and menuDownload do the same for their
	 * own mode, and share keeps Select All hidden.
	 */
	private void menuDelete() {
		View bottomtool = (View) findViewById(R.id.bottom_toolbar);
		bottomtool.setVisibility(View.VISIBLE);
		btnConfirm.setText(R.string.action_delete);
		operType = 1;
		tvSelectAll.setVisibility(View.VISIBLE);
		btnConfirm.setEnabled(false);
		preViewWindow.dismiss();
		nSelectCount = 0;

		mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
		mImgAdapter.setClearShow(false);
		mLongPressPos = -1;
		bSelectAll = false;
	}

	private void menuShare() {
		View bottomtool = (View) findViewById(R.id.bottom_toolbar);
		bottomtool.setVisibility(View.VISIBLE);
		btnConfirm.setText(R.string.action_share);
		operType = 2;
		tvSelectAll.setVisibility(View.GONE);
		btnConfirm.setEnabled(false);
		preViewWindow.dismiss();
		nSelectCount = 0;

		mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
		mImgAdapter.setClearShow(false);
		mLongPressPos = -1;
		bSelectAll = false;
	}

	private void menuDownload() {
		View bottomtool = (View) findViewById(R.id.bottom_toolbar);
		bottomtool.setVisibility(View.VISIBLE);
		btnConfirm.setText(R.string.action_download);
		operType = 3;
		tvSelectAll.setVisibility(View.VISIBLE);
		btnConfirm.setEnabled(false);
		preViewWindow.dismiss();
		nSelectCount = 0;

		mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
		mImgAdapter.setClearShow(false);
		mLongPressPos = -1;
		bSelectAll = false;
	}

	/**
	 * 执行撤销操作
	 */
	private void UndoOperate() {
		// Returns to browse mode and clears every selection; Back, the undo button, the
		// photo/video toggle and onResume all call it.
		operType = 0;
		View bottomtool = (View) findViewById(R.id.bottom_toolbar);
		bottomtool.setVisibility(View.GONE);
		tvSelectAll.setVisibility(View.GONE);

		mFilelistManager.setSelectStatusAll(mFilebrowserType, false);
		isRefresh = true;
		mImgAdapter.setClearShow(false);
		bSelectAll = false;
		nSelectCount = 0;
	}

	/**
	 * 执行选择的操作
	 */
	private void doOperate() {
		// Delete asks for confirmation and stays in the mode until the result arrives; share and
		// download act on the selected paths at once and then leave the mode.
		switch (operType) {
		case 1:
			mDeleteFile.confirmDeletefile(this);
			break;
		case 2:
			stopLislenWifi();
			HiShareFile.shareImg(this,
					mFilelistManager.getSelectPath(mFilebrowserType,
							false, null));
			operType = 0;
			View bottomtool = (View)findViewById(R.id.bottom_toolbar);
			bottomtool.setVisibility(View.GONE);
			nSelectCount = 0;
			tvSelectAll.setVisibility(View.GONE);
			bSelectAll = false;
			break;
		case 3:
			ArrayList<String> pathSelect = mFilelistManager
					.getSelectPath(mFilebrowserType, false, null);
			mDownloadFile.downloadExceptionDlg(pathSelect, mGetLocalPath.getStrSSID(), this);
			
			//撤销的操作
			//页面停留在该图片，但是已经没有选中状态
			Message msg = priViewHan.obtainMessage();
			msg.what = 0;
			msg.arg1 = 0;
			priViewHan.sendMessage(msg);
			operType = 0;
			View bottomtool1 = (View)findViewById(R.id.bottom_toolbar);
			bottomtool1.setVisibility(View.GONE);
			nSelectCount = 0;
			tvSelectAll.setVisibility(View.GONE);
			bSelectAll = false;
			mImgAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 打开DV录相或DV图片
	 */
	private void startImageDetail(String path, int position) {
		// A null path opens nothing; otherwise visible bitmaps are freed before the next screen
		// starts.
		if (path == null) {
			return;
		}
		mImgAdapter.clearAllBitmap(mFirstVisibleItem,
				mVisibleItemCount);
		// 非JPG文件按视频处理
		if (!path.endsWith(".JPG")) {
			// 调用播放器进行回放
			ArrayList<String> pathList = mFilelistManager.getImageUrl(
					mFilebrowserType, listPathCon, 2);
			// Any path not ending in uppercase .JPG is played as video. The player gets the list
			// that getImageUrl builds with argument 2 and starts at this path's index in it, which
			// can differ from the grid position.
			Intent intent = new Intent(this, VideoControlActivity.class);
			intent.putExtra("start", pathList.indexOf(path));
			intent.putStringArrayListExtra("list", pathList);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			mImgAdapter.setClearShowNotFresh(false);

		} else {
			// Images open in the viewer at the grid position. The full path list, videos included,
			// goes through CameraApplication rather than the intent, and processSwitchImage clears
			// it later.
			Intent intent = new Intent(this, SwitchImageActivity.class);
			intent.putExtra("CurIndex", position);
			intent.putExtra("PathNum", listPathCon.size());
			ArrayList<String> imgPath = new ArrayList<String>();
			for (int i = 0; i < listPathCon.size(); i++) {
				imgPath.add(listPathCon.get(i).strPath);
			}
			intent.putExtra("wifiSSID", mGetLocalPath.getStrSSID());
			((CameraApplication) getApplication()).setPathList(imgPath);

			startActivityForResult(intent, 0);
			mImgAdapter.setClearShowNotFresh(true);
		}
	}
	
	class SdcardReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Events 5, 6 and 16 are recorded for handler message 8 in any mode, but only DV mode
			// frees visible bitmaps and requests the sync that produces that message; other events
			// are ignored.
			int event = intent.getIntExtra("event", -1);
			Log.d(TAG, "event:" + event);
			switch(event){
			case 5:
			case 6:
			case 16:
				if(mFilebrowserType == HiDefine.FILEBROESER_TYPE_DV){
					mImgAdapter.clearAllBitmap(mFirstVisibleItem,
							mVisibleItemCount);
					mFilelistManager.refresh(8);
				}
				mEvent = event;
				break;
			default:
				break;
			}
		}
	}
}
