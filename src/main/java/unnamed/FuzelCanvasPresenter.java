/*
 * Connects the collage model to its canvas views. It answers the grid, frame and decor views'
 * model queries, writes photo transforms back into mold photos, and drives bitmap loading for
 * molds, frames, stickers, labels and pattern backgrounds. Most loads build an ImageRequest and
 * check the shared bitmap cache by a name derived from that request; a hit goes straight to the
 * view, and a miss is queued on the shared loader. Layout handling spans two calls: refreshGrid
 * records in pendingLayout whether the layout changed, and onLayoutChanged reads that flag to
 * decide whether frames are rebuilt.
 */
package unnamed;

import android.graphics.RectF;
import android.util.Log;
import android.view.ViewGroup;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.NinePatchFrameLayerThumbnail;
import com.zalsavel.fuzel.ui.BorderOverlay;
import com.zalsavel.fuzel.ui.DecorItemView;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.FrameView;
import com.zalsavel.fuzel.ui.FuzelCanvasView;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.GridLayoutNotifier;
import com.zalsavel.fuzel.ui.MoldView;
import com.zalsavel.fuzel.ui.PlainLabelView;
import com.zalsavel.fuzel.ui.StickerView;
import com.zalsavel.fuzel.ui.StyledLabelView;

import java.util.List;

public final class FuzelCanvasPresenter implements DecorLayerView.Controller, FrameView.Controller, FuzelCanvasView.Controller, GridView.GridController {
    /**
     * Memory cache taken from the image cache service. It may be null, and then every lookup
     * misses and applyAdjustment does nothing.
     */
    private BitmapCache bitmapCache;
    private SharedBitmapLoader bitmapLoader;
    /**
     * Set by refreshGrid from layoutChanged and cleared by each onLayoutChanged, so frames rebuild
     * only on the layout pass that follows a changing refresh.
     */
    private boolean pendingLayout = false;
    private CanvasMode interactionMode;
    public CollageTemplate collage;
    /**
     * Must be set before any refresh or load method runs; only refreshFrames and getCurrentFrame
     * guard against null.
     */
    public FuzelView fuzelView;
    public CanvasChangeListener listener;

    public FuzelCanvasPresenter(CollageTemplate model) {
        collage = model;
        interactionMode = CanvasMode.NORMAL;
        bitmapCache = ImageCacheService.getInstance().getBitmapMemCacheManager().getValue();
        bitmapLoader = SharedBitmapLoader.create();
    }

    //region Model Utility Functions

    @Override
    public final Mold getMoldData(String id) {
        return collage.grid.getCell(id);
    }

    @Override
    public final PhotoItem getMoldPhoto(String moldId) {
        // Assumes the id names an existing cell; the photo is null for an empty mold.
        Mold cell = collage.grid.getCell(moldId);
        return cell.photo;
    }

    @Override
    public final void setMoldPhoto(String id, PhotoItem photo) {
        setItemPhoto(id, photo, false, false);
    }

    //endregion

    //region Method Interface to Interact with Model

    public final void setItemPhoto(String partEid, PhotoItem photoItem, boolean photoMoved, boolean keepRatio) {
        Mold cell = getMoldData(partEid);
        cell.setPhoto(photoItem, photoMoved, keepRatio);
    }

    @Override
    public final void setMoldTransform(String id, double width, double height, double ratio, double rotation, double angle) {
        // The stored rotation is angle. The ratio and rotation arguments are only used to derive
        // the new center through GeometryMath.rotatedOffsetPoint.
        PhotoItem photo = getMoldPhoto(id);
        photo.width = width;
        photo.height = height;
        photo.rotation = angle;
        Point coord = GeometryMath.rotatedOffsetPoint((float) ratio, (float) rotation, (float) width, (float) height, (float) angle);
        photo.centerX = coord.coordX;
        photo.centerY = coord.coordY;
    }

    @Override
    public final Background getBorder() {
        // The grid background serves as the border. refreshGrid handles only ColorBackground and
        // PatternItem and ignores other kinds.
        return collage.grid.background;
    }

