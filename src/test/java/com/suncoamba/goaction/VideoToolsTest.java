/*
 * Exercises the local album and the video editing screens under Robolectric, on MP4 files built by
 * Clip.make in a per-test temporary folder. Each test drives the screens through Phone by view-id
 * strings. It waits on work that ends off the main thread, then checks what landed in
 * DCIM/GoAction on external storage through saved(). Output length is measured with mp4parser
 * through seconds(), and bounds rather than exact values are asserted because a cut may run on
 * past the chosen point.
 */
package com.suncoamba.goaction;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.zenvitor.edit.activity.MediaPreviewActivity;
import com.zenvitor.edit.activity.VideoNewCutActivity;
import com.zenvitor.touchgallery.GalleryUrlActivity;
import com.zenvitor.videopreview.ui.VideoProcessActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local album and the video tools, on an MP4 that the test makes. */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    /**
     * The rule gives each test a fresh directory and deletes it afterwards, so clips made by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns null when the folder is missing, has no match or has more than one match, so a null
     * result also proves that no single file with that suffix was written.
     */
    private static File saved(String suffix) {
        File[] f = new File(Environment.getExternalStorageDirectory(), "DCIM/GoAction").listFiles((d, n) -> n.endsWith(suffix));
        return f != null && f.length == 1 ? f[0] : null;
    }

    private static double seconds(File mp4) throws Exception {
        // Reads only the first track; its duration in timescale units divided by the timescale
        // gives seconds, e.g. 450000 units at a timescale of 90000 gives 5.0.
        Track t = MovieCreator.build(mp4.getPath()).getTracks().get(0);
        return t.getDuration() / (double) t.getTrackMetaData().getTimescale();
    }

    /** Drags the range bar's end thumb to the middle, as a finger would. */
    private static void dragEndToMiddle(View bar) {
        // Touches at the vertical centre so every event falls inside the bar's bounds.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN one pixel in from the right edge grabs the end thumb, and MOVE then UP at half the
        // width leave it there; all three share one downTime so the view treats them as one
        // gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
    }

    @Test
    public void albumListsOpensAPhotoAndStartsEditingAVideo() throws Exception {
        Phone phone = new Phone();
        File photo = tmp.newFile("p1.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        phone.push(photo);
        phone.push(Clip.make(tmp.newFile("c1.mp4"), 4));
        // The pauses after taps let the album load before shows() looks for the item's text.
        phone.launch().tap("rl_local_album").settle(300);
        assertTrue(phone.shows("tv_album_name: p1.jpg"));
        // The suffix after the colon picks a child by index, so this opens the first cell of the
        // grid.
        phone.tap("gv_album:0").settle(300);
        assertTrue(phone.top() instanceof GalleryUrlActivity);
        assertTrue(phone.shows("1/1  p1.jpg"));
        // Back returns to the album, and pv_video switches it to the video tab.
        phone.tap("back").settle(300).tap("pv_video").settle(300);
        assertTrue(phone.shows("tv_album_name: c1.mp4"));
        phone.tap("gv_album:0").settle(300).tap("item:1").settle(300);
        assertTrue(phone.top() instanceof VideoProcessActivity);
        // The editor must get the copy saved in DCIM/GoAction, not the temporary clip it was made
        // from.
        assertEquals(saved("c1.mp4").getPath(), phone.top().getIntent().getStringExtra("path"));
        assertTrue(phone.top().findViewById(R.id.rv_filter).isShown());
    }

    @Test
    public void mediaPreviewSavesTheVideoToGoAction() throws Exception {
        File clip = Clip.make(tmp.newFile("compress1.mp4"), 3);
        Phone phone = new Phone();
        // file_name is the display name and path is the source file; the save below is checked by
        // the "_short.MP4" suffix.
        phone.start(new Intent(phone.app, MediaPreviewActivity.class).putExtra("file_name", "A001.MP4")
                .putExtra("path", clip.getPath())).tap("btn_preview_save");
        // A byte-for-byte match shows the preview save copies the clip without re-encoding it.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved("_short.MP4").toPath()));
        // The toast is the saved-to string followed directly by the saved file's path.
        assertTrue(phone.shows("Toast: " + phone.app.getString(R.string.edit_saved_to) + saved("_short.MP4")));
    }

    @Test
    public void newCutWritesTheChosenRangeAsAShorterFile() throws Exception {
        File clip = Clip.make(tmp.newFile("stream1.mp4"), 10);
        Phone phone = new Phone();
        // file_duration is 10000, which matches the 10 passed to Clip.make if that value is in
        // milliseconds.
        phone.start(new Intent(phone.app, VideoNewCutActivity.class).putExtra("file_path", "A002.MP4")
                .putExtra("path", clip.getPath()).putExtra("file_duration", 10000L));
        dragEndToMiddle(phone.find("range_seekbar_cut"));
        // Half of a 10 s clip, so the label must read from 0.0 s to a value starting with 5.
        assertTrue(phone.shows("0.0 s - 5."));
        phone.tap("btn_cut");
        // The cut ends off the main thread; waitFor polls for up to 20 s until the share button
        // becomes enabled.
        assertTrue(phone.waitFor(() -> phone.find("btn_cut_share").isEnabled(), 20000));
        double s = seconds(saved("_cut.MP4")); // the chosen end, up to the next key frame
        assertTrue(s >= 5 && s <= 7);
    }

    @Test
    public void videoProcessTrimsAndSavesTheFilteredVideo() throws Exception {
        File clip = Clip.make(tmp.newFile("c2.mp4"), 10);
        Phone phone = new Phone();
        phone.start(new Intent(phone.app, VideoProcessActivity.class).putExtra("path", clip.getPath()));
        // Picks the third filter, and the next line checks that its name view is the selected one.
        phone.tap("rv_filter:2").settle(100);
        assertTrue(((ViewGroup) phone.find("rv_filter")).getChildAt(2).findViewById(R.id.tv_filter_name).isSelected());
        dragEndToMiddle(phone.find("range_seekbar"));
        phone.tap("tv_save");
        String share = phone.app.getString(R.string.share_whether);
        assertTrue(phone.waitFor(() -> phone.shows(share), 20000));
        // The filtered and trimmed result is found by the "_complie.MP4" suffix; a length of 5 to
        // 7 s shows the trim at the middle took effect.
        double s = seconds(saved("_complie.MP4"));
        assertTrue(s >= 5 && s <= 7);
        // Null shows this screen wrote no single separate "_cut.MP4" file alongside its result.
        assertEquals(null, saved("_cut.MP4"));
    }

    @Test
    public void videoProcessClosesOnAFileItCannotRead() throws Exception {
        // newFile leaves the file empty, so the screen cannot parse it as video.
        File junk = tmp.newFile("junk.mp4");
        Phone phone = new Phone();
        phone.start(new Intent(phone.app, VideoProcessActivity.class).putExtra("path", junk.getPath()));
        // The screen is already finishing right after start, with no tap, so the failure is
        // handled during launch.
        assertTrue(phone.top().isFinishing());
        assertTrue(phone.shows("Toast: Video Parsing Error"));
    }
}
