/*
 * Checks the UN camera screens end to end against a new UnCamera server that is created before and
 * stopped after every test. Its address reaches the app through the goaction.un.host property.
 * connect() stores camera type 1 under the fake BSSID before launching, so the app lands on
 * CameraMain straight away. Only the first test connects without that entry, and it reads the
 * detection order from the server's log. Files are made on the server with capture(), and tests
 * assert on its log, paths() and settings as well as on screen text.
 */
package com.un.activity;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import com.suncoamba.goaction.Phone;
import com.suncoamba.goaction.R;
import com.suncoamba.goaction.UnCamera;
import com.zenvitor.util.MySP;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The UN camera's jobs from the launcher against the stand-in UN camera (stubs/cameras/UnCamera.java). Each test has
 * its own camera: the SDK stand-in and CameraMain.getUnUrl() read goaction.un.host at each use.
 */
@RunWith(RobolectricTestRunner.class)
public class UnCameraJobsTest {
    /**
     * Used both in the fake Wi-Fi and as the MySP key under which the camera type is remembered.
     */
    private static final String BSSID = "00:11:22:33:44:55";
    /**
     * Default timeout in milliseconds for every wait; the first test waits longer.
     */
    private static final long WAIT = 20000;
    private UnCamera cam;
    private Phone phone;

    @Before
    public void camera() throws Exception {
        cam = new UnCamera(0);
        System.setProperty("goaction.un.host", "127.0.0.1:" + cam.port());
        // The BSSID in this Wi-Fi string must match the MySP key that connect() and the first test
        // use.
        phone = new Phone().wifi("UNCAM," + BSSID + ",127.0.0.5");
    }

    @After
    public void stop() throws Exception {
        cam.stop();
    }

    /** Connected as after a first connect: the app remembers type 1 (UN) for the camera's BSSID. */
    private CameraMain connect() throws Exception {
        // Must be saved before launch so the connect tap already finds type 1 for this BSSID.
        MySP.saveInt(phone.app, BSSID, 1);
        phone.launch().tap("wifi_connect");
        assertTrue(phone.waitFor(() -> phone.top() instanceof CameraMain, WAIT));
        return (CameraMain) phone.top();
    }

    /** The gallery's photos (or, with "pv_video", its videos) once it shows count of them. */
    private GridView gallery(int count, String... tab) throws Exception {
        connect();
        phone.tap("un_thumb");
        assertTrue(phone.waitFor(() -> phone.top() instanceof MovieListActivity, WAIT));
        // Only the first vararg is used, and with none given the default photo tab stays.
        if (tab.length > 0) phone.tap(tab[0]);
        GridView grid = (GridView) phone.find("photo_wall");
        // Waits for the exact count, so a list with more rows also fails after the timeout.
        assertTrue(phone.waitFor(() -> grid.getAdapter().getCount() == count, WAIT));
        return grid;
    }

