/*
 * Copies an image file from a local path into shared storage by one of two routes, and removes
 * images saved earlier. save writes through a Storage Access Framework tree the user picked,
 * putting the image under CountfileData/<relativePath>/ and replacing a same-named document.
 * saveToGallery inserts a MediaStore entry under Pictures/CountTagSyriRo/<relativePath>/, or
 * creates a real file there before Android Q. Both return a two-line string: "OK" or "ERROR", then
 * the destination or the exception. Cleanup is a sequence sharing static state: prepareCleanup,
 * then cleanupSender and finishCleanup in turns, then cleanupResult.
 */
package com.syriro.counttaghowwell;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class QrImageSave {
    /**
     * A MediaStore image whose deletion needs user consent, kept with its folder index so a later
     * success increments the right slot of removed.
     */
    private static final class PendingImage {
        final Uri uri;
        final int kind; // index of the cleanup folder: 0 = qrcodes, 1 = lottery-reports

        PendingImage(Uri uri, int kind) {
            this.uri = uri;
            this.kind = kind;
        }
    }

    /**
     * pending holds images still awaiting consented deletion; requested holds the subset covered
     * by the consent request currently shown. Both are touched only inside synchronized methods.
     */
    private static final ArrayList<PendingImage> pending = new ArrayList<>();
    private static final ArrayList<PendingImage> requested = new ArrayList<>();
    /**
     * removed counts successful deletions per folder, indexed like relativePaths in
     * prepareCleanup; failed is one total for both folders.
     */
    private static final int[] removed = new int[2];
    private static int failed;

    public static String save(
            Activity activity,
            String treeUri,
            String sourcePath,
            String fileName
    ) {
        // Without an explicit subfolder, images go to CountfileData/qrcodes.
        return save(activity, treeUri, sourcePath, fileName, "qrcodes");
    }

    public static String save(
            Activity activity,
            String treeUri,
            String sourcePath,
            String fileName,
            String relativePath
    ) {
        ContentResolver resolver = activity.getContentResolver();
        try {
            Uri root = Uri.parse(treeUri);
            try {
                // Persisting the grant lets the same tree URI keep working in later sessions
                // without asking the user again.
                resolver.takePersistableUriPermission(
                        root,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            } catch (SecurityException ignored) {
                // The grant may not be persistable; continue with the current one.
            }

            // If the picked folder is itself named CountfileData it is used directly; otherwise a
            // CountfileData child is found or created. Picking either the parent or the folder
            // itself gives the same layout.
            String rootId = DocumentsContract.getTreeDocumentId(root);
            Uri selected = DocumentsContract.buildDocumentUriUsingTree(root, rootId);
            if (!"CountfileData".equals(name(resolver, selected))) {
                selected = directory(resolver, selected, "CountfileData");
            }
            Uri folder = directory(resolver, selected, relativePath);
            // Only the first child whose display name matches fileName exactly is removed before
            // the new document is created.
            Uri existing = find(resolver, folder, fileName);
            if (existing != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, existing);
                } catch (Exception ignored) {
                    // If the old file cannot be removed, SAF may create a duplicate with a unique name.
                }
            }
            // The MIME type here is always image/png, whatever extension fileName has.
            Uri target = DocumentsContract.createDocument(
                    resolver,
                    folder,
                    "image/png",
                    fileName
            );
            if (target == null) throw new IOException("Cannot create image file");

            try (
                    InputStream input = new FileInputStream(new File(sourcePath));
                    OutputStream output = resolver.openOutputStream(target, "w")
            ) {
                if (output == null) throw new IOException("Cannot write image");
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.flush();
            }

            // The reported path is relative to the picked tree, e.g. relativePath "qrcodes" and
            // fileName "code.png" give "OK\nCountfileData/qrcodes/code.png".
            return "OK\nCountfileData/" + relativePath + "/" + fileName;
        } catch (Exception error) {
            // Any exception, including a malformed treeUri or an unreadable sourcePath, becomes a
            // result string instead of propagating, e.g. "ERROR\nIOException: Cannot create image
            // file".
            return "ERROR\n" + error.getClass().getSimpleName() + ": "
                    + error.getMessage();
        }
    }

    public static String saveToGallery(
            Context context,
            String sourcePath,
            String fileName,
            String relativePath
    ) {
        ContentResolver resolver = context.getContentResolver();
        // Declared outside the try so the catch block can remove an entry or file created before
        // the failure.
        Uri target = null;
        File nativeTarget = null;
        try {
            File source = new File(sourcePath);
            // A missing, non-regular or zero-length source is rejected before anything is created,
            // so no empty gallery entry appears.
            if (!source.isFile() || source.length() <= 0) {
                throw new IOException("Source image is empty");
            }
            // fileName must be a bare name and relativePath a single segment, keeping output under
            // Pictures/CountTagSyriRo/<relativePath>/.
            if (!fileName.equals(new File(fileName).getName())
                    || relativePath.contains("..")
                    || relativePath.contains("/")) {
                throw new IOException("Invalid image destination");
            }
            // The trailing slash matches the form that deleteSavedImages and prepareCleanup
            // compare RELATIVE_PATH against.
            String gallerySubfolder = "Pictures/CountTagSyriRo/" + relativePath + "/";

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            String lowerName = fileName.toLowerCase(Locale.ROOT);
            // The type follows the extension, ignoring case: ".png" gives image/png, ".webp" gives
            // image/webp, and anything else, including ".jpg" or no extension, gives image/jpeg.
            values.put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    lowerName.endsWith(".png")
                            ? "image/png"
                            : lowerName.endsWith(".webp") ? "image/webp" : "image/jpeg"
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, gallerySubfolder);
                // IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after
                // the copy has been checked.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // Before Q the file is created directly in the public Pictures folder and its
                // absolute path is recorded in the DATA column.
                File folder = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                        ),
                        "CountTagSyriRo/" + relativePath
                );
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create Pictures directory");
                }
                // Requiring dot > 0 means a name like ".png" keeps the whole name as base and gets
                // no separate extension.
                int dot = fileName.lastIndexOf('.');
                String base = dot > 0 ? fileName.substring(0, dot) : fileName;
                String extension = dot > 0 ? fileName.substring(dot) : "";
                // createNewFile claims a name only if no file has it, so an existing "code.png"
                // leads to "code (1).png", then "code (2).png", up to index 999 before failing.
                for (int index = 0; index < 1000; index++) {
                    File candidate = new File(
                            folder,
                            index == 0 ? fileName : base + " (" + index + ")" + extension
                    );
                    if (candidate.createNewFile()) {
                        nativeTarget = candidate;
                        break;
                    }
                }
                if (nativeTarget == null) throw new IOException("Image name is busy");
                // The display name is replaced with the claimed name because it may carry a
                // numeric suffix.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, nativeTarget.getName());
                values.put(MediaStore.MediaColumns.DATA, nativeTarget.getAbsolutePath());
            }

            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
            )
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // On Q and later MediaStore may rename the entry if the name is taken, so the
            // published name is read back afterwards instead of assumed.
            target = resolver.insert(collection, values);
            if (target == null) throw new IOException("Cannot create gallery entry");

            try (
                    InputStream input = new FileInputStream(source);
                    OutputStream output = resolver.openOutputStream(target, "w")
            ) {
                if (output == null) throw new IOException("Cannot write image");
                byte[] buffer = new byte[65536];
                int count;
                long total = 0;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                }
                output.flush();
                // Comparing the bytes copied with the source length rejects a copy that stopped
                // short; the catch then removes the entry.
                if (total != source.length()) throw new IOException("Incomplete image copy");
            }

            String publishedName;
            String publishedPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Name and path are read before IS_PENDING is cleared, so the result reflects what
                // MediaStore actually stored.
                try (Cursor cursor = resolver.query(
                        target,
                        new String[]{
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.RELATIVE_PATH
                        },
                        null,
                        null,
                        null
                )) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IOException("Cannot confirm gallery destination");
                    }
                    publishedName = cursor.getString(0);
                    publishedPath = cursor.getString(1);
                }
                ContentValues complete = new ContentValues();
                complete.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the image; exactly one row must change, otherwise
                // the entry is rolled back as a failure.
                if (resolver.update(target, complete, null, null) != 1) {
                    throw new IOException("Cannot publish gallery image");
                }
            } else {
                publishedName = nativeTarget.getName();
                publishedPath = nativeTarget.getAbsolutePath();
                // Let the media scanner index the new file.
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{nativeTarget.getAbsolutePath()},
                        null,
                        null
                );
            }
            // RELATIVE_PATH ends in "/", e.g. "Pictures/CountTagSyriRo/qrcodes/" + "code
            // (1).png". Older versions report the absolute file path.
            String destination = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? publishedPath + publishedName
                    : publishedPath;
            return "OK\n" + destination;
        } catch (Exception error) {
            // Rollback removes the MediaStore row and, before Q, the claimed file; errors here are
            // ignored so the original error is the one returned.
            if (target != null) {
                try {
                    resolver.delete(target, null, null);
                } catch (Exception ignored) {
                }
            }
            if (nativeTarget != null) {
                try {
                    nativeTarget.delete();
                } catch (Exception ignored) {
                }
            }
            return "ERROR\n" + error.getClass().getSimpleName() + ": "
                    + error.getMessage();
        }
    }

    /**
     * Returns how many images were deleted. Before Q nothing is removed and 0 is returned. Only
     * rows whose RELATIVE_PATH equals the folder exactly match, so nested subfolders are left
     * alone.
     */
    public static int deleteSavedImages(Context context, String relativePath) {
        int deleted = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            String targetPath = "Pictures/CountTagSyriRo/" + relativePath + "/";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return deleted;
            }
            Uri collection = MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
            );
            try (Cursor cursor = resolver.query(
                    collection,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{targetPath},
                    null
            )) {
                while (cursor != null && cursor.moveToNext()) {
                    // Each item URI is built from the collection URI plus the row's _ID.
                    Uri uri = Uri.withAppendedPath(collection, cursor.getString(0));
                    try {
                        // A delete that affects no row is not counted; a throwing delete is
                        // skipped without stopping the loop.
                        if (resolver.delete(uri, null, null) > 0) deleted++;
                    } catch (Throwable ignored) {
                        // Keep deleting the remaining images.
                    }
                }
            }
        } catch (Throwable ignored) {
            // Report what was removed so far.
        }
        return deleted;
    }

    /**
     * Resets every counter and both queues, so it must run first and discards any consent round
     * left from an earlier cleanup. Deletes what the app can remove at once and queues the rest
     * for cleanupSender.
     */
    public static synchronized void prepareCleanup(Context context) {
        pending.clear();
        requested.clear();
        removed[0] = 0;
        removed[1] = 0;
        failed = 0;
        ContentResolver resolver = context.getContentResolver();
        // The loop index doubles as the kind stored in PendingImage and the slot of removed, so
        // the order of these names fixes the order in cleanupResult.
        String[] relativePaths = {"qrcodes", "lottery-reports"};
        for (int index = 0; index < relativePaths.length; index++) {
            String relativePath = "Pictures/CountTagSyriRo/" + relativePaths[index] + "/";
            // Before Q files are deleted directly; only names ending in .png, .jpg or .jpeg count,
            // and each deleted path is rescanned so the media index drops it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File folder = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                        ),
                        "CountTagSyriRo/" + relativePaths[index]
                );
                File[] children = folder.listFiles();
                // listFiles returns null when the folder is missing or unreadable; that folder
                // then adds nothing to any counter.
                if (children == null) continue;
                for (File child : children) {
                    if (!child.isFile()
                            || !child.getName().toLowerCase(Locale.ROOT).matches(
                            ".*\\.(png|jpg|jpeg)$"
                    )) continue;
                    if (child.delete()) {
                        removed[index]++;
                        MediaScannerConnection.scanFile(
                                context,
                                new String[]{child.toString()},
                                null,
                                null
                        );
                    } else {
                        failed++;
                    }
                }
                continue;
            }
            Uri collection = MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
            );
            try (Cursor cursor = resolver.query(
                    collection,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{relativePath},
                    null
            )) {
                while (cursor != null && cursor.moveToNext()) {
                    Uri uri = Uri.withAppendedPath(collection, cursor.getString(0));
                    try {
                        // A delete that removes no row counts as a failure. A SecurityException
                        // means the app may not delete this image on its own, so it is queued for
                        // consent instead of counted.
                        if (resolver.delete(uri, null, null) > 0) {
                            removed[index]++;
                        } else {
                            failed++;
                        }
                    } catch (SecurityException error) {
                        pending.add(new PendingImage(uri, index));
                    } catch (Exception error) {
                        failed++;
                    }
                }
            } catch (Exception error) {
                // A failing query adds a single failure for the whole folder, however many images
                // it holds.
                failed++;
            }
        }
    }

    /**
     * Returns the IntentSender the caller must launch for user consent, or null when nothing
     * remains. On R and later one batch request covers up to 1000 queued images; on Q images are
     * deleted in order until one throws RecoverableSecurityException, whose own action is
     * returned. Each launch must be followed by finishCleanup, and the pair repeated until this
     * returns null.
     */
    public static synchronized IntentSender cleanupSender(Context context) {
        requested.clear();
        if (pending.isEmpty()) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<Uri> uris = new ArrayList<>();
            // With 2500 queued images, the first 1000 go into this request; the other 1500 stay in
            // pending for later rounds.
            for (int index = 0; index < Math.min(1000, pending.size()); index++) {
                requested.add(pending.get(index));
                uris.add(pending.get(index).uri);
            }
            try {
                PendingIntent intent = MediaStore.createDeleteRequest(
                        context.getContentResolver(),
                        uris
                );
                return intent.getIntentSender();
            } catch (Exception error) {
                // If the batch request cannot be built, every queued image is counted as failed
                // and the round ends.
                failed += pending.size();
                pending.clear();
                requested.clear();
                return null;
            }
        }
        while (!pending.isEmpty()) {
            PendingImage image = pending.get(0);
            try {
                if (context.getContentResolver().delete(image.uri, null, null) > 0) {
                    removed[image.kind]++;
                } else {
                    failed++;
                }
                // The image leaves the queue only once its outcome is counted; on
                // RecoverableSecurityException it stays at the head and in requested so
                // finishCleanup can retry it.
                pending.remove(0);
            } catch (RecoverableSecurityException error) {
                requested.add(image);
                return error.getUserAction().getActionIntent().getIntentSender();
            } catch (Exception error) {
                failed++;
                pending.remove(0);
            }
        }
        return null;
    }

    /**
     * When the user declines, every image still queued, not only those requested, counts as failed
     * and cleanup ends. When approved, on Q the delete is retried now that access was granted; on
     * later versions the system performed the deletion, so the row is looked up and counted
     * removed only if it is gone.
     */
    public static synchronized void finishCleanup(Context context, boolean approved) {
        if (!approved) {
            failed += pending.size();
            pending.clear();
            requested.clear();
            return;
        }
        for (PendingImage image : requested) {
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    if (context.getContentResolver().delete(image.uri, null, null) > 0) {
                        removed[image.kind]++;
                    } else {
                        failed++;
                    }
                } else {
                    try (Cursor cursor = context.getContentResolver().query(
                            image.uri,
                            new String[]{MediaStore.MediaColumns._ID},
                            null,
                            null,
                            null
                    )) {
                        if (cursor != null && cursor.moveToFirst()) failed++;
                        else removed[image.kind]++;
                    }
                }
            } catch (Exception error) {
                failed++;
            }
            // Removes the handled image from the queue so the next cleanupSender call starts with
            // images not yet requested.
            pending.remove(image);
        }
        requested.clear();
    }

    public static synchronized String cleanupResult() {
        // Formats counts as "qrcodes removed|lottery-reports removed|failed", e.g. 12, 3 and 1
        // give "12|3|1".
        return removed[0] + "|" + removed[1] + "|" + failed;
    }

    /**
     * Reads a document's display name; a missing row raises IOException, which save reports as an
     * ERROR result.
     */
    private static String name(ContentResolver resolver, Uri uri) throws IOException {
        try (Cursor cursor = resolver.query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        throw new IOException("Cannot read selected directory");
    }

    /**
     * Scans the children of parent linearly, comparing display names exactly and case-sensitively;
     * the first match wins and null means no child has that name.
     */
    private static Uri find(ContentResolver resolver, Uri parent, String name)
            throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                parent,
                DocumentsContract.getDocumentId(parent)
        );
        try (Cursor cursor = resolver.query(
                children,
                new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                },
                null,
                null,
                null
        )) {
            if (cursor == null) {
                throw new IOException("Cannot list directory");
            }
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                            parent,
                            cursor.getString(0)
                    );
                }
            }
        }
        return null;
    }

    /**
     * Returns the child named name, creating it as a directory only when find returns null, so
     * repeated saves reuse the same folder.
     */
    private static Uri directory(ContentResolver resolver, Uri parent, String name)
            throws IOException {
        Uri existing = find(resolver, parent, name);
        if (existing != null) return existing;
        Uri created = DocumentsContract.createDocument(
                resolver,
                parent,
                DocumentsContract.Document.MIME_TYPE_DIR,
                name
        );
        if (created == null) throw new IOException("Cannot create folder: " + name);
        return created;
    }
}
