/*
 * Hosts the phone-side preference screen: a custom action bar whose back view closes the activity,
 * and a SettingsFragment that replaces the content area. The fragment loads its preferences from
 * XML and seeds two list preferences and a sound checkbox from G.dv.prefer. It writes each change
 * back to G.dv.prefer.
 */
package com.brasalix.dv.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.brasalix.dv.biz.G;
import com.suncoamba.goaction.R;

public class PhonePreferActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            View v = LayoutInflater.from(this).inflate(R.layout.setting_actionbar, null);
            actionBar.setCustomView(v, params);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        findViewById(R.id.actionback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhonePreferActivity.this.finish();
            }
        });
        // The fragment goes into android.R.id.content, so it fills the window's content area
        // without a setContentView call.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        private HiListPreference lpDownloadVideo;
        private HiListPreference lpPreviewVideo;
        private CheckBoxPreference cbpSoundPrompt;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.photopreferences);
            // These keys must match those in R.xml.photopreferences, and the two lists must be
            // declared there as HiListPreference, or these casts fail.
            lpDownloadVideo = (HiListPreference) findPreference("download_video");
            lpPreviewVideo = (HiListPreference) findPreference("preview_video");
            cbpSoundPrompt = (CheckBoxPreference) findPreference("sound_prompt");

            // Seeding through setValue also sets each list's highlighted row and summary.
            lpDownloadVideo.setValue(G.dv.prefer.downloadVideo);
            lpPreviewVideo.setValue(G.dv.prefer.previewVideo);
            cbpSoundPrompt.setChecked(G.dv.prefer.soundPrompt);
            // HiListPreference does not store a picked value itself. Each list listener therefore
            // saves the value in G.dv.prefer and calls setValue to update the row and summary.
            lpDownloadVideo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    G.dv.prefer.downloadVideo = newValue.toString();
                    lpDownloadVideo.setValue(newValue.toString());
                    return true;
                }
            });
            lpPreviewVideo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    G.dv.prefer.previewVideo = newValue.toString();
                    lpPreviewVideo.setValue(newValue.toString());
                    return true;
                }
            });
            // Only updates G.dv.prefer; returning true lets the checkbox take the new checked
            // state itself.
            cbpSoundPrompt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    G.dv.prefer.soundPrompt = (Boolean) newValue;


                    return true;
                }
            });
        }

    }


}
