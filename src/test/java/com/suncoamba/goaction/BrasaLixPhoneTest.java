/*
 * Drives screens that no other screen starts, against a fake BrasaLix camera on loopback. camera()
 * starts the camera once and points the app at it through a system property before either test
 * runs; stop() closes it after both. Each test builds its own Phone with a Wi-Fi connection,
 * starts a screen by intent, then taps and waits on the app's state and the camera's.
 */
package com.suncoamba.goaction;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.widget.GridView;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.devicemanage.DeviceManageActivity;
import com.brasalix.dv.filebrowser.PriviewImageActvity;
import com.brasalix.dv.live.MainActivity;
import com.brasalix.dv.live.TelevisionActivity;
import com.brasalix.dv.setting.PhonePreferActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BrasaLix screens that no other screen starts: the device manager with phone settings and phone album, the television screen. */
@RunWith(RobolectricTestRunner.class)
public class BrasaLixPhoneTest {
    static BrasaLixCamera cam;

    @BeforeClass
    public static void camera() throws Exception {
        cam = new BrasaLixCamera(0);
        // The app reads the camera's address from this property, so it must be set before any
        // screen starts.
        System.setProperty("goaction.brasalix.host", "127.0.0.1:" + cam.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        cam.close();
    }

    @Test
    public void deviceManagerOpensTheCameraPhoneSettingsAndSharesFromThePhoneAlbum() throws Exception {
        // The phone reports itself joined to "3516A_CAM" with the phone's own address 127.0.0.5.
        Phone p = new Phone().wifi("3516A_CAM,AC:83:F3:12:34:56,127.0.0.5");
        WifiManager wm = (WifiManager) p.app.getSystemService(Context.WIFI_SERVICE);
        // A COMPLETED supplicant state marks the join as finished, not still in progress.
        shadowOf(wm.getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
        // The scan result repeats the joined network's SSID and BSSID, the BSSID in lower case, so
        // the list holds exactly this one camera.
        ScanResult cam1 = new ScanResult();
        cam1.SSID = "3516A_CAM";
        cam1.BSSID = "ac:83:f3:12:34:56";
        cam1.capabilities = "[WPA2-PSK-CCMP][ESS]";
        cam1.level = -40;
        shadowOf(wm).setScanResults(Collections.singletonList(cam1));
        p.start(new Intent(p.app, DeviceManageActivity.class));
        GridView grid = (GridView) p.find("gvDeviceList");
        assertTrue(p.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && p.shows("3516A_CAM"), 10000));
        // the camera the phone is joined to: straight to its live view
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(p.waitFor(() -> p.top() instanceof MainActivity && "127.0.0.1".equals(G.dv.ip), 10000));
        p.tap("brasalix_iv_back").waitFor(() -> p.top() instanceof DeviceManageActivity, 5000);
        // the phone's settings
        p.tap("ibsetting");
        assertTrue(p.waitFor(() -> p.top() instanceof PhonePreferActivity && BrasaLixSettingsTest.pref(p, "download_video") != null, 5000));
        // These preferences write through to G.dv.prefer, which is checked right away, with no
        // wait.
        BrasaLixSettingsTest.choose(p, "download_video", "big");
        BrasaLixSettingsTest.click(p, "sound_prompt");
        assertEquals("big", G.dv.prefer.downloadVideo);
        assertTrue(!G.dv.prefer.soundPrompt && G.dv.isDownloadBigVideo());
        p.tap("back").waitFor(() -> p.top() instanceof DeviceManageActivity, 5000);
        // the phone album: a downloaded photo, shared
        File photo = new File(G.localDataPath, "download/20261201_101010_0001.JPG");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), BrasaLixCamera.jpeg(320, 180, photo.getName()));
        p.tap("ibphoto");
        // The grid must show one child: the photo written above.
        assertTrue(p.waitFor(() -> p.top() instanceof PriviewImageActvity && BrasaLixAlbumTest.grid(p).getChildCount() == 1, 10000));
        // Share mode: select the first row, then confirm, which hands the file to Android's share
        // chooser.
        p.tap("ibPreviewMenu").settle(300).tap("ibshare");
        BrasaLixAlbumTest.click(p, 0);
        p.tap("ibConfirm");
        // The chooser is read from the application's record of started activities. It wraps an
        // ACTION_SEND intent whose stream ends with the photo's name.
        Intent chooser = shadowOf((android.app.Application) p.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(photo.getName()));
    }

    @Test
    public void televisionPutsTheCameraToSleepAndWakesIt() throws Exception {
        Phone p = new Phone().wifi("BrasaLix_CAM,AC:83:F3:12:34:56,127.0.0.5").start(new Intent().setClassName(
                RuntimeEnvironment.getApplication(), TelevisionActivity.class.getName()));
        p.tap("imagePower");
        assertTrue(p.waitFor(() -> cam.asleep && G.dv.isSleeping, 10000));
        // the user leaves the screen and comes back: the camera still sleeps, so the button wakes it
        p.leaveAndReturn().settle(500);
        assertTrue(G.dv.isSleeping);
        p.tap("imagePower");
        assertTrue(BrasaLixLiveTest.clocked(p, () -> !cam.asleep && !G.dv.isSleeping, 15000));
    }
}
