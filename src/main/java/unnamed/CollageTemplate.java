/*
 * Models a whole collage project: a CollageLayout grid with photo cells, stickers and text items,
 * an optional frame, ids, dates and version counters. Stickers and text go through addSticker and
 * addFreeObject, which keep the typed lists and the combined objects list in step; objects sets
 * the order for copy and toJson. toJson writes project fields plus an "objects" array whose first
 * entry is the grid. readJson reads project fields and the grid size first, then parses each
 * object by className, then rewrites photo file names under a per-project cache folder.
 * changeAspectRatio rescales the grid, stickers and text positions before storing the new ratio.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the high-level data model for a photo collage template (project).
 * It can be converted to and from JSON.
 */
public final class CollageTemplate extends Element implements Cloneable {

    public String fuzelId;              // identifier for this template
    public long fuzelVersion;           // version

    public AspectRatio aspectRatio = AspectRatio.SQUARE;

    /**
     * Replaced wholesale by copy, and filled in place by readJson when the "MHTGrid" object is
     * read.
     */
    public CollageLayout grid;          // collage grid with photos in it
    public List<Sticker> stickers;
    public List<TextItem> freeObjects;  // list of all the text objects in the collage project
    /**
     * Holds stickers and text items in the order they were added. removeObject removes only text
     * items from it.
     */
    public ArrayList<Positionable> objects;

    String title;

    private Map<String, PhotoItem> photoItemsById;
    public Date dateCreated, dateModified;
    public Frame frame;
    public float frameScale = 1;  // default scale for frame

    /**
     * TemplateItem sets templateId to the asset or layout id and styleId to the package nid.
     */
    public int templateId, styleId;             // template ID and style ID of a template

    /**
     * reset sets this to 0, and readJson reads it with 0 as the default.
     */
    public long decorVersion;           // track version of decorations on this project (text, stickers, etc)

    public long getGridVersion() {
        return grid.gridVersion;
    }

    public int getObjectCount() {
        return objects == null ? 0 : objects.size();
    }

    public Mold getCellById(String moldId) {
        return grid != null ? grid.getCell(moldId) : null;
    }

    public int getCellCount() {
        return grid != null && grid.cells != null ? grid.cells.size() : 0;
    }

    /**
     * The frame is transformed for the current aspect ratio, and frameScale is overwritten with
     * the frame's defaultScale, dropping any earlier scale.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;

        // apply frame scale
        if (this.frame != null) {
            this.frame.applyTransform(aspectRatio);
            this.frameScale = this.frame.defaultScale;
        }
    }

    public CollageTemplate() {
        // Field initializers run before this body, so the grid is built with the SQUARE default.
        // The grid sizes itself to 300 by 300 regardless of the ratio.
        grid = new CollageLayout(aspectRatio); // Grid with size is in unit
        freeObjects = new ArrayList<TextItem>();
        stickers = new ArrayList<Sticker>();
        objects = new ArrayList<Positionable>();
        photoItemsById = new LinkedHashMap<String, PhotoItem>();
        // Every new project gets a fresh id. copy overwrites it to keep the source's id.
        fuzelId = IdGenerator.newGuid();
        dateCreated = new Date();
        dateModified = new Date();

        reset();
    }

    /**
     * Resets the project, decoration, grid and border versions.
     */
    public void reset() {
        fuzelVersion = 0;
        decorVersion = 0;

        grid.gridVersion = 0;
        grid.borderVersion = 0;
    }

