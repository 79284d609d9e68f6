/*
 * Static helper that releases an Android Surface if one is given.
 */
package org.qtproject.qt.android;

import android.view.Surface;

public final class QtWindowSurfaceCleanup
{
    private QtWindowSurfaceCleanup()
    {
    }

    public static void release(Surface surface)
    {
        // Null input does nothing.
        if (surface != null)
            surface.release();
    }
}
