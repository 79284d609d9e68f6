/*
 * Offers a local file to other apps through the system share chooser, using a FileProvider content
 * URI with a read grant. Returns true once the chooser is started, and false when the file is
 * missing, not a regular file, or any step throws.
 */
package com.syriro.counttaghowwell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareHelper {
    public static boolean shareFile(Activity activity, String path, String mimeType) {
        try {
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                return false;
            }

            // The authority is the package name plus ".qtprovider"; a path outside that provider's
            // configured roots throws, which yields false.
            Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".qtprovider",
                file
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, null));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
