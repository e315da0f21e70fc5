/*
 * Lists the media files on a remote device reached through mCommandHelper, and lets the user view,
 * select, download and delete them. At startup a listing request goes out for the root folder.
 * Each reply arrives in onReceiveMessage, which parses it and forwards it to handler on the main
 * thread, and the handler requests the next folder until every folder has been read. The files are
 * then split into photos and videos and their thumbnails are fetched. A grid and a detail list
 * share one selection model (listSelect, markView), and pbMode decides whether a tap opens a file
 * or toggles its selection. Deletes run one file at a time, and scroll callbacks together with
 * isCancle gate the thumbnail work.
 */
package com.ralvelix.a12.movielist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.welrira.entity.FileEntity;
import com.suncoamba.goaction.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieListActivity extends BaseActivity implements CameraMessageCallback, OnScrollListener {

    private static final String TAG = "MovieListActivity";

    /**
     * Static, so it outlives this activity and is read elsewhere as MovieListActivity.listPhoto.
     * initialize replaces it with a new list on every creation, and onResume may swap it for
     * another list object.
     */
    public static List<FileEntity> listPhoto;

    /**
     * Holds every file from the device listing. While folders load, entries are inserted newest
     * first. Once all folders are read, it is rebuilt as all photos followed by all videos, and it
     * is the list the thumbnail code indexes with firstPosition.
     */
    private List<FileEntity> listAll;
    /**
     * The current selection, passed by reference to both adapters. Both download and delete act on
     * this list.
     */
    private List<FileEntity> listSelect;
    /**
     * Holds entries whose path ends in "MP4"; anything else counts as a photo.
     */
    private List<FileEntity> listVideo;

    private MovieListAdapter adapter;
    private ListViewDetailsAdapter listViewDetailsAdapter;

    private GridView photoWall;
    private PhotoVideoView pv;
    private boolean isPhoto = true;
    private ListView lvDetails;
    private ImageView ivPhotoMode;

    public static final int MODE_PLAYBACK = 1;
    public static final int MODE_OPERATION = 2;

    /**
     * Static mode flag. With MODE_PLAYBACK a tap opens the file; with MODE_OPERATION a tap toggles
     * the file's selection. Long-click, the select toggle and clearSelect move the flag between
     * the two values.
     */
    public static int pbMode = MODE_PLAYBACK;
    private ImageView downPhotoBtn;
    private ImageView deletePhotoBtn;
    private MovieListActivity mContext;
    private ImageView editToggle;
    private TextView totalNumText;
    private Resources res;
    private boolean isAlive;

    /**
     * The step of the select-toggle cycle: 0 means icons are hidden, 1 means icons are shown
     * unchecked, and 2 means everything is checked. Each editToggle click advances one step and
     * wraps from 2 back to 0.
     */
    int selectAllChoose = 0;

    /**
     * Folder names read from the first listing reply, kept in reply order. currentIndex walks
     * through them with one listing request at a time.
     */
    public List<String> directortyList = new ArrayList<String>();
    /**
     * Position in listSelect of the file whose delete request is pending. Each delete reply
     * advances it by one.
     */
    int deleteIndex;
    private AmbaCommandHelper mCommandHelper;
    private String currentDirectory;
    /**
     * Byte count announced by the latest 1025 message, which is then passed to
     * mCommandHelper.recv.
     */
    int len = 0;

    /**
     * Index into directortyList of the folder being listed. While it is zero, the folder's reply
     * first clears listAll.
     */
    private int currentIndex = 0;

    private NetState receiver;
    private int curphotoShowMode = 0;//照片显示模式：0:网格；1：列表；

    /**
     * Registers with CameraApplication's activity list, then calls initialize after the layout is
     * set, so that the view lookups there succeed.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list1);

        CameraApplication.getInstance().addActivity(this);
        initialize();
    }

    /**
     * The lists are created before initView and initSetup because the listeners and adapters built
     * there capture them. In particular, listPhoto and listSelect must exist before the adapters
     * are constructed.
     */
    @SuppressWarnings("deprecation")
    private void initialize() {
        mContext = this;
        res = getResources();
        listAll = new ArrayList<FileEntity>();
        listPhoto = new ArrayList<FileEntity>();
        listVideo = new ArrayList<FileEntity>();
        listSelect = new ArrayList<FileEntity>();
        findViewById(R.id.app_bg).setBackgroundDrawable(getResources().getDrawable(CameraApplication.BgColor));
        initView();
        initSetup();
        initializeImageLoader();
    }

    /**
     * Wires every view listener. The grid and the detail list share one selection model: both call
     * markView and both use the edit_icon view inside each row.
     */
    private void initView() {
        pv = (PhotoVideoView) findViewById(R.id.photo_video);
        ((ImageView) findViewById(R.id.title_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        totalNumText = (TextView) findViewById(R.id.totalNumText);
        downPhotoBtn = (ImageView) findViewById(R.id.downPhoto);
        deletePhotoBtn = (ImageView) findViewById(R.id.editToggle);
        editToggle = (ImageView) findViewById(R.id.select_all);
        photoWall = (GridView) findViewById(R.id.photo_wall);

        photoWall.setOnScrollListener(this);
        lvDetails = (ListView) findViewById(R.id.listview_details);
        ivPhotoMode = (ImageView) findViewById(R.id.iv_photo_mode);
        ivPhotoMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes only which of the two views is visible. Both adapters were created with
                // listPhoto, so no data is reloaded here.
                switch (curphotoShowMode) {
                    case 0:
                        //进行切换到列表视图
                        curphotoShowMode = 1;
                        photoWall.setVisibility(View.GONE);
                        lvDetails.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        //切换到网格视图
                        curphotoShowMode = 0;
                        lvDetails.setVisibility(View.GONE);
                        photoWall.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        // Switching between photos and videos always returns to grid mode and drops any selection,
        // because listSelect and the position lookups are valid for only one list at a time. The
        // grid adapter is then pointed at the chosen list, and the list-mode button is shown only
        // for photos.
        pv.setOnCheckListener(new PhotoVideoView.OnCheckListener() {
            @Override
            public void onChecked(boolean isPhoto) {
                curphotoShowMode = 0;
                lvDetails.setVisibility(View.GONE);
                photoWall.setVisibility(View.VISIBLE);
                MovieListActivity.this.isPhoto = isPhoto;


                ivPhotoMode.setVisibility(MovieListActivity.this.isPhoto ? View.VISIBLE : View.GONE);

                clearSelect();
                adapter.dataChangeRefreshUI(isPhoto ? listPhoto : listVideo);
            }
        });

        photoWall.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions index into whichever list is active (listPhoto or listVideo).
                if (pbMode == MODE_OPERATION) {

                    markView(view, position);

                } else {

                    FileEntity entity = (isPhoto ? listPhoto : listVideo).get(position);
                    // The "MP4" suffix is the only test for video, matching how entries are split
                    // after listing. The player receives the device URL in both videoUrl and
                    // videoPath.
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

                        // The viewer receives the whole photo list plus the tapped index, so it
                        // can page through neighbouring photos.
                        Bundle bundle = new Bundle();
                        bundle.putInt("imageposition", position);
                        bundle.putSerializable("imagereview", (Serializable) listPhoto);
                        startActivity(ReviewsImageActivity.class, bundle);

                    }

                }
            }
        });
        // A long press enters selection. Every touchable row currently laid out gets an unchecked
        // edit_icon, and selectAllChoose is set to 1 so the next toggle click checks everything.
        // The pressed item is then marked through markView. Returning true consumes the press, so
        // a normal click doesn't fire as well.
        photoWall.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                pbMode = MODE_OPERATION;

                ArrayList<View> list = photoWall.getTouchables();
                editToggle.setImageResource(R.drawable.select_all);
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                    list.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                }

                selectAllChoose = 1;
                CharSequence title = getTotalNumText();
                totalNumText.setVisibility(View.VISIBLE);
                totalNumText.setText(title);

                markView(view, position);
                return true;
            }
        });

        // Each click starts from an empty listSelect and rebuilds it for the new step. isCancle is
        // raised so thumbnail transfer stops while the user selects, and only the return to step 0
        // clears it. Example: from step 1, a click checks all icons and copies the whole active
        // list into listSelect, so with 12 photos the count text reads 12 of 12.
        editToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pbMode = MODE_OPERATION;
                ArrayList<View> arrayList = null;
                if (curphotoShowMode == 0) {
                    arrayList = photoWall.getTouchables();
                } else if (curphotoShowMode == 1) {
                    arrayList = lvDetails.getTouchables();
                }
                isCancle = true;

                listSelect.clear();
                switch (selectAllChoose) {
                    case 0:
                        editToggle.setImageResource(R.drawable.select_all);
                        for (int i = 0; i < arrayList.size(); i++) {
                            arrayList.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                            arrayList.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                        }
                        selectAllChoose = 1;
                        CharSequence title = getTotalNumText();
                        totalNumText.setVisibility(View.VISIBLE);
                        totalNumText.setText(title);
                        break;
                    case 1:
                        editToggle.setImageResource(R.drawable.select_cancle);
                        for (int i = 0; i < arrayList.size(); i++) {
                            arrayList.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
                            arrayList.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                        }

                        listSelect.addAll(isPhoto ? listPhoto : listVideo);


                        selectAllChoose = 2;
                        CharSequence title1 = getTotalNumText();
                        totalNumText.setVisibility(View.VISIBLE);
                        totalNumText.setText(title1);
                        break;
                    case 2:
                        pbMode = MODE_PLAYBACK;

                        isCancle = false;
                        editToggle.setImageResource(R.drawable.ic_select);
                        for (int i = 0; i < arrayList.size(); i++) {
                            arrayList.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
                        }
                        selectAllChoose = 0;
                        totalNumText.setVisibility(View.GONE);
                        break;
                }

                // Notifies the adapter of the visible view, so rows not reached through
                // getTouchables are rebuilt as well.
                if (curphotoShowMode == 0) {
                    adapter.notifyDataSetChanged();
                } else if (curphotoShowMode == 1) {
                    listViewDetailsAdapter.notifyDataSetChanged();
                }
            }
        });

        downPhotoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Download hands the selection to FileDownLoadActivity as a Serializable extra. An
                // empty selection only shows a toast.
                if (listSelect.isEmpty()) {
                    ToastManager.showText(mContext,
                            MyResources.getString(mContext, R.string.gallery_no_file_selected));
                } else {
                    Intent downloadIntent = new Intent(mContext, FileDownLoadActivity.class);
                    downloadIntent.putExtra("download", (Serializable) listSelect);
                    startActivity(downloadIntent);
                }
            }
        });

        deletePhotoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                WriteLogToDevice.writeLog("[Normal] -- PbMainActivity: ", "press deletePhotoBtn......");
                // In playback mode nothing is deleted; at most a toast explains that there are no
                // files or no selection. The delete dialog appears only in operation mode with at
                // least one file selected.
                if (pbMode == MODE_PLAYBACK) {
                    if (listAll.size() <= 0) {
                        ToastManager.showText(mContext,
                                MyResources.getString(mContext, R.string.gallery_no_image));
                    } else if (listSelect.isEmpty()) {
                        ToastManager.showText(
                                mContext,
                                MyResources.getString(mContext,
                                        R.string.gallery_no_file_selected));
                    }
                } else {
                    if (listSelect == null || listSelect.isEmpty()) {
                        ToastManager.showText(
                                mContext,
                                MyResources.getString(mContext,
                                        R.string.gallery_no_file_selected));
                    } else {
                        showDeleteDialog();
                    }
                }
            }
        });

    }

    /**
     * Fills in the gallery_selection_count text: "$1$" becomes the number selected and "$2$"
     * becomes the size of the active list. For example, 3 selected among 20 photos puts 3 and 20
     * into those places.
     */
    private CharSequence getTotalNumText() {
        return isPhoto ? res.getString(R.string.gallery_selection_count).replace("$1$", listSelect.size() + "").replace("$2$", listPhoto.size() + "")
                : res.getString(R.string.gallery_selection_count).replace("$1$", listSelect.size() + "").replace("$2$", listVideo.size() + "");
    }

    /**
     * The listing request is sent only when CameraApplication.isOk is set; otherwise the lists
     * stay empty and no loading indicator is shown. The receiver is registered first and then
     * called directly with a null intent, so the current connectivity is checked at once and not
     * only on the next change.
     */
    private void initSetup() {
        if (CameraApplication.isOk) {
            showLoadingUtil();
            mCommandHelper = new AmbaCommandHelper(this);
            mCommandHelper.sendListingWithOptions(AppConstant.FileHeadA12);
            // Stores this phone's Wi-Fi address on CameraApplication, in dotted form, once the
            // connection is in use.
            CameraApplication.WiFiIP = getLocalIpAddress();
        }
        receiver = new NetState();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);
        receiver.onReceive(MovieListActivity.this, null);

        // Both adapters are built over the same listPhoto and listSelect objects that the activity
        // mutates.
        adapter = new MovieListAdapter(mContext, listPhoto, listSelect);
        photoWall.setAdapter(adapter);

        listViewDetailsAdapter = new ListViewDetailsAdapter(mContext, listPhoto, listSelect);
        lvDetails.setAdapter(listViewDetailsAdapter);

        // Mirrors the grid's click handling for the detail list, including selection through the
        // shared markView.
        lvDetails.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
                        bundle.putInt("imageposition", position);
                        bundle.putSerializable("imagereview", (Serializable) listPhoto);
                        startActivity(ReviewsImageActivity.class, bundle);

                    }

                }
            }
        });
        // Mirrors the grid's long-press behaviour for the detail list, applying the icon changes
        // to the list's touchable rows.
        lvDetails.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {

                pbMode = MODE_OPERATION;

                ArrayList<View> list = lvDetails.getTouchables();
                editToggle.setImageResource(R.drawable.select_all);
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                    list.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                }

                selectAllChoose = 1;
                CharSequence title = getTotalNumText();
                totalNumText.setVisibility(View.VISIBLE);
                totalNumText.setText(title);

                markView(view, position);
                return true;
            }
        });

    }

    /**
     * Confirming starts a chain. Only the first selected file's delete is sent here, and each
     * delete reply in onReceiveMessage sends the next one, so at most one delete is outstanding.
     * deleteIndex is reset to 0 so the chain starts at the head of listSelect. Declining does
     * nothing.
     */
    private void showDeleteDialog() {

        AlertDialog alterDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.hint)
                .setMessage(R.string.msg_delete_file)
                .setPositiveButton(R.string.setting_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                showLoadingUtil();

                                deleteIndex = 0;
                                if (deleteIndex < listSelect.size()) {
                                    FileEntity entity = listSelect.get(deleteIndex);
                                    mCommandHelper.sendDeleteFile(entity.getPath());
                                }
                            }
                        })
                .setNegativeButton(R.string.setting_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
        alterDialog.show();
    }


    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        return intToIp(ipAddress);
    }

    public static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Toggles one item. If its entity is already in listSelect, it is removed and the icon is
     * shown unchecked; otherwise it is added and the icon is checked and made visible. The count
     * text is then refreshed, and hidden once nothing is selected.
     */
    public void markView(View view, int pos) {
        FileEntity entity = (isPhoto ? listPhoto : listVideo).get(pos);
        if (listSelect.contains(entity)) {
            view.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
            listSelect.remove((isPhoto ? listPhoto : listVideo).get(pos));
        } else {
            view.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
            view.findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
            listSelect.add((isPhoto ? listPhoto : listVideo).get(pos));
        }

        CharSequence title = getTotalNumText();
        totalNumText.setText(title);
        totalNumText.setVisibility(View.VISIBLE);
        if (listSelect.size() == 0) {
            totalNumText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the edit icon of each selected item that is still laid out in the grid, finding it
     * through the view tagged with the item's index in listAll. Items scrolled out of view return
     * null and are skipped. It must run before the selection leaves listAll, since after removal
     * indexOf would return -1.
     */
    private void cancelMarkView() {
        for (int i = 0; i < listSelect.size(); i++) {
            int pos = listAll.indexOf(listSelect.get(i));
            LogManager.e("", "cancelMarkView pos = " + pos);
            ImageView imageView = (ImageView) photoWall.findViewWithTag(pos);
            if (imageView != null) {
                View parentView = (View) imageView.getParent();
                if (parentView != null) {
                    parentView.findViewById(R.id.edit_icon).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a dialog that sends the user to ConnectActivity when no usable connection remains. If
     * mobile network info exists, the dialog appears only when both mobile and Wi-Fi are down;
     * otherwise it appears whenever Wi-Fi is down. The intent is never read, so the direct call
     * with null from initSetup behaves like a broadcast.
     */
    private class NetState extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mobNetInfo != null) {
                if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                    dialogBuilder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
                    dialogBuilder.setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface v, int paramInt) {

                            v.dismiss();
                            Intent intent1 = new Intent(MovieListActivity.this, ConnectActivity.class);
                            startActivity(intent1);
                        }
                    }).show();

                }
            } else {
                if (!wifiNetInfo.isConnected()) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                    dialogBuilder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
                    dialogBuilder.setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface v, int paramInt) {

                            Intent intent1 = new Intent(MovieListActivity.this, ConnectActivity.class);
                            startActivity(intent1);

                        }
                    }).show();

                }
            }
        }

    }

    /**
     * Created on the thread that builds the activity, so the UI changes and adapter notifies below
     * run on that thread. onReceiveMessage forwards each parsed reply here under its command code.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // On the first 1282, the folder list is ready. An empty list ends loading with a
                // no_files toast; otherwise the first folder is requested. Each later 1282 means
                // one folder's files were added, so the next folder is requested until all have
                // been read.
                case 1282:
                    if (isFirst) {
                        isFirst = false;
                        if (directortyList.size() == 0) {
                            ToastManager.showText(mContext,
                                    MyResources.getString(mContext, R.string.no_files));
                        }
                        if (directortyList.size() > 0) {

                            currentDirectory = AppConstant.FileDirectoryA12 + directortyList.get(currentIndex);

                            mCommandHelper.sendListingWithOptions(currentDirectory);
                        } else {
                            hideLoadingUtil();
                        }
                    } else {

                        currentIndex = currentIndex + 1;

                        if (currentIndex < directortyList.size()) {

                            currentDirectory = AppConstant.FileDirectoryA12 + directortyList.get(currentIndex);

                            mCommandHelper.sendListingWithOptions(currentDirectory);
                        } else {
                            // After the last folder, files are split by their "MP4" suffix and
                            // listAll is rebuilt as photos then videos, each group keeping the
                            // newest-first order from insertion. Example: listAll [v1, p1, p2]
                            // with v1 newest gives listPhoto [p1, p2], listVideo [v1] and listAll
                            // [p1, p2, v1].
                            listPhoto.clear();
                            listVideo.clear();
                            for (int i = 0; i < listAll.size(); i++) {
                                FileEntity entity = listAll.get(i);
                                if (entity.getPath().endsWith("MP4")) {
                                    listVideo.add(entity);
                                } else {
                                    listPhoto.add(entity);
                                }
                            }

                            listAll.clear();
                            listAll.addAll(listPhoto);
                            listAll.addAll(listVideo);

                            hideLoadingUtil();
                            adapter.notifyDataSetChanged();

                            // Thumbnails start only after the final ordering, since getThumb walks
                            // listAll by index.
                            getThumb();
                        }
                    }
                    break;
                // All delete replies have arrived. Icons of the selected items are hidden while
                // listAll still holds them, and only then do the deleted entries leave listAll;
                // listPhoto and listVideo were already trimmed reply by reply. clearSelect, called
                // last, leaves the toggle at step 0 in playback mode.
                case 1281:
                    hideLoadingUtil();

                    ToastManager.showText(MovieListActivity.this, MyResources.getString(mContext, R.string.deleted));

                    //刷新界面数据
                    cancelMarkView();
                    listAll.removeAll(listSelect);
                    listSelect.clear();
                    editToggle.setImageResource(R.drawable.select_all);
                    selectAllChoose = 1;
                    clearSelect();
                    adapter.notifyDataSetChanged();

                    break;
                // Posted by the thumbnail worker after each entry, so the grid redraws as
                // thumbnails arrive.
                case 55555:
                    adapter.notifyDataSetChanged();
                    break;
                // Posted after bytes were stored for firstPosition. The grid is refreshed and,
                // unless cancelled, firstPosition advances past entries that already hold bytes,
                // stopping at the first entry that has none.
                case 1025:
                    adapter.notifyDataSetChanged();


                    if (!isCancle) {
                        while (firstPosition < lastPosition && firstPosition < listAll.size()) {
                            if (listAll.get(firstPosition).getBt() == null) {
                                listAll.get(firstPosition).getPath().endsWith("MP4");
                                return;
                            }
                            firstPosition++;
                        }
                    }


                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * True until the first listing reply is handled. It decides whether a 1282 reply holds folder
     * names or file entries.
     */
    private boolean isFirst = true;

    /**
     * Replies without JSON are ignored. Command 1282 carries a "listing" array whose objects each
     * hold one key: a folder name on the first reply, and otherwise a file name mapped to its
     * size-and-time text. 1025 announces bytes to read, and 1281 confirms one delete.
     */
    @Override
    public void onReceiveMessage(final CameraMessage message, JSONObject json) {
        if (json == null) {
            return;
        }

        switch (message.getCommand()) {
            case 1282:
                if (isFirst) {
                    try {
                        JSONArray jsonArray = json.optJSONArray("listing");
                        if (jsonArray != null) {
                            directortyList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                // Each object is expected to hold a single key, and only the first
                                // key is read.
                                String key = object.keys().next().toString();
                                directortyList.add(key);
                            }

                            MyHandler.sendMessage(1282, directortyList, handler);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        LogManager.e("", "NumberFormatException:" + e.getMessage());
                    }
                } else {
                    try {
                        JSONArray jsonArray = json.optJSONArray("listing");
                        if (jsonArray != null) {

                            // The first folder's reply starts the file list afresh; later folders
                            // append to it.
                            if (currentIndex == 0) {
                                listAll.clear();
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                String key = object.keys().next().toString();
                                String value = object.optString(object.keys().next().toString());
                                FileEntity entity = new FileEntity();
                                entity.setName(key);
                                entity.setDirectory(currentDirectory);
                                String path = currentDirectory + key;
                                entity.setPath(path);
                                // The URL is the path with the FileHeadA12 text replaced by
                                // UrlHeadA12.
                                String url = path.replace(AppConstant.FileHeadA12, AppConstant.UrlHeadA12);

                                if (key.endsWith("JPG") || key.endsWith("jpg")) {
                                    try {
                                        URL url1 = new URL(url);
                                        HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                                        //设置了此属性，只是请求图片的大小，不用设置了这个属性，就会请求整张图片
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        //设置为true，那么options不返回图片，只返回图片的高宽信息
                                        options.inJustDecodeBounds = true;
                                        // Width and height are kept as strings. On a malformed URL
                                        // or an I/O failure they stay unset, and the entity is
                                        // still added.
                                        BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);
                                        entity.width = options.outWidth + "";
                                        entity.height = options.outHeight + "";
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                entity.setUrl(url);
                                // The value must hold the size, the word "bytes", one more
                                // character, and then the time. Example: for "2048 bytes" plus a
                                // time, sizeStr is "2048 ", which is trimmed for Long.valueOf
                                // (Double.valueOf accepts the space). kb is 2.0, so mbkb is "2"
                                // plus AppConstant.KB. For 3145728 bytes, kb is 3072, which
                                // exceeds 1024, so mbkb is "3.00" plus AppConstant.MB. A value
                                // without "bytes" makes indexOf return -1, and substring then
                                // throws.
                                int index = value.indexOf("bytes");
                                String sizeStr = value.substring(0, index);
                                entity.setBytes(Long.valueOf(sizeStr.trim()));
                                double kb = Double.valueOf(sizeStr) / 1024.0;
                                String mbkb = kb > 1024 ? String.format("%.2f", kb / 1024.0) + AppConstant.MB : (int) kb + AppConstant.KB;
                                entity.setMbkb(mbkb);
                                String timeStr = value.substring(index + 6);
                                entity.setTime(timeStr);

                                // keep listAll sorted by time, newest first
                                boolean isAdd = false;
                                // Each new entry goes before the first existing entry with an
                                // older time. An entry tied with or older than all existing ones
                                // goes to the end. This is a linear scan per file, so n files cost
                                // up to about n²/2 comparisons.
                                for (int j = 0; j < listAll.size(); j++) {
                                    FileEntity entity1 = listAll.get(j);

                                    if (MyResources.getMillionSeconds(timeStr) > MyResources.getMillionSeconds(entity1.getTime())) {
                                        listAll.add(j, entity);
                                        isAdd = true;
                                        break;
                                    }
                                }
                                if (!isAdd) {
                                    listAll.add(entity);
                                }
                            }
                            // Posted once per folder reply; this is what makes the handler request
                            // the next folder.
                            MyHandler.sendMessage(1282, listAll, handler);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                break;
            // Ignored while isCancle is set. The announced size is read with recv only while
            // firstPosition lies inside the visible window and inside listAll. The bytes are
            // stored on that entry through setBt, and the handler then moves firstPosition on. A
            // failed recv is logged and leaves the entry without bytes.
            case 1025:

                if (isCancle) {
                    return;
                }
                len = json.optInt("size");
                LogManager.e("", "recv 接收字节 len = " + len);
                if (firstPosition < lastPosition && firstPosition < listAll.size()) {
                    try {
                        byte[] bt = mCommandHelper.recv(len);

                        LogManager.e("", "recv 接收字节 bt = " + bt.length);
                        listAll.get(firstPosition).setBt(bt);
                        MyHandler.sendMessage(1025, null, handler);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // The reply is matched to listSelect[deleteIndex], the one request in flight, and that
            // entry leaves listVideo or listPhoto according to its name's "MP4" suffix. Example
            // with 3 selected: the replies at index 0 and 1 send deletes for items 1 and 2. The
            // third reply makes deleteIndex 3, which equals the size, so completion is posted.
            case 1281:


                if (listSelect.get(deleteIndex).getName().endsWith("MP4")) {
                    listVideo.remove(listSelect.get(deleteIndex));
                } else {
                    listPhoto.remove(listSelect.get(deleteIndex));
                }


                deleteIndex++;

                if (deleteIndex < listSelect.size()) {
                    FileEntity entity = listSelect.get(deleteIndex);
                    mCommandHelper.sendDeleteFile(entity.getPath());
                }

                if (deleteIndex == listSelect.size()) {
                    MyHandler.sendMessage(1281, null, handler);
                }

                break;

            default:
                break;

        }
    }


    /**
     * Walks listAll on a pool thread. For each entry, a thumbnail file named after the entry is
     * downloaded into THUMB_DOWNLOAD_PATH unless the file already exists. The entry is then put
     * back at its index, and a 55555 message refreshes the grid. Raising isCancle ends the walk
     * before or after any file.
     */
    private void getThumb() {
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < listAll.size(); i++) {
                    if (isCancle) {
                        return;
                    }
                    FileEntity entity = listAll.get(i);

                    File thumbFolder = new File(CameraApplication.THUMB_DOWNLOAD_PATH + "/");
                    File file = new File(CameraApplication.THUMB_DOWNLOAD_PATH + "/" + entity.getName());
                    // Names that resolve outside the thumbnail folder, for example through ".."
                    // segments, are skipped and no file is written for them.
                    if (isInsideFolder(thumbFolder, file)) {
                        if (!file.exists()) {
                            getThumbBitmap(entity.getUrl(), file.getAbsolutePath());
                        } else {
                            BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                    }

                    if (isCancle) {
                        return;
                    }
                    listAll.remove(i);
                    listAll.add(i, entity);
                    MyHandler.sendMessage(55555, null, handler);

                }
            }
        });
    }

    /**
     * Compares canonical paths, with a separator appended to the folder so that a sibling sharing
     * the prefix doesn't pass. For folder thumbs, thumbs2/a.jpg fails while thumbs/a.jpg passes.
     * Any I/O error while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取缩略图，及保存
     */
    private Bitmap getThumbBitmap(String filePath, String savePath) {
        // Any existing file at savePath is deleted first, so a failed decode leaves no file and a
        // later pass sees file.exists() as false. Videos get a frame through
        // CommonUtils.createVideoThumbnail. Images are decoded with inSampleSize 2, which halves
        // each side, so 4000×3000 becomes 2000×1500. The result is saved as PNG and returned, or
        // null is returned when nothing was decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = null;
        Log.e("", "保存图片");
        File f = new File(savePath);
        if (f.exists()) {
            f.delete();
        }
        try {
            bitmap = filePath.endsWith("MP4") ? com.utils.CommonUtils.createVideoThumbnail(filePath, 3)
                    : BitmapFactory.decodeStream(new URL(filePath).openStream(), null, options);
            if (bitmap == null) {
                return null;
            }
            FileOutputStream fos = new FileOutputStream(f);

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            Log.e("", "已经保存");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 将Bitmap转换成为字节数组
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        // Encodes the bitmap into memory, so the result is the full PNG byte stream and not raw
        // pixels.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //PNG是无损压缩，质量将被忽略
        bm.compress(Bitmap.CompressFormat.PNG, 30, baos);
        return baos.toByteArray();
    }

    /**
     * Error replies are ignored here.
     */
    @Override
    public void onReceiveErrorMessage(CameraMessage message, JSONObject json) {

    }

    @Override
    public void onReceiveNotification(JSONObject json) {
        // Only logs the byte length of the "thumbStr" value, which is cast to StringBuilder;
        // nothing is stored.
        StringBuilder thumbStr = (StringBuilder) json.opt("thumbStr");
        if (thumbStr != null) {
            LogManager.e("", "onReceiveNotification 1025 = " + thumbStr.toString().getBytes().length);
        }
    }


    /**
     * Raised to stop thumbnail work; both the getThumb loop and the 1025 path check it. It is set
     * by the select toggle, by scrolling after the first idle, and by onPause. It is cleared in
     * onResume, on idle, and when selection ends.
     */
    private boolean isCancle;
    private boolean isFirstRun = true;
    private int visibleCount;
    private int firstVisible = 0;
    /**
     * firstPosition and lastPosition bound the window of listAll entries whose thumbnail bytes are
     * still wanted. firstPosition moves forward as bytes arrive.
     */
    private int firstPosition = 0;
    private int lastPosition = 0;
    /**
     * Stays false until the first scroll comes to rest; before then, scroll callbacks don't raise
     * isCancle.
     */
    private boolean isFirstScroll = false;

    /**
     * lastPosition is firstPosition plus the visible count; for example, firstPosition 0 with 6
     * visible gives lastPosition 6. A layout with no visible items returns early. The first call
     * that has items also advances firstPosition past entries that already hold bytes.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        this.firstVisible = firstVisibleItem;
        this.visibleCount = visibleItemCount;
        lastPosition = visibleItemCount + firstPosition;

        if (this.visibleCount <= 0) {
            return;
        }


        lastPosition = visibleItemCount + firstPosition;
        if (this.firstVisible != firstVisibleItem) {
            this.firstVisible = firstVisibleItem;
            //对于中间的图片位置处理
            this.firstPosition = firstVisibleItem;
            lastPosition = visibleItemCount + firstPosition;

        }
        // Once a scroll has settled before, any further scroll callback sets isCancle, so
        // transfers pause until the view is idle again.
        isCancle = true;
        if (!isFirstScroll) {
            isCancle = false;
        }
        if (isFirstRun) {
            isFirstRun = false;
            while (firstPosition < lastPosition && firstPosition < listAll.size()) {
                if (listAll.get(firstPosition).getBt() == null) {
                    listAll.get(firstPosition).getPath().endsWith("MP4");
                    return;
                }
                firstPosition++;
            }
        }
    }


    /**
     * When scrolling stops with items visible, isCancle is cleared and firstPosition skips entries
     * that already hold bytes, stopping at the first entry that still needs them.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE://滚动停止
                LogManager.e("tigertiger", "onScrollStateChanged  加载数据");
                isFirstScroll = true;
                if (visibleCount > 0) {
                    isCancle = false;
                    LogManager.e("", "recv 1025 加载数据 = " + firstPosition + ",lastPosition = " + lastPosition);
                    while (firstPosition < lastPosition && firstPosition < listAll.size()) {
                        if (listAll.get(firstPosition).getBt() == null) {
                            listAll.get(firstPosition).getPath().endsWith("MP4");
                            return;
                        }
                        firstPosition++;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * The common reset used on a photo/video switch, after deletes and on pause. It clears the
     * selection, returns to playback mode, hides edit icons on the rows laid out in the visible
     * view, and sets the toggle to step 0.
     */
    private void clearSelect() {
        //取消选择功能项目
        ArrayList<View> arrayList = null;
        if (curphotoShowMode == 0) {
            arrayList = photoWall.getTouchables();
        } else if (curphotoShowMode == 1) {
            arrayList = lvDetails.getTouchables();
        }
        listSelect.clear();
        pbMode = MODE_PLAYBACK;

        editToggle.setImageResource(R.drawable.ic_select);
        for (int i = 0; i < arrayList.size(); i++) {
            arrayList.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
        }
        selectAllChoose = 0;
        totalNumText.setVisibility(View.GONE);
    }

    /**
     * Clears isCancle so thumbnail traffic may resume. If the image viewer's fragment reports
     * deletions, listPhoto is replaced by that fragment's list and listAll is rebuilt as photos
     * then videos. Only the adapter of the view currently shown is given the new list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        isCancle = false;
        if (ImagePagerTextFragment.isDelete) {
            ImagePagerTextFragment.isDelete = false;

            listPhoto.clear();
            listPhoto = ImagePagerTextFragment.entities;
            listAll.clear();
            listAll.addAll(listPhoto);
            listAll.addAll(listVideo);

            if (curphotoShowMode == 0) {
                adapter.dataChangeRefreshUI(listPhoto);
            } else if (curphotoShowMode == 1) {
                listViewDetailsAdapter.dataChangeRefreshUI(listPhoto);
            }
        }

    }

    /**
     * Drops the selection and raises isCancle, so the thumbnail walk and 1025 handling stop while
     * the activity isn't in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //取消选择功能项目
        clearSelect();
        isAlive = false;
        pbMode = MODE_PLAYBACK;
        isCancle = true;
    }

    /**
     * Unregisters the receiver that initSetup registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoadingUtil();
        unregisterReceiver(receiver);
    }


    /**
     * Result code 1010 carries an updated video list under "list_video"; other results are
     * ignored. data must be non-null in that case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1010) {
            List<FileEntity> listVideo2 = (List<FileEntity>) data.getSerializableExtra("list_video");
            setListVideo(listVideo2);
        }
    }

    /**
     * Replaces the videos while keeping the same listVideo object. The old entries leave listAll,
     * listVideo's contents are swapped for the given ones, and the new entries are appended to
     * listAll after the photos.
     */
    public void setListVideo(List<FileEntity> listVideo2) {
        listAll.removeAll(listVideo);
        listVideo.clear();
        for (int i = 0; i < listVideo2.size(); i++) {
            listVideo.add(listVideo2.get(i));
        }
        listAll.addAll(listVideo);
        adapter.notifyDataSetChanged();
    }


}
