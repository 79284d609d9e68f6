/*
 * Checks that QtWindowSurfaceCleanup.release invalidates a live Surface and that a null argument
 * throws nothing.
 */
package org.qtproject.qt.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QtWindowSurfaceCleanupTest {
    @Test
    public void releasesTheSurfaceAndIgnoresNull() {
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(surface.isValid());

        QtWindowSurfaceCleanup.release(surface);
        // Passing null must return quietly, since an exception here would fail the test.
        QtWindowSurfaceCleanup.release(null);

        assertFalse(surface.isValid());
    }
}
