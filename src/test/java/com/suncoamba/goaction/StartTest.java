/*
 * Runs two Robolectric start-up checks. The first launches through the Phone helper and expects
 * ConnectActivity with its connect label. The second builds a file-info screen from an explicit
 * intent, expects it to show the extras it was given, and expects it to close on cancel.
 */
package com.suncoamba.goaction;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.brasalix.dv.dlg.FileInfoActivity;
import com.welrira.CameraApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start: the manifest's Application and a screen opened with its extras, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherFromManifestOpensTheConnectScreen() throws Exception {
        // The class is not named here: launch() picks the screen and top() returns the one in
        // front, so the next assertion checks what the launch resolved to.
        Activity a = new Phone().launch().top();
        assertEquals(com.welrira.ConnectActivity.class, a.getClass());
        assertEquals(a.getString(R.string.connect_to_camera),
                ((TextView) a.findViewById(R.id.wifi_connect)).getText().toString());
    }

    @Test
    public void applicationFromManifestAndFileInfoScreenShowsItsExtras() {
        // Robolectric creates the manifest's Application before the test, and the same-instance
        // check ties the app's static getInstance() to that object.
        assertSame(CameraApplication.getInstance(), RuntimeEnvironment.getApplication());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileInfoActivity.class)
                .putExtra("Filename", "a.mp4").putExtra("FileSize", "2 MB")
                .putExtra("ModifyTime", "2026-12-01").putExtra("StoragePath", "/sdcard/DCIM");
        // setup() drives the activity through create, start and resume, so the text views are
        // already filled from the extras when they are read.
        Activity a = Robolectric.buildActivity(FileInfoActivity.class, i).setup().get();
        assertEquals("a.mp4", ((TextView) a.findViewById(R.id.ibfilename)).getText().toString());
        assertEquals("/sdcard/DCIM", ((TextView) a.findViewById(R.id.ibstoragepath)).getText().toString());
        // Only the cancel button is pressed, so the finishing state below comes from its click
        // handler.
        a.findViewById(R.id.btnDialogCancel).performClick();
        assertTrue(a.isFinishing());
    }
}
