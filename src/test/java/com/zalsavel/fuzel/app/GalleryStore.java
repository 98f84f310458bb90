package com.zalsavel.fuzel.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's MediaStore images table for the tests (set up under the "media" authority): the
 * photos the picker lists, queried back with the caller's selection and order, and the images the
 * app adds to the gallery, whose bytes are written into a file of the row.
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

    public static File fileOf(long id) {
        return new File(System.getProperty("java.io.tmpdir"), "gallery-" + id + ".jpg");
    }

    /** The MediaStore row of a photo on the device, in its album (bucket). */
    public static void insert(File photo, String bucketId, String bucketName, long taken) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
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