    /**
     * Reloads the bitmaps of all molds, then refreshes the grid background.
     *
     * @param callback notified as the mold bitmaps get loaded
     */
    public final void refreshAllBitmaps(ViewCallback callback) {
        // Reloads every cell. A mold without a view gets a null size, which is harmless because
        // loadMoldBitmap looks up that same view and returns before reading the size.
        GridView gridView = fuzelView.getGridView();
        if (gridView != null) {
            List<Mold> leafNodes = this.collage.grid.cells;

            for (Mold leafNode : leafNodes) {
                MoldView mold = gridView.getMold(leafNode.moldId);
                loadMoldBitmap(leafNode.moldId, mold != null ? mold.getRequestBitmapSize() : null, callback);
            }
        }
        // Runs even without a grid view, in which case refreshGrid does nothing.
        refreshGrid(true, false);
    }

    // endregion

    //region Event Listener Interface for outgoing events

    public final void refreshGrid(boolean refreshBitmaps, boolean layoutChanged) {
        // Colour backgrounds are applied directly. Pattern backgrounds either reload their bitmap
        // (refreshBitmaps) or re-apply the pattern already loaded. Without both a background and a
        // grid view, nothing happens.
        GridView gridView = fuzelView.getGridView();
        Background currentBorder = getBorder();
        if (currentBorder != null && gridView != null) {
            // Recorded before the controller callbacks below, so this class's onLayoutChanged sees
            // whether the layout changed.
            pendingLayout = layoutChanged;
            if (currentBorder instanceof ColorBackground) {
                gridView.setBackgroundColor(((ColorBackground) currentBorder).value);
                if (gridView.controller != null) {
                    // run the layout callbacks now if the grid is already sized, else retry later
                    ViewGroup.LayoutParams params = gridView.getLayoutParams();
                    // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes
                    // pass this check.
                    if (params.width > 0 && params.height > 0) {
                        gridView.controller.onLayoutChanged();
                        gridView.controller.onLayoutApplied();
                    } else {
                        // The grid has no size yet, so GridLayoutNotifier runs the grid view again after
                        // 200 ms.
                        gridView.postDelayed(new GridLayoutNotifier(gridView), 200);
                    }
                }
                // Grid listeners hear about colour changes here; the pattern path sends no such
                // notice.
                if (gridView.listener != null) {
                    gridView.listener.onGridChanged();
                }
            } else if (currentBorder instanceof PatternItem) {
                PatternItem patternBorder = (PatternItem) currentBorder;
                if (refreshBitmaps) {
                    Pattern pattern = patternBorder.pattern;
                    // Quality 3 sizes the request from the pattern's original size times half the
                    // canvas scale. For example, 800x600 at scale 1.2 becomes 0.6 and a 480x360
                    // request; the 40x40 only feeds the grid index lookup.
                    ImageRequest request = createBitmapRequest(pattern, 40, 40, this.getScale() * 0.5f, pattern.originalSize, 3);
                    BitmapEntry entry = findCachedBitmap(pattern, request);
                    if (entry == null) {
                        // can't find from cache.
                        SharedBitmapLoader loader = this.bitmapLoader;
                        if (SharedBitmapLoader.DEBUG) {
                            Log.d("BitmapLoader", "Async Loading bitmaps for pattern " + pattern.getId());
                        }
                        loader.createTask(gridView, pattern, request, true);
                    } else {
                        // On a hit, the cache may replace the grid view's reference with the hit's
                        // key, and the entry is then delivered at once.
                        this.applyAdjustment(gridView.getBitmapRef(), entry.cacheKey);
                        gridView.onBitmapEntryLoaded(pattern.getId(), request.sizeIndex, pattern.originalSize, entry);
                    }
                } else {
                    // Without a reload, the grid re-applies the pattern bitmap it already holds.
                    gridView.applyPatternBackground();
                }
            }
        }
    }

    //endregion

    //region Event Listener Implementation for Incoming Events

