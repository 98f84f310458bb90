/*
 * Looks up, checks and deletes asset packages and assets through ActiveAndroid: query builders for
 * typed lookups and raw COUNT queries for existence checks. Lookups by nid throw
 * IllegalArgumentException when no row matches. The typed getters turn that exception into a type
 * check, wrapping the row only when its type string matches. deletePackage builds on findPackage
 * and catches its exception, turning "not found" into a false result.
 */
package unnamed;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;

import java.io.File;
import java.util.List;

public final class AssetRepository
{
    private static AssetRepository instance;

    /**
     * Every member is static, so the single lazily created instance carries no state and calls can
     * also go straight through the class.
     */
    public static synchronized AssetRepository getInstance()
    {
        if(instance == null)
        {
            instance = new AssetRepository();
        }

        return instance;
    }

    /**
     * Returns every AssetPackage row whose type column equals the argument; with no match the
     * result comes from ActiveAndroid's execute rather than an exception.
     */
    public static List<AssetPackage> findPackagesByType(final String type)
    {
        return new Select()
                .from(AssetPackage.class)
                .where("type = ?", type)
                .execute();
    }

    /**
     * Takes the first row whose nid matches, or throws when there is none, so callers never get
     * null back.
     */
    private static Asset findAsset(final long nid) throws IllegalArgumentException
    {
        final Asset a = new Select().from(Asset.class).where("nid = ?", nid).executeSingle();

        if(a != null)
        {
            return a;
        }

        throw new IllegalArgumentException("Asset not found");
    }

    public static boolean hasPackage(final long nid)
    {
        // The nid goes in as a bound string argument, so no SQL is built from the value.
        final String[] selectionArgs = new String[]{String.valueOf(nid)};
        final Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) FROM AssetPackages WHERE nid = ?", selectionArgs);

        // COUNT(*) always yields exactly one row, so moving to the first row lands on a value even
        // when nothing matches.
        cursor.moveToFirst();

        final int count = cursor.getInt(0);

        cursor.close();

        // Example: two rows with the same nid give count 2, still true; no row gives 0, false.
        return count > 0;
    }

    public static boolean hasAsset(final long nid)
    {
        final String[] selectionArgs = new String[]{String.valueOf(nid)};
        final Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) FROM Assets WHERE nid = ?", selectionArgs);

        cursor.moveToFirst();

        final int count = cursor.getInt(0);

        cursor.close();

        return count > 0;
    }

    public static AssetPackage findPackage(final long nid) throws IllegalArgumentException
    {
        // Same not-found contract as findAsset: a row or an IllegalArgumentException, never null.
        final AssetPackage a = new Select().from(AssetPackage.class).where("nid = ?", nid).executeSingle();

        if(a != null)
        {
            return a;
        }

        throw new IllegalArgumentException("Asset package not found");
    }

    /**
     * Removes the package directory from disk, then every Asset whose packageId equals nid, then
     * the package row. It returns true after those steps, and false only when findPackage throws
     * because no package has that nid.
     */
    public static boolean deletePackage(final long nid)
    {
        try
        {
            final AssetPackage pack = findPackage(nid);

            if(pack != null)
            {
                final File tmp = new File(pack.getBaseDirectory());

                // A missing directory is skipped, so the database rows are still removed.
                if(tmp.exists())
                {
                    // The directory contents are removed first, since File.delete removes only a
                    // file or an empty directory.
                    FileUtils.deleteRecursively(tmp);
                }

                // Assets point at their package through packageId holding the package's nid, so
                // that value selects the package's children.
                final List<Asset> assets = new Select().from(Asset.class).where("packageId = ?", nid).execute();

                for(Asset asset : assets)
                {
                    asset.delete();
                }

                // The package row goes last, after its assets, so no asset is left pointing at a
                // deleted package.
                pack.delete();

                return true;
            }
        }
        catch(IllegalArgumentException e)
        {

        }

        // Reached when findPackage threw; the empty catch turns "not found" into false.
        return false;
    }

    public static FrameAsset getFrameAsset(final long nid) throws IllegalArgumentException
    {
        final Asset a = findAsset(nid);

        // The four typed getters differ only in the type string they compare; a matching nid of
        // another type throws, just like a missing one.
        if(a.getType().equals("frame"))
        {
            return new FrameAsset(a);
        }

        throw new IllegalArgumentException("Asset type is not frame");
    }

    public static StickerAsset getStickerAsset(final long nid) throws IllegalArgumentException
    {
        final Asset a = findAsset(nid);

        if(a.getType().equals("sticker"))
        {
            return new StickerAsset(a);
        }

        throw new IllegalArgumentException("Asset type is not sticker");
    }

    public static PatternAsset getPatternAsset(final long nid) throws IllegalArgumentException
    {
        final Asset a = findAsset(nid);

        if(a.getType().equals("pattern"))
        {
            return new PatternAsset(a);
        }

        throw new IllegalArgumentException("Asset type is not pattern");
    }

    public static LabelAsset getLabelAsset(final long nid) throws IllegalArgumentException
    {
        final Asset a = findAsset(nid);

        if(a.getType().equals("label"))
        {
            return new LabelAsset(a);
        }

        throw new IllegalArgumentException("Asset type is not label");
    }
}
