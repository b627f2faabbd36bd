/*
 * Serves the files that MainActivity.openFile shares with a viewer, under
 * content://com.elvodor.clearphone.files/ followed by the encoded absolute path: the MIME type from
 * the file name's extension, and the contents read-only. It writes nothing.
 */
package com.elvodor.clearphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FilesProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = file(uri).getName(); int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }

    /**
     * The only path segment is the absolute path, which Uri.encode turned into one segment.
     */
    private static File file(Uri uri) { return new File(uri.getLastPathSegment()); }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