    @Override
    public final void onLayoutChanged() {
        Frame currentFrame = this.collage.frame;
        // Frames are rebuilt only when the frame's background can change and the last refreshGrid
        // reported a layout change. The flag is cleared either way, so later layout passes don't
        // repeat the rebuild.
        if (currentFrame != null && currentFrame.changeableBackground && this.pendingLayout) {
            this.refreshFrames();
        }
        pendingLayout = false;
    }

    @Override
    public final void onLayoutApplied() {
        BorderOverlay overlay = fuzelView.getBorderOverlay();
        // Recomputes the border rectangle after layout; skipped when no overlay exists.
        if (overlay != null) {
            overlay.updateBorderRect();
        }
    }

    //endregion

    //region Bitmaps

    public final void loadMoldBitmap(String id, SizeF size, ViewCallback callback) {
        // Needs a grid view. A null size is fine only when the mold view is missing or the cell
        // has no photo.
        Mold cell = this.collage.grid.getCell(id);
        MoldView view = fuzelView.getGridView().getMold(id);
        if (view != null) {
            view.setBitmapLoadCallback(callback);
            PhotoItem photo = cell.photo;
            if (photo == null) {
                // An empty mold gets state 0 and an empty entry with index -1, then renders in
                // normal mode without any load.
                view.setState(0);
                view.onBitmapEntryLoaded(null, -1, null, null);
                view.requestRender(MoldRenderer.DrawMode.NORMAL);
                return;
            }
            view.setState(1);
            // Quality 1 snaps the size to the photo's grid cell, and the cache key depends only on
            // that index, so nearby view sizes share one cached bitmap.
            ImageRequest request = createBitmapRequest(photo, (int) Math.round(size.width), (int) Math.round(size.height), photo.originalSize, 1);
            BitmapEntry cached = findCachedBitmap(photo, request);
            if (cached != null) {
                applyAdjustment(view.getBitmapRef(), cached.cacheKey);
                view.onBitmapEntryLoaded(photo.getId(), request.sizeIndex, photo.originalSize, cached);
                return;
            }
            bitmapLoader.loadAsync(view, photo, request);
        }
    }

    /**
     * Calls replaceEntry with the view's current reference and the hit's key only when the cache
     * reports it is full; otherwise, or with no cache, nothing changes.
     */
    private void applyAdjustment(CacheKey keys, CacheKey ref) {
        if (bitmapCache != null) {
            if (bitmapCache.isFull()) {
                bitmapCache.replaceEntry(keys, ref);
            }
        }
    }

    private BitmapEntry findCachedBitmap(PhotoItem photo, ImageRequest dimensions) {
        BitmapEntry entry = null;
        if (bitmapCache == null) {
            return entry;
        }
        int targetWidth = dimensions.width;
        int targetHeight = dimensions.height;
        int sizeIndex = dimensions.sizeIndex;
        // Qualities 2 and 3 look up the cache by exact pixel size. Other qualities look up by grid
        // index, so every quality-1 request at index 3 finds the same entry.
        if (dimensions.quality == 2 || dimensions.quality == 3) {
            entry = bitmapCache.get(photo.formatSizedName(targetWidth, targetHeight));
        } else {
            entry = bitmapCache.get(photo.formatName(sizeIndex));
        }
        return entry;
    }