    private boolean logged(String line) {
        return cam.log().contains(line);
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void connectTriesTheOtherFamiliesThenUnAndRemembersIt() throws Exception {
        phone.launch().tap("wifi_connect");
        assertTrue(phone.waitFor(() -> phone.top() instanceof CameraMain, 60000));
        // The log must hold, in this order, a search, a connect with a numeric sid, "41022:1" and
        // "41012"; the log is also the failure message.
        assertTrue(cam.log().toString(), cam.log().toString().matches(".*search, connect UNCAM0001 sid \\d+, 41022:1, 41012.*"));
        // The default of -1 tells a missing entry apart from the stored type 1.
        assertEquals(1, MySP.getInt(phone.app, BSSID, -1));
    }

    @Test
    public void previewRunsWhileInFrontAndSdSpaceShows() throws Exception {
        connect();
        // Exactly one live viewer, with a DESCRIBE /live request logged, shows that preview
        // streams while CameraMain is in front.
        assertTrue(phone.waitFor(() -> cam.liveViewers() == 1 && logged("DESCRIBE /live"), WAIT));
        assertTrue(phone.waitFor(() -> text("un_sd_free").equals("SD free: 8192MB"), WAIT));
        phone.tap("un_thumb");
        // Opening the file list must drop the viewers to zero, so preview stops once the screen is
        // behind another.
        assertTrue(phone.waitFor(() -> cam.liveViewers() == 0, WAIT));
    }

    @Test
    public void recordStartsAndStopsAndTheNewVideosThumbnailShows() throws Exception {
        connect();
        phone.tap("un_shutter");
        // The shutter label switches to "Stop" while recording and back to "Record" afterwards.
        assertTrue(phone.waitFor(() -> cam.recording() && text("un_shutter").equals("Stop"), WAIT));
        phone.tap("un_shutter");
        assertTrue(phone.waitFor(() -> !cam.recording() && text("un_shutter").equals("Record"), WAIT));
        String video = cam.paths().get(0);
        assertTrue(video.endsWith(".mp4"));
        // replace swaps every ".mp4" in the path, e.g. a path ending in a.mp4 becomes one ending
        // in a.bmp.
        String thumb = video.replace(".mp4", ".bmp");
        // The new video must be named in a 41032 request, and its thumbnail must be fetched.
        assertTrue(phone.waitFor(() -> logged("41032:" + video) && logged("GET " + thumb), WAIT));
    }

    @Test
    public void pickPhotoModeThenTakeAPhoto() throws Exception {
        connect();
        phone.tap("un_mode");
        assertTrue(phone.waitFor(() -> phone.top() instanceof SelectModeActivity, WAIT));
        // The mode screen opens with selectmode 1.
        assertEquals(1, phone.top().getIntent().getIntExtra("selectmode", -1));
        phone.tap("photo_iv");
        assertTrue(phone.waitFor(() -> phone.top() instanceof CameraMain && text("un_mode").equals("Photo")
                && text("un_shutter").equals("Take photo"), WAIT));
        // After the photo mode is picked, the camera's setting 41048 must hold 3.
        assertEquals(3, cam.setting(41048));
        phone.tap("un_shutter");
        assertTrue(phone.waitFor(() -> cam.paths().size() == 1 && cam.paths().get(0).endsWith(".jpg"), WAIT));
    }

    @Test
    public void changeTheVideoResolutionAndReadItBack() throws Exception {
        connect();
        // Opens the setting list and picks row 1, which must read back as "720P 60fps" and set
        // 40961 to 1.
        phone.tap("un_setting").tap("select_dialog_listview:1");
        assertTrue(phone.waitFor(() -> text("un_setting").equals("720P 60fps"), WAIT));
        assertEquals(1, cam.setting(40961));
        assertTrue(cam.log().lastIndexOf("41012") > cam.log().indexOf("40961:1"));
    }

    @Test
    public void browsePhotosAndVideosWithThumbnails() throws Exception {
        String photo = cam.capture("jpg", 0);
        String video = cam.capture("mp4", 2);
        // Captured last, so with the newest first it is row 0 despite its name.
        String older = cam.capture("jpg", 0);
        GridView grid = gallery(2);
        assertEquals(older, ((FileEntity) grid.getAdapter().getItem(0)).getFilePath()); // newest first
        // Both photo thumbnails are fetched from the server by their paths.
        assertTrue(phone.waitFor(() -> logged("GET " + photo) && logged("GET " + older), WAIT));
        phone.tap("pv_video");
        assertTrue(phone.waitFor(() -> grid.getAdapter().getCount() == 1, WAIT));
        // The video tab fetches a .bmp thumbnail for the video rather than the video itself.
        assertTrue(phone.waitFor(() -> logged("GET " + video.replace(".mp4", ".bmp")), WAIT));
    }

    @Test
    public void tapAVideoToPlayIt() throws Exception {
        String video = cam.capture("mp4", 3);
        gallery(1, "pv_video");
        phone.tap("photo_wall:0");
        assertTrue(phone.waitFor(() -> phone.top() instanceof PLVideoViewSimpleActivity, WAIT));
        Intent i = phone.top().getIntent();
        // Capture paths start with a slash, so the player URL is the server's host and port
        // followed directly by the path.
        assertEquals("http://127.0.0.1:" + cam.port() + video, i.getStringExtra("videoUrl"));
        // substring(6) drops the first six characters of the path, leaving the name the screen
        // shows.
        assertEquals(video.substring(6), text("tv_video_name"));
    }

    @Test
    public void viewPhotosFullScreen() throws Exception {
        cam.capture("jpg", 0);
        String newest = cam.capture("jpg", 0);
        gallery(2);
        phone.tap("photo_wall:0");
        assertTrue(phone.waitFor(() -> phone.top() instanceof ReviewsImageActivity, WAIT));
        // The viewer opens on row 0, so its counter reads "1/2" and it fetches the newest photo.
        assertTrue(phone.waitFor(() -> text("advert_view_text").equals("1/2") && logged("GET " + newest), WAIT));
    }

    @Test
    public void selectSeveralAndDeleteThem() throws Exception {
        String kept = cam.capture("jpg", 0);
        cam.capture("jpg", 0);
        cam.capture("jpg", 0);
        GridView grid = gallery(3);
        // The ":hold" suffix long-presses row 0 to enter selection mode; the plain tap on row 1
        // then adds a second row.
        phone.tap("photo_wall:0:hold").tap("photo_wall:1");
        assertEquals("2/3 selected", text("totalNumText"));
        // editToggle then button1 confirm the delete of the two newest rows.
        phone.tap("editToggle").tap("button1");
        // the list refills on a thread before the screen leaves selection mode
        assertTrue(phone.waitFor(() -> cam.paths().size() == 1 && grid.getAdapter().getCount() == 1
                && phone.find("totalNumText").getVisibility() == android.view.View.GONE, WAIT));
        // The first capture was never selected, so it is the only file left.
        assertEquals(kept, cam.paths().get(0));
    }

    @Test
    public void downloadTheSelectedFiles() throws Exception {
        String a = cam.capture("jpg", 0);
        String b = cam.capture("jpg", 0);
        gallery(2);
        // Two taps are needed here, as the next line shows, before all rows count as selected.
        phone.tap("select_all").tap("select_all");
        assertEquals("2/2 selected", text("totalNumText"));
        phone.tap("downPhoto");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
        // Downloads are saved under the path minus its first six characters, and an empty or
        // missing file has length 0.
        assertTrue(phone.waitFor(() -> new File(dir, a.substring(6)).length() > 0
                && new File(dir, b.substring(6)).length() > 0, WAIT));
    }

    @Test
    public void downloadAndDeleteThePhotoShown() throws Exception {
        String older = cam.capture("jpg", 0);
        String shown = cam.capture("jpg", 0);
        GridView grid = gallery(2);
        phone.tap("photo_wall:0");
        assertTrue(phone.waitFor(() -> phone.top() instanceof ReviewsImageActivity, WAIT));
        phone.tap("down");
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction/" + shown.substring(6));
        // The file must hold data and the screen must show "Download complete".
        assertTrue(phone.waitFor(() -> file.length() > 0 && phone.shows("Download complete"), WAIT));
        phone.tap("delete").tap("button1");
        // Deleting the shown photo moves the counter from 1/2 to 1/1.
        assertTrue(phone.waitFor(() -> text("advert_view_text").equals("1/1"), WAIT));
        assertEquals(older, cam.paths().get(0));
        assertEquals(1, cam.paths().size());
        phone.tap("back");
        // Back must leave a list that has been refilled down to the one photo left.
        assertTrue(phone.waitFor(() -> phone.top() instanceof MovieListActivity
                && ((GridView) phone.find("photo_wall")).getAdapter().getCount() == 1, WAIT));
    }

    @Test
    public void aLongListArrivesInPagesAndIsJoined() throws Exception {
        for (int k = 0; k < 30; k++) cam.capture("jpg", 0); // about 1 KB of "<path>:<bytes>;": two pages
        GridView grid = gallery(30);
        // paths() holds the last capture at index 29, and it must be row 0 after both pages are
        // joined and sorted newest first.
        String newest = cam.paths().get(29);
        assertEquals(newest, ((FileEntity) grid.getAdapter().getItem(0)).getFilePath());
    }
}
