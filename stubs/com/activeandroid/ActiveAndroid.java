package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (an ORM that Maven Central does not
 * serve): opens the app's SQLite database and runs transactions on it. As in ActiveAndroid, the
 * manifest's application meta-data names the database (AA_DB_NAME, default "Application.db"), its
 * version (AA_DB_VERSION, default 1) and the model classes whose tables are made at start
 * (AA_MODELS, comma-separated class names); other models get their table when first used.
 */
public final class ActiveAndroid {

    private static final String TAG = "ActiveAndroid";

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No application info; using the default database", e);
        }
        String name = meta == null ? null : meta.getString("AA_DB_NAME");
        int version = meta == null ? 1 : meta.getInt("AA_DB_VERSION", 1);
        Cache.initialize(context, name == null ? "Application.db" : name, version);

        String models = meta == null ? null : meta.getString("AA_MODELS");
        if (models != null) {
            for (String className : models.split(",")) {
                if (className.trim().isEmpty()) {
                    continue;
                }
                try {
                    Cache.getTableInfo(Class.forName(className.trim()).asSubclass(Model.class));
                } catch (ClassNotFoundException | ClassCastException e) {
                    Log.w(TAG, "Not a model class: " + className, e);
                }
            }
        }
    }

    /** Closes the database (ActiveAndroid.dispose). */
    public static void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
