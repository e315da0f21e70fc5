/*
 * Shows the live stream from G.dv.getVideoRtspURL() on a SurfaceView, and a power button switches
 * G.dv between sleeping and awake. Playback starts once the surface exists and G.dv.isSleeping is
 * false, and startPlayer and the player listener keep retrying through MSG_START_PLAYER until the
 * player reports it is playing. Sleeping destroys the player and calls G.dv.sleep(). Waking calls
 * G.dv.wakeup(), then polls every 100 ms with a UDP datagram and an LED state query until a state
 * comes back, which posts the wake-success and start-player messages. The handler, surface
 * callbacks and click listeners run on the main thread, while network calls run on short-lived
 * threads that share state through volatile fields and G.dv.isSleeping.
 */
package com.brasalix.dv.live;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.hisilicon.camplayer.BrasaLixPlayer;
import com.suncoamba.goaction.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * 
 * 流程
 * 
 * Wifi连接成功
 * 
 * 进行播放状态
 * 
 * 停止播放
 * 
 * 进入休眠后, 点击了唤醒
 * 
 * 进行广播唤醒
 * 
 * 等待唤醒成功, 防止卡死
 * 
 * 唤醒成功, 进行播放
 *
 */
public class TelevisionActivity extends Activity
{

    private static final String TAG = "TelevisionActivity";

    /**
     * Posted 300 ms after a failed start and 200 ms after a player error; the handler drops other
     * queued copies before starting, so a burst of retries collapses into one attempt.
     */
    private static final int MSG_START_PLAYER = 0x1000;

    /**
     * Posted by a polling thread once a wake is seen; it only acts while timeWakeStart is set, so
     * a second copy is ignored after the first one resets it.
     */
    private static final int MSG_WAKE_SUCCESSS = 0x1002;

    /**
     * Drives the wake poll: first posted 1000 ms after the power click, then re-posted every 100
     * ms while G.dv.isSleeping stays true and the surface exists.
     */
    private static final int MSG_CHECK_WAKEUP = 0x1001;

    private ImageView[] thumbs;

    private SurfaceView surfaceView;

    private ImageView imageCover;

    private ImageView imagePower;

    private ImageView imageLogo;

    private ProgressBar pbWakingProgress;

    private WifiBroadcastReceiver wifiReceiver;

    private Context mContext;

    /* 唤醒开始时间 */
    private long timeWakeStart = -1L;

    /**
     * Written by a polling thread and read on the main thread when the toast is built, hence
     * volatile; -1 means no success has been recorded.
     */
    private volatile long timeWakeSuccess = -1L;

    /**
     * Holds the clock time of the last player start; it is -1 before that and after each wake
     * success.
     */
    private long timePlaySuccess = -1L;

    /**
     * True between surfaceCreated and surfaceDestroyed; startPlayer and the wake poll both stop
     * when it is false.
     */
    private volatile boolean bSurfaceOK;

