/*
 * Hosts a collage's mold views inside a RelativeLayout: updateLayout sizes and places this view
 * from a target rectangle, then re-lays out each mold against a grid-local copy of it. Grid data
 * is read through a GridController, and selection, border, swap and photo events go out through a
 * GridListener; both are assigned after construction, and many getters return 0 or null until a
 * controller and grid exist. When a pattern bitmap finishes loading, onBitmapEntryLoaded stores it
 * and builds a tiled background sized from the layout params. Selection is held as a child index
 * and interaction as the last touched mold. Swaps disable the parent container and re-enable it
 * from a completion callback.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Pattern;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Background;
import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.CacheKey;
import unnamed.CollageLayout;
import unnamed.CountdownListener;
import unnamed.DebugFlags;
import unnamed.RenderListener;
import unnamed.EditMode;
import unnamed.PlatformFeatures;
import unnamed.GeometryUtils;
import unnamed.ColorBackground;
import unnamed.Logger;
import unnamed.Mold;
import unnamed.MoldRenderer;
import unnamed.PatternItem;
import unnamed.PhotoHolder;
import unnamed.ShapeLayout;
import unnamed.SizeF;
import unnamed.ViewCallback;

/**
 * Also acts as the bitmap loading context for the border pattern and as the data source for the
 * border overlay.
 */
public class GridView extends RelativeLayout implements BitmapContext, BorderOverlay.Controller {

    /**
     * Outgoing events. Any method that calls it without a null check needs a listener set first.
     */
    public static interface GridListener {

        public void onMoldTransformed(String moldId, double translateX, double translateY, double scale, double rotation, double zoom);

        public void onGridChanged();

        public void onSelectionCleared();

        public void onBorderChanged(Background border);

        public void onMoldSelected(String moldId);

        public void onMoldPhotoSet(String sourceMoldId, String targetMoldId);

        public void onMoldPhotoChanged(String moldId, PhotoItem photoItem);

        public void onMoldFlipped(String moldId, boolean horizontal, boolean vertical);

        public void onMoldsSwapped(String sourceMoldId, String targetMoldId);

        /**
         * Invoked by OpenPhotoPickerRunnable after the mold returns to NORMAL mode.
         */
        void openPhotoPicker(String moldId);

    }

    /**
     * Supplies grid and mold data and receives layout notifications. This view re-reads it on each
     * call instead of caching its results.
     */
    public static interface GridController {

        public Mold getMoldData(String moldId);

        public void setMoldTransform(String moldId, double translateX, double translateY, double scale, double rotation, double zoom);

        public void setMoldPhoto(String moldId, PhotoItem photoItem);

        public PhotoItem getMoldPhoto(String moldId);

        public CollageLayout getGrid();

        public Background getBorder();

        /**
         * Called together with onLayoutApplied, changed first, both by applyPatternBackground and
         * by GridLayoutNotifier.
         */
        public void onLayoutChanged();

        public void onLayoutApplied();

    }

    private static final boolean DEBUG = DebugFlags.enabled;

    /**
     * Set only by onBitmapEntryLoaded. While it is null, applyPatternBackground draws nothing.
     */
    private Bitmap patternBitmap;
    /**
     * Entry that owns patternBitmap. releaseEntry recycles it, and getBitmapRef exposes its cache
     * key.
     */
    protected BitmapEntry imageEntry;

    /**
     * Weak, so holding the current load task here does not keep it reachable.
     */
    private WeakReference<PhotoHolder> imageTaskRef;

    /**
     * Keyed by mold id. updateLayout expects an entry for every cell id in the grid.
     */
    public Map<String, MoldView> moldViews = new HashMap<>();

    // current state
    public int selectedIndex = -1;

    // last interacting mold
    public MoldView interactingMold;

    /**
     * Read on every call, so replacing it takes effect immediately.
     */
    public GridController controller;
    public GridListener listener;
    protected FuzelView fuzel;

    public Context context;

    /**
     * Also recreated lazily in applyPatternBackground, where it receives the tiling shader.
     */
    private Paint paint;

    /**
     * Set once per instance from the shared counter and returned by getContextId.
     */
    private int contextId;

    private double requestWidth, requestHeight;

    /**
     * The paint uses bitmap filtering, dithering and anti-aliasing for the scaled pattern. The
     * white background shows until a pattern background replaces it.
     */
    public GridView(Context context, FuzelView fuzel) {
        super(context);

        this.context = context;
        // Takes the next value of RenderListener.idCounter, so each GridView built gets a
        // different id.
        this.contextId = RenderListener.idCounter.getAndIncrement();

        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        this.fuzel = fuzel;

        this.setBackgroundColor(Color.WHITE);
    }

