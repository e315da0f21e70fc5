/*
 * Runs a local fake camera and a fake update server, publishing both ports through system
 * properties, and hands the camera to the live and album tests' static fields so their helpers act
 * on it. settings() reuses the live test's connect() and opens the camera settings screen. The
 * static helpers find preferences in the PreferenceFragment at android.R.id.content and find views
 * by id or by shown text; the phone test uses them too. Each test changes values on screen, then
 * waits for the fake camera's config or fields to match. Commands that drop the link are followed
 * by a wait for the app to return to ConnectActivity.
 */
package com.suncoamba.goaction;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.brasalix.dv.biz.G;
import com.brasalix.dv.setting.AboutCameraActivity;
import com.brasalix.dv.setting.PreferActivity;
import com.brasalix.dv.ui.ModifyWifiActivity;
import com.brasalix.dv.updateapp.DownloadActivity;
import com.brasalix.dv.updateapp.UpgradeFirmwareActivity;
import com.welrira.ConnectActivity;
import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** BrasaLix camera settings from the live view: mode and camera settings, card, clock, reset, Wi-Fi name, about, upgrades, link. */
@RunWith(RobolectricTestRunner.class)
public class BrasaLixSettingsTest {
    static BrasaLixCamera cam;
    static UpdateServer server;

