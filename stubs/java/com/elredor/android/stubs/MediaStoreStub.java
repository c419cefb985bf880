/*
 * Stand-in, not the device's: the media store (authority "media") that Robolectric lacks. It keeps
 * its rows in memory and their files in a folder of its own on the external storage, and answers
 * insert, openFile, update, query of _display_name, _size and _data, and the "scan_file" call of
 * MediaScannerConnection (the file's path as its argument) with the file's content Uri in
 * Intent.EXTRA_STREAM.
 */
package com.elredor.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreStub extends ContentProvider {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");

    private final Map<Long, File> files = new ConcurrentHashMap<>();
    private final Map<Long, String> names = new ConcurrentHashMap<>();
    private File folder;
    private long lastId;

    @Override
    public boolean onCreate() {
        try {
            folder = new File(Environment.getExternalStorageDirectory(), "media").getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = ++lastId;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(folder, id + "-" + (name == null ? "media" : name));
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        files.put(id, file);
        names.put(id, name == null ? file.getName() : name);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(parseId(uri));
        if (file == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = parseId(uri);
        if (!files.containsKey(id))
            return 0;
        // Only the display name is kept, and other columns and the selection are ignored, whereas
        // the platform media store applies each writable column it is given.
        if (values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME))
            names.put(id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selection arguments and sort order are ignored here, and at most one row
        // comes back, for the id in the Uri, whereas the platform media store filters and sorts by
        // them.
        MatrixCursor cursor = new MatrixCursor(projection);
        long id = parseId(uri);
        File file = files.get(id);
        if (file == null)
            return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.MediaColumns._ID: row[i] = id; break;
                case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = names.get(id); break;
                case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                case MediaStore.MediaColumns.DATA: row[i] = file.getAbsolutePath(); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method))
            return null;
        File scanned = new File(arg);
        Long id = null;
        for (Map.Entry<Long, File> entry : files.entrySet())
            if (entry.getValue().equals(scanned))
                id = entry.getKey();
        if (id == null && scanned.isFile()) {
            id = ++lastId;
            files.put(id, scanned);
            names.put(id, scanned.getName());
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, id == null ? null : ContentUris.withAppendedId(FILES, id));
        return out;
    }

    private static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the platform media store, which gives the item's MIME
        // type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(parseId(uri));
        names.remove(parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }
}
