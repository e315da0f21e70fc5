/*
 * Runs the settings scenario of AmbaJobs with the a7 firmware camera by restating it with @Test.
 */
package com.ralvelix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

/** AmbaJobs.settingJobs against the a7-firmware stand-in camera (a JVM of its own: the app's statics start fresh). */
@RunWith(RobolectricTestRunner.class)
public class AmbaA7SettingTest extends AmbaJobs {
    @BeforeClass
    public static void camera() throws Exception {
        // false selects a7, the flag AmbaJobs reads for its firmware-specific choices.
        start(false);
    }

    @Test
    public void settingJobs() throws Exception {
        super.settingJobs();
    }
}
