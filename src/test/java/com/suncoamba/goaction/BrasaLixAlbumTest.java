package com.suncoamba.goaction;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import com.brasalix.dv.biz.G;
import android.widget.TextView;
import com.brasalix.dv.dlg.ConfirmForActivity;
import com.brasalix.dv.dlg.DownloadExceptionActivity;
import com.brasalix.dv.dlg.FileInfoActivity;
import com.brasalix.dv.dlg.PopupWinforPreviewActivity;
import com.brasalix.dv.filebrowser.PriviewImageActvity;
import com.brasalix.dv.imagelookover.SwitchImageActivity;
import com.brasalix.dv.player.VideoControlActivity;
import java.io.File;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** BrasaLix camera album from the live view: list, thumbnails, open, delete, download, info, viewer, player. */
@RunWith(RobolectricTestRunner.class)
public class BrasaLixAlbumTest {
    static BrasaLixCamera cam;

    @BeforeClass
    public static void camera() throws Exception {
        cam = new BrasaLixCamera(0);
        BrasaLixLiveTest.cam = cam;
        System.setProperty("goaction.brasalix.host", "127.0.0.1:" + cam.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        cam.close();
    }

    /** The camera's own button: one photo; then a video of 30 s on its card. */
    static void shoot() throws Exception {
        int[] err = new int[1];
        cam.cgi("setworkmode", Map.of("mode", "0"), err);
        cam.cgi("command", Map.of("cmd", "2"), err);
        cam.cgi("setworkmode", Map.of("mode", "20"), err);
        cam.store(true, 30);
    }

    static Phone album() throws Exception {
        Phone p = BrasaLixLiveTest.connect().tap("ivBrowseFile");
        assertTrue(p.waitFor(() -> p.top() instanceof PriviewImageActvity && grid(p).getAdapter().getCount() == cam.files.size()
                && grid(p).getChildCount() > 0, 20000));
        return p;
    }

    static GridView grid(Phone p) {
        return (GridView) p.find("ibImgGridView");
    }

    static void click(Phone p, int pos) {
        GridView g = grid(p);
        g.performItemClick(g.getChildAt(pos), pos, g.getAdapter().getItemId(pos));
    }

    static void longPress(Phone p, int pos) {
        GridView g = grid(p);
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(pos), pos, g.getAdapter().getItemId(pos));
    }

    static String text(Phone p, String id) {
        return ((TextView) p.find(id)).getText().toString();
    }

