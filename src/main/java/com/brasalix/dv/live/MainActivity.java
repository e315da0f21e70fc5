/*
 * Runs a live preview screen: a SurfaceView shows a stream opened from G.dv.getVideoRtspURL(),
 * while status bars, a command button and settings popups show and change G.dv.mode,
 * G.dv.workState and G.dv.prefer. Blocking G.dv calls run off the UI thread, on
 * mBackgroundHandler's single looper, on a 5-second Timer or on short-lived threads, and report
 * back through MsgHandler, which updates views on the main thread. The player is a static object
 * guarded by lock. Surface callbacks, player callbacks and sync-state broadcasts all ask for a
 * start through MSG_PLAYER_CONNECT and for a stop through destroyPlayer. A rotation switches
 * between two control fragments, so view fields are looked up again and listeners reattached
 * before the next redraw, and sleep and wakeup call the lifecycle methods directly to tear down
 * and restore timers, receivers and services.
 */
package com.brasalix.dv.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalix.dv.biz.Common;
import com.brasalix.dv.biz.FileListManager;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.HiDefine;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.biz.Utility;
import com.brasalix.dv.filebrowser.PriviewImageActvity;
import com.brasalix.dv.net.KeepAliveService;
import com.brasalix.dv.net.MessageService;
import com.brasalix.dv.setting.PreferActivity;
import com.brasalix.dv.wifi.WifiDisconnectReceiver;
import com.hisilicon.camplayer.BrasaLixPlayer;
import com.welrira.ConnectActivity;
import com.suncoamba.goaction.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MainActivity extends Activity {
    /**
     * What codes handled by MsgHandler.handleMessage on the main looper. Worker threads, timers
     * and the UI thread all send them, so every view change they cause happens on the main thread.
     */
    private static final int MSG_COMMAND_RESULT = 0;
    private static final int MSG_STATE_INFO = 1;
    private static final int MSG_HIDE_SAVED = 2;
    private static final int MSG_PLAYER_CONNECT = 3;
    private static final int MSG_SETTING_CHANGED = 4;
    private static final int MSG_STOP_TIMER = 5;
    private static final int MSG_PREFERENCE_LOADED = 7;
    private static final int MSG_CONFIGURATION_CHANGED = 8;
    private static final int MSG_SLEEP = 9;
    private static final int MSG_CHECK_WAKEUP = 10;
    private static final int MSG_WAKEUP_SUCCESS = 11;
    private static final int MSG_WAKEUP_FAILED = 12;
    private static final int MSG_ENABLE_BUTTONS = 13;
    private static final int MSG_DESTROY_PLAYER = 14;
    private static final int MSG_BLACK_SURFACE = 15;
    private static final int MSG_DV_IS_SLEEPING = 16;

    private static final String TAG = "MainActivity";

    /**
     * Two alternative control containers from the main layout. findIncludedViews shows one of them
     * according to orientation and reads the orientation-dependent views from it.
     */
    private RelativeLayout layoutFragLand = null;
    private RelativeLayout layoutFragPort = null;

    /**
     * Set true in surfaceCreated and false in surfaceDestroyed. It is volatile because
     * initPlayerThread reads it off the UI thread, both before and inside the lock.
     */
    private volatile boolean bSurfaceOK = false; // SurfaceView是否可用

    private Context mContext;
    /**
     * View fields fall into two groups. Those assigned in findLocalViews, such as tvPrompt,
     * surface and ivBack, keep their objects. Those assigned in findViewsFromFrag, such as
     * ivCommand, tvRecordTime and layoutCommandBar, are replaced after every rotation, so no other
     * object should keep its own reference to them.
     */
    private TextView tvPrompt;
    private TextView tvCountDownTime;
    private TextView tvCurrentMode;
    private ImageView ivSavedSign;
    private ImageView ivCountDownBackground;
    private TextView tvResolution;
    private TextView tvCaptureInfo;
    private TextView tvRecordTime;
    private ImageView ivLoopRecording;
    private ImageView ivRecordSign;
    private ImageView ivBatteryCapacity;
    private ImageView ivModeMenu;
    private ImageView ivCaptureType;
    private ImageView ivWifiSignal;
    private ImageView ivSettings;
    private ImageView ivBrowseFile;
    private ImageView ivCommand;
    private RelativeLayout layoutSetCapture;
    private RelativeLayout layoutSetMode;
    private RelativeLayout layoutCommandBar;
    private View grayArea;
    private View coverOnPowerOff;
    private SurfaceView surface;
    private TextView tvBlack;
    private ImageView ivBack;

    /**
     * Taken once in onCreate and handed to player.setDisplay on every player start, so the player
     * always draws into this activity's surface.
     */
    private SurfaceHolder holder;
    /**
     * Built at field initialisation on the main thread, so it is bound to the main looper. Every
     * message that worker threads send to update the UI passes through it.
     */
    private final MsgHandler handler = new MsgHandler(this);

    /**
     * messageReceiver is registered in onStart and wifiReceiver in onResume. Each is set to null
     * after it is unregistered, so the matching stop or pause callback can tell whether a
     * registration exists.
     */
    private MessageReceiver messageReceiver;
    private WifiBroadcastReceiver wifiReceiver;

    /**
     * Cleared by FullScreenTask five seconds after the last touch-up and set again on touch-down.
     * updateSettingBar reads it together with workState.
     */
    private boolean isShowOverlay = true;
    /**
     * deviceAttrLoaded is written only from UpdateStateTask's timer thread and stays true once
     * getDeviceAttr returns 0. remotePreferLoaded is cleared in each onStart, so preferences are
     * loaded again after every restart, and updateInfoBar leaves the resolution blank until it is
     * set.
     */
    private boolean deviceAttrLoaded = false;
    private boolean remotePreferLoaded = false;

    /**
     * One instance is reused so that handler.removeCallbacks can find and cancel a pending post by
     * identity.
     */
    private FullScreenTask fullScreenTask = null;
    /**
     * At most one timer exists at a time. startSecondTimer ignores a call while one is running,
     * and stopSecondTimer cancels it and sets this field to null.
     */
    private SecondTimer secondTimer;
    private HomeKeyReceiver homeKeyReceiver;

    /**
     * Only one popup is tracked. Each opener calls hidePopwinMenu before it creates a new one, so
     * the earlier popup is dismissed first.
     */
    private PopupWindow mWindow = null; // 下拉菜单弹出窗口对象
    /**
     * Filled the first time the portrait branch of resizeSurfaceView runs and reused after that,
     * so every later portrait resize uses those first metrics.
     */
    private DisplayMetrics mPortraitDM; // 竖屏模式的屏幕信息

    /**
     * Holds the latest start thread; each call to initAndStartPlayer overwrites it with a new
     * thread.
     */
    private volatile Thread initPlayerThread = null; // init player线程

    private View black;
    /**
     * A single background looper for executeCommand and sleep. Because it is one thread, commands
     * posted to mBackgroundHandler run one at a time in the order they were posted.
     */
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Log.d(TAG, "onCreate");

        mContext = this;
        G.localDataPath = Utility.getLocalDataPath(this);

        // must find local views first;
        findLocalViews();

        // findIncludedViews needs layoutFragLand and layoutFragPort from findLocalViews, and
        // setButtonListeners attaches to the views that findIncludedViews assigns, so these calls
        // must keep this order.
        findIncludedViews();
        setButtonListeners();

        // Passing null makes resizeSurfaceView read the current configuration. The surface field
        // must already be set by findLocalViews at this point.
        resizeSurfaceView(null);
        holder = surface.getHolder();
        // The callback drives the player: surfaceCreated queues MSG_PLAYER_CONNECT, and
        // surfaceDestroyed releases the player before the surface goes away.
        holder.addCallback(new SurfaceHolderCallback());

        fullScreenTask = new FullScreenTask();

        startService(new Intent(this, MessageService.class));
        startService(new Intent(this, KeepAliveService.class));
        // 初始化摄像头通信创建线程
        mHandlerThread = new HandlerThread("Thread for PHOTO/RECORD CGI");
        // The looper exists only after start(), so start must come before getLooper, or the
        // Handler would have no looper to bind to.
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
        // Sets deviceAttr.type to "117" before any poll. pressCommandButton compares it with
        // "34220" in mode 20, so until a successful getDeviceAttr overwrites it, mode 20 sends
        // commands 10 and 11.
        G.dv.deviceAttr.type = "117";
        // Starting in the awake state lets onStart schedule polling and register the sync
        // receiver.
        G.dv.isSleeping = false;
        // 注册home键广播，离开mainActivity则直接结束
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered here and unregistered only in onDestroy, so it covers the whole life of the
        // activity and not only the time it is visible.
        registerReceiver(homeKeyReceiver, intentFilter);
        // 获取当前连接wifi的BSSID
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(WIFI_SERVICE);
        // The null check skips the copy when no connection info is available.
        // WifiBroadcastReceiver refreshes the same BSSID on each CONNECTED event.
        WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
        if (wifiConnectionInfo != null) {
            G.dv.macAddress = wifiConnectionInfo.getBSSID();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // While asleep, no polling timer or sync receiver is set up. onWakeupSuccess clears
        // isSleeping and then calls onStart again to set them up.
        if (!G.dv.isSleeping) {
            // 每5秒更新一次设备状态
            remotePreferLoaded = false;
            // A daemon timer whose Date() start time makes the first poll run at once, then every
            // 5000 ms. Clearing remotePreferLoaded just before it makes that first poll load the
            // remote preferences again.
            timer = new Timer("updateStateTimer", true);
            timer.schedule(new UpdateStateTask(), new Date(), 5 * 1000);

            // receive sync state messages
            messageReceiver = new MessageReceiver();
            // A new receiver is made on each onStart, and onStop unregisters it and sets it to
            // null, so start and stop calls must stay paired.
            registerReceiver(messageReceiver, new IntentFilter("com.brasalix.dv.MESSAGE_ACTION"));
        }
        // Runs even while asleep, so the power-off cover and button visibility match the current
        // state when the screen appears.
        updateUIByModeAndWorkState();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // 循环录像开启时切换到循环录像模式
        if (G.dv.modeConfig.videoLoopType != null
                && !G.dv.modeConfig.videoLoopType.equals("OFF")) {
            // When videoLoopType is set and not "OFF", the mode becomes 21. If supportWorkMode is
            // true this goes through setWorkMode on a new thread; otherwise only the local mode
            // value changes.
            if (G.dv.supportWorkMode()) {
                // setWorkMode runs off the UI thread because it may block. Nothing waits for it or
                // reports its result back to the UI.
                new Thread() {
                    @Override
                    public void run() {
                        G.dv.setWorkMode(21);
                    }
                }.start();
            } else {
                G.dv.mode = 21;
            }
        }

        // The Wi-Fi receivers and the full-screen countdown are set up only while awake, matching
        // the teardown that doSleep performs through onPause.
        if (!G.dv.isSleeping) {
            // 注册wifi断开广播
            disconnectReceiver = new WifiDisconnectReceiver(this);
            // With Wi-Fi turned off the activity finishes at once. disconnectReceiver is set to
            // null first, so onPause does not try to unregister a receiver that was never
            // registered.
            if (disconnectReceiver.mHiWifiManager.isWifiEnabled() == false) {
                disconnectReceiver = null;
                finish();
                return;
            }
            // Two filters. The UI receiver gets RSSI changes and network state; the disconnect
            // receiver gets network state plus the custom DV_ISALIVE_ACTION broadcast.
            IntentFilter intentFilter = new IntentFilter(
                    WifiManager.RSSI_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            IntentFilter disconnectFilter = new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION);
            disconnectFilter.addAction("com.brasalix.dv.DV_ISALIVE_ACTION");
            registerReceiver(disconnectReceiver, disconnectFilter);
            wifiReceiver = new WifiBroadcastReceiver();
            registerReceiver(wifiReceiver, intentFilter);
            // Shows the command bar and restarts the five-second full-screen countdown each time
            // the screen resumes.
            resetFullScreenTask();
        }
        // Runs on every resume, whether asleep or not.
        FileListManager.clearDownloadCache();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // Undoes what onStart set up: the seconds timer, the five-second poller and the sync
        // receiver. Each is checked for null so that a second onStop, such as the one doSleep
        // makes, does nothing.
        stopSecondTimer();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        // Cancels a pending full-screen switch so it cannot run while the activity is stopped.
        handler.removeCallbacks(fullScreenTask);

        // Leaves the local state at 3, the only state in which updateSettingBar and
        // updateCommandBar show settings, mode and browse controls. It stays there after a restart
        // until a sync message or a command result changes it.
        G.dv.workState = 3;
        // Clearing mStrSSID makes WifiBroadcastReceiver store whatever SSID the next CONNECTED
        // event reports.
        mStrSSID = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (disconnectReceiver != null) {
            // release() runs before the receiver is unregistered. Both are skipped when onResume
            // never registered the receiver.
            disconnectReceiver.release();
            unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopService(new Intent(this, KeepAliveService.class));
        // Drops every pending message and runnable on the UI handler, so none of them touches
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        // quit() stops the looper without running queued tasks, so a command or sleep still
        // waiting on mBackgroundHandler at this point does not run.
        mHandlerThread.quit();
        mBackgroundHandler.removeCallbacksAndMessages(null);
        // Pairs with the registration made in onCreate.
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        // The surface is resized at once using the new configuration; view lookup and redrawing
        // are deferred to MSG_CONFIGURATION_CHANGED.
        resizeSurfaceView(newConfig);
        // Removing the message before sending it merges several quick rotations into a single
        // processMsgConfigurationChanged call.
        handler.removeMessages(MSG_CONFIGURATION_CHANGED);
        handler.sendEmptyMessage(MSG_CONFIGURATION_CHANGED);
    }

    private void processMsgConfigurationChanged() {
        // The layout now shows the other fragment, so the views must be looked up and listeners
        // attached again; the old fields still point into the hidden fragment.
        findIncludedViews();
        setButtonListeners();

        // The timer keeps its count. refreshUi writes it into the newly found text views at once,
        // rather than leaving them empty until the next tick up to a second later.
        if (secondTimer != null)
            secondTimer.refreshUi();

        // refresh ui according to the working state

        updateUIByModeAndWorkState();
        // A popup anchored to a view of the old fragment is dismissed.
        hidePopwinMenu();

        // Re-enables the controls of the new fragment at once, without waiting for any
        // MSG_ENABLE_BUTTONS already pending.
        setCmdMsgEnable(true);
    }

    /**
     * Static, so a single player is shared by every instance of this activity. Creation, reset,
     * start and release all happen inside synchronized(lock), while UI-thread reads such as
     * isPlaying or getVideoWidth happen outside it.
     */
    private static volatile BrasaLixPlayer player;
    private static final Object lock = new Object();

    /**
     * Menu of six record-timelapse values. Each row carries its value as a tag, so one listener
     * serves all six rows.
     */
    class PopupWindowRecordTimelapse extends PopupWindow {
        // 记录6个选项时间行对象
        private LinearLayout[] layoutTimeRows;

        // 记录6个选项对勾图标
        private ImageView[] ivSelectedMarks;

        public PopupWindowRecordTimelapse(Context context, int time) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.menu_timelapse, null),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View v = getContentView();

            layoutTimeRows = new LinearLayout[6];
            ivSelectedMarks = new ImageView[6];

            layoutTimeRows[0] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_1);
            layoutTimeRows[1] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_2);
            layoutTimeRows[2] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_5);
            layoutTimeRows[3] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_10);
            layoutTimeRows[4] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_30);
            layoutTimeRows[5] = (LinearLayout) v.findViewById(R.id.layoutRowTimelapse_60);
            // Tags hold each row's value in order: index 0 holds 1, then 2, 5, 10, 30 and 60 at
            // index 5.
            layoutTimeRows[0].setTag(1);
            layoutTimeRows[1].setTag(2);
            layoutTimeRows[2].setTag(5);
            layoutTimeRows[3].setTag(10);
            layoutTimeRows[4].setTag(30);
            layoutTimeRows[5].setTag(60);

            ivSelectedMarks[0] = (ImageView) v.findViewById(R.id.ivTimelapse1Selected);
            ivSelectedMarks[1] = (ImageView) v.findViewById(R.id.ivTimelapse2Selected);
            ivSelectedMarks[2] = (ImageView) v.findViewById(R.id.ivTimelapse5Selected);
            ivSelectedMarks[3] = (ImageView) v.findViewById(R.id.ivTimelapse10Selected);
            ivSelectedMarks[4] = (ImageView) v.findViewById(R.id.ivTimelapse30Selected);
            ivSelectedMarks[5] = (ImageView) v.findViewById(R.id.ivTimelapse60Selected);

            // Outside touches are enabled and the background is fully transparent, so a tap
            // outside the menu dismisses it.
            setOutsideTouchable(true);
            setTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));

            // Marks the row whose tag equals time. If no row matches, for example time 0, no check
            // mark is shown.
            for (int i = 0; i < 6; i += 1) {
                if (time == (Integer)layoutTimeRows[i].getTag()) {
                    ivSelectedMarks[i].setVisibility(View.VISIBLE);
                    break;
                }
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unboxes the Integer tag set on the row. In mode 22, choosing the value
                    // already stored in recordTimelapse only closes the menu and sends nothing.
                    final int newTime = (int) view.getTag();

                    // 22: 延时录像模式
                    if (G.dv.mode == 22
                            && newTime == G.dv.prefer.recordTimelapse) {
                        // 本地记录时间没变化,不需要发送
                        dismiss();
                        return;
                    }

                    // The new value is sent on a new thread. The local preference changes only
                    // when the call returns 0, and the result goes back as arg1 of
                    // MSG_SETTING_CHANGED, so the UI thread either redraws the setting bar or
                    // shows a failure toast.
                    new Thread() {
                        @Override
                        public void run() {
                            int result = G.dv.setRecordTimelapseInfo(newTime);
                            if (result == 0) {
                                G.dv.prefer.recordTimelapse = newTime;
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SETTING_CHANGED;
                            msg.arg1 = result;
                            handler.sendMessage(msg);
                        }
                    }.start();

                    // The menu closes at once, without waiting for the result from the worker
                    // thread.
                    dismiss();
                }
            };

            for (int i = 0; i < 6; i += 1) {
                layoutTimeRows[i].setOnClickListener(listener);
            }
        }
    }

    /**
     * Menu of five time values used for mode 11's timelapseInterval and mode 1's timerCountDown.
     * Rows are told apart by view id, and map finds which row to mark.
     */
    class PopupWindowTime extends PopupWindow {
        // 记录5个选项时间行对象
        private LinearLayout[] layoutTimeRows;

        // 记录5个选项对勾图标
        private ImageView[] ivSelectedMarks;

        private TreeMap<String, Integer> map;

        public PopupWindowTime(Context context, int time) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.menu_time, null),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View v = getContentView();

            layoutTimeRows = new LinearLayout[5];
            ivSelectedMarks = new ImageView[5];
            // Keys are decimal strings of the values, so a time of 30 becomes "30" and then index
            // 3.
            map = new TreeMap<String, Integer>();
            map.put("3", 0);
            map.put("5", 1);
            map.put("10", 2);
            map.put("30", 3);
            map.put("60", 4);

            layoutTimeRows[0] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_3);
            layoutTimeRows[1] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_5);
            layoutTimeRows[2] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_10);
            layoutTimeRows[3] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_30);
            layoutTimeRows[4] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_60);

            ivSelectedMarks[0] = (ImageView) v
                    .findViewById(R.id.ivTime3Selected);
            ivSelectedMarks[1] = (ImageView) v
                    .findViewById(R.id.ivTime5Selected);
            ivSelectedMarks[2] = (ImageView) v
                    .findViewById(R.id.ivTime10Selected);
            ivSelectedMarks[3] = (ImageView) v
                    .findViewById(R.id.ivTime30Selected);
            ivSelectedMarks[4] = (ImageView) v
                    .findViewById(R.id.ivTime60Selected);

            setOutsideTouchable(true);
            setTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));

            // For example, time 10 gives the key "10", index 2, and makes ivSelectedMarks[2]
            // visible.
            int index = Integer.valueOf(this.map.get(Integer.toString(time)));
            ivSelectedMarks[index].setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newTime;
                    // The value comes from the clicked row's id. The default branch keeps the
                    // stored value for the current mode, which the no-change check below then
                    // catches.
                    switch (v.getId()) {
                        case R.id.layoutRowTime_3:
                            newTime = 3;
                            break;
                        case R.id.layoutRowTime_5:
                            newTime = 5;
                            break;
                        case R.id.layoutRowTime_10:
                            newTime = 10;
                            break;
                        case R.id.layoutRowTime_30:
                            newTime = 30;
                            break;
                        case R.id.layoutRowTime_60:
                            newTime = 60;
                            break;
                        default:
                            if (G.dv.mode == 1) {
                                newTime = G.dv.prefer.timerCountDown;
                            } else {
                                newTime = G.dv.prefer.timelapseInterval;
                            }
                            break;
                    }
                    // Only modes 11 and 1 have a no-change shortcut. In any other mode the thread
                    // below makes no call and reports -1, which processMsgSettingChanged shows as
                    // operation_failed.
                    int mode = G.dv.mode;
                    if ((mode == 11
                            && newTime == G.dv.prefer.timelapseInterval)
                            || ((mode == 1)
                            && newTime == G.dv.prefer.timerCountDown)) {
                        // 本地记录时间没变化,不需要发送
                        dismiss();
                        return;
                    }

                    final int time = newTime;
                    // G.dv.mode is read again on this thread, so which setter runs depends on the
                    // mode when the thread runs, not when the row was tapped.
                    new Thread() {
                        @Override
                        public void run() {
                            int result = -1;
                            if (G.dv.mode == 11) {
                                result = G.dv.setTimelapseInfo(time);
                                if (result == 0) {
                                    G.dv.prefer.timelapseInterval = time;
                                }
                            } else if (G.dv.mode == 1) {
                                result = G.dv.setTimerInfo(time);
                                if (result == 0) {
                                    G.dv.prefer.timerCountDown = time;
                                }
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SETTING_CHANGED;
                            msg.arg1 = result;
                            handler.sendMessage(msg);
                        }
                    }.start();

                    dismiss();
                }
            };

            for (int i = 0; i < 5; ++i)
                layoutTimeRows[i].setOnClickListener(listener);
        }
    }

    /**
     * Burst menu in which each row stands for a pair of burstTime and burstCount values.
     */
    class PopupWindowBurst extends PopupWindow {
        // 记录6个选项时间行对象
        private LinearLayout[] layoutBurstRows;

        // 记录6个选项对勾图标
        private ImageView[] ivSelectedMarks;

        public PopupWindowBurst(Context context, int burstTime, int burstCount) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.menu_burst, null),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View v = getContentView();

            layoutBurstRows = new LinearLayout[6];
            ivSelectedMarks = new ImageView[6];

            layoutBurstRows[0] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_1_3);
            layoutBurstRows[1] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_1_5);
            layoutBurstRows[2] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_1_10);
            layoutBurstRows[3] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_1_15);
            layoutBurstRows[4] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_3_9);
            layoutBurstRows[5] = (LinearLayout) v
                    .findViewById(R.id.layoutRowBurst_3_18);

            ivSelectedMarks[0] = (ImageView) v
                    .findViewById(R.id.ivBurst13Selected);
            ivSelectedMarks[1] = (ImageView) v
                    .findViewById(R.id.ivBurst15Selected);
            ivSelectedMarks[2] = (ImageView) v
                    .findViewById(R.id.ivBurst110Selected);
            ivSelectedMarks[3] = (ImageView) v
                    .findViewById(R.id.ivBurst115Selected);
            ivSelectedMarks[4] = (ImageView) v
                    .findViewById(R.id.ivBurst39Selected);
            ivSelectedMarks[5] = (ImageView) v
                    .findViewById(R.id.ivBurst318Selected);

            setOutsideTouchable(true);
            setTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));

            // Pairs that match no row keep index 0. For example, burstTime 2 with burstCount 4
            // marks the first row, 1 and 3.
            int index = 0;
            if (burstTime == 1 && burstCount == 3) {
                index = 0;
            } else if (burstTime == 1 && burstCount == 5) {
                index = 1;
            } else if (burstTime == 1 && burstCount == 10) {
                index = 2;
            } else if (burstTime == 1 && burstCount == 15) {
                index = 3;
            } else if (burstTime == 3 && burstCount == 9) {
                index = 4;
            } else if (burstTime == 3 && burstCount == 18) {
                index = 5;
            }
            ivSelectedMarks[index].setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newBurstTime;
                    int newBurstCount;
                    switch (v.getId()) {
                        case R.id.layoutRowBurst_1_3:
                            newBurstTime = 1;
                            newBurstCount = 3;
                            break;
                        case R.id.layoutRowBurst_1_5:
                            newBurstTime = 1;
                            newBurstCount = 5;
                            break;
                        case R.id.layoutRowBurst_1_10:
                            newBurstTime = 1;
                            newBurstCount = 10;
                            break;
                        case R.id.layoutRowBurst_1_15:
                            newBurstTime = 1;
                            newBurstCount = 15;
                            break;
                        case R.id.layoutRowBurst_3_9:
                            newBurstTime = 3;
                            newBurstCount = 9;
                            break;
                        case R.id.layoutRowBurst_3_18:
                            newBurstTime = 3;
                            newBurstCount = 18;
                            break;
                        default:
                            newBurstTime = G.dv.prefer.burstTime;
                            newBurstCount = G.dv.prefer.burstCount;
                            break;
                    }
                    // Unlike the time menus, this check does not look at the mode. Both values
                    // must equal the stored ones for the menu to close without sending.
                    if (newBurstTime == G.dv.prefer.burstTime
                            && newBurstCount == G.dv.prefer.burstCount) {
                        // 本地记录时间没变化,不需要发送
                        dismiss();
                        return;
                    }

                    final int burstTime = newBurstTime;
                    final int burstCount = newBurstCount;

                    // setBurstInfo runs off the UI thread. Both preference values are stored only
                    // when it returns 0, and the result travels back as arg1 of
                    // MSG_SETTING_CHANGED.
                    new Thread() {
                        @Override
                        public void run() {
                            int result = G.dv.setBurstInfo(burstTime,
                                    burstCount);
                            if (result == 0) {
                                G.dv.prefer.burstTime = burstTime;
                                G.dv.prefer.burstCount = burstCount;
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SETTING_CHANGED;
                            msg.arg1 = result;
                            handler.sendMessage(msg);
                        }
                    }.start();

                    dismiss();
                }
            };

            // Listeners go on all six rows, but the last two rows are then hidden, so only the
            // pairs with burstTime 1 can be chosen. A stored 3/9 or 3/18 pair still sets its mark,
            // though its row is not shown.
            for (int i = 0; i < 6; ++i)
                layoutBurstRows[i].setOnClickListener(listener);

            // hide 3_9, 3_18
            layoutBurstRows[4].setVisibility(View.GONE);
            layoutBurstRows[5].setVisibility(View.GONE);
        }
    }

    /**
     * Four-value variant of PopupWindowTime, offering 1, 3, 5 and 10, with the same dispatch by
     * mode 11 or mode 1 and the same no-change shortcut.
     */
    class PopupWindowPhotoTime extends PopupWindow {
        // 记录4个选项时间行对象
        private LinearLayout[] layoutTimeRows;

        // 记录4个选项对勾图标
        private ImageView[] ivSelectedMarks;

        private TreeMap<String, Integer> map;

        public PopupWindowPhotoTime(Context context, int time) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.menu_photo_time, null),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            View v = getContentView();

            layoutTimeRows = new LinearLayout[4];
            ivSelectedMarks = new ImageView[4];
            // Keys are decimal strings, so a time of 5 becomes "5" and then index 2, which makes
            // ivSelectedMarks[2] visible.
            map = new TreeMap<String, Integer>();
            map.put("1", 0);
            map.put("3", 1);
            map.put("5", 2);
            map.put("10", 3);

            layoutTimeRows[0] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_1);
            layoutTimeRows[1] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_3);
            layoutTimeRows[2] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_5);
            layoutTimeRows[3] = (LinearLayout) v
                    .findViewById(R.id.layoutRowTime_10);

            ivSelectedMarks[0] = (ImageView) v
                    .findViewById(R.id.ivTime1Selected);
            ivSelectedMarks[1] = (ImageView) v
                    .findViewById(R.id.ivTime3Selected);
            ivSelectedMarks[2] = (ImageView) v
                    .findViewById(R.id.ivTime5Selected);
            ivSelectedMarks[3] = (ImageView) v
                    .findViewById(R.id.ivTime10Selected);

            setOutsideTouchable(true);
            setTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));

            int index = Integer.valueOf(this.map.get(Integer.toString(time)));
            ivSelectedMarks[index].setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newTime;
                    switch (v.getId()) {
                        case R.id.layoutRowTime_1:
                            newTime = 1;
                            break;
                        case R.id.layoutRowTime_3:
                            newTime = 3;
                            break;
                        case R.id.layoutRowTime_5:
                            newTime = 5;
                            break;
                        case R.id.layoutRowTime_10:
                            newTime = 10;
                            break;
                        default:
                            if (G.dv.mode == 1) {
                                newTime = G.dv.prefer.timerCountDown;
                            } else {
                                newTime = G.dv.prefer.timelapseInterval;
                            }
                            break;
                    }
                    int mode = G.dv.mode;
                    if ((mode == 11
                            && newTime == G.dv.prefer.timelapseInterval)
                            || ((mode == 1)
                            && newTime == G.dv.prefer.timerCountDown)) {
                        // 本地记录时间没变化,不需要发送
                        dismiss();
                        return;
                    }

                    // The chosen value is copied into a final local so the worker thread can read
                    // it. The mode is read again on that thread, as in PopupWindowTime.
                    final int time = newTime;
                    new Thread() {
                        @Override
                        public void run() {
                            int result = -1;
                            if (G.dv.mode == 11) {
                                result = G.dv.setTimelapseInfo(time);
                                if (result == 0) {
                                    G.dv.prefer.timelapseInterval = time;
                                }
                            } else if (G.dv.mode == 1) {
                                result = G.dv.setTimerInfo(time);
                                if (result == 0) {
                                    G.dv.prefer.timerCountDown = time;
                                }
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SETTING_CHANGED;
                            msg.arg1 = result;
                            handler.sendMessage(msg);
                        }
                    }.start();

                    dismiss();
                }
            };

            for (int i = 0; i < 4; ++i)
                layoutTimeRows[i].setOnClickListener(listener);
        }
    }

    /**
     * Opens the settings popup that matches G.dv.mode: 10 gives the burst menu, 11 the five-value
     * time menu, 1 the four-value photo time menu and 22 the record timelapse menu. Any other mode
     * returns without opening a popup.
     */
    class CaptureSettingListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Pauses the full-screen countdown while the menu is open; the dismiss listener set
            // below starts it again.
            handler.removeCallbacks(fullScreenTask);
            hidePopwinMenu();

            switch (G.dv.mode) {
                case 10:
                    mWindow = new PopupWindowBurst(MainActivity.this,
                            G.dv.prefer.burstTime,
                            G.dv.prefer.burstCount);
                    break;

                case 11:
                    mWindow = new PopupWindowTime(MainActivity.this,
                            G.dv.prefer.timelapseInterval);
                    break;

                case 1:
                    mWindow = new PopupWindowPhotoTime(MainActivity.this,
                            G.dv.prefer.timerCountDown);
                    break;
                case 22:
                    mWindow = new PopupWindowRecordTimelapse(MainActivity.this,
                            G.dv.prefer.recordTimelapse);
                    break;
                default:
                    return;
            }

            // When the popup closes, whether by a choice or by an outside tap, the full-screen
            // countdown restarts.
            mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Log.d(TAG, "PopupWindow onDismiss()");
                    resetFullScreenTask();
                }
            });

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            // In landscape the popup is placed at the bottom left by absolute offset: x is the
            // anchor's x plus its width plus the screen width, for example 100 + 80 + 1920 = 2100,
            // and y is 32 px. In portrait it drops down directly under the anchor.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mWindow.showAtLocation(layoutSetCapture, Gravity.BOTTOM
                        | Gravity.LEFT, (int) layoutSetCapture.getX()
                        + layoutSetCapture.getWidth() + screenWidth, 32);
            } else {
                // 相对capture设置按钮，下方显示下拉菜单
                mWindow.showAsDropDown(layoutSetCapture, 0, 0);
            }
        }
    }

    /**
     * Runs after the mode menu closes. It redraws every bar for a mode that may have changed and
     * restarts the full-screen countdown.
     */
    class ModeWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            Log.d(TAG, "Mode Window onDismiss()");
            updateUIByModeAndWorkState();
            updateInfoBar();
            resetFullScreenTask();
        }
    }

    /**
     * Passes button touches to the activity's onTouchEvent so that pressing a control also shows
     * the overlay. Returning false still lets the button handle its own click.
     */
    class setTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            onTouchEvent(event);
            return false;
        }

    }

    /**
     * 处理命令执行结果, 更新界面和按钮状态
     *
     * @see #pressCommandButton()
     */
    private void processMsgCommand(Message msg) {
        // msg.obj holds the result of executeCommand and arg1 the command number, both set by
        // executeCommandAndSendResult.
        Common.Result result = (Common.Result) msg.obj;

        // A returnCode of -1 shows a toast chosen from errorCode, redraws the UI and re-enables
        // the buttons at once, leaving the local state unchanged.
        if (result.returnCode == -1) {
            // 失败提示错误，更新操作后UI状态以及按钮状态
            ToastManager.displayToast(this, commandError2String(result.errorCode));
            updateUIByModeAndWorkState();
            setCmdMsgEnable(true);
            return;
        } else {
            // Sounds play only when soundPrompt is on. Commands 2 and 3 play the shutter sound; 0,
            // 1 and 10 to 19 play the record sound; every other command is silent.
            if (G.dv.prefer.soundPrompt) {
                switch (msg.arg1) {
                    case 2:
                    case 3:
                        // 拍照成功, 发出快门声
                        Utility.playSound(this, R.raw.sound_camera_click);
                        break;
                    case 0:
                    case 1:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // 开始或者停止录像, 发出声音
                        Utility.playSound(this, R.raw.sound_video_record);
                        break;
                }
            }
        }

        // Start commands 0, 10, 12, 16 and 18 set state 0, or 4 for command 12, and start the
        // timer from 0. Stop commands 1, 11, 13, 17 and 19 stop the timer, set state 3 and show
        // the Saved prompt. For both groups the buttons come back only after one second.
        switch (msg.arg1) {
            case 0:
            case 10:
            case 12:
            case 16:
            case 18:
                G.dv.workState = 0;
                if (12 == msg.arg1) {
                    G.dv.workState = 4;
                }
                // startSecondTimer does nothing while a timer is running, so an existing count is
                // kept rather than restarted at 0.
                startSecondTimer(0);
                // 防止频繁连续发送相同命令
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTONS, 1 * 1000);
                break;
            case 1:
            case 11:
            case 13:
            case 17:
            case 19:
                stopSecondTimer();
                G.dv.workState = 3;
                promptSaved();
                // 防止频繁连续发送相同命令
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTONS, 1 * 1000);
                break;
            case 2:
                promptSaved();
                setCmdMsgEnable(true);
                break;
            case 3:
                // Command 3 leaves the state unchanged; the buttons are re-enabled after 1.5 s.
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTONS, 1500);
                break;
            case 4:
                G.dv.workState = 1;
                startSecondTimer(0);
                setCmdMsgEnable(true);
                break;
            case 5:
                // time is the number of seconds the timer has counted. With timelapseInterval 5, a
                // time of 12 gives 12 / 5 = 2, so Saved is shown; a time of 4 gives 0 and no
                // prompt.
                int time = 0;
                if (secondTimer != null) {
                    time = secondTimer.time;
                }
                if ((time / G.dv.prefer.timelapseInterval) > 0) {
                    // at least one photo has been saved
                    promptSaved();
                }
                stopSecondTimer();
                G.dv.workState = 3;
                setCmdMsgEnable(true);
                break;
            case 6:
                G.dv.workState = 2;
                // The countdown starts from timerCountDown, and SecondTimer.onTick counts it down
                // in state 2.
                int countTime = G.dv.prefer.timerCountDown;
                Log.d(TAG, "dv.prefer.timerCountDown" + G.dv.prefer.timerCountDown);
                startSecondTimer(countTime);
                setCmdMsgEnable(true);
                break;
            case 7:
                stopSecondTimer();
                G.dv.workState = 3;
                setCmdMsgEnable(true);
                break;
            // Command 14 sets state 5 and counts up from 0. Command 15 stops the timer, sets state
            // 3 and shows Saved, with the same one-second delay on the buttons.
            case 14:
                G.dv.workState = 5;
                startSecondTimer(0);
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTONS, 1 * 1000);
                break;
            case 15:
                stopSecondTimer();
                G.dv.workState = 3;
                promptSaved();
                handler.sendEmptyMessageDelayed(MSG_ENABLE_BUTTONS, 1 * 1000);
                break;
            // Unlisted commands, including -1 from pressCommandButton, change no state and only
            // re-enable the buttons.
            default:
                setCmdMsgEnable(true);
                break;
        }

        // Runs for every successful result, after the state above has been set, so the icons and
        // overlays match it.
        updateUIByModeAndWorkState();
    }

    /**
     * Shows the Saved prompt for 1.5 s. Because the pending hide is removed first, calling this
     * again restarts the 1.5 s rather than letting the earlier hide cut the new prompt short.
     */
    private void promptSaved() {
        // hide MSG_HIDE_SAVED first
        handler.removeMessages(MSG_HIDE_SAVED);
        tvPrompt.setText(R.string.saved);
        tvPrompt.setVisibility(View.VISIBLE);
        ivSavedSign.setVisibility(View.VISIBLE);
        grayArea.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SAVED, 1500);
    }

    /**
     * In portrait the surface is as wide as the screen and 208 dp high, or follows the video's
     * aspect ratio once the player reports a size. In landscape it fills its parent.
     */
    private void resizeSurfaceView(Configuration newConfig) {
        Configuration conf = newConfig;
        if (conf == null) { // try get current
            conf = getResources().getConfiguration();
        }

        // calculate surface height and width
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        if (conf.orientation != Configuration.ORIENTATION_LANDSCAPE) {

            final int surfaceViewHeightInDIP = 208;

            if (mPortraitDM == null) {
                mPortraitDM = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(mPortraitDM);
            }

            int screenWidth = mPortraitDM.widthPixels;
            int screenHeight = mPortraitDM.heightPixels;
            lp.width = screenWidth;
            // Default height before a video size is known: a density of 3.0 gives 3.0 × 208 = 624
            // px.
            lp.height = (int) (mPortraitDM.density * surfaceViewHeightInDIP);
            // 视频大小与Player连接时自动获取
            if (player != null) {
                int videoHeight = player.getVideoHeight();
                int videoWidth = player.getVideoWidth();
                if (videoWidth > 0 && videoHeight > 0) {
                    // Keeps the video's aspect ratio. A screen width of 1080 and a 1920×1080 video
                    // give 1080 × 1080 / 1920 = 607.5, truncated to 607 px. Multiplying in float
                    // first keeps the fraction until the final cast.
                    lp.height = (int) ((float) screenWidth * videoHeight / videoWidth);
                    Log.d(TAG, String.format(
                            "Screen:[%d,%d], Video:[%d,%d], Set Surface:[%d,%d]",
                            screenWidth, screenHeight, videoWidth, videoHeight,
                            screenWidth, (int) lp.height));
                }
            }
        } else {
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        }

        surface.setLayoutParams(lp);
    }

    private void initAndStartPlayer() {
        // workState 5: 延时录像中不播放
        if (!bSurfaceOK || G.dv.workState == 5) {
            Log.d(TAG, "initAndStartPlayer return. !bSurfaceOK || dv.workState == WORK_STATE_VIDEO_TIMELAPSE");
            return;
        }
        // The start runs on its own thread because prepare and start block. This method returns at
        // once when there is no surface or the state is 5.
        initPlayerThread = new Thread("initPlayerThread") {
            @Override
            public void run() {
                Log.d(TAG, "initAndStartPlayer Thread BEGIN: " + Thread.currentThread().getId());
                // The checks are repeated under the lock, because the surface may have gone or
                // another start thread may have started the player while this thread waited.
                synchronized (lock) {
                    // avoid duplicate start
                    if (!bSurfaceOK || (player != null && player.isPlaying())) {
                        Log.d(TAG, "!bSurfaceOK or player.isPlaying, skip restart");
                        return;
                    }

                    try {
                        // An existing player is reset and reused; otherwise a new one is created.
                        // A fresh listener, source and display are set each time.
                        if (player != null) {
                            Log.d(TAG, "Reset Player");
                            player.reset();
                        } else {
                            Log.d(TAG, "Create Player");
                            player = new BrasaLixPlayer();
                        }

                        player.setBrasaLixPlayerListener(new AhPlayerListener());
                        String url = G.dv.getVideoRtspURL();
                        player.setDataSource(url);
                        player.setDisplay(holder);

                        // here we start the player synchronously
                        player.prepare();
                        player.start();
                        // Once playback has started, any reconnect request queued in the meantime
                        // is dropped.
                        handler.removeMessages(MSG_PLAYER_CONNECT);
                        Log.d(TAG, "Player Started");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Start Player Exception");
                    } finally {
                        // must post on UI thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null && player.isPlaying()) {
                                    //make player hold ratio
                                    resizeSurfaceView(null);
                                } else {
                                    Log.d(TAG, "start player failed, reconnect later");
                                    if (!G.dv.isSleeping && G.dv.workState != 5) {
                                        handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
                                    }
                                }
                            }
                        });
                    }
                    Log.d(TAG, "initAndStartPlayer Thread END, tid: " + Thread.currentThread().getId());
                }// lock end
            }// run end
        };// Thread define end
        initPlayerThread.start();
    }

    /**
     * Releases the player under lock, so it waits for any start in progress to finish. It also
     * removes queued reconnects, so an old request does not immediately build a new player.
     */
    private void destroyPlayer() {
        synchronized (lock) {
            if (player != null) {
                Log.d(TAG, "Destroy Player ---");
                player.release();
                player = null;
                Log.d(TAG, "Destroy Player FINISH");
                handler.removeMessages(MSG_PLAYER_CONNECT);
            }
        }
    }

    /**
     * Sends sleep on the background looper, then tears everything down locally: the player is
     * released, onStop and onPause are called directly to stop the timers and receivers, both
     * services are stopped, and updateSettingBar shows the cover.
     */
    private void doSleep() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                G.dv.sleep();
            }
        });
        // Set before the player is destroyed, so the start thread's retry check and onError both
        // see it and do not queue a reconnect.
        G.dv.isSleeping = true;
        destroyPlayer();
        onStop();
        onPause();
        stopService(new Intent(this, MessageService.class));
        stopService(new Intent(this, KeepAliveService.class));
        updateSettingBar();
        ToastManager.displayToast(this, R.string.camera_off);
    }

    /**
     * Calls wakeup on a new thread, then starts the check loop with an attempt count of 1 after
     * three seconds. A check loop left from an earlier attempt is removed first.
     */
    private void tryWakeup() {
        handler.removeMessages(MSG_CHECK_WAKEUP);
        new Thread() {
            @Override
            public void run() {
                G.dv.wakeup();
                Log.d(TAG, "Wake up Start");
                Message msg = handler.obtainMessage();
                msg.what = MSG_CHECK_WAKEUP;
                msg.arg1 = 1;
                handler.sendMessageDelayed(msg, 3000);
            };
        }.start();
        ToastManager.displayToast(this, R.string.camera_on);

    }

    /**
     * Polls every 500 ms, using arg1 as the attempt count. From 1 to 19 another check is queued
     * and getLedState is tried on a new thread; at 20 a failure is reported. In the worst case
     * that happens 3 s + 19 × 0.5 s = 12.5 s after tryWakeup.
     */
    private void processMsgCheckWakeup(Message msg) {
        int i = msg.arg1;
        if (i < 20) {
            Message msg2 = handler.obtainMessage();
            msg2.what = MSG_CHECK_WAKEUP;
            // The next check is queued before the probe starts, so a slow getLedState does not
            // hold up the loop. A probe that succeeds removes the queued check and reports
            // success.
            msg2.arg1 = ++i;
            handler.sendMessageDelayed(msg2, 500);
            Thread t = new Thread() {
                @Override
                public void run() {
                    if (G.dv.getLedState() != null) {
                        handler.sendEmptyMessage(MSG_WAKEUP_SUCCESS);
                        handler.removeMessages(MSG_CHECK_WAKEUP);
                    }
                };
            };
            t.start();
        } else {
            handler.sendEmptyMessage(MSG_WAKEUP_FAILED);
        }
    }

    /**
     * The isSleeping test makes a repeated success message do nothing. Otherwise it reverses
     * doSleep: it asks for a player connect, restarts both services, calls onStart and onResume
     * directly to restore the timers and receivers, and hides the cover.
     */
    private synchronized void onWakeupSuccess() {
        if (!G.dv.isSleeping) {
            return;
        }

        // Must be cleared before onStart and onResume are called, because both skip their setup
        // while it is true.
        G.dv.isSleeping = false;
        handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
        startService(new Intent(this, MessageService.class));
        startService(new Intent(this, KeepAliveService.class));
        onStart();
        onResume();
        coverOnPowerOff.setVisibility(View.GONE);
    }

    /**
     * Turns player callbacks into delayed MSG_PLAYER_CONNECT messages. MsgHandler drops any
     * duplicates before it starts, and initAndStartPlayer does nothing if the player is already
     * playing.
     */
    class AhPlayerListener implements BrasaLixPlayer.BrasaLixPlayerStateListener {
        @Override
        public void onError(BrasaLixPlayer player, String message, int errorCode) {
            Log.e(TAG, "player onError " + message);
            // Retries after 500 ms only when the state is not 5, the surface exists and the screen
            // is not asleep.
            if (G.dv.workState != 5 && bSurfaceOK && !G.dv.isSleeping) {
                handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 500);
            }
        }

        @Override
        public void onASRChange(BrasaLixPlayer player) {
        }

        @Override
        public void onBufferingUpdate(BrasaLixPlayer player, int percent) {
        }

        @Override
        public void onFinish(BrasaLixPlayer player) {
            // 播放结束后重新连接
            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);
        }

        @Override
        public void onStateChange(BrasaLixPlayer player,
                                  BrasaLixPlayer.BrasaLixPlayerState newState) {
            // Any state change that leaves the player not playing queues a reconnect after 250 ms.
            if (!player.isPlaying()) {
                // 未在播放时重新连接
                handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 250);
            }
        }
    }

    class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            // bSurfaceOK is set before the message is sent, so initAndStartPlayer passes its first
            // check.
            bSurfaceOK = true;
            if (!(player != null && player.isPlaying())) {
                handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Cleared first, so a start thread waiting on lock sees it and skips. destroyPlayer
            // then blocks until any running start ends and releases the player before the surface
            // goes away.
            bSurfaceOK = false;
            destroyPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d(TAG, String.format("surfaceChanged:%d,%d", w, h));
        }

    }

    /**
     * A running timer keeps its count; a new one starts from time only after stopSecondTimer has
     * cleared the field.
     */
    private void startSecondTimer(int time) {
        if (secondTimer != null)
            return;

        secondTimer = new SecondTimer(time);
        secondTimer.start();
    }

    private void stopSecondTimer() {
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
    }

    /**
     * Turns the current mode and state into a command. Modes 0 and 10 always send 2 and 3. The
     * other modes send a stop command when the state shows activity and a start command otherwise;
     * for example, mode 21 sends 13 in state 4 and 12 in state 3. A mode that is not listed sends
     * -1.
     */
    private void pressCommandButton() {
        int newState = -1;
        switch (G.dv.mode) {
            case 0:
                newState = 2;
                break;
            case 10:
                newState = 3;
                break;
            case 1:
                if (G.dv.workState == 2) {
                    newState = 7;
                } else {
                    newState = 6;
                }
                break;
            case 11:
                if (G.dv.workState == 1) {
                    newState = 5;
                } else {
                    newState = 4;
                }
                break;
            case 20:
                // Only when deviceAttr.type is "34220" does mode 20 use commands 0 and 1; for any
                // other type it uses 10 and 11.
                if (G.dv.deviceAttr.type.equals("34220")) {
                    if (G.dv.workState == 0) {
                        newState = 1;
                    } else {
                        newState = 0;
                    }

                } else if (G.dv.workState == 0) {
                    newState = 11;
                } else {
                    newState = 10;
                }
                break;
            case 21:
                if (G.dv.workState == 4 || G.dv.workState == 0) {
                    newState = 13;
                } else {
                    newState = 12;
                }
                break;
            case 24:
                if (G.dv.workState == 0) {
                    newState = 19;
                } else {
                    newState = 18;
                }
                break;
            case 22:
                if (G.dv.workState == 5 || G.dv.workState == 0) {
                    newState = 15;
                } else {
                    newState = 14;
                }
                break;
            case 23:
                if (G.dv.workState == 0) {
                    newState = 17;
                } else {
                    newState = 16;
                }
                break;
        }
        executeCommandAndSendResult(newState);
    }

    /**
     * Runs the blocking executeCommand on the background looper and returns the result to the UI
     * handler with the command in arg1, where processMsgCommand handles it.
     */
    private void executeCommandAndSendResult(final int cmd) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.Result result = G.dv.executeCommand(cmd);
                Message msg = handler.obtainMessage();
                msg.what = MSG_COMMAND_RESULT;
                msg.arg1 = cmd;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * A CountDownTimer lasting Long.MAX_VALUE ms, so it ticks once a second until it is cancelled
     * and never reaches onFinish in practice. time counts down in state 2 and up in states 0, 1, 4
     * and 5.
     */
    class SecondTimer extends CountDownTimer {
        int time;

        public SecondTimer(int time) {
            super(Long.MAX_VALUE, 1000);
            this.time = time;
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, String.format("SecondTimer  time=%d, workstate=%d", time, G.dv.workState));
            boolean bError = false;
            switch (G.dv.workState) {
                case 2:
                    // 倒计时
                    if (time <= 0) {
                        // Starting from 3, the ticks show 3, 2 and 1. On the fourth tick time is
                        // 0, so state 3, the shutter sound and the Saved prompt happen here; "0"
                        // is written and a stop is requested.
                        bError = true;
                        G.dv.workState = 3;
                        tvCountDownTime.setText("");
                        updateUIByModeAndWorkState();
                        // 发出快门声
                        Utility.playSound(MainActivity.this,
                                R.raw.sound_camera_click);
                        promptSaved();
                    }

                    tvCountDownTime.setText(Integer.toString(time));
                    time--;
                    break;

                case 0:
                case 4:
                case 5:
                    tvRecordTime.setText(Utility.time2String(time));
                    time++;
                    break;

                // Shows elapsed time and the number of photos: a time of 25 with timelapseInterval
                // 5 shows 25 / 5 = 5P.
                case 1:
                    tvRecordTime.setText(String.format("%s/%dP",
                            Utility.time2String(time),
                            time / G.dv.prefer.timelapseInterval));
                    time++;
                    break;

                // Any other state, such as 3 after a stop command, stops the timer on its next
                // tick.
                default:
                    bError = true;
                    break;

            }

            // The stop is sent as MSG_STOP_TIMER, so stopSecondTimer runs after this tick has
            // returned.
            if (bError) {
                handler.sendEmptyMessage(MSG_STOP_TIMER);
            }
        }

        /**
         * Writes the current count into the views without changing it, for use after a rotation
         * has replaced the text views.
         */
        public void refreshUi() {
            switch (G.dv.workState) {
                case 2:
                    tvCountDownTime.setText(Integer.toString(time));
                    break;
                case 0:
                case 4:
                    tvRecordTime.setText(Utility.time2String(time));
                    break;
                case 5:
                    tvRecordTime.setText(Utility.time2String(time));
                    break;
                case 1:
                    tvRecordTime.setText(String.format("%s/%dP",
                            Utility.time2String(time),
                            time / G.dv.prefer.timelapseInterval));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued or delayed messages do not keep a
     * finished activity in memory. Messages that arrive after the activity is collected are
     * dropped.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<MainActivity> activity = null;

        public MsgHandler(MainActivity activity) {
            this.activity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity == null) {
                Log.d(TAG, "MsgHandler: weakReference is NULL, gave up handle message");
                return;
            }

            switch (msg.what) {
                // MSG_SLEEP and MSG_DV_IS_SLEEPING both lead to doSleep.
                case MSG_SLEEP:
                    activity.doSleep();
                    break;
                case MSG_HIDE_SAVED:
                    activity.tvPrompt.setText("");
                    activity.ivSavedSign.setVisibility(View.GONE);
                    activity.grayArea.setVisibility(View.INVISIBLE);
                    break;
                case MSG_STATE_INFO:
                    activity.updateInfoBar();
                    break;
                case MSG_PLAYER_CONNECT:
                    Log.i(TAG, "MSG_PLAYER_CONNECT");
                    // Removing the other queued MSG_PLAYER_CONNECT messages before starting turns
                    // a burst of reconnect requests into a single start.
                    removeMessages(MSG_PLAYER_CONNECT);
                    activity.initAndStartPlayer();
                    break;
                case MSG_SETTING_CHANGED:
                    // 设置改变消息, 0成功,其他失败
                    activity.processMsgSettingChanged(msg);
                    break;
                case MSG_STOP_TIMER:
                    activity.stopSecondTimer();
                    break;
                case MSG_PREFERENCE_LOADED:
                    activity.updateUIByModeAndWorkState();
                    break;
                case MSG_COMMAND_RESULT:
                    activity.processMsgCommand(msg);
                    break;
                case MSG_CONFIGURATION_CHANGED:
                    activity.processMsgConfigurationChanged();
                    break;
                case MSG_CHECK_WAKEUP:
                    activity.processMsgCheckWakeup(msg);
                    break;
                case MSG_WAKEUP_SUCCESS:
                    Log.d(TAG, "Wake up Success");
                    activity.onWakeupSuccess();
                    // Ends the wakeup check loop. onWakeupSuccess has already returned early if
                    // the screen was not asleep.
                    removeMessages(MSG_CHECK_WAKEUP);
                    break;
                case MSG_WAKEUP_FAILED:
                    ToastManager.displayToast(activity, R.string.wakeup_failed);
                    break;
                case MSG_ENABLE_BUTTONS:
                    activity.setCmdMsgEnable(true);
                    break;
                case MSG_DESTROY_PLAYER:
                    activity.destroyPlayer();
                    break;
                case MSG_BLACK_SURFACE:
                    activity.setSurfaceBlack();
                    break;
                case MSG_DV_IS_SLEEPING:
                    activity.doSleep();
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Parses the data extra with SyncMessageManager. Only what 0, whose obj is a SyncStateMessage,
     * is handled; a null result is ignored.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intent contains sync state;
            // parse and process it
            String syncStateMsg = intent.getStringExtra("data");
            Message syncMsg = SyncMessageManager.parseSyncMessage(syncStateMsg);
            if (syncMsg == null) {
                return;    //don't process
            }

            switch (syncMsg.what) {
                case 0:
                    processMsgSyncState((SyncStateMessage) syncMsg.obj);
                    break;
            }
        }
    }

    private void processMsgSyncState(SyncStateMessage syncMsg) {
        int mode = syncMsg.mode; // 工作模式
        int event = syncMsg.event; // 模式事件
        // pasttime is the elapsed time used as the starting count of the local timer in
        // switchWorkState.
        int remaintime = syncMsg.pasttime; // 已过时间
        Log.i(TAG, String.format("SyncMsg: {mode:%d, state(cmd):%d, event:%d, time:%d}",mode, syncMsg.state,event,remaintime));
        // 回放模式不支持实时预览
        if (3 == (mode / 10)) {
            // Modes 30 to 39, where mode / 10 == 3, leave this screen for ConnectActivity with
            // CLEAR_TOP and skip the rest of the processing.
            ToastManager.displayToast(this,
                    R.string.playback_mode_no_live_play);
            Intent intent = new Intent(this, ConnectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        // 摄像机状态转换为本地工作状态
        int state = -1;
        // Remote states map to local ones: 0 becomes 4, 1 becomes 0, 2 becomes 1, 3 becomes 2, 8
        // becomes 5, and anything else becomes 3.
        switch (syncMsg.state) {
            case 0:
                state = 4;
                break;
            case 1:
                state = 0;
                break;
            case 2:
                state = 1;
                break;
            case 3:
                state = 2;
                break;
            case 8:
                state = 5;
                break;
            default:
                state = 3;
                break;
        }

        // In modes 22 and 21 a local state of 0 becomes 5 and 4 respectively; for example, mode 21
        // with remote state 1 ends as local state 4.
        if (22 == mode
                && state == 0) {
            state = 5;
        }

        if (21 == mode
                && state == 0) {
            state = 4;
        }

        // After the switch, state is never below 0, so only a negative pasttime skips hiding the
        // popup and switching the work state.
        if (state >= 0 && remaintime >= 0) {
            // ui close popupwindow
            hidePopwinMenu();
            switchWorkState(mode, state, remaintime);
        }

        // Events 1 to 18, except 16, show a toast taken from Common.aEventStringRes at that
        // event's index.
        if (event > 0 && event < 19
                && event != 16) {
            ToastManager.displayToast(this, Common.aEventStringRes[event]);
        }

        switch (event) {
            // Events 5 and 6 drop the cached SD information, so the command button shows
            // no_sd_card until the next poll fills it in again.
            case 5: // 清除sd卡信息
            case 6:
                G.dv.sdCardInfo = null;
                updateInfoBar();
                break;

            // Events 17 and 18 set both the AC and charging flags, so updateInfoBar switches
            // between the charging animation and the level icon without waiting for the next poll.
            case 17: // 外接电源接入
                if (G.dv.batteryInfo != null) {
                    G.dv.batteryInfo.bAC = true;
                    G.dv.batteryInfo.bCharging = true;
                    updateInfoBar();
                }
                break;
            case 18: // 外接电源断开
                if (G.dv.batteryInfo != null) {
                    G.dv.batteryInfo.bAC = false;
                    G.dv.batteryInfo.bCharging = false;
                    updateInfoBar();
                }
                break;
        }
        return;
    }

    private void switchWorkState(int mode, int state, int pasttime) {
        Log.i(TAG, String.format("switchWorkState,{mode:%d, local_state:%d, time:%d}", mode, state, pasttime));

        // state 5: 延时录像中, 停止预览
        if (state == 5) {
            // State 5 stops the preview. Pending reconnects are dropped, and the player is
            // destroyed and the surface blacked out through messages, so both run after this
            // method returns.
            handler.removeMessages(MSG_PLAYER_CONNECT);
            handler.sendEmptyMessage(MSG_DESTROY_PLAYER);
            handler.sendEmptyMessage(MSG_BLACK_SURFACE);
            tvPrompt.setText(R.string.recording_timelapse);
        } else {
            // Any other state cancels a pending destroy. In mode 22 a reconnect is queued after
            // 300 ms so the preview comes back.
            handler.removeMessages(MSG_DESTROY_PLAYER);
            if (mode == 22 && state != 5) {
                handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 300);
                Log.d(TAG, "handler.sendEmptyMessage(MSG_PLAYER_CONNECT);");
            }
            // The prompt is cleared unless it shows the Saved text, which MSG_HIDE_SAVED will
            // clear on its own.
            if (!getString(R.string.saved).equals(tvPrompt.getText().toString())) {
                tvPrompt.setText("");
            }
        }

        // Each active state starts the timer at pasttime, which is ignored if a timer is already
        // running, and sets a default mode. Any other state stops the timer.
        G.dv.workState = state;
        switch (state) {
            case 0:
                startSecondTimer(pasttime);
                G.dv.mode = 20;
                break;
            case 1:
                startSecondTimer(pasttime);
                G.dv.mode = 11;
                break;
            case 2:
                startSecondTimer(pasttime);
                G.dv.mode = 1;
                break;
            case 4:
                startSecondTimer(pasttime);
                G.dv.mode = 21;
                break;
            case 5:
                startSecondTimer(pasttime);
                G.dv.mode = 22;
                break;
            default:
                stopSecondTimer();
                break;
        }

        // A mode of zero or more from the message replaces the default mode set above.
        if (mode >= 0) {
            G.dv.mode = mode;
        }

        // Stores the sub-mode under its group: mode 21 stores 1 at slaveWorkMode[2], and mode 10
        // stores 0 at slaveWorkMode[1].
        G.dv.slaveWorkMode[G.dv.mode / 10] = G.dv.mode % 10;
        updateUIByModeAndWorkState();
    }

    /**
     * Called again after each rotation, because the controls are then new view objects with no
     * listeners attached.
     */
    private void setButtonListeners() {

        layoutSetCapture.setOnClickListener(new CaptureSettingListener());

        ivBrowseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,
                        PriviewImageActvity.class);
                intent.putExtra("filebrowserType",
                        HiDefine.FILEBROESER_TYPE_DV);
                startActivity(intent);
            }
        });

        layoutSetMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(fullScreenTask);
                hidePopwinMenu();
                // The mode menu is shown to the left of its anchor in landscape and above it in
                // portrait. The dismiss listener redraws the UI for whatever mode results.
                mWindow = new PopupWindowWorkMode(MainActivity.this, G.dv.mode);
                mWindow.setOnDismissListener(new ModeWindowDismissListener());

                // 判断当前是横屏还是竖屏, 根据不同情况显示下拉菜单
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 相对mode_set按钮，左方显示下拉菜单
                    mWindow.showAtLocation(layoutSetMode, Gravity.TOP | Gravity.RIGHT, (int) layoutSetMode.getX() + layoutSetMode.getWidth(), 32);
                } else {
                    // 相对mode_set按钮，上方显示下拉菜单
                    mWindow.showAtLocation(layoutSetMode, Gravity.BOTTOM | Gravity.RIGHT, 32, (int) layoutSetMode.getY() + layoutSetMode.getHeight());
                }
            }
        });

        ivCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                black.setVisibility(View.GONE);
                tvBlack.setVisibility(View.GONE);
                // Missing SD information, or sdState 2 or 3, blocks every command. sdState 1
                // blocks a command only in state 3, so a capture already running can still be
                // stopped.
                if (G.dv.sdCardInfo == null
                        || 2 == G.dv.sdCardInfo.sdState
                        || 3 == G.dv.sdCardInfo.sdState) {
                    ToastManager.displayToast(MainActivity.this, R.string.no_sd_card);
                    return;
                } else if (1 == G.dv.sdCardInfo.sdState && 3 == G.dv.workState) {
                    ToastManager.displayToast(MainActivity.this, R.string.sd_full);
                    return;
                }

                // The buttons stay disabled until processMsgCommand re-enables them, at once or
                // after a delay, so a second tap cannot send the same command twice.
                setCmdMsgEnable(false);
                pressCommandButton();
            }
        });

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,
                        PreferActivity.class));
            }
        });

        // 触摸按钮时同时处理界面触摸事件

        layoutSetMode.setOnTouchListener(new setTouchListener());
        ivCommand.setOnTouchListener(new setTouchListener());
        ivBrowseFile.setOnTouchListener(new setTouchListener());
        layoutSetCapture.setOnTouchListener(new setTouchListener());
        ivSettings.setOnTouchListener(new setTouchListener());

        // 屏蔽coverOnPowerOff所在View下的其他控件触摸事件
        coverOnPowerOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 关闭按钮
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    /*
     * 获得dv设备状态信息
     *
     * this is not ui method, use handler send msg, in handler update ui.
     */
    class UpdateStateTask extends TimerTask {

        /**
         * Runs on the Timer thread every five seconds. When getLedState returns null it returns
         * early, so nothing else is polled and no redraw is sent.
         */
        @Override
        public void run() {
            // 判断dv设备是否正常
            if (G.dv.getLedState() == null) {
                return;
            }

            // SD and battery information are refreshed on every poll. Device attributes are read
            // on each poll until a getDeviceAttr call returns 0.
            G.dv.getSdCardInfo();
            G.dv.getBatteryInfo();

            if (!deviceAttrLoaded) {
                int result = G.dv.getDeviceAttr(G.dv.deviceAttr);
                if (result == 0) {
                    deviceAttrLoaded = true;
                }
            }

            // Preferences are loaded once per onStart. The flag is set whatever the outcome, so
            // the next poll does not load them again.
            if (!remotePreferLoaded) {
                G.dv.loadRemotePreferences();
                remotePreferLoaded = true;
            }
            // The info bar is redrawn on the UI thread from the values just fetched.
            handler.sendEmptyMessage(MSG_STATE_INFO);
        }
    }

    /*
     * 设置改变消息, 0成功,其他失败
     */
    private void processMsgSettingChanged(Message msg) {
        // On success the setting bar shows the preference value that the worker thread has already
        // stored.
        if (msg.arg1 == 0) // update
        {
            updateSettingBar();
        } else {
            ToastManager.displayToast(this, R.string.operation_failed);
        }
    }

    // 重置全屏计时
    private void resetFullScreenTask() {
        // Removing the task before posting it keeps a single pending task, so the full-screen
        // countdown starts again from five seconds.
        Log.d(TAG, "reset FullScreenTask");
        handler.removeCallbacks(fullScreenTask);
        handler.postDelayed(fullScreenTask, 5 * 1000);
        layoutCommandBar.setVisibility(View.VISIBLE);
    }

    /**
     * Maps executeCommand error codes to message resources. Any code without a case gives
     * operation_failed.
     */
    private String commandError2String(int errorcode) {
        int errorString = 0;

        switch (errorcode) {
            case -1560182784:
                errorString = R.string.error_no_sd;
                break;
            case -1560182783:
                errorString = R.string.error_sd_full;
                break;
            case -1560182782:
                errorString = R.string.error_sd_error;
                break;
            case -1560182781:
                errorString = R.string.error_record_no_space;
                break;
            case -1560182780:
                errorString = R.string.error_loop_no_space;
                break;
            case -1560182779:
                errorString = R.string.error_snapshot_no_space;
                break;
            case -1560182778:
                errorString = R.string.error_get_channel_state_fail;
                break;
            case -1560182777:
                errorString = R.string.error_channel_busy;
                break;
            case -1560182776:
                errorString = R.string.error_start_channel_fail;
                break;
            case -1560182775:
                errorString = R.string.error_stop_channel_fail;
                break;
            case -1560182774:
                errorString = R.string.error_snapshot_param_error;
                break;
            case -1610579967:
                errorString = R.string.error_record_no_space;
                break;
            default:
                errorString = R.string.operation_failed;
                break;
        }
        return getString(errorString);
    }

    /**
     * Only clears isShowOverlay; updateSettingBar reads the flag when the screen is next redrawn.
     */
    class FullScreenTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "Set FullScreen");
            isShowOverlay = false;
        }
    }

    // 根据当前摄像机工作模式状态更新部分界面显示
    private void updateUIByModeAndWorkState() {
        // Each part reads G.dv.mode and G.dv.workState directly, so callers set those values
        // before calling this.
        updateInfoBar();
        updateCommandBar();
        updateSettingBar();
        updateVideoArea();
    }

    private void updateInfoBar() {
        // 1. tvResolution
        String resolution = "";
        String videoResolution = G.dv.prefer.videoResolution;

        // The resolution stays blank until preferences are loaded. With supportWorkMode it comes
        // from modeConfig for each mode. Otherwise it joins videoResolution with fieldOfView in
        // modes 0, 1, 10 and 11, or with frameRate in modes 20, 21 and 22, so a frame rate of "30"
        // gives "<resolution>/30".
        if (remotePreferLoaded) {
            if (G.dv.supportWorkMode()) {
                switch (G.dv.mode) {
                    case 0:
                        resolution = G.dv.modeConfig.photoSingleResolution;
                        break;
                    case 1:
                        resolution = G.dv.modeConfig.photoTimerResolution;
                        break;
                    case 11:
                        resolution = G.dv.modeConfig.multiTimelapseResolution;
                        break;
                    case 10:
                        resolution = G.dv.modeConfig.multiBurstResolution;
                        break;
                    case 20:
                        resolution = G.dv.modeConfig.videoNormalResolution;
                        break;
                    case 21:
                        resolution = G.dv.modeConfig.videoLoopResolution;
                        break;
                    case 22:
                        resolution = G.dv.modeConfig.videoTimelapseResolution;
                        break;
                    case 2:
                        resolution = G.dv.modeConfig.photoRawResolution;
                        break;
                    case 23:
                        resolution = G.dv.modeConfig.videoPhotoVideoResolution;
                        break;
                    case 24:
                        resolution = G.dv.modeConfig.videoSlowResolution;
                        break;
                    case 12:
                        resolution = G.dv.modeConfig.multiContinuousResolution;
                        break;

                }

                tvResolution.setText(resolution);
            } else {
                switch (G.dv.mode) {
                    case 0:
                    case 1:
                    case 10:
                    case 11:
                        tvResolution.setText(String.format("%s/%s°", videoResolution, G.dv.prefer.fieldOfView));
                        break;
                    case 20:
                    case 21:
                    case 22:
                        tvResolution.setText(String.format("%s/%s", videoResolution, G.dv.prefer.frameRate));
                        break;
                }
            }
        } else {
            tvResolution.setText("");
        }

        // 2. battery capacity
        if (G.dv.batteryInfo == null) {
            ivBatteryCapacity.setImageBitmap(null);
        } else {
            // Charging takes priority over AC and shows the charging animation. AC alone shows a
            // fixed full icon, and otherwise the level drawable is set to capactiy.
            if (G.dv.batteryInfo.bCharging) {
                ivBatteryCapacity.setImageResource(R.drawable.animation_charging);
                ((AnimationDrawable) ivBatteryCapacity.getDrawable()).start();
            } else if (G.dv.batteryInfo.bAC) {
                ivBatteryCapacity.setImageResource(R.drawable.top_icon_battery_5);
            } else {
                ivBatteryCapacity.setImageResource(R.drawable.level_battery);
                ivBatteryCapacity.setImageLevel(G.dv.batteryInfo.capactiy);
            }
        }

        // 3. storage space ui
        if (G.dv.sdCardInfo != null
                && (0 == G.dv.sdCardInfo.sdState
                || 1 == G.dv.sdCardInfo.sdState)) {
            if (G.dv.sdCardInfo.total > 0) {
                int space = G.dv.sdCardInfo.used;
            }
        }
    }

    /**
     * Settings and capture options are available only in state 3. The capture box is shown or
     * hidden by mode, and the cover is visible only when supportWakeSleep is true and the screen
     * is asleep.
     */
    @SuppressLint("StringFormatMatches")
    private void updateSettingBar() {
        // show set_capture, set_preview only in idle status
        if (G.dv.workState == 3) {
            ivSettings.setVisibility(View.VISIBLE);
            layoutSetCapture.setEnabled(true);
        } else {
            ivSettings.setVisibility(View.INVISIBLE);
            layoutSetCapture.setEnabled(false);
        }

        // wake up and sleep
        if (G.dv.supportWakeSleep()) {
            if (G.dv.isSleeping) {
                coverOnPowerOff.setVisibility(View.VISIBLE);
            } else {
                if (isShowOverlay && G.dv.workState == 3) {
                    coverOnPowerOff.setVisibility(View.INVISIBLE);
                } else {
                    coverOnPowerOff.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            coverOnPowerOff.setVisibility(View.INVISIBLE);
        }

        switch (G.dv.mode) {
            case 11:
                // 设置定时拍照时间
                layoutSetCapture.setVisibility(View.VISIBLE);
                ivCaptureType.setImageLevel(11);
                tvCaptureInfo.setText(getString(
                        R.string.format_timelpase,
                        G.dv.prefer.timelapseInterval));
                break;
            case 10:
                layoutSetCapture.setVisibility(View.VISIBLE);
                ivCaptureType.setImageLevel(10);
                tvCaptureInfo.setText(getString(
                        R.string.format_burst_rate,
                        G.dv.prefer.burstTime,
                        G.dv.prefer.burstCount));
                break;
            case 1:
                layoutSetCapture.setVisibility(View.VISIBLE);
                ivCaptureType.setImageLevel(1);
                tvCaptureInfo.setText(getString(R.string.format_timer,
                        G.dv.prefer.timerCountDown));
                break;
            case 0:
            case 20:
            case 21:
            case 23:
            case 24:
                layoutSetCapture.setVisibility(View.GONE);
                break;
            case 22:
                layoutSetCapture.setVisibility(View.VISIBLE);
                ivCaptureType.setImageLevel(22);
                // A recordTimelapse of 0 or less is shown as "0.5"; a value of 10 is shown as
                // "10".
                String timeLapse = G.dv.prefer.recordTimelapse > 0 ? Integer.toString(G.dv.prefer.recordTimelapse) : "0.5";
                tvCaptureInfo.setText(getString(R.string.format_recordtimelapse, timeLapse));
                break;
            default:
                break;
        }
    }

    /**
     * Browsing and mode changes are offered only in state 3. The mode icon's level is the mode
     * number itself.
     */
    private void updateCommandBar() {
        // when capture or recording, can not change mode
        if (G.dv.workState == 3) {
            ivBrowseFile.setVisibility(View.VISIBLE);
            layoutSetMode.setVisibility(View.VISIBLE);
        } else {
            ivBrowseFile.setVisibility(View.INVISIBLE);
            layoutSetMode.setVisibility(View.INVISIBLE);
        }

        // 判断我的工作模式来设置Command按钮的icon
        ivModeMenu.setImageLevel(G.dv.mode);
        switch (G.dv.mode) {
            case 0:
            case 10:
            case 12:
                ivCommand.setImageResource(R.drawable.selector_capture);
                break;
            case 1:
                if (G.dv.workState == 2) {
                    ivCommand.setImageResource(R.drawable.selector_capture_stop);
                } else {
                    ivCommand.setImageResource(R.drawable.selector_capture);
                }
                break;
            case 11:
                if (G.dv.workState == 1) {
                    ivCommand.setImageResource(R.drawable.selector_capture_stop);
                } else {
                    ivCommand.setImageResource(R.drawable.selector_capture);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 24:
                // Record modes show the stop icon in states 0, 4 and 5 and the start icon in any
                // other state.
                if (G.dv.workState != 0 && G.dv.workState != 5
                        && G.dv.workState != 4) {
                    ivCommand.setImageResource(R.drawable.selector_record_start);
                } else {
                    ivCommand.setImageResource(R.drawable.selector_record_stop);
                }
        }

        // 设置模式指示文本
        setCurrentModeText();
    }

    // 设置模式指示文本
    private void setCurrentModeText() {
        // A mode without a case leaves the previous mode text unchanged.
        switch (G.dv.mode) {
            case 0:
                tvCurrentMode.setText(getString(R.string.mode_photo_single));
                break;

            case 1:
                tvCurrentMode.setText(getString(R.string.mode_photo_timer));
                break;

            case 10:
                tvCurrentMode.setText(getString(R.string.mode_photo_burst));
                break;

            case 11:
                tvCurrentMode.setText(getString(R.string.mode_multi_timelapse));
                break;

            case 20:
                tvCurrentMode.setText(getString(R.string.mode_video_normal));
                break;

            case 21:
                tvCurrentMode.setText(getString(R.string.mode_video_loop));
                break;

            case 22:
                tvCurrentMode.setText(getString(R.string.mode_video_timelapse));
                break;

            case 24:
                tvCurrentMode.setText(getString(R.string.mode_video_slow));
                break;
        }
    }

    /**
     * Shows the overlay on the video: the countdown in mode 1 state 2, elapsed time in mode 11
     * state 1, and the record sign and time in record modes during states 0, 4 and 5, with the
     * loop icon added in mode 21.
     */
    private void updateVideoArea() {
        switch (G.dv.mode) {
            case 1:
                // only countdown secondtimer show on preview window
                if (G.dv.workState == 2) {
                    tvCountDownTime.setVisibility(View.VISIBLE);
                    ivCountDownBackground.setVisibility(View.VISIBLE);
                    ivLoopRecording.setVisibility(View.GONE);
                    ivRecordSign.setVisibility(View.INVISIBLE);
                    tvRecordTime.setVisibility(View.INVISIBLE);
                } else {
                    hideAllVideoOSD();
                }
                break;

            case 0:
            case 10:
            case 12:
                hideAllVideoOSD();
                break;

            case 11:
                if (G.dv.workState == 1) {
                    tvCountDownTime.setVisibility(View.INVISIBLE);
                    ivCountDownBackground.setVisibility(View.INVISIBLE);
                    ivRecordSign.setVisibility(View.GONE);
                    ivLoopRecording.setVisibility(View.GONE);
                    tvRecordTime.setVisibility(View.VISIBLE);
                } else {
                    hideAllVideoOSD();
                }
                break;

            case 20:
            case 21:
            case 22:
            case 23:
            case 24:

                // States 0, 4 and 5 are the three that updateCommandBar treats as recording; each
                // shows the record sign and elapsed time.
                if (G.dv.workState == 0
                        || G.dv.workState == 5
                        || G.dv.workState == 4) {
                    tvCountDownTime.setVisibility(View.INVISIBLE);
                    ivCountDownBackground.setVisibility(View.INVISIBLE);
                    ivRecordSign.setVisibility(View.VISIBLE);
                    tvRecordTime.setVisibility(View.VISIBLE);

                    if (G.dv.mode == 21) {
                        ivLoopRecording.setVisibility(View.VISIBLE);
                    }
                } else {
                    hideAllVideoOSD();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Hides every overlay element drawn over the video, including those updateVideoArea would
     * show.
     */
    private void hideAllVideoOSD() {
        ivRecordSign.setVisibility(View.INVISIBLE);
        tvRecordTime.setVisibility(View.INVISIBLE);
        ivLoopRecording.setVisibility(View.GONE);
        ivCountDownBackground.setVisibility(View.INVISIBLE);
        tvCountDownTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Safe to call when no popup exists or one is already dismissed; only a showing popup is
     * dismissed.
     */
    private void hidePopwinMenu() {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    // 寻找不随横竖屏变化的View
    private void findLocalViews() {
        grayArea = findViewById(R.id.grayArea);
        surface = (SurfaceView) findViewById(R.id.surfaceView);
        tvPrompt = (TextView) findViewById(R.id.tvPrompt);
        tvCountDownTime = (TextView) findViewById(R.id.tvCountDownTime);
        ivSavedSign = (ImageView) findViewById(R.id.ivSavedSign);
        ivCountDownBackground = (ImageView) findViewById(R.id.ivCountDownBackground);
        layoutFragLand = (RelativeLayout) findViewById(R.id.layoutFragLand);
        layoutFragPort = (RelativeLayout) findViewById(R.id.layoutFragPort);
        tvBlack = (TextView) findViewById(R.id.tvBlack);
        ivBack = (ImageView) findViewById(R.id.brasalix_iv_back);
        tvCurrentMode = (TextView) findViewById(R.id.brasalix_current_modle);
        black = findViewById(R.id.black);
    }

    // 根据横竖屏显示的不同layout中将其他控件找出来并赋值
    private void findIncludedViews() {
        // Only one fragment is visible at a time, and the view fields always come from that
        // visible fragment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutFragPort.setVisibility(View.GONE);
            layoutFragLand.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragLand);
        } else {
            layoutFragLand.setVisibility(View.GONE);
            layoutFragPort.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragPort);
        }
    }

    /**
     * Every field assigned here must be read from this fragment, because the same ids exist in
     * both fragments.
     */
    private void findViewsFromFrag(RelativeLayout frag) {
        tvResolution = (TextView) frag.findViewById(R.id.tvResolution);
        tvCaptureInfo = (TextView) frag.findViewById(R.id.tvCaptureInfo);
        tvRecordTime = (TextView) frag.findViewById(R.id.tvRecordTime);
        ivLoopRecording = (ImageView) frag.findViewById(R.id.ivLoopRecording);
        ivRecordSign = (ImageView) frag.findViewById(R.id.ivRecordSign);
        ivBatteryCapacity = (ImageView) frag.findViewById(R.id.ivBatteryCapacity);
        ivModeMenu = (ImageView) frag.findViewById(R.id.ivModeMenu);
        ivCaptureType = (ImageView) frag.findViewById(R.id.ivCaptureType);
        ivWifiSignal = (ImageView) frag.findViewById(R.id.ivWifiSignal);
        ivSettings = (ImageView) frag.findViewById(R.id.ivSettings);
        ivBrowseFile = (ImageView) frag.findViewById(R.id.ivBrowseFile);
        ivCommand = (ImageView) frag.findViewById(R.id.ivCommand);
        layoutSetCapture = (RelativeLayout) frag.findViewById(R.id.layoutSetCapture);
        layoutSetMode = (RelativeLayout) frag.findViewById(R.id.layoutSetMode);
        layoutCommandBar = (RelativeLayout) frag.findViewById(R.id.layoutCommandBar);
        coverOnPowerOff = frag.findViewById(R.id.viewCoverOnPowerOff);
    }

    /**
     * Back finishes the activity and still passes the key on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "KeyEvent.KEYCODE_BACK4");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Touch-down shows the overlay, cancels the full-screen task and redraws the bars; touch-up
     * schedules the task again after five seconds. Returning true keeps the rest of the gesture
     * coming to this method.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // 获取点击消息
            case MotionEvent.ACTION_DOWN:
                isShowOverlay = true;
                handler.removeCallbacks(fullScreenTask);
                layoutCommandBar.setVisibility(View.VISIBLE);
                updateSettingBar();
                updateCommandBar();
                updateInfoBar();
                break;
            case MotionEvent.ACTION_UP:
                handler.postDelayed(fullScreenTask, 5 * 1000);
                break;
        }

        return true;
    }

    /**
     * On ACTION_CLOSE_SYSTEM_DIALOGS with the reason "homekey", it finishes the activity and exits
     * the process. Other reasons, or no reason at all, are ignored.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // The reason extra can be absent, so it is checked for null before it is compared.
                if (reason != null) {
                    if (reason.equals("homekey")) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Handles RSSI changes by updating the Wi-Fi icon, and CONNECTED network states by updating
     * G.dv.macAddress.
     */
    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // 根据wifi强度更新状态栏Wifi信号显示
                int wifiStrength = wifiManager.getConnectionInfo().getRssi();
                // calculateSignalLevel turns the RSSI into a level from 0 to 4 for five levels,
                // which becomes the image level of the icon.
                int levels = 5;
                int wifRssi = WifiManager.calculateSignalLevel(wifiStrength,
                        levels);
                ivWifiSignal.setImageLevel(wifRssi);

            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // 网络状态改变消息
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                Log.d(TAG, "networkInfo.getDetailedState:"
                        + networkInfo.getDetailedState());
                // 如果是wifi连接状态
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // The first SSID seen after onStop is kept in mStrSSID. A later, different
                    // SSID returns without updating macAddress, while a null SSID is treated as a
                    // match.
                    String ssid = disconnectReceiver.mHiWifiManager
                            .getConnectWifiName();
                    if (mStrSSID == null || mStrSSID.equals("")) {
                        mStrSSID = ssid;
                    } else {
                        if (ssid == null) {
                            // 无法获取ssid时继续
                        } else {
                            if (!mStrSSID.equals(ssid)) {
                                // 如果是连接别的wifi，直接返回
                                Log.d(TAG, "startWifiSet");
                                return;
                            }
                        }
                    }
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        G.dv.macAddress = wifiInfo.getBSSID();
                    }
                }
            }
        }
    }

    /**
     * Does nothing while there is no surface; the cover is hidden again when the command button is
     * pressed.
     */
    private void setSurfaceBlack() {
        if (!bSurfaceOK) {
            return;
        }
        black.setVisibility(View.VISIBLE);
        tvBlack.setVisibility(View.VISIBLE);
    }

    // 控制按钮是否可用
    private void setCmdMsgEnable(boolean bEnable) {
        // Enables or disables the five controls together. processMsgCommand and MSG_ENABLE_BUTTONS
        // turn them back on after a command.
        ivCommand.setEnabled(bEnable);
        ivSettings.setEnabled(bEnable);
        ivBrowseFile.setEnabled(bEnable);
        layoutSetCapture.setEnabled(bEnable);
        layoutSetMode.setEnabled(bEnable);
    }

    /**
     * disconnectReceiver exists from onResume to onPause, mStrSSID is cleared in onStop, and timer
     * is the five-second poller created in onStart and cancelled in onStop.
     */
    private WifiDisconnectReceiver disconnectReceiver;
    private String mStrSSID;
    private Timer timer;

}