    /**
     * Builds an independent project that keeps the source's id, versions and dates. Only Sticker
     * and LabelTextItem objects are carried over, each through addSticker or addFreeObject, so
     * both the typed list and objects are filled in the original order.
     */
    public CollageTemplate copy() {
        CollageTemplate copy = new CollageTemplate();

        // copy projectId, DateCreated without updating it ...
        copy.fuzelId = fuzelId;
        if (!TextUtils.isEmpty(title)) {
            copy.title = title;
        }
        copy.fuzelVersion = fuzelVersion;
        copy.decorVersion = decorVersion;
        // New Date instances keep the timestamps without sharing mutable objects between the two
        // projects.
        copy.dateCreated = new Date(dateCreated.getTime());
        copy.dateModified = new Date(dateModified.getTime());

        copy.aspectRatio = aspectRatio.copy();

        copy.styleId = styleId;
        copy.templateId = templateId;

        for (Positionable object: objects) {
            if (object instanceof Sticker) {
                copy.addSticker(((Sticker) object).copySticker());
            } else if (object instanceof LabelTextItem) {
                copy.addFreeObject(((LabelTextItem) object).copy());
            }
        }

        if (frame != null) {
            copy.frame = frame.copy();
        }

        copy.frameScale = frameScale;

        if (grid != null) {
            // Replaces the grid made by the constructor. A null grid leaves that fresh grid in
            // place.
            copy.grid = grid.copy();
        }

        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Converts this template to a JSON for persistence
     * @return JSON of the template
     */
    public JSONObject toJson() throws JSONException {
        // Project-level values go to top-level keys. aspectRatioName and gridSize use toString
        // forms that readJson parses back through AspectRatio.parse and SizeF.parse.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("fuzelID", fuzelId);
        jsonObject.put("fuzelVersion", fuzelVersion);
        jsonObject.put("decorVersion", decorVersion);
        jsonObject.put("frameScale", frameScale);
        jsonObject.put("aspectRatioName", aspectRatio.toString());
        jsonObject.put("gridSize", new SizeF(grid.width, grid.height).toString());
        jsonObject.put("layoutID", grid.layout.layoutId);
        jsonObject.put("styleID", styleId);
        jsonObject.put("templateID", templateId);

        // special case: if the background is pattern, we need to change background type to pattern and put patternId into backgroundPattern value
        if (grid.background instanceof PatternItem) {
            PatternItem patternBackground = (PatternItem) grid.background;
            // patternOrigSize is written only when the pattern and its original size exist, and
            // readJson treats the key as optional.
            jsonObject.put("backgroundType", "pattern");
            jsonObject.put("backgroundValue", patternBackground.getPatternId());
            if (patternBackground.pattern != null && patternBackground.pattern.originalSize != null) {
                jsonObject.put("patternOrigSize", patternBackground.pattern.originalSize.toString());
            }
        }  else {
            jsonObject.put("backgroundType", "color");
            // Any background that is not a PatternBackground is cast to ColorBackground. Only the RGB
            // channels are written and alpha is dropped, so Color.WHITE becomes "RGB:{255; 255;
            // 255}".
            int color = ((ColorBackground)grid.background).value;
            jsonObject.put("backgroundValue", String.format("RGB:{%d; %d; %d}", Color.red(color), Color.green(color), Color.blue(color)));
        }

        jsonObject.put("dateCreated", ValueParsers.formatDate(dateCreated));
        jsonObject.put("dateModified", ValueParsers.formatDate(dateModified));

        if (frame != null) {
            // A stored value of 0 means no frame, since readJson creates a frame only for a
            // non-zero frameAID.
            jsonObject.put("frameAID", frame.backgroundColor);
        } else {
            jsonObject.put("frameAID", 0);
        }

        JSONArray jsonArray = new JSONArray();
        // The grid goes first in the array, followed by stickers and text in objects order. An
        // entry whose toJson returns null is skipped.
        jsonArray.put(grid.toJson());

        // add stickers and freetext to the file
        for (Positionable object: objects) {
            if (object instanceof Sticker) {
                JSONObject sticker = ((Sticker)object).toJson();
                if (sticker != null) {
                    jsonArray.put(sticker);
                }
            } else if (object instanceof TextItem) {
                JSONObject textObject = ((TextItem)object).toJson();
                if (textObject != null) {
                    jsonArray.put(textObject);
                }
            }
        }
        jsonObject.put("objects", jsonArray);

        return jsonObject;
    }

    @Override
    public JsonConvertible fromJson(JSONObject jsonObj) throws JSONException {
        return readJson(jsonObj);
    }

    /**
     * Fills this instance in place. fuzelID, frameScale, aspectRatioName, gridSize,
     * backgroundType, backgroundValue, both dates, objects and layoutID are required, and getX
     * throws JSONException when any of them is missing. fuzelVersion, decorVersion, frameAID,
     * patternOrigSize, filePathFromImageID, styleID and templateID are optional.
     */
    public CollageTemplate readJson(JSONObject jsonObj) throws JSONException {
        // project properties
        fuzelId = jsonObj.getString("fuzelID");
        if (jsonObj.has("fuzelVersion")) {
            fuzelVersion = jsonObj.getInt("fuzelVersion");
        }
        decorVersion = jsonObj.optInt("decorVersion", 0);
        frameScale = (float) jsonObj.getDouble("frameScale");
        aspectRatio = AspectRatio.parse(jsonObj.getString("aspectRatioName"));

        SizeF sizeF = SizeF.parse(jsonObj.getString("gridSize"));
        // Grid width and height must be set before the "MHTGrid" entry below is parsed, because
        // CollageLayout.readJson loads the layout at that size.
        grid.width = (float)sizeF.width;
        grid.height = (float)sizeF.height;

        // retrieve background property
        // there are 2 types: color or pattern, stored in the "backgroundType" and "backgroundValue" fields
        String backgroundType = jsonObj.getString("backgroundType");
        // Any backgroundType other than "pattern" is read as a color string through
        // ValueParsers.parseColor.
        if (backgroundType.equals("pattern")) {
            int patternId = jsonObj.getInt("backgroundValue");
            PatternItem patternBackground = new PatternItem(patternId);
            if (jsonObj.has("patternOrigSize")) {
                SizeF patternOrigSize = SizeF.parse(jsonObj.getString("patternOrigSize"));
                patternBackground.pattern.setOriginalSize(patternOrigSize);
            }
            grid.background = patternBackground;
        } else {
            // if pattern not available, then assume it to be color
            String color = jsonObj.getString("backgroundValue");
            ColorBackground colorBg = new ColorBackground();
            colorBg.value = ValueParsers.parseColor(color);
            grid.background = colorBg;
        }

        dateCreated = ValueParsers.parseDate(jsonObj.getString("dateCreated"));
        dateModified = ValueParsers.parseDate(jsonObj.getString("dateModified"));

        int backgroundColor = jsonObj.optInt("frameAID", 0);
        // With frameAID absent or 0, the existing frame field is left unchanged.
        if (backgroundColor != 0) {
            // project has one frame
            frame = new Frame();
            this.frame.setBackgroundColor(backgroundColor);
        }

        JSONArray jsonArray = jsonObj.getJSONArray("objects");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objectJson = jsonArray.getJSONObject(i);
            String className = objectJson.getString("className");

            // Unknown class names are skipped. Stickers and text are appended to the lists already
            // present, so reading into a project that already holds objects keeps them.
            if (className.equals("MHTGrid")) {
                // grid object
                grid.readJson(objectJson);
            } else if (className.equals("MHTClipArtSticker")) {
                // sticker object
                String objectId = objectJson.getString("objectID");

                Sticker sticker = new Sticker(objectId);
                addSticker(sticker.readSticker(objectJson));
            } else if (className.equals("MHTStyledText")) {
                LabelTextItem freeObject = new LabelTextItem();
                addFreeObject(freeObject.parseFrom(objectJson));
            } else if (className.equals("MHTPlainText")) {
                // create plain text
                StyleIdItem freeObject = new StyleIdItem();
                addFreeObject(freeObject.parseFrom(objectJson));
            }
        }

        // each original image needs to map to a local file name
        {
            // The optional map from image id to file path renames matching cell photos to the
            // resized file inside the folder named by hashCacheId(fuzelId). Nothing is renamed
            // when the cacheKeyProvider is null.
            JSONObject filePathFromImageIDJson = jsonObj.optJSONObject("filePathFromImageID");
            CacheKeyProvider callbacks = AppEnvironment.getInstance().cacheKeyProvider;

            if (filePathFromImageIDJson != null) {
                Map<String, String> filePathFromImageId = new HashMap<String, String>();
                Iterator<String> imageIds = filePathFromImageIDJson.keys();
                while (imageIds.hasNext()) {
                    String imageId = imageIds.next();
                    String path = filePathFromImageIDJson.getString(imageId);
                    filePathFromImageId.put(imageId, path);
                }

                for (Mold cell: grid.cells) {
                    PhotoItem photo = cell.photo;
                    if (photo != null && filePathFromImageId.get(photo.getId()) != null) {
                        // "_resized" is inserted before the file extension of the mapped path.
                        String filename = FileUtils.insertBeforeExtension(filePathFromImageId.get(photo.getId()), "_resized");

                        if (callbacks != null) {
                            photo.setName(callbacks.hashCacheId(fuzelId) + File.separator + filename);
                        }
                    }
                }
            }

            // patch photo path
           for (Mold cell: grid.cells) {
               PhotoItem photo = cell.photo;
               if (photo != null) {
                   String path = photo.name;

                   if (!path.startsWith(File.separator) && callbacks != null) {
                       photo.setName(callbacks.hashCacheId(fuzelId) + File.separator + path);
                   }
               }
           }
        }

        // read style ids
        int layoutId = jsonObj.getInt("layoutID");
        // part of grid
        grid.layout.layoutId = layoutId;

        // Both style and template ids stay at their current values when the keys are missing.
        if (jsonObj.has("styleID")) {
            styleId = jsonObj.getInt("styleID");
        }
        if (jsonObj.has("templateID")) {
            templateId = jsonObj.getInt("templateID");
        }

        return this;
    }