    static int icon(Phone p, String id) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) p.find(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean got(String request) {
        return cam.requests.contains(request);
    }

    /** In the photo viewer: a tap on the picture shows the toolbar, its menu button the menu, then the item. */
    static void menu(Phone p, String item) throws Exception {
        View v = p.find("switch_image_view");
        // the view takes no touch until it has drawn the full picture: tap again until the toolbar shows
        for (int k = 0; k < 20 && p.find("ibPreviewMenu") == null; k++) {
            for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, v.getWidth() / 2f, v.getHeight() / 2f, 0));
            }
            // the view tells a single tap from a double tap after 350 ms of the phone's clock
            org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
            p.waitFor(() -> p.find("ibPreviewMenu") != null, 500);
        }
        p.tap("ibPreviewMenu");
        assertTrue(p.waitFor(() -> p.find(item) != null, 5000));
        p.tap(item);
    }

    @Test
    public void albumThumbnailsPhotoViewerMenuAndVideoPlayer() throws Exception {
        shoot();
        String video = cam.files.get(cam.files.size() - 1), photo = cam.files.get(cam.files.size() - 2), vbase = video.substring(0, video.length() - 4);
        Phone p = album();
        // newest first, each with its thumbnail; a video shows its length from the camera
        assertTrue(p.waitFor(() -> got("GET /sd/" + vbase + ".THM") && got("GET /sd/" + photo.replace(".JPG", ".THM")), 10000));
        assertTrue(p.waitFor(() -> "00:30".equals(((TextView) grid(p).getChildAt(0).findViewById(1)).getText().toString()), 10000));
        // the photo: the viewer fetches the full picture, its menu shows the file's details and downloads it
        click(p, 1);
        assertTrue(p.waitFor(() -> p.top() instanceof SwitchImageActivity && got("GET /sd/" + photo), 10000));
        menu(p, "ibfileInfo");
        assertTrue(p.waitFor(() -> p.top() instanceof FileInfoActivity && text(p, "ibfilename").contains(photo), 10000));
        p.tap("btnDialogCancel").waitFor(() -> p.top() instanceof SwitchImageActivity, 5000);
        File local = new File(G.localDataPath, "download/" + photo);
        menu(p, "ibdownload");
        assertTrue(p.waitFor(() -> local.length() == cam.size(photo), 10000));
        for (int k = 0; k < 5 && !(p.top() instanceof PriviewImageActvity); k++) {
            p.tap("back").waitFor(() -> p.top() instanceof PriviewImageActvity, 3000); // Back waits for the viewer's own download
        }
        // the video: the player gets the small .LRV and is driven by its controls
        assertTrue(p.waitFor(() -> grid(p) != null && grid(p).getChildCount() >= 2, 10000));
        for (int k = 0; k < 3 && !(p.top() instanceof VideoControlActivity); k++) {
            click(p, 0);
            p.waitFor(() -> p.top() instanceof VideoControlActivity, 5000);
        }
        assertTrue(p.top() instanceof VideoControlActivity);
        assertTrue(p.waitFor(() -> text(p, "tvTitle").startsWith(vbase + ".LRV (1/"), 10000));
        assertTrue(p.waitFor(() -> icon(p, "ivPlay") == R.drawable.selector_button_pause && "00:00:30".equals(text(p, "tvDuration")), 10000));
        p.tap("ivPlay");
        assertTrue(p.waitFor(() -> icon(p, "ivPlay") == R.drawable.selector_button_play, 10000));
        p.tap("ivPlay");
        assertTrue(p.waitFor(() -> icon(p, "ivPlay") == R.drawable.selector_button_pause, 10000));
        // a drag up on the right half at full phone volume leaves it full
        AudioManager am = (AudioManager) p.app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), x = p.top().getResources().getDisplayMetrics().widthPixels * 3 / 4,
                h = p.top().getResources().getDisplayMetrics().heightPixels;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, h * 3 / 4}, {MotionEvent.ACTION_MOVE, h / 4}, {MotionEvent.ACTION_UP, h / 4}}) {
            p.top().onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), e[0], x, e[1], 0));
            p.settle(500); // a finger's drag takes longer than a tap
        }
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a seek to 90% plays the last 3 s to the end, where the player stops and keeps the length
        p.tap("sbProgress:90");
        assertTrue(p.waitFor(() -> icon(p, "ivPlay") == R.drawable.selector_button_play
                && "00:00:00".equals(text(p, "tvCurrentPosition")) && "00:00:30".equals(text(p, "tvDuration")), 15000));
        p.tap("ivBack");
        assertTrue(p.waitFor(() -> p.top() instanceof PriviewImageActvity, 10000));
    }

    @Test
    public void fileInfoDownloadWithNameClashAndDelete() throws Exception {
        shoot();
        Phone p = album();
        String photo = cam.files.get(cam.files.size() - 2);
        int pos = 1;
        // long press: the file's details
        longPress(p, pos);
        p.waitFor(() -> p.top() instanceof PopupWinforPreviewActivity, 5000);
        p.tap("ibfileInfo");
        assertTrue(p.waitFor(() -> p.top() instanceof FileInfoActivity && text(p, "ibfilename").contains(photo), 10000));
        p.tap("btnDialogCancel").waitFor(() -> p.top() instanceof PriviewImageActvity, 5000);
        // download, then again: overwrite, rename, skip
        File dir = new File(G.localDataPath, "download");
        new File(dir, photo).delete();
        String[] choices = {null, "ibover_load", "ibrename", "ibUndo"};
        int[] expect = {1, 1, 2, 2};
        for (int k = 0; k < choices.length; k++) {
            longPress(p, pos);
            p.waitFor(() -> p.top() instanceof PopupWinforPreviewActivity, 5000);
            p.tap("ibdownload");
            if (choices[k] != null) {
                assertTrue(p.waitFor(() -> p.top() instanceof DownloadExceptionActivity, 10000));
                p.tap(choices[k]);
                if (!"ibUndo".equals(choices[k])) p.tap("ibConfirm");
            }
            int n = expect[k];
            assertTrue("step " + k, p.waitFor(() -> p.top() instanceof PriviewImageActvity
                    && dir.list((d, f) -> f.endsWith(".JPG") && f.startsWith(photo.substring(0, 15))).length == n, 10000));
        }
        // delete: menu, select the photo, confirm
        int before = cam.files.size();
        p.tap("ibPreviewMenu").settle(500).tap("ibdelete");
        click(p, pos);
        p.tap("ibConfirm");
        assertTrue(p.waitFor(() -> p.top() instanceof ConfirmForActivity, 5000));
        p.tap("btnDialogOK");
        assertTrue(p.waitFor(() -> !cam.files.contains(photo) && p.top() instanceof PriviewImageActvity
                && grid(p).getAdapter().getCount() == before - 1, 15000));
    }
}
