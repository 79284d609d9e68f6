/*
 * Runs the helpers end to end on one image against the two stub providers, which stand in for the
 * picked folder and the media store. -Dimage and -Dtree must be given, since new File(null)
 * throws, while -Dname and -Dfolder fall back to the image's own name and qrcodes. The image is
 * first copied into the cache folder, because every helper below reads that cached path. The
 * gallery save is repeated after the delete so that the cleanup loop has images to remove.
 */
package com.syriro.counttaghowwell;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Surface;

import com.syriro.counttaghowwell.stubs.DocumentTreeProvider;
import com.syriro.counttaghowwell.stubs.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtWindowSurfaceCleanup;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The Qt side's part, as the README shows: calls every helper on the image given as -Dimage, as the
 * app's Qt code does over JNI, and prints each result on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MediaStoreProvider store =
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(DocumentTreeProvider.class, DocumentTreeProvider.AUTHORITY);
        File image = new File(System.getProperty("image"));
        String name = System.getProperty("name", image.getName());
        String folder = System.getProperty("folder", "qrcodes");
        String tree = DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.AUTHORITY,
                new File(System.getProperty("tree")).getAbsolutePath()).toString();

        // The Qt side writes the images that it renders into the app's cache folder.
        File cached = new File(activity.getCacheDir(), name);
        // REPLACE_EXISTING lets the copy overwrite a file left by an earlier run.
        Files.copy(image.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String path = cached.getPath();

        print("save", QrImageSave.save(activity, tree, path, name, folder));
        print("gallery", QrImageSave.saveToGallery(activity, path, name, folder));
        // The second gallery save of the same name is expected to come back renamed with " (1)".
        print("gallery again", QrImageSave.saveToGallery(activity, path, name, folder));
        boolean shared = ShareHelper.shareFile(activity, path, "image/png");
        // Robolectric records the chooser instead of showing it. The value is null when sharing
        // started nothing, and the printed URI is the stream of the send intent inside it.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        print("share", shared + (chooser == null ? "" : " " + chooser
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        print("deleted", String.valueOf(QrImageSave.deleteSavedImages(activity, folder)));

        print("gallery", QrImageSave.saveToGallery(activity, path, name, folder));
        QrImageSave.prepareCleanup(activity);
        // Repeats while cleanupSender still has a consent to ask for, and answers yes each time.
        for (IntentSender sender; (sender = QrImageSave.cleanupSender(activity)) != null; ) {
            // The user answers yes on the system's dialog.
            activity.startIntentSenderForResult(sender, 1, null, 0, 0, 0);
            store.answerDeleteRequest(true);
            QrImageSave.finishCleanup(activity, true);
        }
        print("cleanup", QrImageSave.cleanupResult());

        Surface surface = new Surface(new SurfaceTexture(0));
        QtWindowSurfaceCleanup.release(surface);
        print("surface released", String.valueOf(!surface.isValid()));
    }

    private static void print(String label, String result) {
        // Newlines become spaces so that each "OK\n..." or "ERROR\n..." result prints on one line.
        System.out.println(label + ": " + result.replace('\n', ' '));
    }
}