    /**
     * Only stores the ratio and re-transforms the frame. The grid and object positions are not
     * rescaled here; changeAspectRatio does that before calling this.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (this.frame != null) {
            this.frame.applyTransform(aspectRatio);
        }
    }

    /**
     * Change aspect ratio of this project
     * @param oldRatio current aspect ratio
     * @param newRatio aspect ratio to apply
     */
    public void changeAspectRatio(AspectRatio oldRatio, AspectRatio newRatio) {
        // oldRatio comes from the caller, not from the aspectRatio field, and both ratios go
        // through getSizeForRatio.
        if (grid != null) {
            grid.setAspectRatio(newRatio);
        }

        // apply aspect ratio to stickers
        if (stickers != null) {
            for (Sticker sticker: stickers) {
                SizeF oldSize = CollageLayout.getSizeForRatio(oldRatio);
                SizeF newSize = CollageLayout.getSizeForRatio(newRatio);
                double widthRatio = newSize.width / oldSize.width;
                double heightRatio = newSize.height / oldSize.height;

                // Positions scale per axis. From SQUARE (300 by 300) to LANDSCAPE_16_9 (400 by
                // 225), widthRatio is 1.333 and heightRatio is 0.75, so a sticker at (150, 150)
                // moves to (200, 112.5).
                sticker.centerX = sticker.centerX * widthRatio;
                sticker.centerY = sticker.centerY * heightRatio;
            }
        }

        // recalculate the position based on differences of aspect ratios
        if (freeObjects != null) {
            for (TextItem freeObject: freeObjects) {
                SizeF oldSize = CollageLayout.getSizeForRatio(oldRatio);
                SizeF newSize = CollageLayout.getSizeForRatio(newRatio);
                double widthRatio = newSize.width / oldSize.width;
                double heightRatio = newSize.height / oldSize.height;

                // Despite the names, these are the scaled x and y positions, read through
                // getPositionX/Y and written back as the center.
                double newWidth = freeObject.getPositionX() * widthRatio;
                double newHeight = freeObject.getPositionY() * heightRatio;

                freeObject.setCenterX(newWidth);
                freeObject.setCenterY(newHeight);
            }
        }

        setAspectRatio(newRatio);
    }

