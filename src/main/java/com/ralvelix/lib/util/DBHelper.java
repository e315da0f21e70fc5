/*
 * Process-wide access point to stored SportsCamera records through a DAO taken from the
 * application's session. It adds, updates, deletes and looks up cameras keyed by a string, and
 * matches a Wi-Fi scan result against a stored camera by BSSID and SSID.
 */
package com.ralvelix.lib.util;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.ralvelix.lib.devicedao.DaoSession;
import com.ralvelix.lib.devicedao.SportsCamera;
import com.ralvelix.lib.devicedao.SportsCameraDao;
import com.welrira.CameraApplication;

import java.util.List;

public class DBHelper {

    private static DBHelper instance;
    private DaoSession daoSession;
    private SportsCameraDao sportsCamDao;

    private DBHelper(Context context) {
        daoSession = CameraApplication.getDaoSession(context);
        sportsCamDao = daoSession.getSportsCameraDao();
    }

    public static DBHelper create(Context context) {
        // The first caller's context builds the instance, and contexts passed later are ignored.
        if (instance == null)
            instance = new DBHelper(context); // return static instance,
                                              // ensuring just only one on the
                                              // same application
        return instance;
    }

    public void addCamera(SportsCamera camera) {
        // Loads every stored camera to test membership with SportsCamera's equals. A match is
        // updated; anything else goes through insertOrReplace, which also covers an existing key
        // that equals does not match.
        List<SportsCamera> list = initCameraList();
        if (list != null && list.contains(camera)) {
            // exists already
            updateCamera(camera);
        } else {
            // just insert or replace
            sportsCamDao.insertOrReplace(camera);
        }
    }

    public void deleteCamera(SportsCamera camera) {
        sportsCamDao.delete(camera);
    }

    public void deleteCamera(String val) {
        // A null key is skipped here, unlike deleteCameraByKey, which forwards whatever it gets.
        if (val != null) {
            sportsCamDao.deleteByKey(val);
        }
    }

    public void deleteCameraByKey(String cameraId) {
        sportsCamDao.deleteByKey(cameraId);
    }

    /**
     * 通过主键得到相应的SportsCamera
     *
     * @param key
     *            主键
     * @return 对应的SportsCamera，不存在时为null
     */
    public SportsCamera getSportsCameraByKey(String key) {
        return sportsCamDao.load(key); // if there isn't exists, it will return
                                        // null
    }

    public List<SportsCamera> initCameraList() {
        return sportsCamDao.loadAll();
    }

    public boolean isMatchedCamera(ScanResult result) {
        // The BSSID serves as the primary key. A hit counts as a match only if the stored SSID
        // equals the scanned one exactly, case included.
        SportsCamera scam = sportsCamDao.load(result.BSSID);
        if (scam != null) {
            String ssid = scam.getSsid();
            if (ssid.equals(result.SSID)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMatchedCamera(String key) {
        return sportsCamDao.load(key) != null;
    }

    public void updateCamera(SportsCamera camera) {
        sportsCamDao.update(camera);
    }
}
