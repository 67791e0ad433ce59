/*
 * Rows live only in an in-memory list and files go under target/gallery, unlike MediaStore's
 * database and shared storage; query and getType give null, and delete and update change nothing
 * here.
 */
package com.valretra.streaming.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Android's gallery (MediaStore), which Robolectric lacks: files land in target/gallery. */
public class Gallery extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues values = rows.get((int) ContentUris.parseId(uri));
        File file = new File("target/gallery/" + values.getAsString(MediaColumns.RELATIVE_PATH),
                values.getAsString(MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        System.out.println("gallery: saved " + file);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