    /**
     * The target size comes from the argument, or else from the photo, and the image info cache
     * fills the photo's size when it has none. A missing size index is resolved from the requested
     * width and height. Quality 1 then snaps width and height to that grid cell, quality 3
     * replaces them with target size times scale (or -1 each when the size is unknown), and
     * quality 2 keeps them as given.
     */
    private static ImageRequest createBitmapRequest(PhotoItem photo, int width, int height, float scale, SizeF originalSize, int quality) {
        ImageRequest dimension = new ImageRequest(width, height);
        // preferred simplified bitmap image size.
        SizeF photoTargetSize = originalSize;
        if (photoTargetSize == null) {
            if (photo.originalSize == null) {
                ImageInfoCache cacheListener = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
                if (cacheListener != null) {
                    BitmapCache.PoolEntry imageInfo = cacheListener.getImageInfo(photo);
                    photo.setOriginalSize(imageInfo != null ? imageInfo.dimensions : null);
                } else {
                    photo.setOriginalSize(null);
                }
            }
            photoTargetSize = photo.originalSize;
        }
        dimension.targetSize = photoTargetSize;
        // The photo's original size is overwritten with the chosen target size, null included.
        photo.setOriginalSize(dimension.targetSize);
        // The grid is built for the target size before the index is looked up in it.
        if (dimension.sizeIndex == -1) {
            photo.buildGrid(dimension.targetSize);
            dimension.sizeIndex = photo.findGridIndex(width, height, dimension.targetSize);
        }
        if (quality == 1) {
            SizeF size2 = photo.getGridSizeAt(dimension.sizeIndex, dimension.targetSize);
            if (size2 != null) {
                // A missing or empty grid size leaves the requested width and height unchanged.
                if (!size2.isEmpty()) {
                    dimension.width = (int) Math.round(size2.width);
                    dimension.height = (int) Math.round(size2.height);
                }
            }
        }
        if (quality == 3) {
            if (photoTargetSize == null || photoTargetSize.isEmpty()) {
                dimension.width = -1;
                dimension.height = -1;
            } else {
                dimension.width = (int) Math.round(photoTargetSize.width * scale);
                dimension.height = (int) Math.round(photoTargetSize.height * scale);
            }
        }
        dimension.scaleX = scale;
        dimension.scaleY = scale;
        dimension.quality = quality;
        return dimension;
    }

    private static ImageRequest createBitmapRequest(PhotoItem photo, int width, int height, SizeF originalSize, int quality) {
        // Uses scale 1, which only affects quality 3 and otherwise just lands in scaleX and
        // scaleY.
        return createBitmapRequest(photo, width, height, 1, originalSize, quality);
    }

    public final Frame getCurrentFrame() {
        return collage != null ? collage.frame : null;
    }

    public final void refreshFrames() {
        // Without a frame nothing happens, including the closing grid refresh.
        Frame frame = collage.frame;
        FrameView above = fuzelView != null ? fuzelView.getFrameAbove() : null;
        FrameView below = fuzelView != null ? fuzelView.getFrameBelow() : null;
        if (frame != null) {
            Background border = getBorder();
            if (above != null) {
                RectF frameRect = above.getFrameRect();
                RectF renderRect = above.getContentRect();
                SizeF requestBitmapSize = above.getRequestBitmapSize();
                int width = (int) Math.round(requestBitmapSize.width);
                int height = (int) Math.round(requestBitmapSize.height);
                // The above layer uses the trailing nine-piece check and passes false; the below
                // layer mirrors it with the leading check and true.
                if (frame.hasTrailingNinePiece()) {
                    above.layer = new NinePatchFrameLayerThumbnail(this.collage.fuzelVersion, frame, false, border, frameRect, renderRect, this.collage.aspectRatio, getScale(), this.collage.frameScale);
                } else {
                    above.layer = new FrameLayerThumbnail(this.collage.fuzelVersion, frame, false, border, frameRect, renderRect, null, this.collage.aspectRatio, getScale(), this.collage.frameScale);
                }
                // Quality 2 keeps the view's own pixel size; a request size of 1080.4 x 1920.6
                // rounds to 1080 x 1921.
                ImageRequest request = createBitmapRequest(above.layer, width, height, above.layer.originalSize, 2);
                // A zero or negative size skips loading and delivers an empty entry with index -1.
                if (width <= 0 || height <= 0) {
                    above.onBitmapEntryLoaded(above.layer.getId(), -1, null, null);
                } else {
                    bitmapLoader.loadAsync(above, above.layer, request);
                }
            }
            if (below != null) {
                RectF frameRect = below.getFrameRect();
                RectF renderRect = below.getContentRect();
                SizeF requestBitmapSize = below.getRequestBitmapSize();
                int width = (int) Math.round(requestBitmapSize.width);
                int height = (int) Math.round(requestBitmapSize.height);
                if (frame.hasLeadingNinePiece()) {
                    below.layer = new NinePatchFrameLayerThumbnail(this.collage.fuzelVersion, frame, true, border, frameRect, renderRect, collage.aspectRatio, getScale(), collage.frameScale);
                } else {
                    below.layer = new FrameLayerThumbnail(collage.fuzelVersion, frame, true, border, frameRect, renderRect, null, collage.aspectRatio, getScale(), collage.frameScale);
                }
                ImageRequest request = createBitmapRequest(below.layer, width, height, below.layer.originalSize, 2);
                if (width <= 0 || height <= 0) {
                    below.onBitmapEntryLoaded(below.layer.getId(), -1, null, null);
                } else {
                    bitmapLoader.loadAsync(below, below.layer, request);
                }
            }
            // Re-applies the background without reloading bitmaps; layoutChanged false also clears
            // pendingLayout.
            this.refreshGrid(false, false);
        }

    }

