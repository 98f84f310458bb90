package com.zalsavel.common.photopicker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's MediaStore images table for the tests: rows inserted through the ContentResolver are
 * queried back with the caller's selection and order.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                + " bucket_display_name TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, selection, args);
    }
}