    /**
     * Return the list of photos that the collage has
     * @return photos of all cells that have one
     */
    public List<PhotoItem> getPhotos() {
        // Photos are listed in cell order, and cells without a photo are skipped. grid must not be
        // null.
        List<PhotoItem> photos = new ArrayList<PhotoItem>();
        for (Mold cell: grid.cells) {
            if (cell.photo != null) {
                photos.add(cell.photo);
            }
        }
        return photos;
    }

    public void addSticker(Sticker sticker) {
        if (stickers != null) {
            stickers.add(sticker);
        }
        // The sticker always joins objects, even when stickers is null.
        objects.add(sticker);
    }

    public void addFreeObject(TextItem object) {
        if (freeObjects != null) {
            freeObjects.add(object);
        }
        objects.add(object);
    }

    /**
     * Only TextItem entries are removed, from both freeObjects and objects. Every match is
     * removed, not just the first, and stickers with the same id stay.
     */
    public void removeObject(String objectId) {
        if (freeObjects != null) {
            Iterator<TextItem> iterator = freeObjects.iterator();
            while (iterator.hasNext()) {
                TextItem object = iterator.next();
                if (object.getId().equals(objectId)) {
                    iterator.remove();
                }
            }
        }
        Iterator<Positionable> iterator = objects.iterator();
        while (iterator.hasNext()) {
            Positionable positionable = iterator.next();
            if (positionable instanceof TextItem && positionable.getId().equals(objectId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Get index of an object in a list. If not found, return -1
     * @param listObject list of positionable objects
     * @param objectId ID to look for
     * @return index of the object, or -1
     */
    public static int indexOfObject(List listObject, String objectId) {
        // Returns the index of the first element whose id matches. Each element is cast to
        // Positionable, so the list must hold only Positionable objects.
        int result = -1;
        for (int i = 0; i < listObject.size(); i++) {
            Positionable object = (Positionable) listObject.get(i);
            if (object.getId().equals(objectId)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
