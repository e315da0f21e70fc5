/*
 * Static helpers for a device reached over Wi‑Fi: an availability check, clock formatting of
 * seconds, background playback of raw sound resources, SSID quote handling and choosing the local
 * folder for saved media. The class holds no state beyond constants. Only isCameraWifi depends on
 * another method here, stripping quotes through removeDoubleQuote before matching prefixes.
 */
package com.brasalix.dv.biz;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.suncoamba.goaction.R;

import java.io.File;
import java.io.IOException;

public class Utility {

    public static final String TAG = "Utility";
    /**
     * Raw resource ids, suitable as the sound argument of playSound.
     */
    public static final int SOUND_CAMERA_CLICK = R.raw.sound_camera_click;
    public static final int SOUND_VIDEO_RECORD = R.raw.sound_video_record;

    /**
     * Returns false at the first failed check, logged under the caller's class name: Wi‑Fi off,
     * then a null result from G.dv.getLedState(). Wi‑Fi is checked first, so the device query is
     * never made while it is off.
     */
    public static boolean isDeviceAvailable(Context context) {

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            Log.e(context.getClass().getSimpleName(), "isDeviceAvailable() WIFI Disabled");
            return false;
        }
        if (G.dv.getLedState() == null) {
            Log.e(context.getClass().getSimpleName(), "isDeviceAvailable() CGI test failed");
            return false;
        }
        return true;
    }

    /**
     * Splits whole seconds into two-digit fields, e.g. 3725 gives 1 h, 125/60 = 2 min, 5 s, so
     * "01:02:05"; hours above 99 print with more digits.
     */
    public static String time2String(int time){
        int hour = time/3600;
        int min = (time%3600)/60;
        int sec = (time%3600)%60;

        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Runs on a new thread per call, so the caller returns at once and prepare() does not block
     * it; each player is released when playback completes or when an IOException stops setup.
     */
    public static void playSound(final Context context, final int sound) {
        new Thread() {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });

                // The resource id is put into the URI as a decimal number after the package name.
                String path = String.format("android.resource://%s/%d", context.getPackageName(), sound);
                try {
                    player.setDataSource(context, Uri.parse(path));
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    player.release();
                }
            }
        }.start();
    }

    /**
     * True when the ssid starts with one of the camera network prefixes.
     */
    public static boolean isCameraWifi(String ssid) {
        return (ssid == null) ? false : (removeDoubleQuote(ssid).startsWith(HiDefine.DV_NETWORK_PREFIX) || removeDoubleQuote(ssid).startsWith(HiDefine.DV_NETWORK_PREFIX2));
    }

    /**
     * Strips one pair of enclosing quotes only when both ends have one; null stays null.
     */
    public static String removeDoubleQuote(String inputStr) {
        String result = null;

        if (inputStr == null)
            return result;

        if (inputStr.startsWith("\"") && inputStr.endsWith("\""))
            result = inputStr.substring(1, inputStr.length() - 1);
        else
            result = inputStr;

        return result;
    }

    /**
     * Adds enclosing quotes unless both ends already have them, so a second call changes nothing;
     * null stays null.
     */
    public static String doubleQuote(String inputStr) {
        String result = null;

        if (inputStr == null)
            return result;

        if (!(inputStr.startsWith("\"") && inputStr.endsWith("\"")))
            result = String.format("\"%s\"", inputStr);
        else
            result = inputStr;

        return result;
    }

    public static File getLocalDataPath(Context context) {
        File path;
        // Uses external storage only when mounted, else the app's private files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
            path = new File(path, "/DCIM/GoAction/");

            if (!path.exists()) {
                // mkdir() makes only the last folder, and a failure is just logged; the path is
                // returned anyway.
                if (!path.mkdir()) {
                    Log.d(TAG, path.getAbsolutePath() + " mkdir() failed");
                }
            }
        } else {
            path = context.getFilesDir();
        }
        Log.i(TAG, path.getAbsolutePath());
        return path;
    }

}
