/*
 * Holds one process-wide list of activities registered through addActivity. On exit() it finishes
 * each one still running, empties the list and then hands over to CameraApplication.exit().
 */
package com.ly.GlobalApp;

import android.app.Activity;

import com.welrira.CameraApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens to close when the app exits. exit() finishes them and then lets CameraApplication close
 * every other screen and end the app.
 */
public class ExitApp {

    private static final ExitApp instance = new ExitApp();

    private final List<Activity> activityList = new ArrayList<Activity>();

    public static ExitApp getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are skipped, so a screen registered twice is kept once.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void exit() {
        // The list is finished and cleared under the same lock addActivity takes, so it cannot
        // change during the loop. The CameraApplication call comes after the lock is released.
        synchronized (this) {
            for (Activity activity : activityList) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            activityList.clear();
        }
        CameraApplication.getInstance().exit();
    }
}
