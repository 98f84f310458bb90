/*
 * Reads, writes, copies and deletes collage projects, each kept as a folder with a fuzel.json
 * under the app's collages cache directory. It also works out thumbnail file paths from the
 * project version and export size, per-cell filter groups, border adjustments, and the store
 * packages that a project's stickers, labels, frame and pattern belong to. Loading parses the JSON
 * into a CollageTemplate, and repairProject then refills frame layers and asset paths from the
 * repositories. Edit flows compare an edited copy with its original using hasChanges, pair photos
 * with matchPhotos and carry state across with copyProjectState.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.SimpleVectorImage;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectStorage {
    /**
     * Orders by dateCreated descending, so a project created later sorts before one created
     * earlier. A null dateCreated throws NullPointerException during the sort.
     */
    private static final Comparator<CollageTemplate> NEWEST_FIRST = new Comparator<CollageTemplate>() {
        @Override
        public int compare(CollageTemplate c1, CollageTemplate c2) {
            return c2.dateCreated.compareTo(c1.dateCreated);
        }
    };


    /*=================================== File utilities =====================================*/

    public static List<File> listProjectDirs() throws IOException, JSONException {
        // collect challenge directories and directories without 'fuzel.json' inside
        List<File> folders = null;
        String collageFolder = CacheDirectories.getInstance().getCollagesDir(App.getAppContext(), null);

        // listFiles gives null when the path is missing or not a directory, and this method then
        // returns null rather than an empty list.
        File[] files = new File(collageFolder).listFiles();
        if (files != null) {
            folders = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    // folders starting with 'challenge_' are always listed
                    if (file.getName().startsWith("challenge_") || file.getName().startsWith("challenge_template_")) {
                    } else {
                        File fuzelConfig = new File(file, "fuzel.json");
                        // Nulling the loop variable drops this folder from the result. Only the
                        // local reference changes, not the array.
                        if (fuzelConfig.exists()) file = null;
                    }

                    if (file != null) folders.add(file);
                }
            }
        }
        return folders;
    }

    /**
     * Loads collages from the persistent storage and returns them
     * sorted by creation date starting from the newest first.
     */
    public static List<CollageTemplate> loadAllProjects() throws IOException, JSONException {
        String collageFolder = CacheDirectories.getInstance().getCollagesDir(App.getAppContext(), null);
        File[] files = new File(collageFolder).listFiles();

        List<CollageTemplate> projects = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // skip app-specific folders starting with 'challenge_'
                    if (file.getName().startsWith("challenge_") || file.getName().startsWith("challenge_template_")) {
                        continue;
                    }
                    File fuzelConfig = new File(file, "fuzel.json");
                    // Folders without fuzel.json are skipped. A read or parse failure in any one
                    // project propagates out, and no list is returned.
                    if (fuzelConfig.exists()) {
                        FileInputStream inputStream = new FileInputStream(fuzelConfig);
                        try {
                            JSONObject root = ValueParsers.readJsonObject(new BufferedInputStream(inputStream));
                            CollageTemplate collage = new CollageTemplate().readJson(root);
                            projects.add(collage);
                        } finally {
                            inputStream.close();
                        }
                    }
                }
            }

            // Sorted only when the directory could be listed; otherwise the list is returned
            // empty.
            Collections.sort(projects, NEWEST_FIRST);
        }

        return projects;
    }

    /**
     * Uses the same newest-first order as loadAllProjects.
     */
    public static void sortProjects(List<CollageTemplate> projects) {
        Collections.sort(projects, NEWEST_FIRST);
    }

    /**
     * The name carries the project version, so version 7 gives thumbnail_7.jpg, and each version
     * points to a different file.
     */
    public static File getThumbnailFile(CollageTemplate collage) {
        long version = collage.fuzelVersion;
        String fuzelId = collage.fuzelId;

        String collageDir = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, fuzelId);
        String thumbFileName = "thumbnail_" + version + ".jpg";
        return new File(collageDir, thumbFileName);
    }

    /**
     * The size's toString is appended after the version, giving a name such as
     * thumbnail_7_<size>.jpg, so each export size has its own file.
     */
    public static File getThumbnailFor(CollageTemplate collage, PhotoExporter.ExportSize size) {
        String fuzelId = collage.fuzelId;

        String collageDir = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, fuzelId);
        String thumbFileName = "thumbnail_" + collage.fuzelVersion + "_" + size.toString() + ".jpg";
        return new File(collageDir, thumbFileName);
    }

    /**
     * The thumbnail_wm_ prefix keeps thumbnail_wm_7.jpg apart from the plain thumbnail_7.jpg of
     * the same version.
     */
    public static File getWatermarkedThumbnailFile(CollageTemplate collage) {
        String fuzelId = collage.fuzelId;

        String collageDir = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, fuzelId);
        String thumbFileName = "thumbnail_wm_" + collage.fuzelVersion + ".jpg";
        return new File(collageDir, thumbFileName);
    }

    public static File getWatermarkedThumbnailFor(CollageTemplate collage, PhotoExporter.ExportSize size) {
        String fuzelId = collage.fuzelId;

        String collageDir = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, fuzelId );
        String thumbFileName = "thumbnail_wm_" + collage.fuzelVersion + "_" + size.toString() + ".jpg";
        return new File(collageDir, thumbFileName);
    }

    /**
     * Resolves the project's fuzel.json and returns null when that file does not exist.
     */
    public static CollageTemplate loadProject(String fuzelId) throws IOException, JSONException {
        String collageDir = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, fuzelId);

        File fuzelConfig = new File(collageDir, "fuzel.json");
        return loadProjectFromPath(fuzelConfig.getAbsolutePath());
    }

    public static CollageTemplate loadProjectFromPath(String fuzelConfigPath) throws IOException, JSONException {
        File fuzelConfig = new File(fuzelConfigPath);
        // A missing file gives null instead of an exception, but other read or JSON errors still
        // throw.
        if (!fuzelConfig.exists())
            return null;

        FileInputStream inputStream = new FileInputStream(fuzelConfig);

        try {
            JSONObject jsonObject = ValueParsers.readJsonObject(new BufferedInputStream(inputStream));
            CollageTemplate collage = new CollageTemplate().readJson(jsonObject);
            return collage;
        } finally {
            inputStream.close();
        }
    }

    // fills in frame layers and asset paths that are missing after loading
    public static void repairProject(CollageTemplate result) {
        // A frame that loaded with no layers is rebuilt from TemplateLoader, using its background
        // color as the lookup id. That color is then set on the rebuilt frame.
        Frame frame = result.frame;
        if (frame != null) {
            int color = frame.backgroundColor;
            List<BaseLayer> layers = frame.layers;
            if (layers == null || layers.size() <= 0) {
                Frame f = TemplateLoader.loadInfoById(color);
                f.setBackgroundColor(color);
                result.setFrame(f);
            }
        }

        // Stickers saved without a pdf path get it from the sticker asset with the same asset id.
        // Paths that are already set are left alone.
        for (Sticker s : result.stickers) {
            if (TextUtils.isEmpty(s.pdfPath)) {
                s.pdfPath = AssetRepository.getInstance().getStickerAsset(s.assetId).getPdfPath();
            }
        }

        for (TextItem e : result.freeObjects) {
            // Only visible label items that have a background are refreshed. Their style and pdf
            // path always come from the label asset, replacing the loaded values.
            if (e instanceof LabelTextItem && e.isVisible()) {
                LabelTextItem labelItem = (LabelTextItem) e;
                LabelBackground background = labelItem.background;
                if (background != null) {
                    LabelAsset asset = AssetRepository.getInstance().getLabelAsset(background.assetId);
                    String fontPath = asset.getFontPath("");
                    String jsonPath = asset.getInfoJsonPath();
                    TextStyle config = TemplateLoader.loadNamedConfig(fontPath, jsonPath);
                    background.setLabelStyle(config);
                    background.pdfPath = asset.getPdfPath();
                }
            }
        }
    }

    /**
     * Only frame presence and color, decor version, grid border version and aspect ratio are
     * compared, so edits to photos, stickers or text alone return false. For example, the same
     * frame color with decorVersion 2 against 3 returns true. original.grid and
     * original.aspectRatio must not be null.
     */
    public static boolean hasChanges(CollageTemplate current, CollageTemplate original) {
        boolean changed = false;

        if (current.frame != null) {
            // A frame that was added, removed or recolored counts as a change.
            if (original.frame == null || current.frame.backgroundColor != original.frame.backgroundColor) {
                changed = true;
            }
        } else {
            if (original.frame != null) {
                changed = true;
            }
        }

        if (original.decorVersion != current.decorVersion)
            changed = true;
        if (original.grid.borderVersion != current.grid.borderVersion) {
            changed = true;
        }

        if (!original.aspectRatio.equals(current.aspectRatio)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Pairs each new photo that is not already in the collage with an old photo that is missing
     * from the new list, in collage order. For a collage holding A, B, C and a new list A, D, E,
     * F, the result is D to B, E to C and F to null. A has no entry because it stayed.
     */
    public static Map<String, PhotoItem> matchPhotos(CollageTemplate result, List<PhotoItem> newPhotos) {
        Map<String, PhotoItem> photoMap = new HashMap<>();

        List<PhotoItem> oldPhotoList = new ArrayList<>();
        Set<String> oldPhotos = new HashSet<>();

        for (PhotoItem photo : result.getPhotos()) {
            boolean matched = false;
            for (PhotoItem newPhoto : newPhotos) {
                if (photo.getId().equals(newPhoto.getId())) {
                    oldPhotos.add(photo.getId());
                    matched = true;
                }
            }

            if (!matched) oldPhotoList.add(photo);
        }

        for (PhotoItem photo : newPhotos) {
            if (!oldPhotos.contains(photo.getId())) {
                // Taking from the front hands out old photos in collage order, each at most once.
                // New photos beyond the supply map to null.
                PhotoItem oldPhoto = oldPhotoList.size() > 0 ? oldPhotoList.remove(0) : null;
                photoMap.put(photo.getId(), oldPhoto);
            }
        }

        return photoMap;
    }

    /**
     * Copies layout, frame, stickers from the specified source to the destination collage.
     */
    public static void copyProjectState(CollageTemplate source, CollageTemplate target, Map<String, PhotoItem> photoMap) {
        // Steps run in order: frame, objects, decor version, grid cell changes, border version,
        // aspect ratio, then photo replacement. The photo map is therefore applied to the cells as
        // they stand after applyChanges and the ratio update.
        target.setFrame(source.frame);

        List<Positionable> objects = source.objects;
        // All three target lists are cleared and rebuilt from source.objects alone.
        target.objects.clear();
        target.stickers.clear();
        target.freeObjects.clear();

        // Objects that are neither a Sticker nor a TextItem are not copied.
        for (Positionable object : objects) {
            if (object instanceof Sticker) {
                target.addSticker((Sticker) object);
            } else if (object instanceof TextItem) {
                target.addFreeObject((TextItem) object);
            }
        }

        target.decorVersion = source.decorVersion;

        CollageLayout oldGrid = source.grid;
        CollageLayout newGrid = target.grid;

        if (CollageLayout.applyChanges(oldGrid, newGrid)) {
            // re-assign photos to the changed cells
            for (Mold mold : target.grid.cells) {
                PhotoItem photo = mold.photo;
                if (photo != null) {
                    mold.setPhoto(photo, true, false);
                }
            }
        }

        // The border version always follows the source, whether or not the grid cells changed.
        newGrid.borderVersion = oldGrid.borderVersion;

        // The ratio is set on both the collage and its grid so the two stay equal.
        if (!target.aspectRatio.equals(source.aspectRatio)) {
            target.setAspectRatio(source.aspectRatio);
            newGrid.setAspectRatio(source.aspectRatio);
        }

        // replace photos of cells according to the photo map
        if (photoMap != null && photoMap.size() > 0) {
            for (Mold mold : target.grid.cells) {
                final PhotoItem photo = mold.photo;
                if (photo != null) {
                    final String id = photo.getId();
                    // containsKey decides, not get. An id mapped to null empties that cell, an id
                    // mapped to a photo puts a copy of that photo in the cell, and an id absent
                    // from the map keeps its photo.
                    if (photoMap.containsKey(id)) {
                        PhotoItem editedPhoto = photoMap.get(id);
                        mold.setPhoto(editedPhoto != null ? editedPhoto.copy() : null, true, false);
                    }
                }
            }
        }
    }

    /**
     * True when a project folder exists for this id.
     */
    public static boolean projectExists(String id) {
        // Checks only that a folder named by the id exists, not that it holds a fuzel.json.
        return new File(CacheDirectories.getCollagesDir(App.getAppContext(), null), id).exists();
    }

    public static boolean deleteProject(String id) {
        // Returns false when the folder is missing; otherwise it returns the result of the
        // recursive delete.
        String path = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, id);
        File dir = new File(path);
        if (dir.exists())
            return FileUtils.deleteRecursively(dir);
        return false;
    }

    /*=================================== Filter processing =====================================*/

    public static FilterGroup buildFilterSet(CollageTemplate collage) {
        // Returns null for a null collage. Otherwise each cell is keyed by its mold id, with null
        // for cells that have no photo, and the group gets no label.
        FilterGroup settings = null;
        if (collage != null) {
            HashMap<String, PhotoFilter> filters = new HashMap<>();

            for (Mold mold : collage.grid.cells) {
                PhotoItem photo = mold.photo;

                PhotoFilter state = photo != null ? photo.getEditState() : null;
                filters.put(mold.moldId, state);
            }

            settings = new FilterGroup(filters, null);
        }
        return settings;
    }

    /**
     * Percent inputs are divided by 100, so splitPercent 25 becomes 0.25 and roundPercent 50
     * becomes 0.5. Returns true only when a border width grows, for example inner 4 to 6; equal or
     * smaller widths return false.
     */
    public static boolean setAdjustments(CollageTemplate collage, int innerWidth, int outerWidth,
                                         int splitPercent, int roundPercent) {
        boolean resetState = false;
        if (collage != null) {
            CollageLayout grid = collage.grid;
            float range = 100.0f;
            float fsplit = splitPercent / range;
            float round = roundPercent / range;

            // Compared against the old widths before they are overwritten.
            if (grid.innerBorderWidth < innerWidth || grid.outerBorderWidth < outerWidth) {
                resetState = true;
            }
            grid.innerBorderWidth = innerWidth;
            grid.outerBorderWidth = outerWidth;
            // The radius is a share of the cells' size, so they are laid out at the new widths first.
            grid.updateCells();
            grid.setCornerRadiusPercent(fsplit);
            // The outer radius receives the fraction from 0 to 1, not the raw percent.
            grid.outerCornerRadius = round;
            // The cells are laid out again so they reflect the new radii as well as the new
            // widths.
            grid.updateCells();
        }
        return resetState;
    }

    public static boolean saveProject(CollageTemplate collage) {
        // Any exception while resolving the path or writing is printed and reported as false.
        try {
            String path = CacheDirectories.getInstance().getSubDir(App.getAppContext(), null, collage.fuzelId);
            File fuzelConfig = new File(path, "fuzel.json");
            TemplateLoader.saveConfig(collage, fuzelConfig);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static CollageTemplate duplicateProject(CollageTemplate collage) {
        // Copies the collage and gives it a new id. It then copies the old images folder, points
        // photo paths inside that folder at the new one, saves the copy and copies its current
        // thumbnail. A failed folder copy is printed, and the duplicate is still saved.
        CollageTemplate newCollage = collage.copy();

        String fuzelId = collage.fuzelId;
        String newFuzelId = IdGenerator.newGuid();

        String oldDir = CacheDirectories.getInstance().getImagesDir(App.getAppContext(), fuzelId);
        String newDir = CacheDirectories.getInstance().getImagesDir(App.getAppContext(), newFuzelId);

        File oldDirFile = new File(oldDir);
        File newDirFile = new File(newDir);

        if (oldDirFile.exists()) {
            try {
                FileUtils.copyRecursively(oldDirFile, newDirFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // update instance id, dates and image paths
        newCollage.fuzelId = newFuzelId;
        newCollage.reset();
        // Both dates get the same instant, so under NEWEST_FIRST the copy sorts before every
        // project created earlier.
        newCollage.dateModified = newCollage.dateCreated = new Date();

        for (PhotoItem photo : newCollage.getPhotos()) {
            String path = photo.name;
            // Only paths under the old images folder move, so <oldDir>/a.jpg becomes
            // <newDir>/a.jpg, and photos stored elsewhere keep their path.
            if (path != null && path.startsWith(oldDir)) {
                final String fileName = FileUtils.getFileName(path);
                String newPath = newDir + File.separator + fileName;
                photo.setName(newPath);
            }
        }

        // Saved after the paths are rewritten, so the new fuzel.json records the new folder.
        ProjectStorage.saveProject(newCollage);

        // copy existing thumbnail file if possible
        File oldThumb = ProjectStorage.getThumbnailFile(collage);
        // Worked out after reset, so the new file name uses whatever fuzelVersion the duplicate
        // holds now.
        File newThumb = ProjectStorage.getThumbnailFile(newCollage);
        if (oldThumb.exists()) {
            try {
                // If either file cannot be opened, the error is printed and the duplicate is
                // returned without a thumbnail.
                FileUtils.copyStream(new FileInputStream(oldThumb), new FileOutputStream(newThumb));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return newCollage;
    }

    // checks if all tools used in collage have been purchased (non-free store packages);
    // if stopOnMissing, operation will stop on first unpurchased tool and method will return
    // incomplete list of the tools involved
    public static FuzelManager.FuzelTools checkPurchases(CollageTemplate collage, boolean stopOnMissing) {
        // modified starts true and becomes false on any unpurchased package or a restricted layout
        // without account access. A returned true therefore means every checked tool is owned.
        final FuzelManager.FuzelTools tools = new FuzelManager.FuzelTools();
        tools.modified = true;

        // check stickers
        if (collage.stickers != null) {
            Iterator<Sticker> iterator = collage.stickers.iterator();
            while (iterator.hasNext()) {
                SimpleVectorImage sticker = iterator.next();
                final int packageId = (int) AssetRepository.getInstance().getStickerAsset(sticker.assetId).asset.getPackageId();
                if (!StoreManager.getInstance().getPackageById(packageId).isPurchased()) {
                    tools.modified = false;
                    // stop after the first unpurchased package if the list of tools is not collected
                    if (stopOnMissing) return tools;
                    else tools.addToolId(packageId);
                }
            }
        }

        // check labels
        if (collage.freeObjects != null) {
            for (TextItem object : collage.freeObjects) {
                if (object instanceof LabelTextItem) {
                    LabelTextItem label = (LabelTextItem) object;
                    LabelAsset a = AssetRepository.getInstance().getLabelAsset(label.background.assetId);
                    final int packageId = (int) a.asset.getPackageId();
                    if (!StoreManager.getInstance().getPackageById(packageId).isPurchased()) {
                        tools.modified = false;
                        // stop after the first unpurchased package if the list of tools is not collected
                        if (stopOnMissing) return tools;
                        else tools.addToolId(packageId);
                    }
                }
            }
        }

        // check frames
        if (collage.frame != null) {
            // The frame's background color also serves as its frame asset id, as it does in
            // repairProject.
            final int packageId = (int) AssetRepository.getInstance().getFrameAsset(collage.frame.backgroundColor).asset.getPackageId();
            if (!StoreManager.getInstance().getPackageById(packageId).isPurchased()) {
                tools.modified = false;
                // stop after the first unpurchased package if the list of tools is not collected
                if (stopOnMissing) return tools;
                else tools.addToolId(packageId);
            }
        }

        // check patterns
        if (collage.grid != null && collage.grid.background != null && collage.grid.background instanceof PatternItem) {
            final PatternItem pattern = (PatternItem) collage.grid.background;
            final int packageId = (int) AssetRepository.getInstance().getPatternAsset(pattern.getPatternId()).asset.getPackageId();
            if (!StoreManager.getInstance().getPackageById(packageId).isPurchased()) {
                tools.modified = false;
                // stop after the first unpurchased package if the list of tools is not collected
                if (stopOnMissing) return tools;
                else tools.addToolId(packageId);
            }
        }

        // check restricted layouts
        if (StoreManager.getInstance().isRestrictedType(collage) && !AccountManager.hasSpecialLayouts()
                && !AccountManager.isEnabled()) {
            tools.modified = false;
        }

        return tools;
    }

    // get packages ids used in the collage
    public static ArrayList<Integer> getPackageIds(CollageTemplate collage) {
        // Follows the same order as checkPurchases but without purchase checks: one entry per
        // sticker, then per label, then frame and pattern. Repeated package ids are kept.
        ArrayList<Integer> list = new ArrayList<>();

        // check stickers
        if (collage.stickers != null) {
            Iterator<Sticker> iterator = collage.stickers.iterator();
            while (iterator.hasNext()) {
                SimpleVectorImage sticker = iterator.next();
                final int packageId = (int) AssetRepository.getInstance().getStickerAsset(sticker.assetId).asset.getPackageId();
                list.add(packageId);
            }
        }

        // check labels
        if (collage.freeObjects != null) {
            for (TextItem object : collage.freeObjects) {
                if (object instanceof LabelTextItem) {
                    LabelTextItem label = (LabelTextItem) object;
                    LabelAsset a = AssetRepository.getInstance().getLabelAsset(label.background.assetId);
                    final int packageId = (int) a.asset.getPackageId();
                    list.add(packageId);
                }
            }
        }

        // check frames
        if (collage.frame != null) {
            final int packageId = (int) AssetRepository.getInstance().getFrameAsset(collage.frame.backgroundColor).asset.getPackageId();
            list.add(packageId);
        }

        // check patterns
        if (collage.grid != null && collage.grid.background != null && collage.grid.background instanceof PatternItem) {
            final PatternItem pattern = (PatternItem) collage.grid.background;
            final int packageId = (int) AssetRepository.getInstance().getPatternAsset(pattern.getPatternId()).asset.getPackageId();
            list.add(packageId);
        }

        return list;
    }
}
