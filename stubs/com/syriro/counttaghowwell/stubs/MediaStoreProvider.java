/*
 * Keeps rows in memory in insertion order, with ids counted from 1, and creates each row's empty
 * file at insert time. A delete request waits in deleteRequest until answerDeleteRequest settles
 * it.
 */
package com.syriro.counttaghowwell.stubs;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the device's media store, for the tests and the README's example: register it with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)}. It
 * keeps a row for each image and its file under the external storage folder, at its relative
 * path. A row inserted with OWNER_PACKAGE_NAME naming another app belongs to that app: deleting
 * it needs the user's consent, asked through {@code MediaStore.createDeleteRequest} and answered
 * by {@link #answerDeleteRequest}.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaColumns._ID,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.MIME_TYPE,
            MediaColumns.RELATIVE_PATH,
            MediaColumns.IS_PENDING,
            MediaColumns.OWNER_PACKAGE_NAME
    };

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private final List<Uri> deleteRequest = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaColumns.OWNER_PACKAGE_NAME)) {
            row.put(MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        }
        String relativePath = row.getAsString(MediaColumns.RELATIVE_PATH);
        row.put(MediaColumns.DISPLAY_NAME, uniqueName(
                row.getAsString(MediaColumns.DISPLAY_NAME),
                name -> taken(relativePath, name)
        ));
        long id = nextId++;
        row.put(MediaColumns._ID, id);
        try {
            File file = file(row);
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException error) {
            return null;
        }
        rows.put(id, row);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Answers one item, or the collection's rows, all or those whose column equals the argument
     * of a "column=?" selection.
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        // Only a single "column=?" selection is understood and sortOrder is ignored, so rows come
        // back in insertion order, whereas the real media store takes full SQL selections and sort
        // orders.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        String column = selection == null ? null : selection.replace("=?", "").trim();
        boolean isItem = isItem(uri);
        ContentValues item = row(uri);
        for (ContentValues row : rows.values()) {
            boolean matches = isItem
                    ? row == item
                    : column == null || selectionArgs[0].equals(row.getAsString(column));
            if (!matches) continue;
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                values[index] = row.get(columns[index]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /**
     * Another app's item is not deleted: the store asks for the user's consent instead.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        if (!getContext().getPackageName().equals(
                row.getAsString(MediaColumns.OWNER_PACKAGE_NAME))) {
            throw new RecoverableSecurityException(
                    new SecurityException(uri + " belongs to another app"),
                    "Allow deleting this image?",
                    new RemoteAction(
                            Icon.createWithResource("android", android.R.drawable.ic_delete),
                            "Allow",
                            "Allow deleting this image",
                            consent(uri)
                    )
            );
        }
        return remove(row);
    }

    /**
     * What {@code MediaStore.createDeleteRequest} sends: the items to delete once the user
     * allows it.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method other than create_delete_request throws here, unlike the real media store,
        // which serves other calls too.
        if (!"create_delete_request".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        ClipData items = extras.getParcelable("clip_data", ClipData.class);
        deleteRequest.clear();
        for (int index = 0; index < items.getItemCount(); index++) {
            deleteRequest.add(items.getItemAt(index).getUri());
        }
        Bundle result = new Bundle();
        result.putParcelable("result", consent(null));
        return result;
    }

    /**
     * The user's answer on the system's dialog for the last delete request: on allow the store
     * deletes those items itself.
     */
    public void answerDeleteRequest(boolean allow) {
        for (Uri uri : deleteRequest) {
            ContentValues row = row(uri);
            if (allow && row != null) remove(row);
        }
        deleteRequest.clear();
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the real media store answers an item's MIME type.
        return null;
    }

    private PendingIntent consent(Uri uri) {
        return PendingIntent.getActivity(
                getContext(),
                0,
                new Intent("com.syriro.counttaghowwell.stubs.CONFIRM_DELETE", uri),
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    private int remove(ContentValues row) {
        rows.remove(row.getAsLong(MediaColumns._ID));
        file(row).delete();
        return 1;
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private ContentValues row(Uri uri) {
        return isItem(uri) ? rows.get(Long.parseLong(uri.getLastPathSegment())) : null;
    }

    private static File file(ContentValues row) {
        return new File(
                Environment.getExternalStorageDirectory(),
                row.getAsString(MediaColumns.RELATIVE_PATH)
                        + row.getAsString(MediaColumns.DISPLAY_NAME)
        );
    }

    /**
     * "code.png", then "code (1).png", "code (2).png": how the store, and a document provider,
     * rename a clash.
     */
    static String uniqueName(String name, Predicate<String> taken) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int index = 1; taken.test(candidate); index++) {
            candidate = base + " (" + index + ")" + extension;
        }
        return candidate;
    }

    private boolean taken(String relativePath, String name) {
        for (ContentValues row : rows.values()) {
            if (relativePath.equals(row.getAsString(MediaColumns.RELATIVE_PATH))
                    && name.equals(row.getAsString(MediaColumns.DISPLAY_NAME))) {
                return true;
            }
        }
        return false;
    }
}
