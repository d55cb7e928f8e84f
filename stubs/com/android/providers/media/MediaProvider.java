/*
 * Stand-in for the device's media provider (authority "media"), which does not exist under
 * Robolectric: image and thumbnail rows kept in memory, filled as the media scanner would.
 * Selections are "column=?" or "column = value" terms joined by " AND ".
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_data", "mime_type", "image_id", "kind"};

    /** Rows by table, "media" or "thumbnails", the third segment of content://media/external/images/... */
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(2), name -> new ArrayList<>());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId++);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    /**
     * sortOrder is ignored and rows come back in insertion order, unlike the device's provider,
     * which sorts by it.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : table(uri)) {
            if (matches(row, selection, selectionArgs)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        for (String term : selection.split(" AND ")) {
            String[] sides = term.split("=", 2);
            String value = sides[1].trim();
            if (value.equals("?")) {
                value = args[arg++];
            }
            if (!value.equals(String.valueOf(row.get(sides[0].trim())))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the device's provider returns a type for media URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports 0, unlike the device's provider, which deletes the matching
        // rows; update likewise changes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
