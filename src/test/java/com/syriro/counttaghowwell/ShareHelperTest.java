/*
 * Checks that ShareHelper.shareFile starts a chooser wrapping an ACTION_SEND intent for a file in
 * the cache folder. It also checks that the method returns false and starts nothing for a missing
 * file or for a file outside the folders the FileProvider serves.
 */
package com.syriro.counttaghowwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * One test alone: FileProvider keeps the folders that it serves in a static cache, and each
     * Robolectric test has other ones.
     */
    @Test
    public void sharesAFileFromTheProviderPathsOnly() throws Exception {
        File image = new File(activity.getCacheDir(), "code.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        assertTrue(ShareHelper.shareFile(activity, image.getPath(), "image/png"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The cache file is expected under the "cache" path of the qtprovider authority, followed
        // by its name.
        assertEquals(
                Uri.parse("content://com.syriro.counttaghowwell.qtprovider/cache/code.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The receiving app can read the URI only through this grant.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        assertFalse(ShareHelper.shareFile(
                activity, new File(activity.getCacheDir(), "missing.png").getPath(), "image/png"));
        // A temporary file created outside the app's cache folder, which the helper must refuse.
        File outside = File.createTempFile("outside", ".png");
        outside.deleteOnExit();
        assertFalse(ShareHelper.shareFile(activity, outside.getPath(), "image/png"));
        // Neither refused share may start an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
