/*
 * Shows the device's chip, sensor, OS, hardware features, firmware version and build date, and
 * offers a firmware upgrade. onStart builds a FirmwareInfo from G.dv.deviceAttr and fills the text
 * views each time the screen becomes visible. The upgrade text opens UpgradeFirmwareActivity only
 * when UpgradeManager finds firmware that matches the same device data.
 */
package com.brasalix.dv.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brasalix.dv.biz.G;
import com.brasalix.dv.biz.ToastManager;
import com.brasalix.dv.updateapp.FirmwareInfo;
import com.brasalix.dv.updateapp.UpgradeFirmwareActivity;
import com.brasalix.dv.updateapp.UpgradeManager;
import com.suncoamba.goaction.R;

public class AboutCameraActivity extends Activity {

    private TextView textDeviceChip;
    private TextView textDeviceSensor;
    private TextView textDeviceOS;
    private TextView textFirmwareVersion;
    private TextView textBuildDate;
    private TextView textHardwareFeature;
    private TextView textUpgradeFirmware;
    private FirmwareInfo firmwareInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_camera);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        findViews();
        textUpgradeFirmware.setOnClickListener(upgradeListener);
    }

    /**
     * Looks up firmware that matches the device attributes. A null or empty result shows a toast
     * instead of opening the upgrade screen, and the matched list itself is not passed in the
     * intent.
     */
    private final View.OnClickListener upgradeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] firmwares = UpgradeManager.getMatchedFirmware(
                    AboutCameraActivity.this, G.dv.deviceAttr);
            if (firmwares == null || firmwares.length == 0){
                ToastManager.displayToast(
                        AboutCameraActivity.this, R.string.no_matched_firmware_found);
            } else {
                Intent intent = new Intent(
                        AboutCameraActivity.this, UpgradeFirmwareActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs on every start, not only on create, so the views are refilled from the current
     * G.dv.deviceAttr whenever the screen returns. It relies on onCreate having already found the
     * views.
     */
    @Override
    protected void onStart() {
        firmwareInfo = FirmwareInfo.getInstanceFromDeviceAttr(
                G.dv.deviceAttr);
        setTextViews(firmwareInfo);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Must run after setContentView; otherwise findViewById returns null and the later listener
     * and setText calls fail.
     */
    private void findViews() {
        textDeviceChip = (TextView) findViewById(R.id.textDeviceChip);
        textDeviceSensor = (TextView) findViewById(R.id.textDeviceSensor);
        textDeviceOS = (TextView) findViewById(R.id.textDeviceOS);
        textFirmwareVersion = (TextView) findViewById(R.id.textFirmwareVersion);
        textBuildDate = (TextView) findViewById(R.id.textBuildDate);
        textUpgradeFirmware = (TextView) findViewById(R.id.textUpgradeFirmware);
        textHardwareFeature = (TextView) findViewById(R.id.textHardwareFeature);
    }

    /**
     * A null info leaves the layout's own texts in place.
     */
    private void setTextViews(FirmwareInfo info) {
        if (info == null) {
            return;
        }
        textDeviceChip.setText(info.chip);
        textDeviceSensor.setText(info.sensor);
        textDeviceOS.setText(info.OS);
        textHardwareFeature.setText(info.hardwareFeature);
        textFirmwareVersion.setText(info.firmwareVersion);
        textBuildDate.setText(info.buildDate);
    }

}
