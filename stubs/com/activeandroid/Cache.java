package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.Cache: holds the one database of the app (opened
 * by {@link ActiveAndroid#initialize}) and the table info of each model class, creating a model's
 * table the first time the class is used.
 */
public final class Cache {

    private static SQLiteOpenHelper helper;
    private static Context appContext;
    private static final Map<Class<? extends Model>, TableInfo> tables = new HashMap<>();

    private Cache() {
    }

    /**
     * Opens the database once per application; a new application object (as each Robolectric test
     * makes) gets its own database.
     */
    static synchronized void initialize(Context context, String databaseName, int version) {
        Context app = context.getApplicationContext();
        if (helper != null && app == appContext) {
            return;
        }
        dispose();
        appContext = app;
        helper = new SQLiteOpenHelper(app, databaseName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are made from the registered models once the database is open.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // CREATE TABLE IF NOT EXISTS adds new tables; existing ones are kept.
            }
        };
    }

    /** Closes the database; the next initialize opens it again. */
    static synchronized void dispose() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        appContext = null;
        tables.clear();
    }

    /** The open database. ActiveAndroid.initialize must have been called. */
    public static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) was not called");
        }
        return helper.getWritableDatabase();
    }

    /** The table info of a model class; its table is created on the first call. */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            openDatabase().execSQL(info.createTableSql());
            tables.put(type, info);
        }
        return info;
    }
}
