package com.syriro.counttaghowwell.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Stand-in for the device's document provider behind a folder that the user picked, for the tests
 * and the README's example: register it with
 * {@code Robolectric.setupContentProvider(DocumentTreeProvider.class, AUTHORITY)}. It serves a
 * real folder on disk; each document id is the document's absolute path, so a picked folder's
 * tree URI is {@code DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath())}.
 * Robolectric's resolver calls the five-argument query, which DocumentsProvider refuses, so this
 * is a plain ContentProvider.
 */
public class DocumentTreeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] COLUMNS = {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers a document's row, or a row for each child of a children URI.
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        File document = document(uri);
        File[] children = "children".equals(uri.getLastPathSegment())
                ? document.listFiles()
                : document.exists() ? new File[]{document} : new File[0];
        for (File file : children) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory()
                    ? Document.MIME_TYPE_DIR
                    : URLConnection.guessContentTypeFromName(file.getName()));
        }
        return cursor;
    }

    /**
     * What DocumentsContract.createDocument and deleteDocument send: the document's URI under
     * "uri". A created document gets a unique name in its folder, and its tree URI is answered.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        File document = document(uri);
        Bundle result = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                File created = new File(document, MediaStoreProvider.uniqueName(
                        extras.getString(Document.COLUMN_DISPLAY_NAME),
                        name -> new File(document, name).exists()
                ));
                boolean made = Document.MIME_TYPE_DIR.equals(
                        extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir()
                        : created.createNewFile();
                if (!made) throw new IOException("Cannot create " + created);
                result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(
                        uri, created.getAbsolutePath()));
            } else if ("android:deleteDocument".equals(method)) {
                if (!document.delete()) throw new IOException("Cannot delete " + document);
            } else {
                throw new UnsupportedOperationException(method);
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(document(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static File document(Uri uri) {
        return new File(DocumentsContract.getDocumentId(uri));
    }
}