    @Override
    public final List<Positionable> getItems() {
        return collage.objects;
    }

    //endregion

    //region Stickers

    @Override
    public final int getStickerCount() {
        if (this.collage != null) {
            List<Sticker> stickers = this.collage.stickers;
            if (stickers != null) {
                return stickers.size();
            }
        }
        return 0;
    }

    @Override
    public final Sticker getStickerAt(int index) {
        if (collage != null) {
            List<Sticker> stickers = collage.stickers;
            // An out-of-range index returns null instead of throwing.
            if (stickers == null || (index < 0 || index >= stickers.size())) {
                return null;
            }
            return stickers.get(index);
        }
        return null;
    }

    /**
     * batch is passed to setLocked. The size falls back to the item's own request size, and
     * missing or non-sticker items are ignored.
     */
    public final void loadStickerBitmap(String id, SizeF size, boolean batch, ViewCallback callback) {
        DecorLayerView layer = fuzelView.getDecorLayerView();
        DecorItemView item = layer.findItemById(id);
        if (size == null && item != null) {
            size = item.getRequestBitmapSize();
        }
        if (item != null && item instanceof StickerView) {
            StickerView view = (StickerView) item;
            view.setBitmapLoadedCallback(callback);
            view.setLocked(batch);
            Sticker sticker = view.getData();
            ImageRequest request = createBitmapRequest(sticker,
                    (int) Math.round(size.width),
                    (int) Math.round(size.height),
                    sticker.originalSize,
                    1);
            BitmapEntry cached = findCachedBitmap(sticker, request);
            // Only a miss sets state 1; a hit is delivered at once without a state change.
            if (cached == null) {
                view.setState(1);
                bitmapLoader.loadSticker(view, sticker, request);
            } else {
                applyAdjustment(view.getBitmapRef(), cached.cacheKey);
                view.onBitmapEntryLoaded(sticker.getId(), request.sizeIndex, sticker.originalSize, cached);
            }
        }
    }

    public final void loadLabelBitmap(String partEid, SizeF requestBitmapSize, boolean batch, ViewCallback callback) {
        DecorLayerView layerView = fuzelView.getDecorLayerView();
        // use label id to fetch item in decoration layer.
        DecorItemView item = layerView.findItemById(partEid);
        if (requestBitmapSize == null && item != null) {
            // size is not provided.
            requestBitmapSize = item.getRequestBitmapSize();
        }
        // Plain labels only invalidate. Every other item is cast to StyledLabelView, so label ids
        // must belong to one of these two kinds. Styled labels skip the cache and always load
        // asynchronously at quality 2, which keeps their exact pixel size.
        if (item != null) {
            if (item instanceof PlainLabelView) {
                PlainLabelView plainLabel = (PlainLabelView) item;
                plainLabel.invalidate();
            } else {
                StyledLabelView styledLabel = (StyledLabelView) item;
                styledLabel.setBitmapLoadedCallback(callback);
                styledLabel.setLocked(batch);
                PhotoItem proxyPhoto = styledLabel.getLabelThumbnail();
                ImageRequest request = createBitmapRequest(proxyPhoto,
                        (int) Math.round(requestBitmapSize.width),
                        (int) Math.round(requestBitmapSize.height),
                        proxyPhoto.originalSize,
                        2);
                styledLabel.setState(1);
                bitmapLoader.loadAsync(styledLabel, proxyPhoto, request);
            }
        }
    }

