package com.zalsavel.fuzel.screens.canvas;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's MediaStore images table for the collage tests: the photos the picker lists, and the
 * images the app adds to the gallery, whose bytes are written into a file of the row.
 */
public class GalleryStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                + " bucket_display_name TEXT, datetaken INTEGER, title TEXT, date_added INTEGER,"
                + " mime_type TEXT, _display_name TEXT, relative_path TEXT)");
        return true;
    }

    static File fileOf(long id) {
        return new File(System.getProperty("java.io.tmpdir"), "gallery-" + id + ".jpg");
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
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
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
