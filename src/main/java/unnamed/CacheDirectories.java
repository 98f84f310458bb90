/*
 * Maps each kind of cached or stored content to a directory and makes sure that directory exists
 * before returning its path as a string. Most paths hang off a base chosen by resolveBaseDir: a
 * directory the caller passes in, or the app's external files directory when the caller passes
 * null or an empty string. Most getters follow one shape: join the parts with File.separator, call
 * mkdirs if the path is missing, and return the string. Some getters nest, such as getSubDir under
 * Collages with getImagesDir, getSuffixedCache and getFramePreviewCache built on it, so calling a
 * deeper getter also creates each parent. Template folders live under a fixed Art Assets folder,
 * and two methods target a folder inside the shared DCIM directory.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zalsavel.fuzel.app.App;

import java.io.File;

/**
 * Resolves and creates the cache and storage directories used by the app.
 */
public final class CacheDirectories implements CacheNameProvider {

    /**
     * Only the three CacheNameProvider overrides need this instance; every other method is static.
     */
    private static CacheDirectories instance = null;

    private CacheDirectories() {
    }

    /**
     * The method is synchronized, so two threads racing on the first call still get the same
     * object.
     */
    public static synchronized CacheDirectories getInstance() {
        if (instance == null) {
            instance = new CacheDirectories();
        }
        return instance;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as absent, and those fall back to the app-specific
     * external files directory, which the platform can report as null when shared storage is
     * unavailable. A non-empty string is used as given, with no check that it exists.
     */
    private static File resolveBaseDir(Context context, String baseDir) {
        if (TextUtils.isEmpty(baseDir)) {
            return context.getExternalFilesDir(null);
        } else {
            return new File(baseDir);
        }
    }

    /**
     * Returns <base>/home_banner_cache and creates it, with any missing parents, on first use.
     * Each getter down to getPatternCache repeats this shape with its own folder name.
     */
    public static String getHomeBannerCache(Context context, String baseDir) {
        String homeBanner = resolveBaseDir(context, baseDir).toString()
                + File.separator + "home_banner_cache";
        File homeBannerCache = new File(homeBanner);
        if (!homeBannerCache.exists()) {
            homeBannerCache.mkdirs();
        }
        return homeBanner;
    }

    public static String getPackageBannerCache(Context context, String baseDir) {
        String packageBanner = resolveBaseDir(context, baseDir).toString()
                + File.separator + "package_banner_cache";
        File packageBannerCache = new File(packageBanner);
        if (!packageBannerCache.exists()) {
            packageBannerCache.mkdirs();
        }
        return packageBanner;
    }

    public static String getAdCache(Context context, String baseDir) {
        String adDir = resolveBaseDir(context, baseDir).toString() + File.separator + "ad_cache";
        File adCache = new File(adDir);
        if (!adCache.exists()) {
            adCache.mkdirs();
        }
        return adDir;
    }

    public static String getDiscoveryCache(Context context, String baseDir) {
        String discoveryDir = resolveBaseDir(context, baseDir).toString()
                + File.separator + "discovery_cache";
        File discoveryCache = new File(discoveryDir);
        if (!discoveryCache.exists()) {
            discoveryCache.mkdirs();
        }
        return discoveryDir;
    }

    public static String getBlurCache(Context context, String baseDir) {
        String blurDir = resolveBaseDir(context, baseDir).toString()
                + File.separator + "blur_cache";
        File blurCache = new File(blurDir);

        if (!blurCache.exists()) {
            blurCache.mkdirs();
        }
        return blurDir;
    }

    /**
     * Collages is the parent that getSubDir, and every getter built on it, writes under.
     */
    public static String getCollagesDir(Context context, String baseDir) {
        String collageDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "Collages";
        File collageDir = new File(collageDirStr);
        if (!collageDir.exists()) {
            collageDir.mkdirs();
        }
        return collageDirStr;
    }

    /**
     * The _0 ending is part of the folder name. ClearLayerCachesMigration and
     * ClearLabelCacheMigration delete this path and three of the next ones by calling these
     * getters, so a rename here changes what they remove.
     */
    public static String getFrameCache(Context context, String baseDir) {
        String frameDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "frame_cache_0";
        File frameDir = new File(frameDirStr);
        if (!frameDir.exists()) {
            frameDir.mkdirs();
        }
        return frameDirStr;
    }

    public static String getFrameLayerCache(Context context, String baseDir) {
        String frameLayerDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "frame_layer_cache_0";
        File frameLayerDir = new File(frameLayerDirStr);
        if (!frameLayerDir.exists()) {
            frameLayerDir.mkdirs();
        }
        return frameLayerDirStr;
    }

    public static String getStickerCache(Context context, String baseDir) {
        String stickerDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "sticker_cache_0";
        File stickerDir = new File(stickerDirStr);
        if (!stickerDir.exists()) {
            stickerDir.mkdirs();
        }
        return stickerDirStr;
    }

    public static String getLabelCache(Context context, String baseDir) {
        String labelDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "label_cache_0";
        File labelDir = new File(labelDirStr);
        if (!labelDir.exists()) {
            labelDir.mkdirs();
        }
        return labelDirStr;
    }

    public static String getPatternCache(Context context, String baseDir) {
        String patternDirStr = resolveBaseDir(context, baseDir).toString()
                + File.separator + "pattern_cache_0";
        File patternDir = new File(patternDirStr);
        if (!patternDir.exists()) {
            patternDir.mkdirs();
        }
        return patternDirStr;
    }

    /**
     * The base comes from the app-wide context and SessionConfig.label. The method returns null
     * when that base is null, and otherwise ensures <base>/photo_share_0 and returns it.
     */
    @Override
    public final String getDirectoryName() {
        File photoDir = resolveBaseDir(App.getContext(), SessionConfig.label);

        if (photoDir == null) {
            return null;
        } else {
            String photoDirStr = photoDir.toString() + File.separator + "photo_share_0";
            File photoShare = new File(photoDirStr);
            if (!photoShare.exists()) {
                photoShare.mkdirs();
            }
            return photoDirStr;
        }
    }

    @Override
    public final String getFileSuffix() {
        // On success getDirectoryName runs a second time on the next line, which resolves and
        // checks the same folder again.
        if (getDirectoryName() == null) {
            return null;
        }
        // The result is a meta folder inside photo_share_0, not a suffix string.
        String dirStr = getDirectoryName() + File.separator + "meta";
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

    /**
     * Each float is truncated to int in the name, so a 300.7 by 150 SizeF gives
     * thumbnail_cache_300x150_0, and sizes that differ only in their fractions share a folder.
     */
    public static String getThumbnailCache(Context context, String baseDir, SizeF info) {
        String thumbnailCache = resolveBaseDir(context, baseDir).toString()
                + File.separator + "thumbnail_cache_" + (int) info.width + "x" + (int) info.height + "_0";
        File thumbnailDir = new File(thumbnailCache);
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        return thumbnailCache;
    }

    /**
     * getCollagesDir runs first, so both <base>/Collages and <base>/Collages/<subDir> get created.
     */
    public static String getSubDir(Context context, String baseDir, String subDir) {
        String dirStr = getCollagesDir(context, baseDir)
                + File.separator + subDir;
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

    public static String getImagesDir(Context context, String subLabel) {
        // The null base means images always go under the default external files directory, even
        // when other collage folders use a custom base.
        String imagesDirStr = getSubDir(context, null, subLabel) + File.separator + "images";
        File imagesDir = new File(imagesDirStr);
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        return imagesDirStr;
    }

    public static String getSuffixedCache(Context context, String baseDir, String subDir, String suffix) {
        // Appends _0 to the suffix. For example, suffix frame_preview_cache under subDir p1 gives
        // <base>/Collages/p1/frame_preview_cache_0.
        String cacheDirStr = getSubDir(context, baseDir, subDir)
                + File.separator + suffix + "_0";
        File cacheDir = new File(cacheDirStr);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDirStr;
    }

    public static String getLayoutCache(Context context, String baseDir, String layoutRelPath, int page) {
        String layoutDirStr;
        // A page of zero or more adds a per-page level, and a negative page returns the layout's
        // own folder. For grid/a, page 2 gives layout_cache_0/grid/a/2 and page -1 gives
        // layout_cache_0/grid/a.
        if (page >= 0) {
            layoutDirStr = resolveBaseDir(context, baseDir).toString()
                    + File.separator + "layout_cache_0"
                    + File.separator + layoutRelPath
                    + File.separator + page;
        } else {
            layoutDirStr = resolveBaseDir(context, baseDir).toString()
                    + File.separator + "layout_cache_0"
                    + File.separator + layoutRelPath;
        }
        File layoutDir = new File(layoutDirStr);
        if (!layoutDir.exists()) {
            layoutDir.mkdirs();
        }
        return layoutDirStr;
    }

    public static String getLayoutItemsCache(Context context, String assetId) {
        // Always rooted in the default base, with one folder per assetId.
        String dirStr = resolveBaseDir(context, null).toString()
                + File.separator + "layout_items_cache"
                + File.separator + assetId;
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

    public static String getFramePreviewCache(Context c, String collageLabel, String subLabel, int itemIndex) {
        // Creates four levels as needed: the collageLabel base, Collages/<subLabel>,
        // frame_preview_cache_0, and then the item index.
        String previewDirStr = getSuffixedCache(c, collageLabel, subLabel, "frame_preview_cache") + File.separator + itemIndex;
        File previewDir = new File(previewDirStr);
        if (!previewDir.exists()) {
            previewDir.mkdirs();
        }
        return previewDirStr;
    }

    private static String getArtAssetsDir(Context context) {
        // Skips resolveBaseDir and always uses the external files directory. The folder name
        // contains a space.
        final String artAssetsDirStr = context.getExternalFilesDir(null) + File.separator + "Art Assets";
        File artAssetsDir = new File(artAssetsDirStr);
        if (!artAssetsDir.exists()) {
            artAssetsDir.mkdirs();
        }
        return artAssetsDirStr;
    }

    public static String getTemplateDir(Context context, String subDir) {
        String dir = null;
        // Only these six exact, case-sensitive names are recognised. Any other value leaves dir
        // null, so nothing is created and null is returned; a null subDir throws
        // NullPointerException at this equals call.
        if (subDir.equals("layout")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "layout");
        } else if (subDir.equals("frame")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "frame");
        } else if (subDir.equals("pattern")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "pattern");
        } else if (subDir.equals("label")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "label");
        } else if (subDir.equals("sticker")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "sticker");
        } else if (subDir.equals("template")) {
            dir = FileUtils.joinPath(getArtAssetsDir(context), "template");
        }
        if (dir != null) {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
        return dir;
    }

    public static String getDcimFuzelDir() {
        final File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The leading slash in the child name does not make it absolute, because the two-argument
        // File constructor resolves it against the DCIM path.
        final File fuzel = new File(dcimDir.getAbsolutePath(), "/Fuzel");
        if (!fuzel.exists()) {
            fuzel.mkdirs();
        }
        return fuzel.getAbsolutePath();
    }

    @Override
    public final String getKeyPrefix() {
        // Builds and ensures the same DCIM folder as getDcimFuzelDir, so the two must change
        // together.
        final File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final File fuzel = new File(dcimDir.getAbsolutePath(), "/Fuzel");
        if (!fuzel.exists()) {
            fuzel.mkdirs();
        }
        return fuzel.getAbsolutePath();
    }

    public static String getChallengeCollageDir(Context context, String collageId) {
        // One folder per collage id, named collage-<id> under challenges, always on the default
        // base.
        final String dirStr = resolveBaseDir(context, null).toString()
                + File.separator + "challenges"
                + File.separator + "collage-" + collageId;
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

    public static String getChallengesUploadDir(Context context) {
        final String dirStr = resolveBaseDir(context, null).toString()
                + File.separator + "challenges_upload";
        File dir = new File(dirStr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirStr;
    }

}
