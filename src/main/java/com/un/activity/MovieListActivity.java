/*
 * Shows the camera's photos and videos in a grid or a list, lets the user select items to download
 * or delete, and fetches video thumbnails one at a time. Every request to the device is an
 * IOCtrlMessage posted to the main-thread handler, and a pool thread then polls the shared
 * CameraApplication.isRefresh flag until the reply arrives. REFRESH_DATA is the hub: refreshData
 * and each finished thumbnail post it, and its handling redraws the adapters and calls
 * getFileThumb for the next video, so thumbnails advance as a chain of handler messages. The
 * isCancle flag, set while the screen is left or a delete is pending, halts that chain and records
 * thumbStopped so it can be restarted.
 */
package com.un.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitor.base.BaseActivity;
import com.zenvitor.filedownload.FileDownLoadActivity;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ThreadPoolProxyFactory;
import com.zenvitor.util.ToastManager;
import com.zenvitor.util.WriteLogToDevice;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import com.zenvitor.view.PhotoVideoView;
import com.welrira.CameraApplication;
import com.welrira.ConnectActivity;
import com.softwinner.un.tool.domain.IOCtrlMessage;
import com.softwinner.un.tool.util.UNIOCtrlDefs;
import com.softwinner.un.tool.util.UNTool;
import com.suncoamba.goaction.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MovieListActivity extends BaseActivity {

    /**
     * Handler code for a finished file-list or thumbnail reply; its handling redraws the views and
     * asks for the next thumbnail.
     */
    private static final int REFRESH_DATA = 102;

    /**
     * In MODE_PLAYBACK a tap opens the file; in MODE_OPERATION a tap toggles its selection. pbMode
     * is static, so it outlives this instance; onPause and clearSelect put it back to playback.
     */
    public static final int MODE_PLAYBACK = 1;
    public static final int MODE_OPERATION = 2;
    public static int pbMode = MODE_PLAYBACK;

    /**
     * Handler code whose obj is an IOCtrlMessage to hand to UNTool on the main thread; setCmd
     * leaves it null when no device is connected.
     */
    private static final int SEND_IOCTRL_MSG = 103;

    /**
     * Static list that is refilled with the video entries only, on each file-list reply.
     */
    public static List<FileEntity> listAll = new ArrayList<FileEntity>();

    private GridView photoWall;
    private ListView lvDetails;

    private ProgressBar progressBar;

    private TextView totalNumText;

    private ImageView deletePhotoBtn;

    private ImageView downPhotoBtn;

    private ImageView editToggle;

    private Resources res;
    private Context mContext;
    /**
     * Select-all button state: 0 means selection off, 1 selection on with nothing chosen, 2
     * everything in the shown list chosen; each press moves 0 to 1 to 2 and back to 0.
     */
    int selectAllChoose = 0;


    public List<String> directortyList = new ArrayList<String>();

    /**
     * Split of CameraApplication.filesList by extension; listSelect holds chosen entries of
     * whichever of the two is shown, and the same list object is given to both adapters.
     */
    private List<FileEntity> listPhoto = new ArrayList<FileEntity>();
    private List<FileEntity> listVideo = new ArrayList<FileEntity>();
    private List<FileEntity> listSelect = new ArrayList<FileEntity>();

    /**
     * True between onResume and onPause; the handler resets ImagePagerTextFragment.isDelete only
     * while it is true.
     */
    private boolean isAlive;

    int len = 0;


    private ListViewDetailsAdapterUn listViewDetailsAdapter;
    private PhotoVideoView pv;
    private String currentDirectory;

    private MovieListAdapter adapter;

    /**
     * isCancle asks the thumbnail chain to stop at its next step and thumbStopped records that it
     * did. thumbPending is true while a thumbnail request awaits its reply and is read by the
     * delete thread, hence volatile.
     */
    private boolean isCancle;
    private boolean thumbStopped;
    private volatile boolean thumbPending;
    private int currentIndex = 0;

    private boolean isPhoto = true;

    int deleteIndex;
    /**
     * Index into listVideo of the next video whose thumbnail is requested; reset to 0 on each
     * file-list reply.
     */
    public static int thumbIndex = 0;

    private ImageView ivPhotoMode;

    private String TAG = "MovieListActivity";

    private int curphotoShowMode = 0; //0为相册 1为列表

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list1);
        CameraApplication.getInstance().addActivity(this);
        initialize();
    }

    private void initialize() {
        mContext = this;
        res = this.getResources();
        initView();
        initSetup();
    }

    /**
     * Finds the views and wires the back, view-mode, select-all, download and delete buttons; the
     * grid and list item handlers are set later in initSetup.
     */
    private void initView() {

        pv = (PhotoVideoView) findViewById(R.id.photo_video);
        progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
        ImageView backIcon = (ImageView) findViewById(R.id.title_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        totalNumText = (TextView) findViewById(R.id.totalNumText);

        downPhotoBtn = (ImageView) findViewById(R.id.downPhoto);
        deletePhotoBtn = (ImageView) findViewById(R.id.editToggle);
        editToggle = (ImageView) findViewById(R.id.select_all);

        photoWall = (GridView) findViewById(R.id.photo_wall);
        lvDetails = (ListView) findViewById(R.id.listview_details);
        ivPhotoMode = (ImageView) findViewById(R.id.iv_photo_mode);
        ivPhotoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearSelect reads the touchables of the layout still shown, so it must run
                // before curphotoShowMode changes.
                clearSelect();
                switch (curphotoShowMode) {
                    case 0:
                        curphotoShowMode = 1;
                        photoWall.setVisibility(View.GONE);
                        lvDetails.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        curphotoShowMode = 0;
                        lvDetails.setVisibility(View.GONE);
                        photoWall.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // 点击全选图片
        editToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any press enters operation mode; only case 2 returns to playback.
                pbMode = MODE_OPERATION;
                ArrayList<View> temp = null;

                // getTouchables returns only the item views currently laid out, so only on-screen
                // marks are set here; the adapter is notified at the end so rows bound later are
                // redrawn too.
                if (curphotoShowMode == 0) {
                    temp = photoWall.getTouchables();
                } else if (curphotoShowMode == 1) {
                    temp = lvDetails.getTouchables();
                }

                listSelect.clear();
                // Example with N items: from 0 a press shows empty marks and a count of 0 of N; a
                // second press fills listSelect with all N entries; a third hides the marks and
                // the count.
                switch (selectAllChoose) {
                    case 0:
                        editToggle.setImageResource(R.drawable.select_all);
                        for (int i = 0; i < temp.size(); i++) {

                            temp.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                            temp.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                        }
                        selectAllChoose = 1;
                        CharSequence content = getTotalNumText();
                        totalNumText.setVisibility(View.VISIBLE);
                        totalNumText.setText(content);
                        break;
                    case 1:
                        editToggle.setImageResource(R.drawable.select_cancle);
                        for (int i = 0; i < temp.size(); i++) {
                            temp.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
                            temp.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                        }
                        // Selects the whole list now shown, so with 10 photos the counter reads 10
                        // of 10.
                        listSelect.addAll(isPhoto ? listPhoto : listVideo);
                        selectAllChoose = 2;
                        CharSequence content2 = getTotalNumText();
                        totalNumText.setVisibility(View.VISIBLE);
                        totalNumText.setText(content2);
                        break;
                    case 2:
                        pbMode = MODE_PLAYBACK;
                        editToggle.setImageResource(R.drawable.ic_select);
                        for (int i = 0; i < temp.size(); i++) {
                            temp.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
                        }
                        selectAllChoose = 0;
                        totalNumText.setVisibility(View.GONE);
                        break;
                }
                if (curphotoShowMode == 0) {
                    adapter.notifyDataSetChanged();
                } else if (curphotoShowMode == 1) {
                    listViewDetailsAdapter.notifyDataSetChanged();
                }
            }
        });
        // 点击下载按钮
        downPhotoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listSelect.isEmpty()) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
                    return;
                }
                // The selection is copied into the download screen's entity type, keeping only
                // name and URL, and the ArrayList goes out as a Serializable extra.
                List<com.welrira.entity.FileEntity> list = new ArrayList<>();
                for (FileEntity bean : listSelect) {
                    com.welrira.entity.FileEntity fileEntity = new com.welrira.entity.FileEntity();
                    fileEntity.setName(bean.getFileName());
                    fileEntity.setUrl(bean.getFileUrl());
                    list.add(fileEntity);
                }
                Intent intent = new Intent(mContext, FileDownLoadActivity.class);
                intent.putExtra("download", (Serializable) list);
                startActivity(intent);

                // Selection is dropped right after the hand-off, so coming back shows no marks.
                clearSelect();
            }
        });
        // 删除选择的文件
        deletePhotoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WriteLogToDevice.writeLog("[Normal] -- PbMainActivity: ", "press deletePhotoBtn......");
                // In playback mode this button never deletes; it only reports an empty tab, or no
                // selection, and returns.
                if (pbMode == MODE_PLAYBACK) {
                    List<FileEntity> dataList = isPhoto ? listPhoto : listVideo;
                    if (dataList.size() <= 0) {
                        ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_image));
                        return;
                    }
                    if (listSelect.isEmpty()) {
                        ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
                    }
                    return;
                }
                if (listSelect == null || listSelect.isEmpty()) {
                    ToastManager.showText(mContext, MyResources.getString(mContext, R.string.gallery_no_file_selected));
                    return;
                }
                // Stops the thumbnail chain at its next step; a request already in flight is
                // waited for by the delete thread through thumbPending.
                isCancle = true;
                showDeleteDialog();
                return;
            }
        });
    }

    /**
     * Leaves operation mode: empties listSelect, hides the marks on visible item views, resets the
     * select-all button to state 0 and hides the counter. It does not notify either adapter.
     */
    private void clearSelect() {
        ArrayList<View> temp = null;
        if (curphotoShowMode == 0) {
            temp = photoWall.getTouchables();
        } else if (curphotoShowMode == 1) {
            temp = lvDetails.getTouchables();
        }
        listSelect.clear();
        pbMode = MODE_PLAYBACK;
        editToggle.setImageResource(R.drawable.ic_select);
        for (int i = 0; i < temp.size(); i++) {
            temp.get(i).findViewById(R.id.edit_icon).setVisibility(View.GONE);
        }
        selectAllChoose = 0;
        totalNumText.setVisibility(View.GONE);
    }

    /**
     * The file-list request starts before the adapters exist, but its reply is applied through
     * runOnUiThread and the handler, so it runs on the main thread after this method has set them.
     * Both adapters start on listPhoto, matching isPhoto's initial true.
     */
    private void initSetup() {
        refreshData();
        adapter = new MovieListAdapter(mContext, listPhoto, listSelect);
        photoWall.setAdapter(adapter);
        listViewDetailsAdapter = new ListViewDetailsAdapterUn(mContext, listPhoto, listSelect);
        lvDetails.setAdapter(listViewDetailsAdapter);
        lvDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list view only shows photos, because its mode button is hidden on the video
                // tab and switching tabs returns to the grid, so position i indexes listPhoto
                // here.
                if (pbMode == MODE_OPERATION) {
                    markView(view, i);
                } else {
                    // Opening the viewer stops the thumbnail chain; onResume restarts it if it
                    // halted.
                    isCancle = true;
                    Bundle bundle = new Bundle();
                    bundle.putInt("imageposition", i);
                    bundle.putSerializable("imagereview", (Serializable) listPhoto);
                    startActivity(ReviewsImageActivity.class, bundle);
                }
            }
        });
        lvDetails.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                // A long press enters operation mode in state 1, like one select-all press, then
                // selects the pressed item, so the counter reads 1 of N.
                pbMode = MODE_OPERATION;
                ArrayList<View> viewList = lvDetails.getTouchables();
                listSelect.clear();
                editToggle.setImageResource(R.drawable.select_all);
                for (int index = 0; index < viewList.size(); index++) {
                    viewList.get(index).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                    viewList.get(index).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                }
                selectAllChoose = 1;
                CharSequence contentStr = getTotalNumText();
                totalNumText.setVisibility(View.VISIBLE);
                totalNumText.setText(contentStr);
                markView(view, i);
                return true;
            }
        });
        pv.setOnCheckListener(new PhotoVideoView.OnCheckListener() {
            @Override
            public void onChecked(boolean isPhoto) {
                // Switching tabs always returns to the grid, hides the list-mode button on the
                // video tab and drops the selection before the grid is given the other list.
                curphotoShowMode = 0;
                lvDetails.setVisibility(View.GONE);
                photoWall.setVisibility(View.VISIBLE);
                MovieListActivity.this.isPhoto = isPhoto;
                ivPhotoMode.setVisibility(!MovieListActivity.this.isPhoto ? View.GONE : View.VISIBLE);
                clearSelect();
                adapter.dataChangeRefreshUI(isPhoto ? listPhoto : listVideo);
            }
        });

        photoWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (pbMode == MODE_OPERATION) {
                    markView(view, position);
                } else {
                    isCancle = true;
                    //播放历史文件
                    FileEntity fileEntity = null;
                    if (isPhoto) {
                        fileEntity = listPhoto.get(position);
                    } else {
                        fileEntity = listVideo.get(position);
                    }
                    String filePath = fileEntity.getFilePath();
                    String fileUrl = fileEntity.getFileUrl();
                    String filename = fileEntity.getFileName();
                    // Entries are classed by path: an mp4 path opens the video player with the URL
                    // given as both videoUrl and videoPath; anything else opens the image viewer
                    // with the whole photo list and the tapped position. On the video tab every
                    // entry ends in mp4.
                    if (filePath.endsWith("mp4")) {
                        Intent intent = new Intent(mContext, PLVideoViewSimpleActivity.class);
                        intent.putExtra("videoUrl", fileUrl);
                        intent.putExtra("videoName", filename);
                        intent.putExtra("videoPath", fileUrl);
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
                    return;
                }
            }
        });

        photoWall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                pbMode = MODE_OPERATION;
                ArrayList<View> temp = photoWall.getTouchables();
                listSelect.clear();
                editToggle.setImageResource(R.drawable.select_all);
                for (int i = 0; i < temp.size(); i++) {
                    temp.get(i).findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
                    temp.get(i).findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
                }
                selectAllChoose = 1;
                CharSequence content = getTotalNumText();
                totalNumText.setVisibility(View.VISIBLE);
                totalNumText.setText(content);
                markView(view, position);
                return true;
            }
        });
    }

    /**
     * Fills the selection-count template: $1$ becomes the number selected and $2$ the size of the
     * shown list, so 3 selected of 12 videos puts 3 in place of $1$ and 12 in place of $2$.
     */
    private CharSequence getTotalNumText() {
        CharSequence content;
        content = isPhoto
                ? res.getString(R.string.gallery_selection_count).replace("$1$", String.valueOf(listSelect.size())).replace("$2$", String.valueOf(listPhoto.size())) :
                res.getString(R.string.gallery_selection_count).replace("$1$", String.valueOf(listSelect.size())).replace("$2$", String.valueOf(listVideo.size()));
        return content;
    }

    //获取缩率图
    private void getFileThumb() {
        // One link of the thumbnail chain: if stopped, record it and return; otherwise request the
        // thumbnail of listVideo[thumbIndex] and let a pool thread wait for the reply, advance
        // thumbIndex and post REFRESH_DATA, whose handling calls back here. Once thumbIndex
        // reaches the end nothing is sent and the chain ends.
        if (isCancle) {
            thumbStopped = true;
            return;
        }
        thumbStopped = false;
        if (thumbIndex < listVideo.size()) {
            FileEntity fileEntity = listVideo.get(thumbIndex);
            // Cleared before the command is sent, so the wait below is not ended by a true left
            // from an earlier reply.
            CameraApplication.isRefresh = false;
            thumbPending = true;
            dealFileCmd(41032, fileEntity.getFilePath());
            ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                @Override
                public void run() {
                    // Polls every 50 ms with no timeout; the loop ends only when a reply sets
                    // isRefresh.
                    while (!CameraApplication.isRefresh) {
                        sleep(50);
                    }
                    thumbPending = false;
                    // thumbIndex is advanced on the pool thread before the message is posted, so
                    // the next handler pass requests the following video.
                    thumbIndex++;
                    Message msg = handler.obtainMessage();
                    msg.what = REFRESH_DATA;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    //获取文件列表
    private void refreshData() {
        // Works from any thread: the spinner change is posted to the UI thread and the command
        // goes through the handler, which is why the delete thread can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // Cleared before sending, so the poll below waits for this request's reply.
        CameraApplication.isRefresh = false;

        setCmd(40997, 1);
        ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {
                while (!CameraApplication.isRefresh) {
                    // Polls every 200 ms with no timeout.
                    sleep(200);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lists are rebuilt on the UI thread, where the adapters read them,
                        // from a cleared selection and thumbnail index. Paths ending in mp4 become
                        // videos, jpg, JPG, png or PNG become photos, and any other ending is
                        // dropped; a.mp4, b.JPG and c.txt give one video and one photo.
                        thumbIndex = 0;
                        listVideo.clear();
                        listPhoto.clear();
                        listSelect.clear();
                        listAll.clear();
                        for (int i = 0; i < CameraApplication.filesList.size(); i++) {
                            String filePath = CameraApplication.filesList.get(i).getFilePath();
                            if (filePath.endsWith("mp4")) {

                                if (i < CameraApplication.filesList.size()) {
                                    listVideo.add(CameraApplication.filesList.get(i));
                                }
                            } else if (filePath.endsWith("jpg") || filePath.endsWith("JPG") || filePath.endsWith("png") || filePath.endsWith("PNG")) {
                                if (i < CameraApplication.filesList.size()) {
                                    listPhoto.add(CameraApplication.filesList.get(i));
                                }
                            }
                        }
                        LogManager.e(TAG, "数据总大小:" + CameraApplication.filesList.size());
                        LogManager.e(TAG, "数据分配后:" + CameraApplication.filesList.size());
                        // listAll ends up holding only the videos.
                        listAll.addAll(listVideo);

                        Message msg = handler.obtainMessage();
                        msg.what = REFRESH_DATA;
                        handler.sendMessage(msg);
                    }
                });
            }
        });
    }

    /**
     * Value -1 builds a message with no payload and length 0; any other value is packed by
     * AW_cdr_set_cmd with length 4. With no connected device the message object is null. The send
     * itself is posted to the handler.
     */
    private void setCmd(final int IOCtrlType, int value) {
        IOCtrlMessage mIOCtrlMsg = null;
        if (value == -1) {
            mIOCtrlMsg = ConnectActivity.unDevice != null ? new IOCtrlMessage
                    (ConnectActivity.unDevice.getSid(), IOCtrlType, null, 0) : null;
        } else {
            mIOCtrlMsg = ConnectActivity.unDevice != null ? new IOCtrlMessage(ConnectActivity.unDevice.getSid
                    (), IOCtrlType, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(value), 4) : null;
        }

        Message msg = handler.obtainMessage();
        msg.what = SEND_IOCTRL_MSG;
        msg.obj = mIOCtrlMsg;
        handler.sendMessage(msg);
    }

    /**
     * Packs the path as UTF-8 bytes into an AW_cdr_handle_file payload of that struct's total size
     * and posts it for sending; both the thumbnail and the delete commands use it. On an encoding
     * error nothing is posted.
     */
    private void dealFileCmd(final int IOCtrlType, String path) {
        try {
            byte[] buff = path.getBytes("UTF-8");
            IOCtrlMessage ioCtrlMsg = new IOCtrlMessage(ConnectActivity.unDevice.getSid(), IOCtrlType, UNIOCtrlDefs
                    .AW_cdr_handle_file.combindContent(buff), UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize());

            Message msg = handler.obtainMessage();
            msg.what = SEND_IOCTRL_MSG;
            msg.obj = ioCtrlMsg;
            handler.sendMessage(msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, so messages posted from pool threads are
     * handled there; both the device sends and all list and adapter work run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_DATA:
                    LogManager.e(TAG, "照片大小：" + listPhoto.size() + ",视频大小：" + listVideo.size());
                    List<FileEntity> list = isPhoto ? listPhoto : listVideo;
                    LogManager.e(TAG, "当前界面是" + (isPhoto ? "照片" : "视频"));
                    LogManager.e(TAG, "此界面数据大小" + list.size());
                    // If the shown list has entries but the grid adapter still reports none, the
                    // whole file-list request is repeated instead of hiding the spinner; an empty
                    // list or a filled adapter hides it.
                    if (list.size() > 0) {
                        LogManager.e(TAG, "此界面显示的数量" + adapter.getCount());
                        if (adapter.getCount() > 0) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            refreshData();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    // After a delete the stale selection is dropped; the flag is reset here only
                    // while this screen is in front.
                    if (ImagePagerTextFragment.isDelete) {
                        clearSelect();
                        if (isAlive) {
                            ImagePagerTextFragment.isDelete = false;
                        }
                    }
                    // Only the visible view is rebound, and the list view is always given the
                    // photo list.
                    if (curphotoShowMode == 0) {
                        adapter.dataChangeRefreshUI(isPhoto ? listPhoto : listVideo);
                    } else if (curphotoShowMode == 1) {
                        listViewDetailsAdapter.dataChangeRefreshUI(listPhoto);
                    }
                    // Every pass asks for the next thumbnail, which is what keeps the chain going
                    // after each reply.
                    getFileThumb();
                    break;

                case SEND_IOCTRL_MSG:
                    IOCtrlMessage msg2 = (IOCtrlMessage) msg.obj;
                    sendIOCtrlMsg(msg2);
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isFirst = true;
    private boolean isFirstRun = true;
    private boolean isFirstScroll = false;
    private int firstVisible = 0;
    private int firstPosition = 0;
    private int lastPosition = 0;
    private int visibleCount = 0;

    /**
     * Runs on the main thread through SEND_IOCTRL_MSG; the message can be null when setCmd found
     * no device.
     */
    private void sendIOCtrlMsg(IOCtrlMessage IOCtrlMsg) {
        LogManager.d("", "sendIOCtrlMsg() ioctlMsg = " + IOCtrlMsg);
        UNTool.getInstance().sendIOCtrlMsg(IOCtrlMsg);
    }

    /**
     * Toggles one entry of the shown list in listSelect, using contains and remove and so the
     * entries' equals, and sets its mark to match. The counter is updated and hidden once the
     * selection is empty, so selecting then deselecting one item hides it again.
     */
    private void markView(View view, int position) {

        List<FileEntity> list = isPhoto ? listPhoto : listVideo;
        // Toggle the selection state of the item
        if (listSelect.contains(list.get(position))) {
            view.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_unconfirm);
            listSelect.remove(list.get(position));
        } else {
            view.findViewById(R.id.edit_icon).setBackgroundResource(R.drawable.image_confirm);
            view.findViewById(R.id.edit_icon).setVisibility(View.VISIBLE);
            listSelect.add(list.get(position));
        }
        CharSequence contentStr = getTotalNumText();
        totalNumText.setText(contentStr);
        totalNumText.setVisibility(View.VISIBLE);
        if (listSelect.size() == 0) {
            totalNumText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the marks of selected entries on the grid by finding, for each, the ImageView tagged
     * with its Integer position in the shown list and reaching its parent item view. An entry not
     * in the list gives position -1; views not found are skipped, and listSelect is left as it is.
     */
    private void cancelMarkView() {
        List<FileEntity> list = isPhoto ? listPhoto : listVideo;
        for (int i = 0; i < listSelect.size(); i++) {
            int pos = list.indexOf(listSelect.get(i));
            LogManager.e("", "cancelMarkView pos = " + pos);
            ImageView imageView = (ImageView) photoWall.findViewWithTag(Integer.valueOf(pos));
            if (imageView != null) {
                View view = (View) imageView.getParent();
                if (view != null) {
                    view.findViewById(R.id.edit_icon).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reload only if a delete happened elsewhere. The flag is cleared after the refresh starts, so
     * the handler still sees it and clears the selection. Otherwise a thumbnail chain stopped
     * while away goes on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        isCancle = false;
        if (ImagePagerTextFragment.isDelete) {
            refreshData();
            ImagePagerTextFragment.isDelete = false;
        } else if (thumbStopped) {
            getFileThumb();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving stops the thumbnail chain at its next step and returns to playback mode; isAlive
        // false keeps the handler from resetting the delete flag.
        isAlive = false;
        isCancle = true;
        pbMode = MODE_PLAYBACK;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoadingUtil();
    }

    /**
     * Yes deletes the files in listSelect one at a time on a pool thread; No lifts the stop set by
     * the delete button and resumes the thumbnail chain if it halted.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.hint)
                .setMessage(R.string.msg_delete_file)
                .setPositiveButton(R.string.setting_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteIndex = 0;
                                progressBar.setVisibility(View.VISIBLE);
                                ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Waits for any thumbnail request in flight, so the delete
                                        // loop and the thumbnail wait do not clear and poll the
                                        // shared isRefresh flag at the same time.
                                        sleep(100);
                                        while (thumbPending) {
                                            sleep(20);
                                        }
                                        // Each delete is sent only after the previous reply sets
                                        // isRefresh, and deleteIndex counts those rounds; three
                                        // selected files mean three send-and-wait rounds.
                                        while (deleteIndex < listSelect.size()) {
                                            FileEntity fileEntity = listSelect.get(deleteIndex);

                                            CameraApplication.isRefresh = false;
                                            dealFileCmd(41004, fileEntity.getFilePath());
                                            while (!CameraApplication.isRefresh) {
                                                sleep(20);
                                            }
                                            deleteIndex++;
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        // The flag makes the next REFRESH_DATA pass clear the
                                        // selection, and resetting isCancle lets that pass restart
                                        // thumbnails on the new list.
                                        ImagePagerTextFragment.isDelete = true;
                                        isCancle = false;
                                        refreshData();
                                    }
                                });

                            }

                        }).setNegativeButton(R.string.setting_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isCancle = false;
                if (thumbStopped) {
                    getFileThumb();
                }
            }
        }).create().show();

    }

    /**
     * Shows a connection-lost dialog whose OK opens ConnectActivity. When mobile network info
     * exists it shows only if both mobile and Wi-Fi are down; otherwise it shows when Wi-Fi is
     * down.
     */
    private class NetState extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo gprs = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (gprs != null) {
                if (!gprs.isConnected() && !wifi.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
                    builder.setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent it = new Intent(mContext, ConnectActivity.class);
                            startActivity(it);
                        }
                    }).show();
                }
            } else if (!wifi.isConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(MyResources.getString(mContext, R.string.camera_connect_stop));
                builder.setPositiveButton(MyResources.getString(mContext, R.string.ok), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent it = new Intent(mContext, ConnectActivity.class);
                        startActivity(it);
                    }
                }).show();
            }
        }
    }

    class UpdateReceiver extends BroadcastReceiver {
        private Context context;

        public UpdateReceiver(Context context) {
            this.context = context;
        }

        /**
         * Registers this receiver for the one action through the activity's context, not the
         * context passed to the constructor.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            mContext.registerReceiver(this, filter);
        }

        public void onReceive(Context context, Intent intent) {

        }
    }
}
