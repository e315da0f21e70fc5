/*
 * Holds the AMBA scenarios that the firmware test classes run. A subclass's @BeforeClass calls
 * start to fix the firmware and the address. Before each test, connect replaces the camera on that
 * same port and brings the app to the live view. Each job group then calls steps in a fixed order,
 * and later steps depend on earlier ones: the file numbers AMBA0004 and AMBA0005, a deleted photo,
 * a removed card. The helpers wait on conditions, not on fixed times, and include the screen and
 * the camera's requests in their failure messages.
 */
package com.ralvelix;

import android.app.Activity;
import android.widget.AdapterView;
import com.suncoamba.goaction.AmbaCamera;
import com.suncoamba.goaction.Phone;
import com.welrira.entity.FileEntity;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The AMBA jobs from the launcher's connect, against the stand-in camera on goaction.amba.host; each firmware's
 * test class (a7, a12) runs them. Each test starts with a fresh camera: two photos and a video on its card.
 */
public abstract class AmbaJobs {
    static AmbaCamera camera;
    /**
     * Chooses the preview activity, the setting keys, the interval text and the extra steps per
     * firmware.
     */
    static boolean a12;
    /**
     * Kept from the first camera, so every replacement binds the same port and the host property
     * stays valid.
     */
    static int port;
    /**
     * One per test, created in connect.
     */
    Phone phone;

