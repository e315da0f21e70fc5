package com.welrira;

import com.ly.View.Activity.PreviewActivity;
import com.live.CreateLiveActivity;
import com.suncoamba.goaction.Phone;
import com.zenvitor.activity.FeedbackFragmentActivity;
import com.zenvitor.activity.LocalAlbumActivity;
import com.zenvitor.util.MySP;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.ly.SunPlusTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher's own jobs: the camera type, the fallback, the dialogs, the sliding menu, the version, Back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /** The SunPlus stand-in answers; the other families' settings point at closed ports. */
    @BeforeClass
    public static void cameras() throws Exception {
        SunPlusTest.camera();
    }

    @AfterClass
    public static void stop() throws Exception {
        SunPlusTest.stop();
    }

    @Test
    public void theTypeRememberedForTheAccessPointConnectsStraightAway() throws Exception {
        Phone phone = new Phone().wifi("\"CAM\",00:11:22:33:44:77,127.0.0.5");
        MySP.saveInt(phone.app, "00:11:22:33:44:77", 30);
        phone.launch().tap("wifi_connect");
        assertTrue(phone.waitFor(() -> phone.top() instanceof PreviewActivity, 10000));
        assertEquals(1, SunPlusTest.cam.sessions.get());
        phone.tap("back").settle(500);
    }

    @Test
    public void withNoCameraTheFallbackTriesEachFamilyThenTheClosingDialogShows() throws Exception {
        String host = System.getProperty("goaction.sunplus.host");
        System.setProperty("goaction.sunplus.host", SunPlusTest.closed());
        try {
            Phone phone = new Phone().wifi("\"CAM\",00:11:22:33:44:88,127.0.0.5").launch().tap("wifi_connect");
            List<Integer> types = new ArrayList<>();
            assertTrue(phone.waitFor(() -> {
                if (types.isEmpty() || types.get(types.size() - 1) != ConnectActivity.cameraType) {
                    types.add(ConnectActivity.cameraType);
                }
                return phone.shows("Connection failed");
            }, 60000));
            // 100 (not a BrasaLix access point) fails within one turn of the main looper, 30 (no
            // session) on a worker thread, so it may pass between two looks
            types.removeIf(type -> type == 30);
            assertEquals(Arrays.asList(7, 1, 8, 7), types);
            assertEquals(5, ShadowLog.getLogs().stream().filter(l -> l.msg.contains("startTryNextConnect")).count());
            assertTrue(phone.top() instanceof ConnectActivity);
        } finally {
            System.setProperty("goaction.sunplus.host", host);
        }
    }

    @Test
    public void wifiOffShowsItsDialog() throws Exception {
        Phone phone = new Phone().wifi("off").launch().tap("wifi_connect").settle(0);
        assertTrue(phone.shows("Wi-Fi is off. Turn on Wi-Fi first."));
    }

    @Test
    public void mobileDataShowsItsWarning() throws Exception {
        Phone phone = new Phone().launch().tap("wifi_connect").settle(0);
        assertTrue(phone.shows(phone.app.getString(com.suncoamba.goaction.R.string.core_mobile_data_title)));
    }

    @Test
    public void slidingMenuOpensFeedbackWithItsUnreadCountLocalAlbumAndLive() throws Exception {
        Phone phone = new Phone();
        try (FileOutputStream out = new FileOutputStream(new File(phone.app.getFilesDir(), "feedback_conversation.json"))) {
            out.write("[{\"from\":\"service\",\"content\":\"Thanks for the report\",\"time\":1,\"read\":false}]".getBytes("UTF-8"));
        }
        phone.launch().settle(0);
        assertTrue(phone.shows("#tv_fankui_count: 1"));
        assertTrue(phone.find("sliding_menu").getScrollX() > 0); // the menu is closed
        phone.tap("title_back");
        assertTrue(phone.waitFor(() -> phone.find("sliding_menu").getScrollX() == 0, 5000));
        phone.tap("rl_fankui");
        assertTrue(phone.waitFor(() -> phone.top() instanceof FeedbackFragmentActivity, 5000));
        assertTrue(phone.shows("Thanks for the report"));
        phone.tap("back");
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity && !phone.shows("#tv_fankui_count"), 5000));
        phone.tap("rl_local_album");
        assertTrue(phone.waitFor(() -> phone.top() instanceof LocalAlbumActivity, 5000));
        phone.tap("back");
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity, 5000));
        phone.tap("ib_live");
        assertTrue(phone.waitFor(() -> phone.top() instanceof CreateLiveActivity, 5000));
    }

    @Test
    public void showsTheAppVersion() throws Exception {
        Phone phone = new Phone().launch();
        String name = phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionName;
        assertTrue(phone.shows("#version: " + name));
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        Phone phone = new Phone().launch().tap("back").settle(0);
        assertTrue(phone.top().isFinishing());
    }
}
