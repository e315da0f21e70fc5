package com.welrira;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import com.suncoamba.goaction.Phone;
import com.suncoamba.goaction.R;
import com.welrira.entity.PreviewSetInfo;
import com.zenvitor.util.AppConstant;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The option picker as the AMBA and NTK screens start it, and the theme-colour picker. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    private static Intent picker(String title, String current, String... options) {
        return new Intent().setClassName("com.suncoamba.goaction", DialogActivity.class.getName())
                .putExtra(AppConstant.OPTION_NAME_KEY, title).putExtra(AppConstant.OPTION_CURRENT_KEY, current)
                .putExtra(AppConstant.SET_OPTION_KEY, new ArrayList<>(Arrays.asList(options)));
    }

    private static void assertPicked(Activity a, int index, String key) {
        assertTrue(a.isFinishing());
        assertEquals(AppConstant.SELECT_OPTION_CODE, shadowOf(a).getResultCode());
        assertEquals(index, shadowOf(a).getResultIntent().getIntExtra(AppConstant.OPTION_INDEX, -1));
        assertEquals(key, shadowOf(a).getResultIntent().getStringExtra(AppConstant.OPTION_KEY));
    }

    @Test
    public void ntkScreenPicksTheLoopLength() throws Exception {
        Phone phone = new Phone();
        phone.start(picker(phone.app.getString(R.string.setting_video_loop), "3 Minutes",
                "off", "3 Minutes", "5 Minutes", "10 Minutes"));
        assertTrue(phone.shows("Loop recording"));
        phone.tap("set_list:2");
        assertPicked(phone.top(), 2, "5 Minutes");
    }

    @Test
    public void ambaResolutionsAreLimitedTo30Or60PInMode2() throws Exception {
        CameraApplication.isNotT5 = true;
        com.ralvelix.a7.PreviewActivity.modeType = 2;
        Phone phone = new Phone().start(picker("video_resolution", "1920x1080 30P 16:9",
                "3840x2160 24P 16:9", "1920x1080 60P 16:9", "1920x1080 30P 16:9"));
        phone.tap("set_list:0");
        assertTrue(phone.shows(phone.app.getString(R.string.video_resolution_limit)));
        assertFalse(phone.top().isFinishing());
        phone.tap("set_list:1");
        assertPicked(phone.top(), 1, "1920x1080 60P 16:9");
    }

    @Test
    public void t5ResolutionsAreLimitedTo30PWithoutSuperViewDuringTimelapse() throws Exception {
        CameraApplication.isNotT5 = false;
        ConnectActivity.setInfo = new PreviewSetInfo();
        ConnectActivity.setInfo.setTimelapse_video("0.5s");
        Phone phone = new Phone().start(picker("video_resolution", "",
                "2560x1440 30P SuperView", "1920x1080 60P", "1920x1080 30P"));
        phone.tap("set_list:0").tap("set_list:1");
        assertFalse(phone.top().isFinishing());
        phone.tap("set_list:2");
        assertPicked(phone.top(), 2, "1920x1080 30P");
    }

    @Test
    public void themeColourPickerSavesTheColoursChosen() throws Exception {
        Phone phone = new Phone().start(new Intent().setClassName("com.suncoamba.goaction", DialogActivity.class.getName())
                .putExtra(AppConstant.OPTION_COLOR_KEY, true).putExtra(AppConstant.OPTION_NAME_KEY, "Theme colour"));
        assertTrue(phone.shows(CameraApplication.ListBgName.get(2)));
        phone.tap("set_list:2");
        assertTrue(phone.shows(phone.app.getString(R.string.base_color_change_msg)));
        phone.tap("button1").settle(0);
        SharedPreferences sp = phone.app.getSharedPreferences(AppConstant.APPBGCOLOR, Activity.MODE_PRIVATE);
        assertEquals((int) CameraApplication.ListBg.get(2), sp.getInt(AppConstant.APPBGKEY, 0));
        assertEquals((int) CameraApplication.ListBgLight.get(2), sp.getInt(AppConstant.APPBGKEYLIGHT, 0));
        assertTrue(phone.shows(phone.app.getString(R.string.color_set_ok)));
        assertTrue(phone.top().isFinishing());
    }
}
