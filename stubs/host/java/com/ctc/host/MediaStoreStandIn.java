// Stand-in for the phone's media store (authority media) under Robolectric: its notification sounds, which RingtoneManager lists.
package com.ctc.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The internal audio table holds two notification sounds; every other table is empty. A query
 * gets the columns it asks for (_id, title, title_key), whatever its filter.
 */
public class MediaStoreStandIn extends ContentProvider {
    public static final String[] SOUNDS = {"叮咚", "水滴"};

    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; MediaStore.Audio.Media.INTERNAL_CONTENT_URI.equals(uri) && i < SOUNDS.length; i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = MediaStore.Audio.Media._ID.equals(projection[c]) ? (Object) (i + 1) : SOUNDS[i];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/ogg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
