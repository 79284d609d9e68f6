/*
 * Checks the gallery helpers of QrImageSave against MediaStoreProvider, which setUp registers
 * under the media store authority before each test, along with a small cached source image. Each
 * test saves through saveToGallery and then reads the store back through the content resolver, so
 * the assertions are about the rows and files the helpers leave behind. The cleanup tests call the
 * helpers in the order they need: prepareCleanup, then cleanupSender, then the user's answer on
 * the store, then finishCleanup, and last cleanupResult.
 */
package com.syriro.counttaghowwell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.syriro.counttaghowwell.stubs.MediaStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * setUp writes these bytes as the source file, and they are compared byte for byte with what
     * the store holds after a save.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final Uri IMAGES =
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Kept so that a test can answer the store's delete request, as the system's consent dialog
     * would.
     */
    private MediaStoreProvider store;
    private String source;

    @Before
    public void setUp() throws Exception {
        // setupContentProvider makes a new stub instance for each test, so rows from one test
        // never reach another.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File file = new File(context.getCacheDir(), "source.png");
        Files.write(file.toPath(), IMAGE);
        source = file.getPath();
    }

    @Test
    public void publishesTheImageAndReportsTheNameTheStoreUsed() throws Exception {
        // The result is "OK", a newline, then the relative path and the name under which the store
        // keeps the image.
        assertEquals("OK\nPictures/CountTagSyriRo/qrcodes/code.png",
                QrImageSave.saveToGallery(context, source, "code.png", "qrcodes"));
        // The same name is saved again, so the store renames the clash to "code (1).png", and the
        // helper reports that name rather than the one it asked for.
        assertEquals("OK\nPictures/CountTagSyriRo/qrcodes/code (1).png",
                QrImageSave.saveToGallery(context, source, "code.png", "qrcodes"));

        try (Cursor cursor = resolver.query(IMAGES, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            // The stub lists rows in insertion order, so the last row is the second save.
            cursor.moveToLast();
            assertEquals(0, cursor.getInt(cursor.getColumnIndex(MediaColumns.IS_PENDING)));
            assertEquals("image/png",
                    cursor.getString(cursor.getColumnIndex(MediaColumns.MIME_TYPE)));
            // Builds the item's URI from its _ID, which the stub's openFile resolves to the stored
            // file.
            Uri item = Uri.withAppendedPath(
                    IMAGES, cursor.getString(cursor.getColumnIndex(MediaColumns._ID)));
            try (InputStream input = resolver.openInputStream(item)) {
                assertArrayEquals(IMAGE, input.readAllBytes());
            }
        }
    }

    @Test
    public void refusesAnEmptySourceAndADestinationOutsideItsFolder() throws Exception {
        File empty = new File(context.getCacheDir(), "empty.png");
        assertTrue(empty.createNewFile());

        assertTrue(QrImageSave.saveToGallery(context, empty.getPath(), "code.png", "qrcodes")
                .startsWith("ERROR\nIOException: Source image is empty"));
        // A name that climbs out of the folder, a folder of "..", and a nested folder must each
        // give an ERROR result.
        assertTrue(QrImageSave.saveToGallery(context, source, "../code.png", "qrcodes")
                .startsWith("ERROR\n"));
        assertTrue(QrImageSave.saveToGallery(context, source, "code.png", "..")
                .startsWith("ERROR\n"));
        assertTrue(QrImageSave.saveToGallery(context, source, "code.png", "qrcodes/inner")
                .startsWith("ERROR\n"));
        // No refused call may leave a row behind.
        assertEquals(0, count());
    }

    @Test
    public void deletesOnlyTheImagesDirectlyInItsFolder() {
        QrImageSave.saveToGallery(context, source, "a.png", "qrcodes");
        QrImageSave.saveToGallery(context, source, "b.png", "qrcodes");
        QrImageSave.saveToGallery(context, source, "c.png", "lottery-reports");
        insert("Pictures/CountTagSyriRo/qrcodes/inner/", context.getPackageName());

        // Only a.png and b.png sit directly in Pictures/CountTagSyriRo/qrcodes/, while c.png and
        // the subfolder row stay, hence 2 deleted and 2 left.
        assertEquals(2, QrImageSave.deleteSavedImages(context, "qrcodes"));
        assertEquals(2, count());
    }

    @Test
    public void cleanupRemovesBothFoldersAndAsksConsentForAnotherAppsImages() {
        QrImageSave.saveToGallery(context, source, "a.png", "qrcodes");
        QrImageSave.saveToGallery(context, source, "b.png", "qrcodes");
        QrImageSave.saveToGallery(context, source, "c.png", "lottery-reports");
        // This is another app's image inside this app's folder, which the stub won't delete
        // without the user's consent.
        insert("Pictures/CountTagSyriRo/qrcodes/", "com.example.other");

        QrImageSave.prepareCleanup(context);
        assertNotNull(QrImageSave.cleanupSender(context));
        // Stands for the user allowing the dialog, after which the stub deletes the requested
        // items itself.
        store.answerDeleteRequest(true);
        QrImageSave.finishCleanup(context, true);

        assertNull(QrImageSave.cleanupSender(context));
        // The numbers fit deletions in qrcodes (a, b and the consented image: 3), in
        // lottery-reports (c: 1) and failures (0).
        assertEquals("3|1|0", QrImageSave.cleanupResult());
        assertEquals(0, count());

        // A new cleanup starts from zero, and with nothing that needs consent sends nothing.
        QrImageSave.saveToGallery(context, source, "d.png", "lottery-reports");
        QrImageSave.prepareCleanup(context);
        assertNull(QrImageSave.cleanupSender(context));
        // d.png is the one image in lottery-reports, which gives the middle 1.
        assertEquals("0|1|0", QrImageSave.cleanupResult());
    }

    @Test
    public void aRefusedConsentCountsThePendingImagesAsFailed() {
        QrImageSave.saveToGallery(context, source, "c.png", "lottery-reports");
        insert("Pictures/CountTagSyriRo/qrcodes/", "com.example.other");
        insert("Pictures/CountTagSyriRo/lottery-reports/", "com.example.other");

        QrImageSave.prepareCleanup(context);
        assertNotNull(QrImageSave.cleanupSender(context));
        store.answerDeleteRequest(false);
        QrImageSave.finishCleanup(context, false);

        assertNull(QrImageSave.cleanupSender(context));
        // c.png is deleted in lottery-reports (1), the two refused images count as failures (2),
        // and nothing is counted in qrcodes (0).
        assertEquals("0|1|2", QrImageSave.cleanupResult());
        assertEquals(2, count());
    }

    /** An image that another app, or this one outside the helpers, put into the store. */
    private void insert(String relativePath, String owner) {
        // The stub treats any owner other than this package as another app, so deleting such a row
        // needs consent.
        ContentValues values = new ContentValues();
        values.put(MediaColumns.DISPLAY_NAME, "other.png");
        values.put(MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaColumns.OWNER_PACKAGE_NAME, owner);
        resolver.insert(IMAGES, values);
    }

    /**
     * Counts every row the stub keeps, whatever its folder or owner.
     */
    private int count() {
        try (Cursor cursor = resolver.query(IMAGES, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