    @BeforeClass
    public static void camera() throws Exception {
        cam = new BrasaLixCamera(0);
        server = new UpdateServer(0);
        // connect() restores BrasaLixLiveTest.cam, so it must point at this class's camera, or
        // connect would reset another instance or fail on null.
        BrasaLixLiveTest.cam = cam;
        System.setProperty("goaction.brasalix.host", "127.0.0.1:" + cam.port());
        // The update server's port is published the same way, for the app and firmware download
        // screens.
        System.setProperty("goaction.update.host", "127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stop() throws Exception {
        cam.close();
        server.close();
    }

    static Phone settings() throws Exception {
        Phone p = BrasaLixLiveTest.connect();
        // Up to three taps, each waiting up to 5 s, stopping once PreferActivity is on top; this
        // covers a tap that does not open the screen the first time.
        for (int k = 0; k < 3 && !(p.top() instanceof PreferActivity); k++) p.tap("ivSettings").waitFor(() -> p.top() instanceof PreferActivity, 5000);
        // A non-null summary on the resolution preference shows the screen has been filled from
        // the camera, not just shown.
        assertTrue(p.waitFor(() -> p.top() instanceof PreferActivity && pref(p, "key_mode_video_normal_resolution") != null
                && pref(p, "key_mode_video_normal_resolution").getSummary() != null, 20000));
        return p;
    }

    static Preference pref(Phone p, String key) {
        PreferenceFragment f = (PreferenceFragment) p.top().getFragmentManager().findFragmentById(android.R.id.content);
        // Returns null while no fragment is attached, so it can be polled before the screen is
        // ready.
        return f == null ? null : f.findPreference(key);
    }

    static void click(Phone p, String key) {
        PreferenceFragment f = (PreferenceFragment) p.top().getFragmentManager().findFragmentById(android.R.id.content);
        // Unlike pref, this expects both the fragment and the preference to exist already.
        f.findPreference(key).performClick(f.getPreferenceScreen());
    }

    /** A list setting: its dialog, then the row of that value. */
    static void choose(Phone p, String key, String value) throws Exception {
        click(p, key);
        ListPreference l = (ListPreference) pref(p, key);
        // ListView01 is the row list of the dialog the click just opened.
        ListView rows = (ListView) p.find("ListView01");
        // findIndexOfValue maps the value to its row; for example, "720P60" picks whichever
        // position that value holds in the entry values.
        rows.performItemClick(null, l.findIndexOfValue(value), 0);
    }

    static void type(Phone p, String id, String text) {
        ((EditText) p.find(id)).setText(text);
    }

    static String text(Phone p, String id) {
        return ((TextView) p.find(id)).getText().toString();
    }

    @Test
    public void settingsChangedAndReadBackThenFormatDateAndFactoryReset() throws Exception {
        Phone p = settings();
        choose(p, "key_mode_video_normal_resolution", "720P60");
        choose(p, "screen_auto_sleep", "60");
        click(p, "audio_codec");
        // One click on audio_codec must leave the camera's audioCodec at "0", matching the
        // unchecked box read back below.
        assertTrue(p.waitFor(() -> "720P60".equals(cam.config.get("videoNormalResolution"))
                && "60".equals(cam.config.get("screenAutoSleep")) && "0".equals(cam.config.get("audioCodec")), 10000));
        // read back: the screen opened again shows what the camera holds
        p.tap("back");
        assertTrue(p.waitFor(() -> !(p.top() instanceof PreferActivity), 5000));
        p.tap("ivSettings");
        assertTrue(p.waitFor(() -> p.top() instanceof PreferActivity && pref(p, "audio_codec") != null
                && "720P60".equals(pref(p, "key_mode_video_normal_resolution").getSummary().toString()), 10000));
        assertFalse(((CheckBoxPreference) pref(p, "audio_codec")).isChecked());
        // format the card, set the camera's clock, factory reset (each behind "are you sure")
        BrasaLixAlbumTest.cam = cam;
        BrasaLixAlbumTest.shoot();
        // Puts the camera clock 86400000 ms (one day) behind, so that setting the date has a
        // visible effect.
        cam.clockOffset = -86400000L;
        // The format command is only tried once the app knows the card's state.
        assertTrue(p.waitFor(() -> G.dv.sdCardInfo != null, 10000));
        click(p, "format_sd_card");
        p.tap("btnDialogOK01");
        // one at a time, as the progress dialog lets a user: the screen keeps one pending command
        assertTrue(p.waitFor(() -> cam.files.isEmpty(), 10000));
        click(p, "set_datetime");
        p.tap("btnDialogOK01");
        // Success is a camera clock within 5 s of the phone's, where the offset started at a full
        // day.
        assertTrue(p.waitFor(() -> Math.abs(cam.clockOffset) < 5000, 10000));
        click(p, "restore_settings");
        p.tap("btnDialogOK01");
        // 1080P30 is the resolution the camera starts with, so the reset must undo the 720P60 set
        // above.
        assertTrue(p.waitFor(() -> "1080P30".equals(cam.config.get("videoNormalResolution")), 10000));
        // The reset ends the connection, and the app's return to the connect screen runs through
        // delayed looper work.
        assertTrue(BrasaLixLiveTest.clocked(p, () -> p.top() instanceof ConnectActivity, 10000));
    }

    @Test
    public void renameTheCameraWifiRefusedThenDone() throws Exception {
        Phone p = settings();
        click(p, "modify_dv_name");
        assertTrue(p.waitFor(() -> p.top() instanceof ModifyWifiActivity, 5000));
        // The space and the exclamation mark break the SSID rule quoted in the toast below, so
        // nothing is sent to the camera.
        type(p, "etSSID", "my camera!");
        type(p, "etPassword", "secret123");
        p.tap("btnDialogApply").settle(300);
        assertEquals("SSID may hold only letters, digits and _ (1 to 20)", ShadowToast.getTextOfLatestToast());
        // The camera's SSID stays as it was, proving the refusal happened on the phone.
        assertEquals("BrasaLix_CAM", cam.ssid);
        type(p, "etSSID", "Cam_Garden");
        p.tap("btnDialogApply");
        // The valid name and the password must both reach the camera.
        assertTrue(p.waitFor(() -> "Cam_Garden".equals(cam.ssid) && "secret123".equals(cam.password), 10000));
        assertTrue(BrasaLixLiveTest.clocked(p, () -> p.top() instanceof ConnectActivity, 10000));
    }

    /** The button in the list row that names this file. */
    static View row(Phone p, String list, String nameEnd, int button) {
        // The search covers the list's direct children and expects each to be a ViewGroup.
        ViewGroup l = (ViewGroup) p.find(list);
        for (int k = 0; k < l.getChildCount(); k++) {
            ViewGroup r = (ViewGroup) l.getChildAt(k);
            for (int j = 0; j < r.getChildCount(); j++) {
                // The first row whose direct TextView ends with nameEnd wins, and the button is
                // looked up only inside that row; a null result lets waitFor treat the list as not
                // ready.
                if (r.getChildAt(j) instanceof TextView && ((TextView) r.getChildAt(j)).getText().toString().endsWith(nameEnd)) {
                    return r.findViewById(button);
                }
            }
        }
        return null;
    }

    @Test
    public void aboutAppDownloadsFirmwareAndAboutCameraUploadsIt() throws Exception {
        // An older app package of one byte; the download screen lists it but must not enable it.
        server.packages.put("goaction-0.9-20260701-hi3516a.apk", new byte[1]);
        Phone p = settings();
        click(p, "about_app");
        p.waitFor(() -> p.find("textCheckUpdate") != null, 5000);
        // Version and build date come from the app itself, not from the server.
        assertEquals("1.0", text(p, "textClientVersion"));
        assertEquals("20260801", text(p, "textBuildDate"));
        p.tap("textCheckUpdate");
        assertTrue(p.waitFor(() -> p.top() instanceof DownloadActivity && row(p, "listViewPackage", ".sw", R.id.btnDownloadFile) != null, 10000));
        // only an app package built after this one is offered
        assertFalse(row(p, "listViewPackage", "0.9-20260701-hi3516a.apk", R.id.btnDownloadFile).isEnabled());
        // This package is newer than the app, so its button is enabled.
        assertTrue(row(p, "listViewPackage", "1.1-20261201-hi3516a.apk", R.id.btnDownloadFile).isEnabled());
        String sw = "himc-brasalix-hi3516a-imx117-liteos-wifi_1.0.3.20261201.sw";
        row(p, "listViewPackage", ".sw", R.id.btnDownloadFile).performClick();
        File fw = new File(G.localDataPath, "upgrade/" + sw);
        // The download is complete when the local file has the server's byte count and the
        // progress dialog has closed.
        assertTrue(p.waitFor(() -> fw.length() == server.packages.get(sw).length && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(server.requests.contains("/firmware/info.json"));
        p.tap("back").waitFor(() -> !(p.top() instanceof DownloadActivity), 5000);
        p.tap("back").waitFor(() -> p.top() instanceof PreferActivity, 5000);
        // about the camera: what its firmware says, then the upgrade with the file from the server
        click(p, "about_camera");
        assertTrue(p.waitFor(() -> p.top() instanceof AboutCameraActivity, 5000));
        // Chip and firmware version are what the fake camera reports.
        assertEquals("hi3516a", text(p, "textDeviceChip"));
        assertEquals("1.0.2", text(p, "textFirmwareVersion"));
        p.tap("textUpgradeFirmware");
        assertTrue(p.waitFor(() -> p.top() instanceof UpgradeFirmwareActivity
                && row(p, "listViewPackage", ".sw", R.id.btnUpgradeFirmware) != null, 10000));
        row(p, "listViewPackage", ".sw", R.id.btnUpgradeFirmware).performClick();
        // The camera's version becomes the one in the .sw file's name, which shows that the
        // downloaded file was the one uploaded.
        assertTrue(p.waitFor(() -> "1.0.3.20261201".equals(cam.softVersion), 20000));
        assertTrue(BrasaLixLiveTest.clocked(p, () -> p.top() instanceof ConnectActivity, 10000));
    }

    /** Taps the row (the clickable view) that shows this text. */
    static boolean tapText(View v, String text) {
        // Goes up from the matching TextView to the nearest ancestor with a click listener, so
        // some ancestor must have one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        // Depth first in child order; the first match is clicked and stops the search.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            if (tapText(((ViewGroup) v).getChildAt(k), text)) return true;
        }
        return false;
    }

    @Test
    public void bitRateWifiChannelAndCameraJoinsARouter() throws Exception {
        android.net.wifi.ScanResult home = new android.net.wifi.ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "00:11:22:33:44:55";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        home.level = -50;
        home.frequency = 2437;
        Phone p = settings();
        // The scan results are set after settings(), because the phone and its Wi-Fi service are
        // created inside it.
        org.robolectric.Shadows.shadowOf((android.net.wifi.WifiManager) p.app.getSystemService(android.content.Context.WIFI_SERVICE))
                .setScanResults(java.util.Collections.singletonList(home));
        click(p, "bit_rate");
        // 8000 kbps is the camera's starting bit rate, as shown on screen.
        assertTrue(p.waitFor(() -> p.find("textBitRate") != null && "8000 kbps".equals(text(p, "textBitRate")), 10000));
        type(p, "editBitRate", "6000");
        p.tap("btnBitRate");
        // Both the screen label and the camera config must show the new rate.
        assertTrue(p.waitFor(() -> "6000 kbps".equals(text(p, "textBitRate")) && "6000".equals(cam.config.get("bitRate")), 10000));
        p.tap("back").waitFor(() -> p.top() instanceof PreferActivity, 5000);
        click(p, "wifi_channel");
        // contains is used because the label holds more than the channel number.
        assertTrue(p.waitFor(() -> p.find("textWifiChannel") != null && text(p, "textWifiChannel").contains("6"), 10000));
        type(p, "editWifiChannel", "11");
        p.tap("btnSetWifiChannel");
        assertTrue(p.waitFor(() -> "11".equals(cam.config.get("wifiChannel")) && text(p, "textWifiChannel").contains("11"), 10000));
        p.tap("back").waitFor(() -> p.top() instanceof PreferActivity, 5000);
        // the router list shows the home network (not the camera's); its password goes to the camera
        click(p, "wifi_router");
        assertTrue(p.waitFor(() -> p.top() instanceof com.brasalix.dv.wifi.WifiDeviceActivity && p.shows("HomeNet"), 10000));
        // The router rows have no id to tap by, so the row is found by its SSID text.
        assertTrue(tapText(p.find("wifi_scroll_view"), "HomeNet"));
        assertTrue(p.waitFor(() -> p.find("etPasswd") != null, 5000));
        type(p, "etPasswd", "homepass1");
        p.tap("ibConnect");
        // The chosen network and its password must reach the camera's station fields.
        assertTrue(p.waitFor(() -> "HomeNet".equals(cam.staSsid) && "homepass1".equals(cam.staPassword), 10000));
    }
}
