/*
 * Runs the file scenario of AmbaJobs with the a12 firmware camera by restating it with @Test.
 */
package com.ralvelix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

/** AmbaJobs.fileJobs against the a12-firmware stand-in camera (a JVM of its own: the app's statics start fresh). */
@RunWith(RobolectricTestRunner.class)
public class AmbaA12FileTest extends AmbaJobs {
    @BeforeClass
    public static void camera() throws Exception {
        // true selects a12, so fileJobs skips the delete from the photo viewer.
        start(true);
    }

    @Test
    public void fileJobs() throws Exception {
        super.fileJobs();
    }
}
