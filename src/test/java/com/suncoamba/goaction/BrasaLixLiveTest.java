/*
 * Drives the app under Robolectric against a local fake camera that is started once for the class,
 * with its port published through a system property so that the app connects to it. Every test
 * begins with connect(), which resets the fake camera and walks the phone from the launcher to the
 * live view. Each step then taps views by id and polls until the fake camera's recorded state
 * (mode, files, config, requests) and the app's shared G.dv state agree. The camera field is
 * static and is also assigned by the settings test, so restore() at each connect is what keeps
 * tests from seeing each other's changes.
 */
package com.suncoamba.goaction;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.live.MainActivity;
import com.hisilicon.camplayer.BrasaLixPlayer;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** BrasaLix (type 100) from the launcher: connect, live view and status, shutter and record, modes, capture settings, events. */
@RunWith(RobolectricTestRunner.class)
public class BrasaLixLiveTest {
    static BrasaLixCamera cam;

    @BeforeClass
    public static void camera() throws Exception {
        // The port actually in use is read back through port() rather than assumed from the
        // constructor argument.
        cam = new BrasaLixCamera(0);
        // Set before any test starts the app; it pairs the loopback address with the fake camera's
        // port.
        System.setProperty("goaction.brasalix.host", "127.0.0.1:" + cam.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        cam.close();
    }

    /** The phone joins the camera's Wi-Fi (a camera as it comes from the factory) and connects from the launcher. */
    static Phone connect() throws Exception {
        Phone p = new Phone();
        Thread.sleep(300); // a new run: the last run's services end (a poll in flight comes back first)
        // Returns the shared camera to its starting settings, so a mode or config left by an
        // earlier test does not leak into this one.
        cam.restore();
        p.wifi("BrasaLix_CAM,AC:83:F3:12:34:56,127.0.0.5").launch().tap("wifi_connect");
        // Connected means all three hold at once: the live screen is on top, the resolution label
        // has been filled from the camera, and G.dv.mode is 20, the normal video mode in the
        // shutter test's table.
        assertTrue(p.waitFor(() -> p.top() instanceof MainActivity && text(p, "tvResolution").length() > 0 && G.dv.mode == 20, 20000));
        return p;
    }

    /** Waits while the phone's clock runs too (for what the app delays on its main looper). */
    static boolean clocked(Phone p, java.util.function.BooleanSupplier done, long ms) throws Exception {
        return p.waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, so work the app posts with a
            // delay actually runs; plain waitFor would never reach it.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        }, ms);
    }

    static String text(Phone p, String id) {
        return ((TextView) p.find(id)).getText().toString();
    }

    /** The work mode popup: master group, then the mode; waits until the camera and the screen are in it. */
    static void mode(Phone p, String group, String slave, int mode) throws Exception {
        // The taps are chained in order: the popup must be open before its group, and the group
        // before the mode row.
        p.tap("layoutSetMode").tap(group).tap(slave);
        // Both sides must reach the mode: the fake camera must have taken the command, and the app
        // must have updated G.dv.
        assertTrue(p.waitFor(() -> cam.mode == mode && G.dv.mode == mode, 10000));
    }

    static BrasaLixPlayer player(Field f, Phone p) {
        // Wraps the checked exception so that the call can sit inside waitFor lambdas; if the top
        // activity is not a MainActivity, Field.get throws IllegalArgumentException, which is not
        // caught here.
        try {
            return (BrasaLixPlayer) f.get(p.top());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void connectShowsLiveViewAndCameraStatus() throws Exception {
        Phone p = connect();
        assertEquals("127.0.0.1", G.dv.ip);
        assertEquals("1080P30", text(p, "tvResolution"));
        assertEquals(p.top().getString(R.string.mode_video_normal), text(p, "brasalix_current_modle"));
        // The player is a private field, so it is read by reflection once it has been made
        // accessible.
        Field f = MainActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        assertTrue(p.waitFor(() -> player(f, p) != null && player(f, p).isPlaying(), 10000));
        assertTrue(p.waitFor(() -> ((ImageView) p.find("ivBatteryCapacity")).getDrawable() != null, 10000));
        // The icon's drawable level carries the battery figure reported by the fake camera.
        assertEquals(80, ((ImageView) p.find("ivBatteryCapacity")).getDrawable().getLevel());
        assertEquals(0, G.dv.sdCardInfo.sdState);
        // requests records the command names the app sent, so this checks that both the attribute
        // and config reads happened during connect.
        assertTrue(cam.requests.contains("getdeviceattr") && cam.requests.contains("getconfig"));
    }

    @Test
    public void shutterAndRecordInEachModeMakeFilesOnTheCamera() throws Exception {
        Phone p = connect();
        // Each row holds the master group view, the mode row view, the mode number, and the files
        // one capture should add; for example, burst mode 10 adds 3.
        Object[][] modes = {{"tvMasterModePhoto", "slaveModePhotoSingle", 0, 1}, {"tvMasterModeMulti", "slaveModeMultiBurst", 10, 3},
            {"tvMasterModePhoto", "slaveModePhotoTimer", 1, 1}, {"tvMasterModeMulti", "slaveModeMultiTimelapse", 11, 1},
            {"tvMasterModeVideo", "slaveModeVideoNormal", 20, 1}, {"tvMasterModeVideo", "slaveModeVideoLoop", 21, 1},
            {"tvMasterModeVideo", "slaveModeVideoTimelapse", 22, 1}, {"tvMasterModeVideo", "slaveModeVideoSlow", 24, 1}};
        for (Object[] m : modes) {
            // before is taken ahead of the mode change and the press, so the later count covers
            // only files made in this round.
            int mode = (Integer) m[2], before = cam.files.size();
            mode(p, (String) m[0], (String) m[1], mode);
            p.tap("ivCommand");
            // Modes 11 and above need a start press and a stop press; 0, 1 and 10 finish on one
            // press.
            if (mode >= 11) {
                // started: the camera runs and the screen counts; the second press stops it
                assertTrue("mode " + mode, p.waitFor(() -> cam.state != 4 && G.dv.workState != 3, 10000));
                // Lets the capture run for a while before the second press stops it.
                p.settle(1200).tap("ivCommand");
            }
            // Worked case: with 5 files before a burst, this waits for 8 files and for workState
            // back at 3.
            assertTrue("mode " + mode, p.waitFor(() -> cam.files.size() == before + (Integer) m[3] && G.dv.workState == 3, 10000));
            String last = cam.files.get(cam.files.size() - 1);
            // Only the video modes, 20 and above, end in .MP4; the multi timelapse (11) still ends
            // in .JPG.
            assertTrue(last, last.endsWith(mode >= 20 ? ".MP4" : ".JPG"));
        }
    }

    /** Opens the capture setting popup of the mode once the screen shows its button, and picks a row. */
    static void capture(Phone p, String row) throws Exception {
        assertTrue(p.waitFor(() -> p.find("layoutSetCapture").isShown(), 10000));
        p.tap("layoutSetCapture").tap(row);
    }

    @Test
    public void captureSettingsReachTheCamera() throws Exception {
        Phone p = connect();
        mode(p, "tvMasterModeMulti", "slaveModeMultiBurst", 10);
        capture(p, "layoutRowBurst_1_5");
        // The camera stores config values as strings, while G.dv.prefer holds the burst count as
        // an int, so both sides are checked.
        assertTrue(p.waitFor(() -> "5".equals(cam.config.get("burstCount")) && G.dv.prefer.burstCount == 5, 10000));
        mode(p, "tvMasterModePhoto", "slaveModePhotoTimer", 1);
        capture(p, "layoutRowTime_10");
        assertTrue(p.waitFor(() -> "10".equals(cam.config.get("timerCountDown")), 10000));
        mode(p, "tvMasterModeMulti", "slaveModeMultiTimelapse", 11);
        capture(p, "layoutRowTime_30");
        assertTrue(p.waitFor(() -> "30".equals(cam.config.get("timelapseInterval")), 10000));
        mode(p, "tvMasterModeVideo", "slaveModeVideoTimelapse", 22);
        capture(p, "layoutRowTimelapse_5");
        assertTrue(p.waitFor(() -> "5".equals(cam.config.get("recordTimelapse")) && G.dv.prefer.recordTimelapse == 5, 10000));
    }

    @Test
    public void cameraEventsAreFollowed() throws Exception {
        Phone p = connect();
        // Event 17 must lead to the AC-on toast and turn the battery icon into an animation.
        cam.event(17);
        String acOn = p.top().getString(R.string.event_ac_on);
        assertTrue(p.waitFor(() -> acOn.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(((ImageView) p.find("ivBatteryCapacity")).getDrawable() instanceof AnimationDrawable);
        cam.event(5);
        assertTrue(p.waitFor(() -> p.top().getString(R.string.event_sdcard_not_exist).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After event 5 the app refuses the shutter itself; the 500 ms settle gives its toast time
        // to appear before it is read.
        p.tap("ivCommand").settle(500);
        assertEquals(p.top().getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
        cam.event(16);
    }

    @Test
    public void refusedCommandShowsTheCameraErrorAndALostCameraLeavesTheLiveView() throws Exception {
        Phone p = connect();
        // the card fills up: the camera refuses the recording (or the screen, once it has polled the card)
        int total = cam.total;
        // A total of 0 makes the card look full to both the camera and the app.
        cam.total = 0;
        p.tap("ivCommand");
        assertTrue(p.waitFor(() -> p.top().getString(R.string.error_sd_full).equals(ShadowToast.getTextOfLatestToast())
                || p.top().getString(R.string.sd_full).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refusal leaves the camera in state 4, the state the shutter test waits to see it
        // leave.
        assertEquals(4, cam.state);
        // Restored straight away, so the keep-alive part below is not muddled by a full card.
        cam.total = total;
        // the camera stops answering: the keep-alive tells, the screen goes back to connecting
        cam.asleep = true;
        try {
            assertTrue(p.waitFor(() -> p.top() instanceof com.welrira.ConnectActivity, 20000));
            assertEquals(p.top().getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        } finally {
            cam.asleep = false;
        }
    }
}
