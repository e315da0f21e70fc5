/*
 * Drives the app's connect flow against a local SunPlusCamera through a Phone. It also checks the
 * case where that camera cannot be reached, and that the Wi-Fi AP screen starts. The class setup
 * points the SunPlus host property at the live camera. It points the other families' properties at
 * closed ports, so the launcher's tries of those families fail.
 */
package com.ly;

import android.content.Intent;
import android.widget.ImageView;
import com.ly.GlobalApp.GlobalInfo;
import com.ly.View.Activity.PreviewActivity;
import com.ly.View.Activity.WifiApActivity;
import com.suncoamba.goaction.Phone;
import com.suncoamba.goaction.SunPlusCamera;
import com.welrira.ConnectActivity;
import com.zenvitor.util.MySP;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SunPlus (iCatch) cameras: the launcher's connect, the live view, Back, and no camera. */
@RunWith(RobolectricTestRunner.class)
public class SunPlusTest {
    /**
     * Shared by every test; created once before the class and closed after it.
     */
    public static SunPlusCamera cam;

    @BeforeClass
    public static void camera() throws Exception {
        // Port 0 is passed; port() then gives the port the camera actually serves on, and the
        // property below records it.
        cam = new SunPlusCamera(0);
        System.setProperty("goaction.sunplus.host", "127.0.0.1:" + cam.port());
        for (String f : new String[] {"amba", "ntk", "un"}) System.setProperty("goaction." + f + ".host", closed());
    }

    @AfterClass
    public static void stop() throws Exception {
        cam.close();
    }

    public static String closed() throws Exception {
        // Binding port 0 yields a free port, and try-with-resources closes the socket at once, so
        // the returned address refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    @Test
    public void connectOpensTheSessionSetsTheDateAndShowsLiveViewAndVersionAndBackClosesIt() throws Exception {
        // The Wi-Fi line gives an SSID, an access point address and an IP. The MAC is the key that
        // MySP uses below.
        Phone phone = new Phone().wifi("\"SP_CAM\",00:11:22:33:44:55,127.0.0.5").launch();
        phone.tap("wifi_connect");
        // a new camera: the launcher tries the other families first, then SunPlus
        assertTrue(phone.waitFor(() -> phone.top() instanceof PreviewActivity, 40000));
        // The default of -1 makes the check fail if nothing was saved under this access point.
        assertEquals(30, MySP.getInt(phone.app, "00:11:22:33:44:55", -1)); // remembered for this access point
        // Compares the prefix only, so the check holds whatever time of day the camera receives.
        assertTrue(cam.properties.get(20497).startsWith(new SimpleDateFormat("yyyyMMdd'T'").format(new Date())));
        assertTrue(phone.waitFor(() -> phone.shows("Camera version: SP-1.0.0") && cam.frames.get() > 1
                && ((ImageView) phone.find("iv_sunplus_preview")).getDrawable() != null, 10000));
        assertTrue(cam.previewOn);

        phone.tap("back");
        // Waits until the camera has no open session left, so Back must end the session, not just
        // leave the screen.
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity && cam.sessions.get() == 0, 10000));
        assertFalse(cam.previewOn);
        assertNull(GlobalInfo.getInstance().getCurrentCamera());
    }

    @Test
    public void withNoCameraTheSessionDoesNotOpenAndTheLauncherFallsBack() throws Exception {
        String host = System.getProperty("goaction.sunplus.host");
        // Only the SunPlus address is closed here. The saved value 30 below makes the launcher go
        // for SunPlus on this access point.
        System.setProperty("goaction.sunplus.host", closed());
        try {
            Phone phone = new Phone().wifi("\"SP_CAM\",00:11:22:33:44:66,127.0.0.5");
            MySP.saveInt(phone.app, "00:11:22:33:44:66", 30);
            // settle(0) lets the pending work finish before the checks on cameraType and the
            // current camera.
            phone.launch().tap("wifi_connect").settle(0);
            assertEquals(7, ConnectActivity.cameraType);
            assertNull(GlobalInfo.getInstance().getCurrentCamera());
            assertTrue(phone.top() instanceof ConnectActivity);
        } finally {
            // Restored in finally, so the connect test keeps the live camera even if this one
            // fails first.
            System.setProperty("goaction.sunplus.host", host);
        }
    }

    @Test
    public void wifiApScreenOpens() throws Exception {
        // Started by explicit package and class name, not through the launcher.
        Phone phone = new Phone().start(new Intent().setClassName("com.suncoamba.goaction", WifiApActivity.class.getName()));
        assertTrue(phone.top() instanceof WifiApActivity);
        assertFalse(phone.top().isFinishing());
    }
}