    static void start(boolean firmwareA12) throws Exception {
        // Set before the camera is built, since both the camera and later checks read it.
        a12 = firmwareA12;
        camera = new AmbaCamera(0, a12);
        port = camera.port();
        System.setProperty("goaction.amba.host", "127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.stop();
    }

    /** A fresh camera on the same address, then the launcher's connect up to the preview. */
    @Before
    public void connect() throws Exception {
        // The old camera is stopped first so the new one can bind the same port.
        camera.stop();
        camera = new AmbaCamera(port, a12);
        phone = new Phone().wifi("AMBA_CAM,00:11:22:33:44:55,127.0.0.5").launch();
        // The preview activity's class name ends differently per firmware, so this waits on the
        // a12 or the a7 name.
        tap("wifi_connect", () -> top().endsWith(a12 ? "a12.PreviewActivity" : "a7.PreviewActivity"));
    }

    String top() {
        return phone.top().getClass().getName();
    }

    void tap(String id, BooleanSupplier until) throws Exception {
        phone.tap(id);
        // Waits up to 20 s. On timeout the message shows the screen and every request the camera
        // received.
        assertTrue("after " + id + ": " + phone.screen() + camera.requests(), phone.waitFor(until, 20000));
    }

    /** Taps id again, as a user would, while the app refuses it: after a photo the a12 shutter shows "start" before the camera answers, and till then the app says "Recording, stop it first". */
    void tapAgain(String id, BooleanSupplier until) throws Exception {
        // Up to 20 taps, each followed by a wait of up to 1 s, stopping as soon as the condition
        // holds; a condition already true means no tap at all.
        for (int i = 0; i < 20 && !until.getAsBoolean(); i++) phone.tap(id).waitFor(until, 1000);
        assertTrue("after " + id + ": " + phone.screen(), until.getAsBoolean());
    }

    boolean sent(String part) {
        return asked(part) > 0;
    }

    /**
     * Matching is by substring, so a part counts wherever it appears in a request.
     */
    int asked(String part) {
        int n = 0;
        for (String r : camera.requests()) if (r.contains(part)) n++;
        return n;
    }

    /** The preview's shutter button shows "start" again: the shot or recording is over. */
    boolean idle() {
        android.widget.ImageView start = (android.widget.ImageView) phone.find("start");
        // Both must hold: the start icon is back, and the "photoing" text is gone.
        return org.robolectric.Shadows.shadowOf(start.getDrawable()).getCreatedFromResId() == com.suncoamba.goaction.R.drawable.iv_video_start
                && !phone.shows(phone.top().getString(com.suncoamba.goaction.R.string.photoing));
    }

    int items() {
        AdapterView<?> grid = (AdapterView<?>) phone.find("photo_wall");
        // Gives -1 while no grid is on screen, so a wait for a count cannot pass early.
        return grid == null ? -1 : grid.getCount();
    }

    boolean toast(String text) {
        // Only the most recent toast is compared, so an earlier matching toast does not count.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }


    /** Preview jobs of one session: live view and status, options, modes, photo, then video after those, a12 self-timer after burst, no card, disconnect. */
    void previewJobs() throws Exception {
        connectShowsLiveViewAndStatus();
        resolutionAndTimeLapseIntervalThroughTheOptionDialog();
        // Runs before the video step: the card starts with AMBA0001 to AMBA0003, so the photo
        // becomes AMBA0004 and the recording AMBA0005.
        photoModeTakesAPhoto();
        videoModeRecordsAndStops();
        if (a12) selfTimerAfterBurstTakesOnePhoto();
        // Comes after the shooting steps because it takes the card away for the rest of the
        // session.
        withoutSdCardShootingIsRefused();
        // Last, since it leaves the preview for the connect screen.
        backDisconnects();
    }

    /** Camera file jobs: browse with thumbnails, view photos, play a video, download two, delete one. */
    void fileJobs() throws Exception {
        cameraFilesWithThumbnailsPlayAndView();
        downloadTwoPhotos();
        // On a7 the viewer delete leaves one photo; deleteAPhoto counts the photos on the camera,
        // so it works after either path.
        if (!a12) {
            deleteAPhotoInTheViewer();
        }
        deleteAPhoto();
    }

    /** Settings jobs: change a value, SD card space and format, the camera's Wi-Fi. */
    void settingJobs() throws Exception {
        settingsListChangesAValue();
        sdCardSpaceAndFormat();
        renameTheCameraWifiButNotToAnEmptyName();
    }

    void connectShowsLiveViewAndStatus() throws Exception {
        // The RTSP DESCRIBE on /live and the free-space query must both arrive within 10 s of
        // reaching the preview.
        assertTrue(phone.waitFor(() -> sent("DESCRIBE rtsp://127.0.0.1:" + port + "/live") && sent("\"free\""), 10000));
        assertTrue(sent("\"camera_clock\"") && sent("\"msg_id\":3"));
        // These are the labels shown right after connect, before any option is changed.
        assertTrue(phone.shows("#video_resolution_text: 1920x1080 30P 16:9") && phone.shows("#current_modle: Video"));
    }

    void videoModeRecordsAndStops() throws Exception {
        // Retried because this follows the photo step, and the app may still refuse taps while the
        // shutter settles.
        tapAgain("iv_modle", () -> top().endsWith("SelectModeActivity"));
        // The mode key is sys_mode on a12 and system_mode on a7. The extra check is that a12's
        // time-lapse, set earlier, is off again, or that a7's rec_mode is record.
        tap("video_iv", () -> phone.shows("#current_modle: Video") && "record".equals(camera.setting(a12 ? "sys_mode" : "system_mode"))
                && (a12 ? "off".equals(camera.setting("video_timelapse")) : "record".equals(camera.setting("rec_mode"))));
        phone.settle(1000); // the mode's value is read back
        // The first tap starts recording; the wait ends once one second of recording time shows.
        tap("start", () -> phone.shows("#record_time: 00:00:01"));
        // The second tap stops it. The file number follows the photo's AMBA0004.
        tap("start", () -> camera.files().contains(camera.root + "100MEDIA/AMBA0005.MP4") && idle());
        // Both message ids must have reached the camera at least once.
        assertTrue(sent("\"msg_id\":513") && sent("\"msg_id\":514"));
    }

    void photoModeTakesAPhoto() throws Exception {
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        tap("photo_iv", () -> phone.shows("#current_modle: Photo") && "capture".equals(camera.setting(a12 ? "sys_mode" : "system_mode")));
        // The new photo takes the next number after the card's three files.
        tap("start", () -> camera.files().contains(camera.root + "100MEDIA/AMBA0004.JPG") && idle());
    }

    /** a12: burst, then the self-timer: the shot is one photo, as the camera keeps one photo feature on. */
    void selfTimerAfterBurstTakesOnePhoto() throws Exception {
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        // Choosing burst must set the camera's burst rate to 3p.
        tap("photo_burst_iv", () -> phone.shows("#current_modle: Burst") && "3p".equals(camera.setting("photo_burstRate")));
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        // The self-timer mode shows its delay of 2s.
        tap("self_timer_iv", () -> phone.shows("#current_modle: Self-timer") && phone.shows("#delay_text: 2s"));
        int before = camera.files().size();
        assertTrue(phone.tap("start").waitFor(() -> camera.files().size() > before, 20000)); // a burst adds its photos at once
        assertEquals(before + 1, camera.files().size());
    }

    void shortClipGoesToTheEditor() throws Exception {
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        tap("edit_iv", () -> phone.shows("#current_modle: Short video"));
        tap("start", () -> phone.shows("Download the clip and edit it now?")); // the app stops it after 10 s
        tap("button1", () -> top().endsWith("MediaPreviewActivity"));
        // The editor is reached only after the app fetches the clip by HTTP. AMBA0004 again,
        // because each test starts with a fresh card.
        assertTrue(sent("GET " + camera.urlRoot + "100MEDIA/AMBA0004.MP4") && phone.shows("AMBA0004.MP4"));
    }

    void freeClipGoesToTheCutterWithItsLength() throws Exception {
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        tap("freedom_iv", () -> phone.shows("#current_modle: Free clip"));
        phone.settle(1000); // the mode's value is read back
        phone.tap("start"); // a free clip lasts 30 s at least
        // The regex accepts 00:00:31 to 00:00:39, and the wait allows 45 s for the clip to pass 30
        // s.
        assertTrue(phone.waitFor(() -> phone.screen().stream().anyMatch(l -> l.matches(".*#record_time: 00:00:3[1-9]")), 45000));
        tap("start", () -> phone.shows("Download the clip and edit it now?"));
        tap("button1", () -> top().endsWith("VideoNewCutActivity"));
        long ms = phone.top().getIntent().getLongExtra("file_duration", 0);
        // The duration extra is in milliseconds: at least 31 s, and under 40 s.
        assertTrue(String.valueOf(ms), ms >= 31000 && ms < 40000);
        // The range label uses whole seconds from integer division: for example, 33500 ms gives
        // "0.0 s - 33.0 s".
        assertTrue(phone.shows("#tv_cut_range: 0.0 s - " + ms / 1000 + ".0 s"));
    }

    void resolutionAndTimeLapseIntervalThroughTheOptionDialog() throws Exception {
        // The dialog opens with the resolution list, and the 2560x1440 entry must be among its
        // rows.
        tap("video_resolution_btn", () -> top().endsWith("DialogActivity") && phone.shows("2560x1440 30P 16:9"));
        // The number after the colon is the list position, so :2 taps the third row.
        tap("set_list:2", () -> phone.shows("#video_resolution_text: 2560x1440 30P 16:9") // time-lapse needs 30P
                && "2560x1440 30P 16:9".equals(camera.setting("video_resolution")));
        tap("iv_modle", () -> top().endsWith("SelectModeActivity"));
        // Time-lapse mode is entered after the resolution change, because the step relies on the
        // 30P rate.
        tap("time_lapse_iv", () -> phone.shows("#current_modle: Time-lapse video"));
        tap("delay_btn", () -> top().endsWith("DialogActivity"));
        // The same 2-second choice is spelled differently on each firmware and stored under a
        // different key.
        String interval = a12 ? "2s" : "2 s";
        tap("set_list:2", () -> phone.shows("#delay_text: " + interval)
                && interval.equals(camera.setting(a12 ? "video_timelapse" : "record_timelapse")));
    }

    void backDisconnects() throws Exception {
        tap("back", () -> phone.shows("Disconnect from the camera?"));
        // Confirming must send message id 258 to the camera and return to the connect screen.
        tap("button1", () -> sent("\"msg_id\":258") && top().endsWith("ConnectActivity"));
    }

    void cameraFilesWithThumbnailsPlayAndView() throws Exception {
        tap("image_list", () -> items() == 2 && sent("GET " + camera.urlRoot + "100MEDIA/AMBA0001.JPG")
                && sent("GET " + camera.urlRoot + "100MEDIA/AMBA0002.JPG")); // the thumbnails
        // Opening the second photo shows the viewer's counter as 2/2.
        tap("photo_wall:1", () -> phone.shows("#advert_view_text: 2/2"));
        tap("back", () -> top().endsWith("MovieListActivity"));
        // The video tab lists the card's one video.
        tap("pv_video", () -> items() == 1);
        tap("photo_wall:0", () -> top().endsWith("PLVideoViewSimpleActivity"));
        // The player receives the full HTTP address of the video on the camera's port.
        assertEquals("http://127.0.0.1:" + port + camera.urlRoot + "100MEDIA/AMBA0003.MP4",
                phone.top().getIntent().getStringExtra("videoUrl"));
        tap("back", () -> top().endsWith("MovieListActivity"));
        tap("back", () -> top().endsWith("PreviewActivity"));
    }

    void downloadTwoPhotos() throws Exception {
        tap("image_list", () -> items() == 2);
        // select_all enters selection mode with nothing selected yet.
        tap("select_all", () -> phone.shows("0/2 selected"));
        tap("photo_wall:0", () -> phone.shows("1/2 selected"));
        tap("photo_wall:1", () -> phone.shows("2/2 selected"));
        // The download must end with the toast and still on the list screen.
        tap("downPhoto", () -> toast("2 of 2 files downloaded to DCIM/GoAction") && top().endsWith("MovieListActivity"));
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/GoAction");
        // Both files must exist with content in DCIM/GoAction on external storage.
        assertTrue(new File(dir, "AMBA0001.JPG").length() > 0 && new File(dir, "AMBA0002.JPG").length() > 0);
        tap("back", () -> top().endsWith("PreviewActivity"));
    }

    /** The grid still lists the photo that the viewer kept. */
    void deleteAPhotoInTheViewer() throws Exception {
        tap("image_list", () -> items() == 2);
        // The first photo opens as 1 of 2.
        tap("photo_wall:0", () -> phone.shows("#advert_view_text: 1/2"));
        tap("delete", () -> phone.shows("Delete the selected files?"));
        // After the confirmed delete, the counter drops to 1/1.
        tap("button1", () -> phone.shows("#advert_view_text: 1/1"));
        tap("back", () -> top().endsWith("MovieListActivity") && items() == 1);
        tap("back", () -> top().endsWith("PreviewActivity"));
    }

    void deleteAPhoto() throws Exception {
        // Read from the camera, not fixed, because the a7 run has already deleted one photo in
        // this test.
        int photos = (int) camera.files().stream().filter(f -> f.endsWith(".JPG")).count();
        tap("image_list", () -> items() == photos);
        // newest first: the card's two photos may or may not share one second
        String first = ((FileEntity) ((AdapterView<?>) phone.find("photo_wall")).getItemAtPosition(0)).getPath();
        // This count must match the grid, or the wait fails.
        tap("select_all", () -> phone.shows("0/" + photos + " selected"));
        tap("photo_wall:0", () -> phone.shows("1/" + photos + " selected"));
        tap("editToggle", () -> phone.shows("Delete the selected files?"));
        // The toast text comes from the app's string resource, and the grid must shrink by one.
        tap("button1", () -> toast(phone.top().getString(com.suncoamba.goaction.R.string.deleted)) && items() == photos - 1);
        assertFalse(camera.files().contains(first));
    }

    void settingsListChangesAValue() throws Exception {
        // The settings list opens with the value High shown.
        tap("setting", () -> phone.shows("#setting_result: High"));
        tap("setting_list:8", () -> top().endsWith("DialogActivity")); // buzzer volume
        // The second row of the dialog must save the buzzer volume as low on the camera.
        tap("set_list:1", () -> phone.shows("Setting saved"));
        assertEquals("low", camera.setting("buzzer_volume"));
    }

    void sdCardSpaceAndFormat() throws Exception {
        // The SD card item shows 32.0G free of 32.0G.
        tap("setting_list:16", () -> phone.shows("#space: Free 32.0G of 32.0G"));
        tap("sendformat", () -> phone.shows("Format the SD card?"));
        // After confirming, message id 4 is sent and the camera's file list is empty.
        tap("button1", () -> sent("\"msg_id\":4") && camera.files().isEmpty());
        tap("back", () -> top().endsWith("SettingActivity"));
    }

    void renameTheCameraWifiButNotToAnEmptyName() throws Exception {
        // The Wi-Fi screen starts with the camera's current SSID.
        tap("setting_list:9", () -> phone.shows("#wifi_name: AMBA_CAM"));
        // Sets the name field to empty text.
        phone.tap("wifi_name=");
        tap("title_save", () -> phone.shows("Change the camera's Wi-Fi?"));
        // An empty name is turned away with a toast, and the camera's SSID stays as it was.
        tap("button1", () -> toast("Enter the Wi-Fi name"));
        assertEquals("AMBA_CAM", camera.setting("wifi_ssid"));
        // A name and password together, then the same save and confirm.
        phone.tap("wifi_name=NEWCAM").tap("wifi_pwd=abcdefgh9");
        tap("title_save", () -> phone.shows("Change the camera's Wi-Fi?"));
        // Only now must message id 1537 reach the camera, and the stored SSID and password change.
        tap("button1", () -> sent("\"msg_id\":1537"));
        assertEquals("NEWCAM", camera.setting("wifi_ssid"));
        assertEquals("abcdefgh9", camera.setting("wifi_password"));
        phone.settle(6000); // the app closes 5 s later
    }

    void withoutSdCardShootingIsRefused() throws Exception {
        // The card is taken away on the camera only; the app learns of it through its next space
        // query.
        camera.card(false);
        Activity preview = phone.top();
        // Counted first, so the wait below needs a new query after returning.
        int asked = asked("\"free\"");
        // Retried because the preceding step can leave the app refusing taps for a while.
        tapAgain("setting", () -> top().endsWith("SettingActivity"));
        tap("back", () -> phone.top() == preview && asked("\"free\"") > asked); // the space query on resume gets rval -1
        phone.settle(1500);
        // The shutter must be refused with the no-card toast.
        tap("start", () -> toast(preview.getString(com.suncoamba.goaction.R.string.no_sdcard)));
        assertEquals(1, asked("\"msg_id\":513")); // the one of the recording before
    }
}