    public void setController(GridController controller) {
        this.controller = controller;
    }

    public GridController getController() {
        return controller;
    }

    public void setListener(GridListener listener) {
        this.listener = listener;
    }

    public GridListener getListener() {
        return listener;
    }

    public void setParent(FuzelView fuzel) {
        this.fuzel = fuzel;
    }

    // resize / re-layout all the mold views
    public final void updateLayout(RectF targetRect) {

        // Sizes and margins round up. For example, a rect of (10.2, 20.5, 310.7, 220.5) gives
        // width ceil(300.5) = 301, height 200 and margins (11, 21).
        double x = targetRect.left;
        double y = targetRect.top;
        double x2 = targetRect.right;
        double y2 = targetRect.bottom;

        int width = (int) Math.ceil(x2 - x);
        int height = (int) Math.ceil(y2 - y);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // The first call on a view without layout params creates them. Later calls reuse and
        // mutate the existing ones.
        if (lp == null) {
            lp = new LayoutParams(width, height);
        }

        lp.width = width;
        lp.height = height;

        lp.setMargins((int) Math.ceil(x), (int) Math.ceil(y), 0, 0);
        setLayoutParams(lp);

        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {

                List<Mold> molds = grid.cells;

                // Molds are laid out in grid-local coordinates because the margins already place
                // this view. The rect above becomes (0, 0, 300.5, 200).
                RectF zeroRect = new RectF(targetRect);
                zeroRect.offset(-zeroRect.left, -zeroRect.top);

                for (Mold mold : molds) {
                    // Assumes a MoldView exists for each cell id. Otherwise mv is null here.
                    MoldView mv = getMold(mold.moldId);
                    Mold moldData = mv.controller.getMoldData(mv.moldId);

                    // layout new mold based on full size grid
                    mv.sizeMultiplier = mv.layoutMold(zeroRect, moldData);

                    // resize buffers
                    mv.renderToBuffer();

                    // apply new transform to mold
                    // originating from normalized values
                    mv.setRequestAction(MoldView.EditAction.MOLD_SIZE_CHANGED);
                    mv.fitPhotoToMold();

                    // The scale is recomputed only when a photo bitmap is present. Empty molds
                    // keep their previous currentScale.
                    if (mv.bitmap != null) {
                        mv.currentScale = MoldRenderer.computeScale(mv.bitmap.getWidth(), mv.bitmap.getHeight(),
                                mv.targetWidth, mv.targetHeight);
                    }
                }
            }
        }
    }

    // draw the tiled pattern into a bitmap and use it as background
    public final void applyPatternBackground() {
        // Does nothing until a border and a pattern bitmap both exist. onBitmapEntryLoaded calls this
        // again once the pattern arrives.
        if (controller == null)
            return;

        Background border = controller.getBorder();
        if (border == null || patternBitmap == null) {
            return;
        }

        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

        paint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // Needs layout params already set, as updateLayout does.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) getLayoutParams();

        // The bitmap is sized in screen pixels by multiplying by the parent's X scale. For
        // example, a width of 400 at scale 1.5 gives 600.
        int width = (int) (rp.width * fuzel.getScaleX());
        int height = (int) (rp.height * fuzel.getScaleX());

        double offsetX = 0;
        double offsetY = 0;

        // get the size of the view when it's to be applied
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate((float) -offsetX, (float) -offsetY);

        // A single rect fill with the REPEAT shader tiles the pattern across the whole bitmap.
        canvas.drawRect(0, 0, (float) width, (float) height, paint);

        BitmapDrawable result = null;
        Resources res = this.getResources();
        result = new BitmapDrawable(res, bitmap);

        this.setBackground(result);
        this.invalidate();

        // notify controller that we changed the layout
        if (this.controller != null) {
            // Same order as GridLayoutNotifier: changed, then applied.
            this.controller.onLayoutChanged();
            this.controller.onLayoutApplied();
        }
    }

    /**
     * If the border is already an ColorBackground, that same object is updated and passed on; otherwise
     * a new one is made. A controller without a listener fails here.
     */
    public void setBorderBackground(int color) {
        if (controller == null)
            return;

        Background border = controller.getBorder();

        if (border == null || !(border instanceof ColorBackground)) {
            ColorBackground filter = new ColorBackground(color);
            listener.onBorderChanged(filter);
        } else {
            // reuse the last int value
            ColorBackground existing = (ColorBackground) border;
            existing.value = color;

            listener.onBorderChanged(existing);
        }
    }

    /**
     * Same reuse rule as the color overload, applied to PatternItem borders. It also calls
     * listener without checking it, so a listener is required whenever a controller is set.
     */
    public void setBorderBackground(Pattern pattern) {
        if (controller == null)
            return;

        Background border = controller.getBorder();

        if (border == null || !(border instanceof PatternItem)) {
            PatternItem filter = new PatternItem(pattern);
            listener.onBorderChanged(filter);
        } else {
            // reuse the last pattern item
            PatternItem existing = (PatternItem) border;
            existing.pattern = pattern;

            listener.onBorderChanged(existing);
        }
    }

    // reset highlighted and normal modes on molds
    public final void resetMolds() {
        // Walks the actual children rather than moldViews, and touches only MoldView children.
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = this.getChildAt(i);
            if (view != null && view instanceof MoldView) {
                MoldView mold = (MoldView) view;
                mold.highlighted = false;
                mold.mode = EditMode.NORMAL;

                // Where layer paint is supported, it is cleared. Otherwise, a hardware-accelerated
                // mold gets its hardware layer type back.
                if (PlatformFeatures.layerPaintSupported)
                    mold.setLayerPaint(null);
                else {
                    if (mold.hwAccelerated)
                        mold.setLayerType(LAYER_TYPE_HARDWARE, null);
                }

                // Re-renders the buffer first so that the NORMAL draw request uses the reset
                // state.
                mold.renderToBuffer();
                mold.requestRender(MoldRenderer.DrawMode.NORMAL);
            }
        }
    }

    @Override
    public Background getBorder() {
        // This getter and the ones below fall back to null or 0 when there is no controller or no
        // grid.
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.background;
            }
        }
        return null;
    }

    @Override
    public float getOuterThickness() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.outerBorderWidth;
            }
        }

        return 0;
    }

    @Override
    public float getOuterRoundness() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.outerCornerRadius;
            }
        }

        return 0;
    }

    public float getInnerThickness() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.innerBorderWidth;
            }
        }

        return 0;
    }

    public float getInnerRoundness() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                // Returns the grid's corner ratio, whereas getOuterRoundness returns the
                // outerCornerRadius field.
                return grid.getCornerRatio();
            }
        }

        return 0;
    }

    @Override
    public float getGridWidth() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.width;
            }
        }
        return 0;
    }

    public CollageLayout getGrid() {
        // keep getting it since it might change
        return controller != null ? controller.getGrid() : null;
    }

    @Override
    public float getGridHeight() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                return grid.height;
            }
        }
        return 0;
    }

    // offset in fuzel coordinate space
    @Override
    public SizeF getPatternOffset() {
        // The margins are scaled by fuzel.scale. For example, a left margin of 11 at scale 2 gives
        // 22. Without layout params the offset is (0, 0).
        float x = 0;
        float y = 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        if (lp != null) {
            x = lp.leftMargin * fuzel.scale;
            y = lp.topMargin * fuzel.scale;
        }

        return new SizeF(x, y);
    }


    @Override
    public RectF getViewRect() {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // Returns null until RelativeLayout params are set.
        if (lp == null || !(lp instanceof RelativeLayout.LayoutParams)) {
            return null;
        }

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) lp;

        // Built from the margins plus the size. Margins (11, 21) with size 301×200 give (11, 21,
        // 312, 221).
        float x = rp.leftMargin;
        float y = rp.topMargin;
        float x2 = rp.leftMargin + rp.width;
        float y2 = rp.topMargin + rp.height;

        return new RectF(x, y, x2, y2);
    }

    public MultiPolygon getBorderPolygon() {
        if (controller != null) {
            CollageLayout grid = controller.getGrid();
            if (grid != null) {
                ShapeLayout layout = grid.layout;
                if (layout != null) {
                    List<MultiPolygon> polygons = layout.molds;
                    // Returns the first polygon of the layout's mold list.
                    if (polygons != null)
                        return polygons.get(0);
                }
            }

        }
        return null;
    }

    public final MoldView getMold(String key) {
        return moldViews.get(key);
    }

    public int getMoldCount() {
        // Counts map entries, not child views.
        return moldViews == null ? 0 : moldViews.size();
    }

    // get index
    public final MoldView getMold(int index) {
        // The index follows HashMap iteration order, which is not tied to insertion or child
        // order. Out-of-range indices return null.
        return moldViews != null && index >= 0 && index < moldViews.size() ?
                (MoldView) moldViews.values().toArray()[index] :
                null;
    }

    public MoldView getInteractingMold() {
        return interactingMold;
    }

    public void setInteractingMold(MoldView mold) {
        this.interactingMold = mold;
    }


    public MoldView getSelectedMoldView() {
        // A selectedIndex of -1 or any out-of-range index makes getChildAt return null.
        return (MoldView) getChildAt(selectedIndex);
    }

    public final void selectMold(String selectedId, EditMode mode) {

        // The id must match a known mold, or selectedView is null below.
        MoldView selectedView = getMold(selectedId);
        // Clearing first returns the previous mold to NORMAL and fires onSelectionCleared before
        // onMoldSelected.
        clearSelection();
        // Selection is stored as a child index, not a map key.
        selectedIndex = indexOfChild(selectedView);
        if (listener != null)
            listener.onMoldSelected(selectedView.getMoldId());

        selectedView.setMode(mode, true);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public final void resetInteraction() {
        // Clears the state directly, without changing mold modes or notifying the listener.
        this.interactingMold = null;
        this.selectedIndex = -1;
    }

    public final void clearSelection() {
        resetSelectedMold();

        if (listener != null)
            listener.onSelectionCleared();

        this.invalidate();
    }

    public final void resetSelectedMold() {
        // Only an in-range index touches a child. The index is reset to -1 either way.
        boolean inBounds = selectedIndex >= 0 && selectedIndex < this.getChildCount();
        if (inBounds) {
            MoldView mold = (MoldView) this.getChildAt(selectedIndex);
            mold.setMode(EditMode.NORMAL, true);
        }

        selectedIndex = -1;
    }

    // topmost interactable mold containing the point
    public final MoldView findMoldAt(int x, int y) {
        int count = this.getChildCount();
        // Iterates from the last child backward, so the mold drawn on top wins where molds
        // overlap.
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof MoldView) {
                MoldView moldView = (MoldView) child;
                if (!moldView.isInteractable())
                    continue;

                // Molds whose state is 1 are skipped like non-interactable ones.
                if (moldView.state == 1)
                    continue;

                Mold mold = moldView.controller.getMoldData(moldView.moldId);

                // Hit-tests against the first polygon of the scaled mold, multiplied by the
                // sizeMultiplier that updateLayout set.
                boolean inside = GeometryUtils.containsPoint(new Point(x, y),
                        mold.getScaledMold().polygons.get(0).scaled(moldView.sizeMultiplier));

                if (inside)
                    return moldView;
            }
        }
        return null;
    }

    public float getFuzelScale() {
        // A value of 1 leaves coordinates unchanged when no parent view is set.
        return fuzel == null ? 1 : fuzel.scale;
    }

    public final void swapMolds(final MoldView v0, final MoldView v1) {

        // Does nothing without both molds and a listener, because the completion callback reports
        // to the listener.
        if (v0 == null || v1 == null || this.listener == null)
            return;

        // Both molds save snapshots before their contents change.
        v0.saveSnapshot();
        v1.saveSnapshot();

        // Read before swapWith, because afterward the target holds v0's photo.
        boolean targetEmpty = v1.isPhotoEmpty();

        // Captured before the swap. Its size is applied to v1, which now shows this photo.
        Bitmap bmp0 = v0.getBitmap();

        // swap photos
        v0.swapWith(v1);

        v1.applyDragDelta(bmp0.getWidth(), bmp0.getHeight(), (float) (v1.getCurrentScale() / 100), (float) v1.getCurrentRotation(), v1.getBoundCenter());

        // 1 when only v1 received a photo. 2 when v0 also received v1's old photo and gets its own
        // adjustment.
        int transitions = 1;
        if (!targetEmpty) {
            // After the swap, v0 holds v1's former bitmap.
            Bitmap bmp1 = v0.getBitmap();

            v0.applyDragDelta(bmp1.getWidth(), bmp1.getHeight(), (float) (v0.getCurrentScale() / 100), (float) v0.getCurrentRotation(), v0.getBoundCenter());

            transitions = 2;
        }
        else {
            // reset transform of the now empty mold
            v0.setCurrentScale(0.0);
            v0.setCurrentRotation(0.0);
            v0.setCurrentTranslation(0.0, 0.0);
        }

        // disable the fuzel to prevent further transactions
        final FuzelContainer container = (FuzelContainer) fuzel.getParent();

        // notify parent
        CountdownListener countdown = new CountdownListener(new ViewCallback() {
            @Override
            public void onComplete(View view) {
                container.setEnabled(true);
                listener.onMoldsSwapped(v0.getMoldId(), v1.getMoldId());
            }
        }, transitions);

        // The photo move is reported immediately. onMoldsSwapped follows only from the callback.
        this.listener.onMoldPhotoSet(v0.getMoldId(), v1.getMoldId());

        // Disabled before the transitions start, so no input arrives during them.
        container.setEnabled(false);

        // Both molds share one countdown.
        v0.startEffectTransition(countdown);
        v1.startEffectTransition(countdown);
    }

    @Override
    public PhotoHolder getImageTask() {
        return imageTaskRef != null ? imageTaskRef.get() : null;
    }

    @Override
    public void setImageTask(PhotoHolder task) {
        imageTaskRef = new WeakReference<>(task);
    }

    @Override
    public final void detachTask(PhotoHolder task) {
        // Only the currently held task clears the reference, so an older task detaching cannot
        // drop a newer one.
        if (getImageTask() == task)
            imageTaskRef = null;
    }

    @Override
    public final void onBitmapEntryLoaded(String path, int imageType, SizeF requestSize, BitmapEntry bitmap) {

        // A null entry only logs in debug builds and leaves the current pattern in place.
        if (bitmap == null) {
            if (DEBUG)
                Logger.logError("GridView", "Loading pattern bitmap null");
            return;
        }

        // Must be set before applyPatternBackground, which returns early while it is null.
        patternBitmap = bitmap.bitmap;

        imageEntry = bitmap;

        // Expects the grid's background to be a PatternItem, as set through
        // setBorderBackground(Pattern).
        PatternItem file = (PatternItem) this.getGrid().background;
        file.pattern.setOriginalSize(requestSize);
        if (DEBUG) {
            int width = patternBitmap.getWidth(), height = patternBitmap.getHeight();
            Crashlytics.log(Log.DEBUG, "GridView", String.format("Pattern loaded for GridView. Size = (%d, %d)", width, height));
        }
        if (DEBUG)
            Crashlytics.log(Log.DEBUG, "GridView", String.format("Pattern loaded for GridView. Original size = (%d, %d)", (int) requestSize.width, (int) requestSize.height));

        // Rebuilds this view's tiled background, gives the same bitmap to the border overlay, and
        // then tells the listener the grid changed.
        applyPatternBackground();

        fuzel.getBorderOverlay().setPatternBitmap(patternBitmap);

        if (listener != null) {
            listener.onGridChanged();
        }
    }

    public Bitmap getBorderPatternBitmap() {
        return patternBitmap;
    }

    // releases all mold entries
    @Override
    public final void releaseEntry() {
        if (DEBUG)
            Crashlytics.log(Log.DEBUG, "GridView", "Destroy-ing GridView...");

        // Recycles the pattern entry and then every mold's entry. The field itself keeps its
        // reference.
        if (imageEntry != null)
            imageEntry.recycle();

        if (moldViews != null) {
            for (MoldView entry : moldViews.values()) {
                entry.releaseEntry();
            }
        }
    }

    @Override
    public final void onLoadFailed(String path, int imageType, Throwable errorCause) {
    }

    public SizeF getRequestBitmapSize() {
        return new SizeF(requestWidth, requestHeight);
    }

    @Override
    public String getContextTag() {
        return "GridView";
    }

    @Override
    public int getContextId() {
        return contextId;
    }

    @Override
    public CacheKey getBitmapRef() {
        // Null until a pattern has loaded.
        return imageEntry != null ? imageEntry.cacheKey : null;
    }

    @Override
    public BitmapEntry getEntry() {
        return imageEntry;
    }

    /**
     * Forwards the flag to every mold in moldViews. disableHwAcceleration does the same with
     * false.
     */
    public final void enableHwAcceleration() {
        if (this.moldViews != null) {
            for (MoldView mold : moldViews.values()) {
                mold.setHwAcceleration(true);
            }
        }
    }

    public final void disableHwAcceleration() {
        if (this.moldViews != null) {
            for (MoldView mold : moldViews.values()) {
                mold.setHwAcceleration(false);
            }
        }
    }
}
