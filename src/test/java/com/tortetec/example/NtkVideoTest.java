/*
 * Checks the preview screen's camera jobs against one local NtkCamera server per class. The server
 * is reset, and its request log cleared, before each test, so settings and sent() start fresh.
 * video() opens VideoActivity directly on a fake Wi-Fi connection and returns once the status bar
 * is filled. Most tests start there, tap controls, and assert on both sides: the camera's settings
 * by key, its recording state, file list and logged requests, and the text on screen. NtkFilesTest
 * reuses video(), WIFI and the same host property.
 */
package com.tortetec.example;

import android.content.Intent;
import android.widget.TextView;
import com.suncoamba.goaction.NtkCamera;
import com.suncoamba.goaction.Phone;
import com.suncoamba.goaction.R;
import com.tortetec.util.ProfileItem;
import com.welrira.ConnectActivity;
import com.zenvitor.edit.activity.MediaPreviewActivity;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NTK jobs of the preview screen (VideoActivity), against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class NtkVideoTest {
    /**
     * Package-visible so that NtkFilesTest can hand the same value to Phone.wifi().
     */
    static final String WIFI = "NTK_CAM,00:11:22:33:44:55,127.0.0.1";
    static NtkCamera cam;

    @BeforeClass
    public static void camera() throws Exception {
        cam = new NtkCamera(0);
        // The app finds the camera only through this property, so it must be set before any screen
        // starts.
        System.setProperty("goaction.ntk.host", "127.0.0.1:" + cam.port());
    }

    @AfterClass
    public static void gone() throws Exception {
        cam.close();
    }

    @Before
    public void factory() {
        // Resetting alone would keep earlier requests, and sent() would then match commands from a
        // previous test.
        cam.reset();
        cam.requests.clear();
    }

    /** VideoActivity as ConnectActivity's NTK branch opens it, once the status bar is filled. */
    static Phone video() throws Exception {
        // The static field keeps whatever an earlier test left in it, so it is set before every
        // start.
        ConnectActivity.isFirst = true;
        Phone p = new Phone().wifi(WIFI);
        p.start(new Intent(p.app, VideoActivity.class));
        // The max-record-time text stays empty until the camera's status has arrived, so a filled
        // text marks the screen as ready.
        assertTrue(p.waitFor(() -> !text(p, R.id.textView_top_max_record_time).isEmpty(), 20000));
        return p;
    }

    static String text(Phone p, int id) {
        return ((TextView) p.top().findViewById(id)).getText().toString();
    }

    static boolean sent(String what) {
        // A substring match, so for example sent("cmd=3001") is also true after "cmd=3001&par=2"
        // was sent.
        return cam.requests.stream().anyMatch(r -> r.contains(what));
    }

    @Test
    public void connectFromLauncherShowsLiveViewAndStatus() throws Exception {
        Phone p = new Phone().wifi(WIFI).launch().tap("wifi_connect");
        // Allows up to 60 s because this path goes through the launcher's own connect flow before
        // VideoActivity opens.
        assertTrue(p.waitFor(() -> p.top() instanceof VideoActivity && text(p, R.id.textView_top_resolution).length() > 0, 60000));
        // Live view is proven by the server recording an RTSP request for its /xxx.mov stream on
        // its own port.
        assertTrue(p.waitFor(() -> sent("RTSP rtsp://127.0.0.1:" + cam.port() + "/xxx.mov"), 10000));
        assertEquals("1080P 30fps", text(p, R.id.textView_top_resolution));
        // The remaining time must be in hh:mm:ss form, e.g. 01:23:45.
        assertTrue(text(p, R.id.textView_top_max_record_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        // Robolectric cannot compare the drawables themselves, so the shadow's source resource id
        // shows which battery icon was set.
        assertEquals(R.drawable.battery_3_nor, shadowOf(((android.widget.ImageView) p.find("imageView_battery"))
                .getDrawable()).getCreatedFromResId());
        // The firmware string reported by the camera is kept in the static ConnectActivity.upMsgC.
        assertEquals("NT96660 GoAction stand-in 1.0", ConnectActivity.upMsgC.getUpCameraC().getFirewareVersion());
    }

    @Test
    public void optionListsComeFromTheCamera() throws Exception {
        // The ProfileItem lists are static and filled as replies arrive; waitFor's result is
        // ignored, and the assertions below fail if the lists never fill.
        video().waitFor(() -> ProfileItem.list_continue_shot.size() == 4, 10000);
        assertEquals(Arrays.asList("12M 4032x3024", "8M 3264x2448", "5M 2592x1944", "VGA 640x480"), ProfileItem.list_capturesize);
        assertEquals(Arrays.asList("OFF", "3P", "5P", "10P"), ProfileItem.list_continue_shot);
        // Only the count of exposure entries is checked, 13, not their text.
        assertEquals(13, ProfileItem.list_movie_ev.size());
    }

    @Test
    public void recordStartsAndStops() throws Exception {
        Phone p = video().tap("button_record");
        // A record_time starting with "00:00:0" means the timer runs from zero and has not yet
        // reached 10 s.
        assertTrue(p.waitFor(() -> cam.recording() && text(p, R.id.record_time).startsWith("00:00:0"), 10000));
        // Waits 1.2 s before stopping so the recording has some length when it ends.
        p.settle(1200).tap("button_record");
        assertTrue(p.waitFor(() -> !cam.recording() && sent("cmd=2001&par=0"), 10000));
        // Stopping must leave an MP4 on the card.
        assertTrue(cam.files().stream().anyMatch(f -> f.endsWith(".MP4")));
    }

    @Test
    public void pickLoopModeTurnsLoopOn() throws Exception {
        Phone p = video().tap("button_mode_switch");
        p.waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        p.tap("loop_iv");
        // Choosing loop must write "1" to setting 2003 and return to VideoActivity.
        assertTrue(p.waitFor(() -> "1".equals(cam.setting("2003")) && p.top() instanceof VideoActivity, 10000));
        // The delay label must then show a value containing 3.
        assertTrue(p.waitFor(() -> text(p, R.id.delay_text).contains("3"), 10000));
    }

    @Test
    public void takePhotoInPhotoMode() throws Exception {
        Phone p = video().tap("button_mode_switch");
        p.waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        p.tap("photo_iv");
        // Waits until the top text holds only digits, so parseInt below cannot fail.
        assertTrue(p.waitFor(() -> sent("cmd=3001&par=0") && text(p, R.id.textView_top_max_record_time).matches("\\d+"), 10000));
        String left = text(p, R.id.textView_top_max_record_time);
        p.tap("button_record");
        assertTrue(p.waitFor(() -> sent("cmd=1001") && !text(p, R.id.textView_top_max_record_time).equals(left), 10000));
        // Taking one photo must lower the remaining count by exactly one, e.g. 250 becomes 249.
        assertEquals(Integer.parseInt(left) - 1, Integer.parseInt(text(p, R.id.textView_top_max_record_time)));
    }

    @Test
    public void setVideoResolutionAndPhotoSize() throws Exception {
        Phone p = video().tap("video_resolution_btn");
        p.waitFor(() -> p.top() instanceof com.welrira.DialogActivity, 5000);
        // Row 2 must become value "2" of setting 2002, and a test.htm request with cmd=2015&par=1
        // must follow.
        p.tap("set_list:2");
        assertTrue(p.waitFor(() -> "2".equals(cam.setting("2002")) && sent("test.htm?custom=1&cmd=2015&par=1"), 10000));
        // The status bar must read the new setting back as "720P 60fps".
        assertTrue(p.waitFor(() -> text(p, R.id.textView_top_resolution).equals("720P 60fps"), 10000));
        p.tap("button_mode_switch").waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        // waitFor's result is ignored here; a resolution starting with "12M" only means photo mode
        // has taken effect before the next tap.
        p.tap("photo_iv").waitFor(() -> text(p, R.id.textView_top_resolution).startsWith("12M"), 10000);
        p.settle(1000).tap("video_resolution_btn").waitFor(() -> p.top() instanceof com.welrira.DialogActivity, 5000);
        p.tap("set_list:3");
        // In photo mode the same button writes setting 1002 instead, and row 3 is shown as "VGA
        // 640x480".
        assertTrue(p.waitFor(() -> "3".equals(cam.setting("1002")) && text(p, R.id.textView_top_resolution).equals("VGA 640x480"), 10000));
    }

    @Test
    public void setLoopLengthAndBurstCount() throws Exception {
        Phone p = video().tap("button_mode_switch");
        p.waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        p.tap("loop_iv").waitFor(() -> "1".equals(cam.setting("2003")), 10000);
        p.settle(1000).tap("delay_btn").waitFor(() -> p.top() instanceof com.welrira.DialogActivity, 5000);
        p.tap("set_list:3");
        // Row 3 must set 2003 to "3" and show a delay containing 10.
        assertTrue(p.waitFor(() -> "3".equals(cam.setting("2003")) && text(p, R.id.delay_text).contains("10"), 10000));
        p.tap("button_mode_switch").waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        p.tap("photo_burst_iv");
        // The expected label is looked up the same way the screen is assumed to produce it, from
        // modeArr[5].
        String burst = com.zenvitor.util.LanguageStringUtil.getRString(p.app, com.zenvitor.util.LanguageStringUtil.modeArr[5]);
        assertTrue(p.waitFor(() -> "1".equals(cam.setting("9988")) && text(p, R.id.current_modle).equals(burst), 10000));
        p.settle(1000).tap("delay_btn").waitFor(() -> p.top() instanceof com.welrira.DialogActivity, 5000);
        p.tap("set_list:2");
        // In burst mode the same dialog writes setting 9988; row 2 gives "2" and a delay
        // containing 5.
        assertTrue(p.waitFor(() -> "2".equals(cam.setting("9988")) && text(p, R.id.delay_text).contains("5"), 10000));
    }

    @Test
    public void exposureFromTheSlider() throws Exception {
        // The index after the colon gives the slider position, and the camera's setting 2005 must
        // follow it.
        Phone p = video().tap("seekBar_MovieEV:2");
        assertTrue(p.waitFor(() -> "2".equals(cam.setting("2005")), 10000));
    }

    @Test
    public void editClipStopsAfterTenSecondsAndOpensTheEditor() throws Exception {
        Phone p = video().tap("button_mode_switch");
        p.waitFor(() -> p.top() instanceof SelectModeActivity, 5000);
        p.tap("edit_iv").settle(1500).tap("button_record");
        // Allows up to 30 s because the clip must record and stop on its own before the prompt
        // appears.
        assertTrue(p.waitFor(() -> p.shows(p.app.getString(R.string.msg_start_edit)), 30000));
        // By the time the prompt shows, recording must have ended and cmd=3001&par=2 must have
        // been sent.
        assertTrue(!cam.recording() && sent("cmd=3001&par=2"));
        // button1 is the dialog's positive button, and it leads to MediaPreviewActivity.
        p.tap("button1");
        assertTrue(p.waitFor(() -> p.top() instanceof MediaPreviewActivity, 30000));
        String clip = p.top().getIntent().getStringExtra("file_name");
        // The editor's file_name must match a file on the card, whose full path ends with a
        // backslash and that name.
        assertTrue(cam.files().stream().anyMatch(f -> f.endsWith("\\" + clip)));
    }

    @Test
    public void cameraNotificationIsShown() throws Exception {
        Phone p = video();
        // Waits until the app has registered with the camera, because a notification sent before
        // that would reach no one.
        assertTrue(p.waitFor(() -> cam.listeners() > 0, 15000));
        cam.notifyCode("1");
        // Code "1" must surface as this exact toast text.
        assertTrue(p.waitFor(() -> "Motion Detect!!!!!".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void settingsMenuChangesAndReadsBack() throws Exception {
        Phone p = video().tap("button_menu");
        p.waitFor(() -> p.top() instanceof MenuActivity, 5000);
        p.tap("ntk_menu_list:1").waitFor(() -> p.top() instanceof com.welrira.DialogActivity, 5000);
        p.tap("set_list:1");
        // Row 1 must write "1" to setting 2007, and the menu must come back to the front.
        assertTrue(p.waitFor(() -> "1".equals(cam.setting("2007")) && p.top() instanceof MenuActivity, 10000));
        String on = com.zenvitor.util.LanguageStringUtil.getRString(p.app, "ON");
        // Uses the literal "ON" when the string lookup returns empty text.
        assertTrue(p.waitFor(() -> p.shows(on.isEmpty() ? "ON" : on), 10000));
        // Cleared so that cmd=3016 can only match a request sent by leaving the menu.
        cam.requests.clear();
        p.tap("back");
        assertTrue(p.waitFor(() -> p.top() instanceof VideoActivity && sent("cmd=3016"), 10000));
    }

    @Test
    public void leaveGoesThroughUploadBackToConnect() throws Exception {
        Phone p = video();
        android.app.Activity preview = p.top();
        p.tap("title_back");
        // Back from the preview must finish it and bring ConnectActivity to the front within 5 s.
        assertTrue(p.waitFor(() -> p.top() instanceof ConnectActivity && preview.isFinishing(), 5000));
    }
}