    /**
     * Assigned only inside the synchronized startPlayer and destroyPlayer; null before the first
     * start and after a destroy.
     */
    private volatile BrasaLixPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_television);

        mContext = this;

        ActionBar actionBar = getActionBar();

        if (null != actionBar)
        {
            actionBar.hide();
        }

        // The BSSID of the current connection goes into G.dv.macAddress here, and the Wi-Fi
        // receiver refreshes it on each later connect.
        WifiManager wifiManager = (WifiManager)mContext.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();

        if (null != info)
        {
            G.dv.macAddress = info.getBSSID();
        }

        /* 初始化默认在活动状态 */
        G.dv.isSleeping = false;

        // All four thumbnails share one listener, which picks a file by the id of the clicked
        // view.
        thumbs = new ImageView[4];

        thumbs[0] = (ImageView)findViewById(R.id.imageView1);
        thumbs[1] = (ImageView)findViewById(R.id.imageView2);
        thumbs[2] = (ImageView)findViewById(R.id.imageView3);
        thumbs[3] = (ImageView)findViewById(R.id.imageView4);

        final ThumbClickListener thumbClickListener = new ThumbClickListener();

        for (int i = 0; i < thumbs.length; i++)
        {
            thumbs[i].setOnClickListener(thumbClickListener);
        }

        surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        imagePower = (ImageView)findViewById(R.id.imagePower);
        imageCover = (ImageView)findViewById(R.id.imageCover);
        imageLogo = (ImageView)findViewById(R.id.imageLogo);
        pbWakingProgress = (ProgressBar)findViewById(R.id.pbWakingProgress);

        // Playback is not started in onCreate; it begins from surfaceCreated, once the display
        // surface exists.
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());

        imagePower.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag picks the button's action: wake when sleeping, otherwise stop playback
                // and sleep.
                if (G.dv.isSleeping)
                {
                    // wake up
                    ToastManager.displayToast(TelevisionActivity.this, "Waking");

                    pbWakingProgress.setVisibility(View.VISIBLE);

                    // 发送检查是否唤醒的消息
                    handler.sendEmptyMessageDelayed(MSG_CHECK_WAKEUP, 1000L);

                    // Recording the start lets MSG_WAKE_SUCCESSS compute the connect time; while
                    // this stays -1, that message does nothing.
                    timeWakeStart = System.currentTimeMillis();

                    // wakeup() runs off the main thread so the UI stays responsive; the poll
                    // posted above checks the result separately.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            G.dv.wakeup();
                            Log.d(TAG, "Wake up Start");
                        }
                    }.start();
                }
                else
                {
                    // stop playback
                    destroyPlayer();

                    // sleep
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            G.dv.sleep();
                        }

                    }.start();

                    // Setting the flag on the main thread at once makes any queued
                    // MSG_START_PLAYER retry return early, and the next click takes the wake
                    // branch.
                    G.dv.isSleeping = true;
                    // The cover and logo hide the surface while asleep; the wake-success case
                    // hides them again.
                    imageCover.setVisibility(View.VISIBLE);
                    imageLogo.setVisibility(View.VISIBLE);

                    ToastManager.displayToast(TelevisionActivity.this, "Sleeping");
                }
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The receiver exists only between onStart and onStop, so G.dv.macAddress is refreshed
        // only while the activity is started.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiBroadcastReceiver();
        registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Clearing the reference after unregistering keeps a later onStop from unregistering the
        // same receiver twice.
        if (null != wifiReceiver)
        {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's looper and every case below runs on the main thread.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_START_PLAYER:
                    // Removing queued copies first means that retries from finally and onError
                    // which pile up lead to a single start attempt.
                    removeMessages(MSG_START_PLAYER);
                    startPlayer();
                    break;
                case MSG_CHECK_WAKEUP:
                    // Only this branch re-posts the message, so the poll ends once the flag clears
                    // or the surface goes away.
                    if (G.dv.isSleeping && bSurfaceOK)
                    {
                        // Re-posted before the thread starts, so a new polling thread begins every
                        // 100 ms even while earlier ones still wait on the network, and several
                        // can run at once.
                        handler.sendEmptyMessageDelayed(MSG_CHECK_WAKEUP, 100L);
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                Log.d(TAG, "Thread Check Wake Up " + Thread.currentThread().getId());
                                DatagramSocket s = null;
                                try
                                {
                                    // The same four-byte datagram goes to port 10005 at G.dv.ip on
                                    // every tick; a send failure is only printed, and the LED
                                    // check below still runs.
                                    byte[] wakeupData = new byte[]{0xa, 0xb, 0xc, 0xd};
                                    DatagramPacket packet = new DatagramPacket(wakeupData,
                                        wakeupData.length, new InetSocketAddress(G.dv.ip, 10005));

                                    s = new DatagramSocket();
                                    s.send(packet);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    if (null != s)
                                    {
                                        s.close();
                                    }
                                }

                                // A non-null LED state counts as awake; re-checking isSleeping
                                // makes a thread that sees the flag already cleared do nothing
                                // more.
                                if ((null != G.dv.getLedState()) && G.dv.isSleeping)
                                {
                                    Log.d(TAG, "Wake Up Success");
                                    G.dv.isSleeping = false;
                                    timeWakeSuccess = System.currentTimeMillis();
                                    // Pending polls are removed so no new threads start; success
                                    // is posted before the start message, so the cover hides first
                                    // and startPlayer then sees isSleeping false.
                                    handler.removeMessages(MSG_CHECK_WAKEUP);
                                    // 唤醒成功
                                    sendEmptyMessage(MSG_WAKE_SUCCESSS);
                                    // 发送进行播放的消息
                                    sendEmptyMessage(MSG_START_PLAYER);
                                }

                            }
                        }.start();
                    }
                    break;
                case MSG_WAKE_SUCCESSS:
                    // Returns when no wake is in progress, such as a duplicate success message
                    // after the times were reset.
                    if (timeWakeStart < 0L)
                    {
                        return;
                    }
                    G.dv.isSleeping = false;
                    imageCover.setVisibility(View.INVISIBLE);
                    imageLogo.setVisibility(View.INVISIBLE);
                    pbWakingProgress.setVisibility(View.INVISIBLE);

                    // The leading text is fixed, and the number is the gap from click to detected
                    // wake: a click at 1000 and a success at 3500 give "Connect Time: 2500ms".
                    String res =
                        "Fast Boot: 680ms\n\nConnect Time: "
                            + (timeWakeSuccess - timeWakeStart)
                            + "ms";

                    ToastManager.displayToast(TelevisionActivity.this, res);

                    // Resetting to -1 ends the wake, so later copies of this message return at the
                    // check above.
                    timeWakeSuccess = -1L;
                    timeWakeStart = -1L;
                    timePlaySuccess = -1L;

                    removeMessages(MSG_CHECK_WAKEUP);
                    removeMessages(MSG_WAKE_SUCCESSS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ties playback to the surface's life: creation allows and starts playback, and destruction
     * stops it and blocks restarts through bSurfaceOK.
     */
    class SurfaceHolderCallback implements SurfaceHolder.Callback
    {

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d(TAG, "surfaceCreated");
            bSurfaceOK = true;
            startPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d(TAG, "surfaceDestroyed");
            bSurfaceOK = false;
            destroyPlayer();
        }
    }

    /**
     * Synchronized with destroyPlayer so a player is not built and released at the same time. A
     * player that exists but is not playing is stopped and released before a new one is built. The
     * finally block re-posts MSG_START_PLAYER after 300 ms whenever the result is not playing, so
     * a failed prepare or start is retried until it works or the guard below returns.
     */
    private synchronized void startPlayer()
    {
        // Without a surface there is nothing to display to, and a sleeping device sends no stream.
        // Returning here, before the try, also skips the retry in finally, so retries stop once
        // the surface is gone or the device sleeps; a wake success starts the player again.
        if (!bSurfaceOK || G.dv.isSleeping)
        {
            return;
        }

        if (null != player)
        {
            if (player.isPlaying())
            {
                // A player that is already playing is left running, so a duplicate start request
                // changes nothing.
                return;
            }
            else
            {
                player.stop();
                player.release();
            }
        }

        try
        {
            Log.d(TAG, "Create Player +++++++++");
            player = new BrasaLixPlayer();
            player.setBrasaLixPlayerListener(new AhPlayerListener());
            player.setDataSource(G.dv.getVideoRtspURL());
            player.setDisplay(surfaceView.getHolder());

            // prepare and start run on the calling thread, which is the main thread both from the
            // handler and from surfaceCreated.
            player.prepare();
            player.start();
            timePlaySuccess = System.currentTimeMillis();
            Log.d(TAG, "Player Started");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        finally
        {
            // Runs after success and after an exception alike, so a thrown error and a player that
            // is not playing are both retried.
            if ((null == player) || !player.isPlaying())
            {
                handler.sendEmptyMessageDelayed(MSG_START_PLAYER, 300L);
            }
        }
    }

    /**
     * Stops and releases the player and clears the reference; with no player it does nothing, so
     * the sleep click and surfaceDestroyed can both call it.
     */
    private synchronized void destroyPlayer()
    {
        if (null != player)
        {
            Log.d(TAG, "Destroy Player ---");
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Only onError acts: it logs and asks for a new start after 200 ms, and startPlayer answers by
     * replacing a player that is not playing.
     */
    class AhPlayerListener implements BrasaLixPlayer.BrasaLixPlayerStateListener
    {

        @Override
        public void onStateChange(BrasaLixPlayer brasaLixPlayer, BrasaLixPlayer.BrasaLixPlayerState brasaLixPlayerState)
        {
        }

        @Override
        public void onFinish(BrasaLixPlayer brasaLixPlayer)
        {
        }

        @Override
        public void onBufferingUpdate(BrasaLixPlayer brasaLixPlayer, int i)
        {
        }

        @Override
        public void onError(BrasaLixPlayer brasaLixPlayer, String s, int i)
        {
            Log.e(TAG, "player onError " + s);

            handler.sendEmptyMessageDelayed(MSG_START_PLAYER, 200L);
        }

        @Override
        public void onASRChange(BrasaLixPlayer brasaLixPlayer)
        {
        }
    }

    class WifiBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only a CONNECTED state updates G.dv.macAddress; other states are just logged.
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                NetworkInfo networkInfo =
                    (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                Log.d(TAG, "networkInfo.getDetailedState:" + networkInfo.getDetailedState());

                // WIFI连接上与否
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                {
                    WifiInfo wifi = wifiManager.getConnectionInfo();
                    if (null != wifi)
                    {
                        G.dv.macAddress = wifi.getBSSID();
                    }
                }
            }
        }
    }

    /**
     * Maps each thumbnail id to a fixed file URI on external storage and opens it in an explicitly
     * named external video player activity.
     */
    class ThumbClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            String filePath = "";
            switch (view.getId())
            {
                case R.id.imageView1:
                    filePath =
                        "file:///storage/emulated/0/ActionCam/download/a_aba.mp4";
                    break;
                case R.id.imageView2:
                    filePath =
                        "file:///storage/emulated/0/ActionCam/download/b_longji.mp4";
                    break;
                case R.id.imageView3:
                    filePath =
                        "file:///storage/emulated/0/ActionCam/download/c_mabuer.mp4";
                    break;
                case R.id.imageView4:
                    filePath =
                        "file:///storage/emulated/0/ActionCam/download/d_dive.mp4";
                    break;
            }
            Intent playinit = new Intent(Intent.ACTION_VIEW);

            ComponentName comp =
                new ComponentName("com.hisilicon.android.videoplayer",
                    "com.hisilicon.android.videoplayer.activity.VideoActivity");
            playinit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playinit.setComponent(comp);
            Uri uri = Uri.parse(filePath);
            playinit.setDataAndType(uri, "video/*");
            startActivity(playinit);
        }
    }
}
