/*
 * Drives the camera's file list against a local NtkCamera HTTP server shared by the whole class.
 * Before any test, the class fills the server's card by sending command URLs straight to it. Tests
 * reach the list through NtkVideoTest.video() and the album button, then check browsing order,
 * opening a photo and a video, downloading into DCIM/GoAction and deleting. Each test compares the
 * screen with cam.files() and cam.requests. The app finds the server only through the
 * goaction.ntk.host property; the last test points it at a port where the app gets no answer, and
 * restores it in finally.
 */
package com.tortetec.example;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import com.suncoamba.goaction.NtkCamera;
import com.suncoamba.goaction.Phone;
import com.welrira.ConnectActivity;
import com.welrira.entity.FileEntity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NTK jobs of the camera's files (FileListActivity and what it opens), and the camera gone. */
@RunWith(RobolectricTestRunner.class)
public class NtkFilesTest {
    /**
     * Shared by every test, so a deletion in one test changes the card for the tests that follow;
     * album() and onCard() therefore count files at call time.
     */
    static NtkCamera cam;

    @BeforeClass
    public static void cameraWithShots() throws Exception {
        cam = new NtkCamera(0);
        // The app reads the camera's address from this property, built from the port the server
        // reports.
        System.setProperty("goaction.ntk.host", "127.0.0.1:" + cam.port());
        // Each command is sent only after the previous reply has been read in full, so the card
        // holds its files before the first test runs.
        for (String c : new String[] {"3001&par=0", "1001", "1001", "1001", "3001&par=1", "2001&par=1"}) shutter(c);
        Thread.sleep(1100);
        shutter("2001&par=0");
    }

    static void shutter(String cmd) throws Exception { // the camera's own buttons
        // Reading the whole reply makes the request complete before the next command goes out, and
        // try-with-resources closes the stream even when the read fails.
        try (InputStream in = new URL("http://127.0.0.1:" + cam.port() + "/?custom=1&cmd=" + cmd).openStream()) {
            in.readAllBytes();
        }
    }

    @AfterClass
    public static void gone() throws Exception {
        cam.close();
    }

    /**
     * Matching is case-sensitive, so ".JPG" does not match a name ending in ".jpg".
     */
    static List<String> onCard(String ext) {
        return cam.files().stream().filter(f -> f.endsWith(ext)).collect(Collectors.toList());
    }

    /** The album of the preview screen, once the camera's list is shown. */
    static Phone album() throws Exception {
        Phone p = NtkVideoTest.video().tap("button_album");
        // Waits up to 15 s until the list screen is in front and shows exactly as many rows as the
        // card has JPG files, so the photo tab is shown and fully loaded.
        assertTrue(p.waitFor(() -> p.top() instanceof FileListActivity && grid(p).getCount() == onCard(".JPG").size(), 15000));
        return p;
    }

    static GridView grid(Phone p) {
        return (GridView) p.find("photo_wall");
    }

    static String name(Phone p, int row) {
        // Each adapter item is a FileEntity, and getName() is the bare file name that the card
        // path ends with.
        return ((FileEntity) grid(p).getAdapter().getItem(row)).getName();
    }

    @Test
    public void browsePhotosAndVideosNewestFirst() throws Exception {
        Phone p = album();
        List<String> photos = onCard(".JPG");
        // The card lists full paths with backslashes, and the last JPG in cam.files() must be row
        // 0, which means the list shows the newest first.
        assertTrue(photos.get(photos.size() - 1).endsWith("\\" + name(p, 0)));
        p.tap("pv_video");
        // The video tab refills the same grid, so the count must switch to the MP4 total and row 0
        // must become a video.
        assertTrue(p.waitFor(() -> grid(p).getCount() == onCard(".MP4").size() && name(p, 0).endsWith(".MP4"), 5000));
    }

    @Test
    public void viewPhotoAndPlayVideo() throws Exception {
        Phone p = album();
        String photo = name(p, 0);
        p.tap("photo_wall:0");
        assertTrue(p.waitFor(() -> p.top() instanceof GalleryUrlActivity, 5000));
        // The photo viewer is given a URL built from the server's port, the /CARDV/PHOTO/ path and
        // the row's file name.
        assertEquals("http://127.0.0.1:" + cam.port() + "/CARDV/PHOTO/" + photo, p.top().getIntent().getStringExtra("url"));
        p.tap("back").waitFor(() -> p.top() instanceof FileListActivity, 5000);
        p.tap("pv_video").tap("photo_wall:0");
        assertTrue(p.waitFor(() -> p.top() instanceof PLVideoViewSimpleActivity, 5000));
        // Video is not rendered in the test, so playback is proven by a request under
        // /CARDV/MOVIE/ reaching the server.
        assertTrue(p.waitFor(() -> cam.requests.stream().anyMatch(r -> r.startsWith("/CARDV/MOVIE/")), 10000));
    }

    @Test
    public void downloadTwoThenListedLocally() throws Exception {
        Phone p = album();
        String a = name(p, 0), b = name(p, 1);
        // Selects the first two rows after select_all, then downPhoto starts the download of both.
        p.tap("select_all").tap("photo_wall:0").tap("photo_wall:1").tap("downPhoto");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
        // File.length() is 0 for a file that does not exist, so this waits until both downloads
        // exist and hold data.
        assertTrue(p.waitFor(() -> new File(dir, a).length() > 0 && new File(dir, b).length() > 0, 20000));
        p.settle(1000).start(new Intent(p.app, LocalFileActivity.class)); // the launcher keeps its tvDownload hidden
        // LocalFileActivity must list both downloaded names once it is in front.
        assertTrue(p.waitFor(() -> p.top() instanceof LocalFileActivity && p.shows(a) && p.shows(b), 5000));
    }

    @Test
    public void deleteOnePhoto() throws Exception {
        Phone p = album();
        String gone = name(p, 0);
        int before = grid(p).getCount();
        p.tap("select_all").tap("photo_wall:0").tap("editToggle").tap("button1");
        // The grid must drop by exactly one row after the delete is confirmed with button1.
        assertTrue(p.waitFor(() -> grid(p).getCount() == before - 1, 10000));
        // The deleted name must also be gone from the card itself, not just from the grid.
        assertFalse(cam.files().stream().anyMatch(f -> f.endsWith("\\" + gone)));
    }

    @Test
    public void cameraGoneShowsConnectionFail() throws Exception {
        // Every request the app makes in this test goes to port 1, so none reaches the camera.
        System.setProperty("goaction.ntk.host", "127.0.0.1:1");
        try {
            // isFirst is a static field that persists across tests, so it is set again here before
            // the screen starts.
            ConnectActivity.isFirst = true;
            Phone p = new Phone().wifi(NtkVideoTest.WIFI);
            p.start(new Intent(p.app, VideoActivity.class));
            // ShadowDialog.getLatestDialog() being non-null proves a dialog opened, and the wait
            // also needs the failure text on screen.
            assertTrue(p.waitFor(() -> ShadowDialog.getLatestDialog() != null && p.shows("Connection Fail!!!"), 20000));
            assertTrue(p.shows("mode_change fail"));
        } finally {
            // Runs even when an assertion fails, so the other tests in the class still reach cam.
            System.setProperty("goaction.ntk.host", "127.0.0.1:" + cam.port());
        }
    }
}
