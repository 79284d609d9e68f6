/*
 * Checks QrImageSave.save, which copies a cached file into a folder the user picked, against
 * DocumentTreeProvider, a stub that serves a real folder on disk and uses absolute paths as
 * document ids. setUp makes the picked folder, Download under the files dir, and a three-byte
 * source. Each test passes that folder as a tree URI built by tree() and then inspects the disk
 * directly.
 */
package com.syriro.counttaghowwell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.DocumentsContract;

import com.syriro.counttaghowwell.stubs.DocumentTreeProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private File picked;
    private File source;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DocumentTreeProvider.class, DocumentTreeProvider.AUTHORITY);
        picked = new File(activity.getFilesDir(), "Download");
        assertTrue(picked.mkdirs());
        source = new File(activity.getCacheDir(), "code.png");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void savesIntoCountfileDataUnderThePickedFolder() throws Exception {
        // Without a folder argument the file goes to qrcodes, and both saves create the
        // CountfileData folder under the picked one.
        assertEquals("OK\nCountfileData/qrcodes/code.png",
                QrImageSave.save(activity, tree(picked), source.getPath(), "code.png"));
        assertEquals("OK\nCountfileData/lottery-reports/report.png", QrImageSave.save(
                activity, tree(picked), source.getPath(), "report.png", "lottery-reports"));

        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(new File(picked, "CountfileData/qrcodes/code.png").toPath()));
        assertTrue(new File(picked, "CountfileData/lottery-reports/report.png").isFile());
    }

    @Test
    public void replacesAnExistingFileUnderItsExactName() throws Exception {
        // Saving the same name again with other bytes must overwrite, because the stub provider
        // would otherwise create "code (1).png" beside the first file.
        QrImageSave.save(activity, tree(picked), source.getPath(), "code.png");
        Files.write(source.toPath(), new byte[]{4, 5});
        QrImageSave.save(activity, tree(picked), source.getPath(), "code.png");

        File folder = new File(picked, "CountfileData/qrcodes");
        assertArrayEquals(new String[]{"code.png"}, folder.list());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(folder, "code.png").toPath()));
    }

    @Test
    public void usesAPickedCountfileDataFolderAsItIs() throws Exception {
        File countfileData = new File(picked, "CountfileData");
        assertTrue(countfileData.mkdir());

        // When the picked folder is itself CountfileData, no second CountfileData is made inside
        // it.
        QrImageSave.save(activity, tree(countfileData), source.getPath(), "code.png");

        assertTrue(new File(countfileData, "qrcodes/code.png").isFile());
        assertArrayEquals(new String[]{"qrcodes"}, countfileData.list());
    }

    @Test
    public void reportsAMissingSource() {
        // A source that does not exist gives an ERROR result that names the exception and the
        // path.
        assertTrue(QrImageSave.save(activity, tree(picked), "/missing/code.png", "code.png")
                .startsWith("ERROR\nFileNotFoundException: /missing/code.png"));
    }

    /**
     * The document id is the absolute path, which is the form the stub provider reads back as a
     * file.
     */
    private static String tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(
                DocumentTreeProvider.AUTHORITY, folder.getAbsolutePath()).toString();
    }
}
