/*
 * Exercises screens shared across the app against a local HTTP server, which serves generated
 * bytes for each path and records every path requested. Each test builds its own Phone and starts
 * a screen with the extras that screen reads. It then checks what the screen shows, what the app
 * fetched or wrote, or which activity is on top once waitFor or settle has let the app run.
 */
package com.suncoamba.goaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;
import com.sun.net.httpserver.HttpServer;
import com.welrira.ConnectActivity;
import com.welrira.entity.FileEntity;
import com.zenvitor.activity.UploadActivity;
import com.zenvitor.filedownload.FileDownLoadActivity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.videoplay.PLVideoViewSimpleActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that several families start: player, photo pager, downloads, feedback, live, leaving a camera. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {
    private static HttpServer server;
    /**
     * A thread-safe list: the server's threads append to it while the test thread reads it in
     * waitFor conditions.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** A small web server, as a camera serves its files: /NAME answers NAME's bytes. */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port on loopback; file() reads that port back for
        // each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath());
            // The name is the path without its leading slash, so /b.jpg serves bytes("b.jpg").
            byte[] body = bytes(x.getRequestURI().getPath().substring(1));
            // The content length is sent up front, since the size of the body is already known.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static byte[] bytes(String name) {
        // The content depends only on the name: "d1.jpg" gives 5006 bytes, all equal to 'd', which
        // the download test compares byte for byte.
        byte[] b = new byte[5000 + name.length()];
        Arrays.fill(b, (byte) name.charAt(0));
        return b;
    }

    private static FileEntity file(String name) {
        FileEntity f = new FileEntity();
        f.setName(name);
        // The URL drops "../", so a name that climbs out of the folder still maps to a path on
        // this server, while the name keeps it for the app to check.
        f.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name.replace("../", ""));
        return f;
    }

    @Test
    public void playsTheVideoOfItsUrlTitledWithItsName() throws Exception {
        String url = file("v1.mp4").getUrl();
        Phone phone = new Phone();
        phone.start(new Intent(phone.app, PLVideoViewSimpleActivity.class)
                .putExtra("videoUrl", url).putExtra("videoName", "v1.mp4").putExtra("videoPath", url)
                .putExtra("mediaCodec", 2).putExtra("liveStreaming", 0));
        assertTrue(phone.shows("tv_video_name: v1.mp4"));
        ShadowVideoView video = shadowOf((VideoView) phone.find("video_view"));
        assertEquals(url, video.getVideoURIString());
        // The prepared callback is fired by hand with no player; after that the view must be in
        // its started state.
        video.getOnPreparedListener().onPrepared(null); // the stream is ready
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void pagesThePhotosFromTheGivenPosition() throws Exception {
        Bundle b = new Bundle();
        b.putSerializable("listData", new ArrayList<>(Arrays.asList(file("a.jpg"), file("b.jpg"), file("c.jpg"))));
        b.putString("name", "b.jpg");
        b.putInt("position", 1);
        Phone phone = new Phone();
        phone.start(new Intent(phone.app, GalleryUrlActivity.class).putExtras(b));
        // Position 1 of three files shows as 2/3, followed by that file's name.
        assertTrue(phone.shows("2/3  b.jpg"));
        // The page's image has to be requested from the server within 10 s.
        assertTrue(phone.waitFor(() -> requests.contains("/b.jpg"), 10000));
        ((ViewPager) phone.find("view_pager")).setCurrentItem(2); // swipe
        assertTrue(phone.shows("3/3  c.jpg"));
    }

    @Test
    public void downloadsIntoGoActionAndRefusesANameLeavingIt() throws Exception {
        // The middle name leads out of DCIM/GoAction; it must be refused.
        ArrayList<FileEntity> list = new ArrayList<>(Arrays.asList(file("d1.jpg"), file("../x.mp4"), file("d2.mp4")));
        Phone phone = new Phone();
        phone.launch().start(new Intent(phone.app, FileDownLoadActivity.class)
                .putExtra("download", list));
        // The download screen is over once the launcher's class is back on top, allowed up to 20
        // s.
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity, 20000));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction");
        assertArrayEquals(bytes("d1.jpg"), Files.readAllBytes(new File(dir, "d1.jpg").toPath()));
        assertArrayEquals(bytes("d2.mp4"), Files.readAllBytes(new File(dir, "d2.mp4").toPath()));
        // x.mp4 must not appear one folder up, in DCIM.
        assertFalse(new File(dir.getParentFile(), "x.mp4").exists());
        // The refusal happens before any fetch, since the server never saw /x.mp4.
        assertFalse(requests.contains("/x.mp4"));
        assertTrue(phone.shows("2 of 3 files downloaded to DCIM/GoAction\n1 files refused"));
    }

    @Test
    public void feedbackIsSentAndTheServicesReplyCountsAsUnread() throws Exception {
        Phone phone = new Phone().launch();
        // The unread badge starts out hidden.
        assertEquals(View.GONE, phone.find("iv_menu_red").getVisibility());
        phone.tap("rl_fankui").settle(300);
        ((EditText) phone.find("et_feedback")).setText("The app works");
        phone.tap("btn_feedback_send");
        assertTrue(phone.shows("The app works"));
        // the service answers: its reply joins the stored conversation
        File stored = new File(phone.app.getFilesDir(), "feedback_conversation.json");
        JSONArray conversation = new JSONArray(new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
        assertEquals("The app works", conversation.getJSONObject(0).getString("content"));
        conversation.put(new JSONObject().put("from", "service").put("content", "Thanks").put("time", 1L));
        try (FileOutputStream o = new FileOutputStream(stored)) {
            o.write(conversation.toString().getBytes("UTF-8"));
        }
        phone.tap("back").settle(300);
        assertTrue(phone.top() instanceof ConnectActivity);
        // Back on the launcher, the reply counts as unread: the badge is visible and the count is
        // 1.
        assertEquals(View.VISIBLE, phone.find("iv_menu_red").getVisibility());
        assertTrue(phone.shows("tv_fankui_count: 1"));
        phone.tap("rl_fankui").settle(300);
        assertTrue(phone.shows("Thanks"));
        phone.tap("back").settle(300);
        // Once the conversation has been opened, the reply is read and the badge hides again.
        assertEquals(View.GONE, phone.find("iv_menu_red").getVisibility());
    }

    @Test
    public void createLiveTellsItIsUnavailableAndCloses() throws Exception {
        // Tapping the live button leads to a message instead of a broadcast.
        Phone phone = new Phone().launch().tap("ib_live").settle(300);
        assertTrue(phone.shows("Live broadcasting is not available"));
        phone.tap("btn_live_close").settle(300);
        assertTrue(phone.top() instanceof ConnectActivity);
    }

    @Test
    public void leavingACameraThroughUploadReturnsToAFreshLauncher() throws Exception {
        Phone phone = new Phone().launch();
        Activity launcher = phone.top();
        // This only starts the screen; settle then lets the app run whatever UploadActivity starts
        // next.
        Activity upload = phone.start(new Intent(phone.app, UploadActivity.class)).top(); // the camera screen's exit
        phone.settle(500);
        assertTrue(phone.top() instanceof ConnectActivity);
        // assertNotSame shows that the ConnectActivity on top is a new instance, not the launcher
        // resumed.
        assertNotSame(launcher, phone.top());
        assertTrue(launcher.isDestroyed() && upload.isDestroyed());
    }
}