    //endregion

    //region decorative objects

    @Override
    public final int getLabelCount() {
        if (collage != null) {
            List<TextItem> freeObjects = collage.freeObjects;
            if (freeObjects != null) {
                return freeObjects.size();
            }
        }
        return 0;
    }

    @Override
    public final TextItem getLabelAt(int index) {
        if (collage != null) {
            List<TextItem> freeObjects = collage.freeObjects;
            if (freeObjects != null && (index >= 0 && index < freeObjects.size())) {
                return freeObjects.get(index);
            }
        }
        return null;
    }

    /**
     * No version counter changes here.
     */
    public final void addDecor(TextItem label) {
        if (collage != null) {
            collage.addFreeObject(label);
        }
    }

    @Override
    public final float getGridWidth() {
        return collage != null ? collage.grid.width : 0;
    }

    @Override
    public final float getGridHeight() {
        return collage != null ? collage.grid.height : 0;
    }

    public final void refreshAllDecorations(ViewCallback callback) {
        // One countdown, sized to the cell count plus the object count, is shared by every mold,
        // sticker and label load; it stays null without a callback. Frames load first and without
        // it.
        CountdownListener countdown = null;
        if (callback != null) {
            int cellCount = collage.getCellCount();
            int objectCount = collage.getObjectCount();
            countdown = new CountdownListener(callback, cellCount + objectCount);
        }
        refreshFrames();
        refreshAllBitmaps(countdown);
        DecorLayerView layerView = fuzelView.getDecorLayerView();
        if (layerView != null) {
            // Unlike the count getters, these loops need the sticker and free object lists to be
            // non-null.
            for (Sticker sticker : collage.stickers) {
                DecorItemView view = layerView.findItemById(sticker.getId());
                this.loadStickerBitmap(sticker.getId(), view != null ? view.getRequestBitmapSize() : null, false, countdown);
            }
            for (TextItem label : collage.freeObjects) {
                DecorItemView view = layerView.findItemById(label.getId());
                this.loadLabelBitmap(label.getId(), view != null ? view.getRequestBitmapSize() : null, false, countdown);
            }
        }
    }

    //endregion

    //region node graph

    public final void markDirtyIncremental() {
        // Bumps the grid version and reports a structure change, then saves, which bumps
        // fuzelVersion once more.
        collage.grid.gridVersion++;
        if (listener != null) {
            listener.onStructureChanged();
        }
        saveAndNotify();
    }

    public final void markDirtyFull() {
        // fuzelVersion rises by two in total, once here and once in saveAndNotify. The listener
        // hears of the layout change before the save.
        collage.fuzelVersion++;
        collage.decorVersion++;
        if (listener != null) {
            listener.onLayoutChanged();
        }
        saveAndNotify();
    }

    public final void markDirtyBorder() {
        // A border change bumps borderVersion and then counts as an incremental change.
        collage.grid.borderVersion++;
        markDirtyIncremental();
    }

    public final void saveAndNotify() {
        // The version is bumped before the config is applied, so the listener receives the new
        // number.
        collage.fuzelVersion++;
        SessionConfig.applyConfig(collage);
        if (listener != null) {
            listener.onVersionSaved(this.collage.fuzelVersion);
        }
    }

    @Override
    public final float getScale() {
        // Fits the grid into the view rectangle, e.g. a 1080x1440 rect over a 540x960 grid gives
        // min(2, 1.5) = 1.5; with no rect the scale is 1.
        RectF rect = fuzelView.getGridRect();
        return rect != null ? Math.min(rect.width() / collage.grid.width, rect.height() / collage.grid.height) : 1;
    }

    //endregion

    @Override
    public final CollageLayout getGrid() {
        return collage.grid;
    }

    @Override
    public final ShapeLayout getNodeGraph() {
        return collage.grid.layout;
    }

    /**
     * Receives the notices sent by the markDirty methods and saveAndNotify.
     */
    public interface CanvasChangeListener {

        void onLayoutChanged();

        void onStructureChanged();

        void onVersionSaved(long version);
    }
}
