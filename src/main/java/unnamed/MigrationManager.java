/*
 * Decides which upgrade steps apply once the installed version code is higher than the one stored
 * in AppPrefs. Both public checks read the installed version into the shared versionCode field and
 * compare it with the stored value. Pending steps are created by reflection from a fixed set of
 * classes, filtered to the version window, and sorted by version code. This class neither calls
 * migrate nor writes the stored version.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MigrationManager {

    public static final boolean debugLogging = BuildFlags.debug;

    public Context context;
    public int versionCode;

    /**
     * A HashSet keeps no order, so getPendingMigrations sorts its result.
     */
    private static final Set<Class<? extends Migration>> MIGRATIONS
            = new HashSet<Class<? extends Migration>>() {{
        add(ClearLayerCachesMigration.class);
        add(ClearLabelCacheMigration.class);
    }};

    private static MigrationManager instance;

    /**
     * Keeps the application context so the long-lived singleton does not hold an activity.
     */
    public static MigrationManager getInstance(Context c) {
        if (instance == null) {
            instance = new MigrationManager(c.getApplicationContext());
        }
        return instance;
    }

    private MigrationManager(Context c) {
        context = c.getApplicationContext();
    }

    public final boolean needsMigration() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // For example, stored 40 with installed 42 gives true, and equal codes give false.
        int lastVersionCode = AppPrefs.getVersionCode();
        return lastVersionCode < versionCode;
    }

    public final List<Migration> getPendingMigrations() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the lookup failed, versionCode keeps its last value, which is 0 before any successful
        // read.
        int lastVersionCode = AppPrefs.getVersionCode();

        List<Migration> migrations = new ArrayList<Migration>();
        for (Class<? extends Migration> c : MIGRATIONS) {
            try {
                Constructor<? extends Migration> ctor = c.getConstructor(Context.class);
                Migration migration = ctor.newInstance(context);
                // The stored version is excluded and the installed one included. With stored 40
                // and installed 42, steps tagged 41 or 42 are kept, and steps tagged 40 or 43 are
                // dropped.
                if (migration.getVersionCode() > lastVersionCode && migration.getVersionCode() <= versionCode) {
                    migrations.add(migration);
                }
            } catch (Exception e) {
                // A class whose constructor is missing or throws is skipped, and it is logged only
                // in debug builds.
                if (debugLogging) {
                    Crashlytics.log(Log.DEBUG, "PostInstallationWorker", e.getMessage());
                }
            }
        }
        Collections.sort(migrations, new VersionComparator());
        return migrations;
    }

    public final class VersionComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Migration mo1 = (Migration) o1;
            Migration mo2 = (Migration) o2;
            // Sorts in ascending order, so 41 comes before 42.
            return mo1.getVersionCode() - mo2.getVersionCode();
        }
    }
}
