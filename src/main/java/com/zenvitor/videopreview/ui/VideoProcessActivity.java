/*
 * Lets the user preview a video through a selectable color filter, choose a trim range, and export
 * a trimmed, filtered copy that can then be shared. onCreate reads the path and calls
 * loadVideoFile, which checks that a MediaFormat is available and sets the frame interval before
 * setUpLayout wires the views, reads the duration and builds the trim bar and filter list. The
 * trim points m_trimIn and m_trimOut, kept in seconds, are shared by the range listener, the
 * TimeHandler poll and saveVidoe. Saving cuts the range to a temporary file, waits, then
 * transcodes it with the current filter into a final file and offers to share it. If loading
 * fails, setUpLayout never runs and the view fields stay null, which the lifecycle methods check
 * for.
 */
package com.zenvitor.videopreview.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitor.transcode.MediaTranscoder;
import com.zenvitor.transcode.filters.helper.MagicFilterFactory;
import com.zenvitor.transcode.filters.helper.MagicFilterType;
import com.zenvitor.transcode.filters.utils.MagicParams;
import com.zenvitor.transcode.format.MediaFormatStrategyPresets;
import com.zenvitor.util.LogManager;
import com.zenvitor.util.MyResources;
import com.zenvitor.util.ToastManager;
import com.zenvitor.videocut.Mp4ParseUtil;
import com.zenvitor.videocut.PDUtils;
import com.zenvitor.videocut.RangeSeekBar;
import com.zenvitor.videopreview.utils.ConfigUtils;
import com.suncoamba.goaction.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class VideoProcessActivity extends BaseActivity {

    private String TAG = "VideoProcessActivity";
    /**
     * Source video path, taken from the "path" intent extra in onCreate; it feeds ConfigUtils, the
     * duration lookup in setUpLayout and the cut step in saveVidoe.
     */
    private String VIDEO_PATH = "";//视频路径
    private FilterAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageView ivBack;
    private VideoFilterView mVideoFilterView;
    private TextView tvComplie;
    private ImageView ivPlay;
    private RelativeLayout rlPlay;
    private ProgressDialog progressBar;
    /**
     * Scale for the transcode dialog: progress reported as 0..1 is multiplied by this, so 0.25
     * shows as 250 of 1000.
     */
    private static final int PROGRESS_BAR_MAX = 1000;
    /**
     * Trim in and out points in seconds, starting at 0 and the full duration; every use that needs
     * milliseconds (seekTo, cutMp4, the end-of-range poll) multiplies by 1000.
     */
    public double m_trimIn, m_trimOut;
    public RangeSeekBar<Double> rangeSeekBar;
    private Dialog shareDialog;
    private Context mContext;
    private Snackbar snackbar;

    /**
     * The order here is the order in which the filters are handed to FilterAdapter in setUpLayout,
     * with NONE first.
     */
    private final MagicFilterType[] types = new MagicFilterType[]{
            // 无滤镜
            MagicFilterType.NONE,
            // 仙女滤镜
            MagicFilterType.FAIRYTALE,
            // 日出滤镜
            MagicFilterType.SUNRISE,
            // 日落滤镜
            MagicFilterType.SUNSET,
            // 纯白滤镜
            MagicFilterType.WHITECAT,
            //纯黑滤镜
            MagicFilterType.BLACKCAT,
            //美白滤镜
            MagicFilterType.SKINWHITEN,
            //健康滤镜
            MagicFilterType.HEALTHY,
            //甜甜滤镜
            MagicFilterType.SWEETS,
            //浪漫滤镜
            MagicFilterType.ROMANCE,
            //樱花滤镜
            MagicFilterType.SAKURA,
            //温暖滤镜
            MagicFilterType.WARM,
            // 复古滤镜
            MagicFilterType.ANTIQUE,
            // 怀旧滤镜
            MagicFilterType.NOSTALGIA,
            // 清新滤镜
            MagicFilterType.CALM,
            // 拿铁滤镜
            MagicFilterType.LATTE,
            //温柔滤镜
            MagicFilterType.TENDER,
            //冷酷滤镜
            MagicFilterType.COOL,
            // 翡翠滤镜
            MagicFilterType.EMERALD,
            // 常青藤滤镜
            MagicFilterType.EVERGREEN,
            // 蜡笔滤镜
            MagicFilterType.CRAYON,
            // Amaro，黄绿色调
            MagicFilterType.AMARO,
            // Brannan，银色，有点儿失真的质感
            MagicFilterType.BRANNAN,
            // Brooklyn，水蓝色调，带轻微暗角
            MagicFilterType.BROOKLYN,
            // EarlyBird，黄褐色、旧时光的味道
            MagicFilterType.EARLYBIRD,
            // Freud，蓝色调
            MagicFilterType.FREUD,
            // Hefe，增加饱和度和对比度
            MagicFilterType.HEFE,
            // Hudson，带有轻微的落日昏黄+轻暗角
            MagicFilterType.HUDSON,
            // Inkwell，黑白
            MagicFilterType.INKWELL,
            // Kevin，粉调，偏黄
            MagicFilterType.KEVIN,
            // 1977，粉蓝调，淡淡的胶片味
            MagicFilterType.N1977,
            // Nashville，粉色调
            MagicFilterType.NASHVILLE,
            // Pixar，增加饱和度
            MagicFilterType.PIXAR,
            // Rise，带有轻微的粉调 和一点点暗角
            MagicFilterType.RISE,
            // Sierra，黄色调，带有轻微的暗角
            MagicFilterType.SIERRA,
            // Sutro，偏黄、紫，带有强烈的暗角
            MagicFilterType.SUTRO,
            // Tostell，橘褐色，偏黄
            MagicFilterType.TOASTER2,
            // Valencia，褐色
            MagicFilterType.VALENCIA,
            // Walden，带轻微淡绿+高光
            MagicFilterType.WALDEN,
            // XproII，偏绿色调 +暗角
            MagicFilterType.XPROII};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_process);
        mContext = this;
        MagicParams.context = this;
        VIDEO_PATH = getIntent().getStringExtra("path");
        // loadVideoFile can call finish() and return before setUpLayout runs, so every view field
        // may still be null afterwards.
        loadVideoFile();
    }


    /**
     * 加载视频
     */

    private void loadVideoFile() {
        // The path is handed to the ConfigUtils singleton before its MediaFormat is read; a null
        // format ends the activity without building any views.
        ConfigUtils.getInstance().setVideoPath(VIDEO_PATH);
        MediaFormat mMediaFormat = ConfigUtils.getInstance().getMediaFormat();
        if (mMediaFormat == null) {
            Toast.makeText(this, "Video Parsing Error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            // Frame interval in milliseconds, by integer division: 30 fps gives 1000/30 = 33 and
            // 24 fps gives 41. A missing frame-rate key or a rate of 0 throws, and the catch falls
            // back to 33.
            int i = 1000 / mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            ConfigUtils.getInstance().setFrameInterval(i);
        } catch (Exception e) {
            ConfigUtils.getInstance().setFrameInterval(33);
        }
        setUpLayout();

    }

    /**
     * Builds a fresh non-cancelable horizontal dialog on each call and stores it in progressBar,
     * which the transcode listener updates and which onStop dismisses.
     */
    public void showProgressDialog(String title) {
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        progressBar.setTitle(title);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(PROGRESS_BAR_MAX);
        progressBar.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is null when loadVideoFile bailed out early, so the player is stopped only if
        // the layout was built and a player exists.
        if (mVideoFilterView != null && mVideoFilterView.getMovieRender().getMediaPlay() != null) {
            mVideoFilterView.getMovieRender().getMediaPlay().stop();
        }
        if (shareDialog != null) shareDialog.dismiss();
        if (snackbar != null) snackbar.dismiss();
    }

    /**
     * 保存视频
     */
    private void saveVidoe() {
        PDUtils.showProgressDialog(mContext, getString(R.string.cropping));
        mVideoFilterView.getMovieRender().getMediaPlay().pause();
        // Both export files are named from this one timestamp, so the temporary <times>_cut.MP4
        // and the final <times>_complie.MP4 in DCIM/GoAction belong together and can be found
        // again by the listener.
        final long times = System.currentTimeMillis();
        // The trim points are converted from seconds to milliseconds, so a selected range of 2.5 s
        // to 10 s is passed as 2500 and 10000.
        Mp4ParseUtil.cutMp4((long) (m_trimIn * 1000), (long) (m_trimOut * 1000), VIDEO_PATH,
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/", times + "_cut.MP4");
        // The worker thread only sleeps a fixed 3000 ms and then posts the transcode setup back to
        // the UI thread, where the dialogs and views may be touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cropping dialog from PDUtils is replaced by the determinate progress
                        // dialog that the transcode listener drives.
                        PDUtils.closeProgressDialog();
                        showProgressDialog(getString(R.string.complie_progress));
                        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction//" + times + "_cut.MP4";
                        FileDescriptor descriptor;
                        // Opening the cut file for a descriptor is where a missing cut result
                        // shows up; on failure any partial file is deleted, the dialog is closed
                        // and the activity finishes.
                        try {
                            FileInputStream fis = new FileInputStream(path);
                            descriptor = fis.getFD();
                        } catch (IOException e) {
                            LogManager.e(TAG, "文件描述符生成失败");
                            File cutFile = new File(path);
                            if (cutFile.exists()) {
                                cutFile.delete();
                            }
                            progressBar.dismiss();
                            ToastManager.showText(mContext, getString(R.string.not_support_version));
                            finish();
                            return;
                        }
                        @SuppressWarnings("unused")
                        final long startTime = SystemClock.uptimeMillis();
                        final MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
                            @Override
                            public void onTranscodeProgress(double progress) {
                                // A negative progress switches the bar to indeterminate. Otherwise
                                // the 0..1 value is scaled to the 0..1000 bar and rounded, so
                                // 0.4567 shows as 457.
                                if (progress < 0) {
                                    progressBar.setIndeterminate(true);
                                } else {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setProgress((int) Math.round(progress * PROGRESS_BAR_MAX));
                                }
                                LogManager.e(TAG, "生成进度:" + progress * PROGRESS_BAR_MAX);
                            }

                            @Override
                            public void onTranscodeCompleted() {
                                LogManager.e(TAG, "生成成功");
                                File file = new File(path);
                                if (file.exists()) file.delete();
                                String s = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction//" + times + "_complie.MP4";
                                if (progressBar != null && progressBar.isShowing())
                                    progressBar.dismiss();
                                File complieFile = new File(s);
                                if (complieFile != null && complieFile.exists() && complieFile.length() > 0) {
                                    showShareDialog(s);
                                } else {
                                    complieFile.delete();
                                    ToastManager.showText(mContext, getString(R.string.not_support_format));
                                    finish();
                                }
                            }

                            @Override
                            public void onTranscodeCanceled() {
                                LogManager.e(TAG, "取消生成");
                            }

                            @Override
                            public void onTranscodeFailed(Exception exception) {
                                LogManager.e(TAG, "生成错误");
                                File file = new File(path);
                                if (file.exists()) file.delete();
                                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction//" + times + "_complie.MP4");
                                if (file.exists()) file.delete();
                                ToastManager.showText(mContext, getString(R.string.not_support_format));
                                finish();
                            }
                        };
                        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction//" + times + "_complie.MP4");
                        Log.d(TAG, "transcoding into " + file);
                        // Transcodes from the cut file's descriptor into the _complie file, using
                        // the filter currently held by MagicFilterFactory, an empty options map
                        // and the 720p format preset; the outcome arrives through listener.
                        MediaTranscoder.getInstance().transcodeVideo(descriptor, file.getAbsolutePath(),
                                MagicFilterFactory.getCurrentFilterType(), new HashMap(),
                                MediaFormatStrategyPresets.createAndroid720pStrategy(), listener);
                    }
                });
            }
        }).

                start();

    }

    //分享对话框
    private void showShareDialog(final String path) {
        // Not cancelable, so the user must pick one button. Cancel keeps the file and shows the
        // save directory in an indefinite snackbar, which is stored in a field so onDestroy can
        // dismiss it.
        shareDialog = new AlertDialog.Builder(mContext).setCancelable(false).setMessage(getString(R.string.share_whether))
                .setPositiveButton(MyResources.getString(mContext, R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showShare(path);
                            }
                        })
                .setNegativeButton(MyResources.getString(mContext, R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The empty action still lets the user close this indefinite
                                // snackbar, because clicking a Snackbar action dismisses it.
                                snackbar = Snackbar.make(tvComplie, getString(R.string.complie_path) + Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/GoAction/", Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                snackbar.show();

                            }
                        })
                .create();
        shareDialog.show();
    }

    /**
     * 分享
     */

    private void showShare(String p) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);        // 设置分享行为
        shareIntent.setType("video/*");                  // 设置分享内容的类型
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p)));        // 添加分享内容
        shareIntent = Intent.createChooser(shareIntent, "分享");
        startActivityForResult(shareIntent, 0xb9);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A progress dialog still showing when the activity stops is dismissed here, including the
        // one left open when a transcode failure calls finish().
        if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
    }

    //退出对话框
    private void showExitDialog() {
        // Confirms before leaving. The cancel handler is empty because an AlertDialog closes
        // itself when any of its buttons is pressed.
        new AlertDialog.Builder(mContext).setMessage(getString(R.string.exit))
                .setPositiveButton(MyResources.getString(mContext, R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setNegativeButton(MyResources.getString(mContext, R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                .create().show();
    }

    /**
     * Left empty; all view data is filled in by setUpLayout.
     */
    @Override
    protected void setDataInViewObjects() {

    }


    /**
     * Runs only from loadVideoFile, after the MediaFormat check passes, so VIDEO_PATH has already
     * been accepted when the duration is read below.
     */
    @Override
    protected void setUpLayout() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        mVideoFilterView = (VideoFilterView) findViewById(R.id.video_filter_view);
        tvComplie = (TextView) findViewById(R.id.tv_save);
        tvComplie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVidoe();
            }
        });
        ivPlay = (ImageView) findViewById(R.id.iv_play);

        rlPlay = (RelativeLayout) findViewById(R.id.rl_video);
        // The play icon is hidden while playing and shown while paused, so it also signals the
        // player state.
        ivPlay.setVisibility(View.GONE);
        // This button toggles playback but leaves the end-of-range poll alone; only the rlPlay
        // handler below starts or stops TimeHandler.
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoFilterView.getMovieRender().getMediaPlay().isPlaying()) {
                    mVideoFilterView.getMovieRender().getMediaPlay().pause();
                    ivPlay.setVisibility(View.VISIBLE);
                } else {
                    mVideoFilterView.getMovieRender().getMediaPlay().start();
                    ivPlay.setVisibility(View.GONE);
                }
            }
        });
        // Tapping the video area toggles playback and starts or stops the TimeHandler poll, which
        // pauses playback once it reaches m_trimOut.
        rlPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoFilterView.getMovieRender().getMediaPlay().isPlaying()) {
                    mVideoFilterView.getMovieRender().getMediaPlay().pause();
                    ivPlay.setVisibility(View.VISIBLE);
                    TimeHandler.removeMessages(FLAG_HANDLER);
                } else {
                    mVideoFilterView.getMovieRender().getMediaPlay().start();
                    ivPlay.setVisibility(View.GONE);
                    TimeHandler.sendEmptyMessage(FLAG_HANDLER);
                }
            }
        });


        // Duration comes back as a millisecond string such as "12500". It is kept in time, and the
        // trim range becomes 0 to 12.5 seconds.
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(VIDEO_PATH);
        String timeStringMs = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        time = Double.parseDouble(timeStringMs);
        Log.e(TAG, timeStringMs);
        m_trimIn = 0;
        m_trimOut = time / 1000;
        rangeSeekBar = (RangeSeekBar<Double>) findViewById(R.id.range_seekbar);
        rangeSeekBar.setRangeValues((double) m_trimIn, (double) m_trimOut);
        rangeSeekBar.setSelectedMinValue(m_trimIn);
        rangeSeekBar.setSelectedMaxValue(m_trimOut);
        rangeSeekBar.setSelectedLockValue(3.0);
        rangeSeekBar.setTextAboveThumbsColorResource(android.R.color.white);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Double> bar, Double minValue, Double maxValue) {
                // Only a changed start point seeks the player, in milliseconds (a minimum of 2.5
                // seeks to 2500). A changed end point only updates m_trimOut, which TimeHandler
                // and saveVidoe read later.
                if (m_trimIn != minValue) {
                    m_trimIn = minValue;
                    mVideoFilterView.getMovieRender().getMediaPlay().seekTo((int) (m_trimIn * 1000));
                    int currentPosition = mVideoFilterView.getMovieRender().getMediaPlay().getCurrentPosition();
                    Log.e(TAG, "移动后的位置:" + currentPosition);
                }
                if (m_trimOut != maxValue) {
                    m_trimOut = maxValue;
                }
                Log.e(TAG, "视频剪切入点:" + m_trimIn + "," + "视频剪切出点:" + m_trimOut);
            }
        });

        // Filters are listed horizontally in the order of types. The chosen one is passed straight
        // to the renderer's setFilter, while saveVidoe takes the current filter from
        // MagicFilterFactory.
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_filter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new FilterAdapter(mContext, types);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnFilterChangeListener(new FilterAdapter.onFilterChangeListener() {
            @Override
            public void onFilterChanged(MagicFilterType filterType) {
                mVideoFilterView.getMovieRender().setFilter(filterType);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mVideoFilterView and ivPlay are both assigned in setUpLayout, so this one check covers
        // both when loading failed.
        if (mVideoFilterView != null) {
            mVideoFilterView.onResume();
            ivPlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also stops the end-of-range poll. onResume does not restart it; only a tap on
        // the video area does.
        if (mVideoFilterView != null) {
            mVideoFilterView.onPause();
            ivPlay.setVisibility(View.VISIBLE);
            TimeHandler.removeMessages(FLAG_HANDLER);
        }

    }

    /**
     * Video duration in milliseconds, as read from the metadata in setUpLayout.
     */
    private double time;
    /**
     * Message code for the TimeHandler end-of-range poll; it is sent, matched and removed only
     * under this value.
     */
    private int FLAG_HANDLER = 100;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * can touch views directly in handleMessage.
     */
    private Handler TimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FLAG_HANDLER) {
                Log.e(TAG, "当前播放进度" + mVideoFilterView.getMovieRender().getMediaPlay().getCurrentPosition());
                // The position in milliseconds is compared with the out point in seconds times
                // 1000. With m_trimOut at 10.0, a position of 10020 pauses playback and shows the
                // play icon.
                if ((double) mVideoFilterView.getMovieRender().getMediaPlay().getCurrentPosition() >= (m_trimOut * 1000)) {
                    mVideoFilterView.getMovieRender().getMediaPlay().pause();
                    TimeHandler.removeMessages(FLAG_HANDLER);
                    ivPlay.setVisibility(View.VISIBLE);
                }
                // Because this send follows the removal above, the poll keeps re-posting itself
                // every 500 ms even after pausing. It stops only through removeMessages in onPause
                // or in the rlPlay handler.
                TimeHandler.sendEmptyMessageDelayed(FLAG_HANDLER, 500);
            }
        }

    };

}
