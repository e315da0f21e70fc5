/*
 * Runs the two clip scenarios of AmbaJobs as JUnit tests with the a12 firmware camera. Each method
 * only restates the inherited one with @Test.
 */
package com.ralvelix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

/** AmbaJobs.shortClipGoesToTheEditor and freeClipGoesToTheCutterWithItsLength against the a12-firmware stand-in camera (a JVM of its own: the app's statics start fresh). */
@RunWith(RobolectricTestRunner.class)
public class AmbaA12ClipTest extends AmbaJobs {
    @BeforeClass
    public static void camera() throws Exception {
        // Runs once before both tests. Its true value also sets the static a12 flag that AmbaJobs
        // uses to pick screens, setting keys and steps.
        start(true);
    }

    @Test
    public void shortClipGoesToTheEditor() throws Exception {
        super.shortClipGoesToTheEditor();
    }

    @Test
    public void freeClipGoesToTheCutterWithItsLength() throws Exception {
        super.freeClipGoesToTheCutterWithItsLength();
    }
}
