/*
 * Turns user actions on the collage canvas into edits on the FuzelCanvasPresenter's model, then
 * requests redraws. Grid and mold callbacks write photo state into the model and set an EditAction
 * on the matching MoldView. Each then asks the editor to reload that mold's bitmap at the view's
 * request size and marks the editor dirty. Sticker and label callbacks keep the model's objects,
 * stickers and freeObjects lists in step with the decor layer. Page changes count the expected
 * bitmap loads in pendingCount, and onBitmapLoaded runs the stored view transition once that count
 * reaches zero. bindDocument must run first, because it sets the model and registers this
 * presenter as listener on every view.
 */
package unnamed;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.screens.components.FzDashSelectorView;
import com.zalsavel.fuzel.ui.DecorItemView;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.FrameView;
import com.zalsavel.fuzel.ui.FuzelCanvasView;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.LabelView;
import com.zalsavel.fuzel.ui.MoldView;
import com.zalsavel.fuzel.ui.PlainLabelView;
import com.zalsavel.fuzel.ui.StickerView;
import com.zalsavel.fuzel.ui.StyledLabelView;

import java.util.Iterator;
import java.util.List;

/**
 * this class connect grid view, mold and decor item view to canvas editor
 * thus it is capable of describe the change to underlying editor
 */
public class FuzelPresenter implements
        DecorLayerView.Listener,
        FrameView.Callback,
        FuzelCanvasView.Listener,
        FuzelView.Listener,
        GridView.GridListener {

    protected Context context;
    protected EditorHost host;
    /**
     * Owns the collage model (editor.collage) that nearly every callback reads or edits, and
     * performs all bitmap loads and dirty marking.
     */
    protected FuzelCanvasPresenter editor;
    protected FuzelContainer container;
    protected FuzelView fuzelView;
    protected ProjectHistory loader;

    public FuzelPresenter(Context context, EditorHost host, FuzelContainer container, FuzelView fuzelView, FuzelCanvasPresenter editor, ProjectHistory loader) {
        this.context = context;
        this.host = host;
        this.editor = editor;
        this.container = container;
        this.fuzelView = fuzelView;
        this.loader = loader;
    }

    /**
     * Places the dashed selector over the chosen mold, in coordinates relative to the container.
     * An empty id, a missing grid or an unknown mold leaves the selector untouched. So does a mold
     * whose getMoldPaths() returns null.
     */
    @Override
    public final void onMoldSelected(String moldId) {
        MoldView mold = null;

        // null checks before looking up the mold view
        if (!TextUtils.isEmpty(moldId) && container != null && container.fuzelView != null) {
            GridView grid = container.fuzelView.getGridView();
            mold = grid != null ? grid.getMold(moldId) : null;
        }

        if (mold != null && container != null && container.dashSelectorView != null) {
            Rect parentRect = new Rect();
            Rect moldRect = new Rect();

            container.getGlobalVisibleRect(parentRect);
            mold.getGlobalVisibleRect(moldRect);

            //use relative bounds to element container
            final Rect relativeMoldBounds = new Rect(
                    moldRect.left - parentRect.left,
                    moldRect.top - parentRect.top,
                    moldRect.right - parentRect.left,
                    moldRect.bottom - parentRect.top
            );

            FzDashSelectorView dashSelectorView = container.dashSelectorView;
            if (mold != null) {
                dashSelectorView.paths = mold.getMoldPaths();
                if (dashSelectorView.paths != null) {
                    dashSelectorView.bounds = relativeMoldBounds;
                    // The smaller of the two ratios keeps the mold paths inside the bounds. For
                    // example, 200x200 bounds over a 400x300 mold view give min(0.5, 0.667) = 0.5.
                    dashSelectorView.scale = Math.min((float) dashSelectorView.bounds.width() / mold.getWidth(), (float) dashSelectorView.bounds.height() / mold.getHeight());

                    // A selector that has not been measured yet is stretched to its parent's size,
                    // reusing RelativeLayout params when present and replacing any other kind.
                    if (dashSelectorView.getWidth() == 0 || dashSelectorView.getHeight() == 0) {
                        //force update the layout
                        ViewParent parent = dashSelectorView.getParent();
                        if (parent != null && parent instanceof View) {
                            int width = ((View) parent).getWidth();
                            int height = ((View) parent).getHeight();
                            ViewGroup.LayoutParams lparam = dashSelectorView.getLayoutParams();
                            if (lparam != null && lparam instanceof RelativeLayout.LayoutParams) {
                                lparam.width = width;
                                lparam.height = height;
                                dashSelectorView.setLayoutParams(lparam);
                            } else {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                                layoutParams.width = width;
                                layoutParams.height = height;
                                dashSelectorView.setLayoutParams(layoutParams);
                            }
                        }
                        dashSelectorView.requestLayout();
                    }

                    // show the selector view
                    dashSelectorView.bringToFront();
                    dashSelectorView.setVisibility(View.VISIBLE);
                    dashSelectorView.invalidate();
                }

            }
        }
    }

    /**
     * Hides the selector and drops its bounds and paths, so the next onMoldSelected starts from
     * empty state.
     */
    @Override
    public final void onSelectionCleared() {
        if (container != null && container.dashSelectorView != null) {
            FzDashSelectorView dashSelectorView = container.dashSelectorView;
            dashSelectorView.setVisibility(View.GONE);
            dashSelectorView.bounds = null;
            dashSelectorView.paths = null;
        }
    }

    /**
     * The mold view selected when the picker opens is captured here. A picked photo is sent to
     * that view even if the selection changes meanwhile. Both outcomes clear the grid selection,
     * and a cancel changes no photo.
     */
    @Override
    public void openPhotoPicker(String moldId) {
        GridView gridView = currentGridView();
        final MoldView moldView = gridView != null ? gridView.getSelectedMoldView() : null;
        EditorHost.PhotoPickerListener listener = new EditorHost.PhotoPickerListener() {
            @Override
            public final void onPhotoPicked(PhotoItem item) {
                GridView grid = currentGridView();
                if (grid != null) {
                    grid.clearSelection();
                }
                if (moldView != null) {
                    moldView.notifyPhotoChanged(item);
                }
            }

            @Override
            public final void onPickerCancelled() {
                GridView grid = currentGridView();
                if (grid != null) {
                    grid.clearSelection();
                }
            }
        };
        host.openPhotoPicker(listener, 10, moldId);
        // The border overlay is turned off only after the picker request has been handed to the
        // host.
        if (moldView != null) {
            moldView.setBorderOverlay(false);
        }
    }

    private GridView currentGridView() {
        return fuzelView == null ? null : fuzelView.getGridView();
    }

    /**
     * Writes the new size and rotation into the mold's photo and converts the base center into the
     * rotated center with GeometryMath. It then stores the photo and reloads the bitmap. Nothing
     * happens when the mold has no photo.
     */
    @Override
    public final void onMoldTransformed(String moldId, double baseCenterX, double baseCenterY, double width, double height, double rotate) {
        PhotoItem item = editor.getMoldPhoto(moldId);
        if (item != null) {
            item.rotation = (float) rotate;
            item.width = width;
            item.height = height;
            Point rotateCenter = GeometryMath.rotatedOffsetPoint((float) baseCenterX, (float) baseCenterY, (float) width, (float) height, (float) rotate);
            item.centerX = rotateCenter.coordX;
            item.centerY = rotateCenter.coordY;

            MoldView selectedMold = findMold(moldId);
            SizeF requestBitmapSize = selectedMold.getRequestBitmapSize();

            // The request action is set on the view before the store and reload, so the view
            // already carries MOLD_EDITED when its bitmap is requested.
            setMoldAction(moldId, MoldView.EditAction.MOLD_EDITED);

            editor.setMoldPhoto(moldId, item);
            editor.loadMoldBitmap(moldId, requestBitmapSize, null);
            editor.markDirtyIncremental();
        }
    }

    /**
     * Stores the new photo, marks the view as PICK_NEW_PHOTO and refits the photo to the mold. The
     * request size is read only after the fit.
     */
    @Override
    public final void onMoldPhotoChanged(String moldId, PhotoItem newPhoto) {
        editor.setItemPhoto(moldId, newPhoto, true, true);

        setMoldAction(moldId, MoldView.EditAction.PICK_NEW_PHOTO);
        MoldView mold = findMold(moldId);
        mold.fitPhotoToMold();
        SizeF requestBitmapSize = mold.getRequestBitmapSize();

        editor.loadMoldBitmap(moldId, requestBitmapSize, null);
        editor.markDirtyIncremental();
    }

    /**
     * photo1 is read from mold2 and photo2 from mold1. When mold2 is empty, mold1 is cleared and
     * mold2 receives mold1's photo, which is a move. Otherwise the two photos trade places. No
     * bitmap is loaded here.
     */
    @Override
    public final void onMoldPhotoSet(String mold1Id, String mold2Id) {
        PhotoItem photo1 = editor.getMoldPhoto(mold2Id);
        PhotoItem photo2 = editor.getMoldPhoto(mold1Id);

        // In the move branch each side is written only if its view exists. The swap branch writes
        // both ids unconditionally, though setMoldAction itself skips a missing view.
        if (photo1 == null) {
            //moving to empty
            if (findMold(mold1Id) != null) {
                editor.setMoldPhoto(mold1Id, null);
                setMoldAction(mold1Id, MoldView.EditAction.SWAPPING_ONE_PHOTO);
            }
            if (findMold(mold2Id) != null) {
                editor.setItemPhoto(mold2Id, photo2, false, true);
                setMoldAction(mold2Id, MoldView.EditAction.SWAPPING_ONE_PHOTO);
            }
        } else {
            editor.setMoldPhoto(mold1Id, photo1);
            setMoldAction(mold1Id, MoldView.EditAction.SWAPPING_TWO_PHOTOS);

            editor.setMoldPhoto(mold2Id, photo2);
            setMoldAction(mold2Id, MoldView.EditAction.SWAPPING_TWO_PHOTOS);
        }
    }

    /**
     * Reloads both molds after a swap, but only when both views exist. Dirty marking happens once
     * for the pair.
     */
    @Override
    public final void onMoldsSwapped(String mold1Id, String mold2Id) {
        MoldView mold1View = findMold(mold1Id);
        MoldView mold2View = findMold(mold2Id);

        if (mold1View != null && mold2View != null) {
            editor.loadMoldBitmap(mold1Id, mold1View.getRequestBitmapSize(), null);
            editor.loadMoldBitmap(mold2Id, mold2View.getRequestBitmapSize(), null);

            editor.markDirtyIncremental();
        }
    }

    /**
     * flipVertical picks the axis and newState is the value stored on it. The view's request size
     * is read before the photo is checked, and a mold without a photo is left unchanged.
     */
    @Override
    public final void onMoldFlipped(String moldId, boolean flipVertical, boolean newState) {
        PhotoItem item = editor.getMoldPhoto(moldId);
        MoldView moldView = currentGridView().getMold(moldId);
        SizeF size = moldView.getRequestBitmapSize();

        if (item != null) {
            if (flipVertical) {
                item.setFlippedVertically(newState);
            } else {
                item.setFlippedHorizontally(newState);
            }

            setMoldAction(moldId, MoldView.EditAction.IMAGE_FLIPPED);
            editor.loadMoldBitmap(moldId, size, null);

            editor.markDirtyIncremental();
        }
    }

    /**
     * Stores the filter state on the mold's photo and reloads its bitmap. The watcher is handed to
     * the load as its completion callback. A mold without a photo is left untouched.
     */
    public final void applyPhotoEffect(String moldId, PhotoFilter editState, ViewCallback watcher) {
        PhotoItem item = editor.getMoldPhoto(moldId);

        MoldView moldView = currentGridView().getMold(moldId);
        SizeF size = moldView.getRequestBitmapSize();

        if (item != null) {
            item.editState = editState;
            editor.setMoldPhoto(moldId, item);

            editor.loadMoldBitmap(moldId, size, watcher);

            editor.markDirtyIncremental();
        }
    }

    /**
     * Writes the new background straight into the grid model before refreshing the grid and
     * marking only the border dirty.
     */
    @Override
    public final void onBorderChanged(Background border) {
        editor.collage.grid.background = border;
        editor.refreshGrid(true, true);
        editor.markDirtyBorder();
    }

    @Override
    public final void onGridChanged() {
        host.getEventBus().post(new BorderRenderedEvent());
    }

    /**
     * Relays every mold out inside the grid and moves its image by the same offset as its top-left
     * margin. layoutIndex 4 limits the pass to molds with a convex vertex, and 3 to molds with a
     * mirrored edge. Any other value touches all molds.
     */
    public final void refreshAllMolds(boolean forceRenewLastMoldLayoutAttributes, int layoutIndex) {
        List<Mold> molds = editor.collage.grid.cells;

        if (molds != null && molds.size() > 0) {
            for (Mold mold : molds) {
                boolean hasConvex = false;

                // Only the first polygon of each source mold is inspected for convex vertices and
                // mirrored segments.
                for (Point vertex : mold.sourceMold.polygons.get(0).pointsById.values()) {
                    if (vertex.convex) {
                        hasConvex = true;
                        break;
                    }
                }

                // layout 4 only relayouts molds that have a convex vertex
                if (!hasConvex && layoutIndex == 4) {
                    continue;
                }

                boolean hasMirror = false;

                for (LineSegment seg : mold.sourceMold.polygons.get(0).segments) {
                    if (seg.mirrored) {
                        hasMirror = true;
                        break;
                    }
                }

                // layout 3 only relayouts molds that have a mirrored edge
                if (!hasMirror && layoutIndex == 3) {
                    continue;
                }

                FuzelCanvasPresenter canvas = editor;
                String moldId = mold.moldId;
                GridView gridView = canvas.fuzelView.getGridView();
                if (gridView != null) {
                    MoldView moldView = gridView.getMold(moldId);
                    if (moldView != null) {
                        ViewParent parent = moldView.getParent();
                        if (parent != null && parent instanceof GridView) {
                            RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) ((GridView) parent).getLayoutParams();
                            RectF gridBounds = new RectF(gridParams.leftMargin, gridParams.topMargin,
                                    gridParams.leftMargin + gridParams.width,
                                    gridParams.topMargin + gridParams.height);
                            // The offset moves the grid rect to the origin. Margins 20,30 with a
                            // 600x400 size give (0,0,600,400), the space that layoutMold fills.
                            gridBounds.offset(-gridParams.leftMargin, -gridParams.topMargin);

                            // remember the old top left to move the image along with the mold
                            RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) moldView.getLayoutParams();
                            Point oldTopLeft = new Point(oldParams.leftMargin, oldParams.topMargin);
                            moldView.sizeMultiplier = moldView.layoutMold(gridBounds, moldView.controller.getMoldData(moldView.moldId));
                            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) moldView.getLayoutParams();
                            // Example: an old top-left of (10,10) and a new one of (25,5) give
                            // translateBy(15,-5) in both branches. When the flag is false, a mold
                            // that already has a bitmap is also refitted.
                            if (forceRenewLastMoldLayoutAttributes) {
                                moldView.translateBy((float) (newParams.leftMargin - oldTopLeft.coordX),
                                        (float) (newParams.topMargin - oldTopLeft.coordY));
                            } else {
                                moldView.translateBy((float) (newParams.leftMargin - oldTopLeft.coordX),
                                        (float) (newParams.topMargin - oldTopLeft.coordY));
                                if (moldView.bitmap != null) {
                                    moldView.fitPhotoToMold();
                                }
                            }
                            moldView.requestRender(MoldRenderer.DrawMode.NORMAL_REFRESH);
                        }
                    }
                }
                // Runs once per mold that passed the filters, even when its view or grid is
                // missing. Skipped molds never reach it.
                canvas.onLayoutApplied();
            }
        }
    }

    /**
     * Sets the fit request action on every mold and reloads its bitmap.
     *
     * @param turnOn it is used to determine if we wanna treat fit = true or fit = false only
     */
    public final void applyBorderFit(boolean turnOn) {
        // Every mold with a view gets the fit action and a reload. The border is marked dirty once
        // at the end, even when the grid has no cells.
        List<Mold> molds = editor.collage.grid.cells;

        if (molds != null && molds.size() > 0) {
            for (Mold m : molds) {
                FuzelCanvasPresenter canvas = editor;
                String moldId = m.moldId;
                GridView gridView = canvas.fuzelView.getGridView();
                if (gridView != null) {
                    MoldView moldView = gridView.getMold(moldId);
                    if (moldView != null) {
                        if (turnOn) {
                            moldView.setRequestAction(MoldView.EditAction.BORDER_CHANGED_FIT_IF_NEEDED);
                        } else {
                            moldView.setRequestAction(MoldView.EditAction.BORDER_CHANGED_NOT_FIT_IF_NEEDED);
                        }
                        canvas.loadMoldBitmap(moldId, moldView.getRequestBitmapSize(), null);
                    }
                }
            }
        }

        editor.markDirtyBorder();
    }

    /**
     * The fit result is ignored here. layoutFitsGrid is called to push the new layout attributes
     * onto the canvas view before the decorations are refreshed and the model is saved.
     */
    public final void onLayoutChanged(ViewCallback watcher) {
        layoutFitsGrid();
        editor.refreshAllDecorations(watcher);
        editor.saveAndNotify();
    }

    /**
     * Number of bitmap loads still expected before the page transition runs. onPageChanged sets it
     * and onBitmapLoaded counts it down.
     */
    private int pendingCount = 0;

    /**
     * Sets the new frame and arms pendingCount before any refresh, so the load callbacks count
     * against the right total. When the grid size no longer matches, all mold bitmaps are reloaded
     * before the frames.
     */
    public void onPageChanged(Frame frameAttr) {
        editor.collage.setFrame(frameAttr);
        // True only when the photo layer is neither the first nor the last layer. Example: with 3
        // layers, index 1 gives 2 loads, while index 0 or 2 gives 1.
        boolean frameAboveSelected = frameAttr.photoLayerIndex != 0 && frameAttr.photoLayerIndex < frameAttr.layers.size() - 1;
        pendingCount = frameAboveSelected ? 2 : 1;
        editor.saveAndNotify();
        if (layoutFitsGrid()) {
            editor.refreshFrames();
        } else {
            editor.refreshAllBitmaps(null);
            editor.refreshFrames();
        }
    }

    /**
     * The transition runs only on the call that brings the count to exactly zero. Later calls push
     * it negative and start nothing until onPageChanged resets it.
     */
    @Override
    public final void onBitmapLoaded() {
        pendingCount--;
        if (pendingCount == 0) {
            // all pending loads are done, run the transition
            TransitionPair tp = host.getCanvasFragment().callbackHolder;
            ViewTransitionManager.getInstance().animateTransition(tp.getFrom(), tp.getTo(), tp.listener, tp.args);
        }
    }

    /**
     * Computes the expected canvas bounds from the placeholder rect, fitted to the collage aspect
     * ratio and scaled by the frame's default scale. A missing frame uses a scale of 1. It then
     * applies these bounds and reports whether the grid was already about that size.
     */
    private boolean layoutFitsGrid() {
        Frame frameAttributes = editor.getCurrentFrame();
        //1. photo size
        RectF phAabb = container.getFuzelPlaceHolderRect();
        AspectRatio maxImageSide = editor.collage.aspectRatio;
        phAabb = LabelGeometry.fitRectToMode(phAabb, maxImageSide);

        SizeF photoSize = new SizeF(phAabb);

        //2. scale
        float scale = frameAttributes != null ? frameAttributes.defaultScale : 1;

        PhotoBounds expectedBounds = LabelGeometry.computeLabelBounds(photoSize, frameAttributes, scale);
        // The grid rect is read before setLayoutAttributes, so the comparison is between the old
        // grid size and the new expected outer rect. A null rect on either side counts as not
        // fitting.
        RectF aabb = fuzelView.getGridRect();

        fuzelView.setLayoutAttributes(expectedBounds);

        RectF expectedAabb = expectedBounds.outerRect;
        return expectedAabb != null && aabb != null &&
                GeometryMath.approxEquals(expectedAabb.width(), aabb.width()) &&
                GeometryMath.approxEquals(expectedAabb.height(), aabb.height());
    }

    /**
     * Does nothing without a canvas view. The grid view is assumed present once fuzelView is. Mold
     * views are rebuilt from the grid controller's cells, keyed by moldId in moldViews, and added
     * in cell order.
     */
    public void bindDocument(CollageTemplate model) {
        if (fuzelView == null) return;

        editor.collage = model;

        // bind view and presenter
        fuzelView.setListener(this);

        fuzelView.getGridView().setListener(this);

        if (fuzelView.getFrameAbove() != null)
            fuzelView.getFrameAbove().setListener(this);
        if (fuzelView.getFrameBelow() != null)
            fuzelView.getFrameBelow().setListener(this);
        if (fuzelView.getDecorLayerView() != null)
            fuzelView.getDecorLayerView().setListener(this);
        GridView gridView = fuzelView.getGridView();
        // Old mold views are removed first, so binding again does not stack duplicates.
        gridView.removeAllViews();

        CollageLayout data = null;

        // get grid model
        if (gridView.controller != null) {
            data = gridView.controller.getGrid();
        }

        // model is available
        if (data != null && data.cells != null && data.cells.size() > 0) {
            for (Mold cell : data.cells) {
                String moldId = cell.moldId;
                MoldView moldView = new MoldView(gridView.context, moldId, gridView);
                gridView.moldViews.put(moldId, moldView);
                gridView.addView(moldView);
                Rect bounds = new Rect();
                moldView.getHitRect(bounds);
            }
        }

        if (fuzelView.getDecorLayerView() != null)
            fuzelView.getDecorLayerView().reloadItems();

        // Layout is applied only after the mold and decor views exist. The ready flag is posted
        // once the decorations have been refreshed.
        layoutFitsGrid();

        editor.refreshAllDecorations(new ViewCallback() {
            @Override
            public final void onComplete(View widget) {
                showEditorHint();
            }
        });
    }


    /**
     * Posts ReadyFlag(true) on the host's event bus.
     */
    public final void showEditorHint() {
        host.getEventBus().post(new ReadyFlag(true));
    }

    /**
     * add sticker to overlay layer
     *
     * @param sticker
     */
    public void addSticker(Sticker sticker) {
        // The view is added to the layer before the model changes. With no collage model the view
        // still appears and the bitmap still loads, but no sticker is stored.
        DecorLayerView layer = fuzelView.getDecorLayerView();
        StickerView item = new StickerView(context, sticker, layer);
        item.setListener(this);
        layer.addItemView(item);
        if (editor.collage != null) {
            editor.collage.addSticker(sticker);
        }
        editor.markDirtyFull();

        editor.loadStickerBitmap(sticker.getId(), item.getRequestBitmapSize(), true, null);
    }

    /**
     * A StyleIdItem becomes a plain label whose request size is its current view width and height.
     * Every other TextItem is cast to LabelTextItem and uses the styled view's own request size.
     */
    public LabelView addLabel(TextItem item) {
        DecorLayerView layer = fuzelView.getDecorLayerView();

        LabelView labelView;

        if (item instanceof StyleIdItem) {
            //plain label
            StyleIdItem text = (StyleIdItem) item;
            PlainLabelView labelItem = new PlainLabelView(context, text, layer);
            labelView = labelItem;
            labelItem.setListener(this);
            layer.addItemView(labelView);
            editor.addDecor(text);
            editor.markDirtyFull();

            editor.loadLabelBitmap(labelItem.getItemId(), new SizeF(labelItem.getWidth(), labelItem.getHeight()), true, null);
        } else {
            //styled label
            LabelTextItem text = (LabelTextItem) item;
            StyledLabelView label = new StyledLabelView(context, text, layer);
            labelView = label;
            label.setListener(this);
            layer.addItemView(labelView);
            editor.addDecor(text);
            editor.markDirtyFull();

            editor.loadLabelBitmap(label.getItemId(), label.getRequestBitmapSize(), true, null);
        }

        return labelView;
    }

    /**
     * Fades the sticker's view in when open is true. At the end of the fade the view is made
     * visible and the canvas fragment selects the layer by the sticker's assetId. A false value
     * does nothing.
     */
    @Override
    public void onStickerSelected(final Sticker sticker, boolean open) {

        if (open) {
            final StickerView decorItemView = (StickerView) fuzelView.getDecorLayerView().findItemById(sticker.getId());
            HardwareLayerListener adapter = new HardwareLayerListener(decorItemView) {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    decorItemView.setVisibility(View.VISIBLE);
                    host.getCanvasFragment().selectLayerById(sticker.assetId);
                    super.onAnimationEnd(animation);
                }
            };

            Animator animator = ViewAnimations.fadeAnimator(decorItemView, true, adapter, false);
            animator.start();
        }

    }

    /**
     * Like onStickerSelected, but the label's view is looked up by item id and the selected layer
     * comes from item.getLayer().
     */
    @Override
    public final void onLabelSelected(final TextItem item, boolean open) {
        if (open) {
            DecorLayerView decorLayerView = fuzelView.getDecorLayerView();
            final LabelView decorItemView = (LabelView) decorLayerView.findItemById(item.getId());

            HardwareLayerListener adapter = new HardwareLayerListener(decorItemView) {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    decorItemView.setVisibility(View.VISIBLE);
                    host.getCanvasFragment().selectLayerById(item.getLayer());
                    super.onAnimationEnd(animation);
                }
            };

            Animator animator = ViewAnimations.fadeAnimator(decorItemView, true, adapter, false);
            animator.start();
        }
    }

    /**
     * Removes every sticker with this id from the stickers list, and every Sticker entry with this
     * id from the ordered objects list. Entries of other types with the same id stay. The editor
     * is marked dirty even when there is no model.
     */
    @Override
    public void onItemTapped(String itemId) {
        if (editor != null) {
            if (editor.collage != null) {
                CollageTemplate model = editor.collage;
                // drop the sticker from the sticker list and from the ordered item list
                if (model.stickers != null) {
                    Iterator<Sticker> stickerIterator = model.stickers.iterator();
                    while (stickerIterator.hasNext()) {
                        if (stickerIterator.next().getId().equals(itemId)) {
                            stickerIterator.remove();
                        }
                    }
                }
                Iterator<Positionable> itemIterator = model.objects.iterator();
                while (itemIterator.hasNext()) {
                    Positionable item = itemIterator.next();
                    if (item instanceof Sticker && item.getId().equals(itemId)) {
                        itemIterator.remove();
                    }
                }
            }
            editor.markDirtyFull();
        }
    }


    /**
     * Removes the object by id through the model, then marks the editor dirty even when there is
     * no model.
     */
    @Override
    public void onItemReleased(String itemId) {
        if (editor != null) {
            if (editor.collage != null) {
                editor.collage.removeObject(itemId);
            }
            editor.markDirtyFull();
        }
    }

    /**
     * Applies a transform to the first sticker with this id. A single uniform factor, the smaller
     * of scaleX and scaleY, resizes it. Example: scaleX 1.2 and scaleY 0.9 turn 200x100 into
     * 180x90.
     */
    @Override
    public void onItemTransformed(String itemId, float cx, float cy, float scaleX, float scaleY, float newRotate) {
        Sticker sticker = null;
        if (editor.collage != null && editor.collage.stickers != null) {
            for (Sticker candidate : editor.collage.stickers) {
                if (candidate.getId().equals(itemId)) {
                    sticker = candidate;
                    break;
                }
            }
        }
        if (sticker != null) {
            float largerScale = Math.min(scaleX, scaleY);

            //resize icon
            sticker.width *= (double) largerScale;
            sticker.height *= (double) largerScale;
            sticker.centerX = cx;
            sticker.centerY = cy;
            // Java's % keeps the sign, so 370 becomes 10 while -30 stays -30.
            sticker.rotation = newRotate % 360f;

            //update sticker request size
            StickerView view = (StickerView) fuzelView.getDecorLayerView().findItemById(itemId);
            RelativeLayout.LayoutParams reqParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            // The request size is recomputed from the view's current layout size before the bitmap
            // reload, which uses it.
            view.computeRequestSize((double) reqParams.width, (double) reqParams.height);

            editor.markDirtyFull();
            editor.loadStickerBitmap(itemId, view.getRequestBitmapSize(), false, null);
        }
    }

    /**
     * Moves, rotates and scales the font of the first text item in freeObjects with this id, again
     * using the smaller scale factor. The editor is marked dirty even when no item matches.
     */
    @Override
    public void onItemDragged(String itemId, float cx, float cy, float scaleX, float scaleY, float newRotate) {
        TextItem item = null;
        if (editor.collage != null && editor.collage.freeObjects != null) {
            for (TextItem candidate : editor.collage.freeObjects) {
                if (candidate.getId().equals(itemId)) {
                    item = candidate;
                    break;
                }
            }
        }
        if (item != null) {
            item.setCenterX(cx);
            item.setCenterY(cy);
            item.setRotation(newRotate);
            item.scaleFontSize((double) Math.min(scaleX, scaleY));
        }

        editor.markDirtyFull();

        // Only a styled label shown by a StyledLabelView gets a new bitmap here. Plain labels just
        // keep their updated model values.
        if (item instanceof LabelTextItem) {
            DecorItemView view = fuzelView.getDecorLayerView().findItemById(itemId);
            if (view != null && view instanceof StyledLabelView) {
                StyledLabelView labelView = (StyledLabelView) view;

                RelativeLayout.LayoutParams reqParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
                labelView.computeRequestSize((double) reqParams.width, (double) reqParams.height);

                editor.loadLabelBitmap(itemId, labelView.getRequestBitmapSize(), false, null);
            }
        }
    }

    /**
     * Selecting a decor view moves its model entry to the end of objects. When that order changes,
     * the entry is also moved in its typed list, stickers or freeObjects, so both lists keep the
     * same relative order.
     */
    @Override
    public void onItemSelectionChanged(boolean selected, int viewIndex, boolean canDelete) {
        if (!selected) {
            //deselect
            container.deselectDecor();

        } else {
            container.selectDecorViewAt(viewIndex, canDelete);
            DecorItemView view = (DecorItemView) fuzelView.getDecorLayerView().getChildAt(viewIndex);
            if (view != null) {
                String itemId = view.getItemId();
                CollageTemplate model = editor.collage;
                int index = CollageTemplate.indexOfObject(model.objects, itemId);
                boolean changedOdr;
                // An id not found in objects leaves every list as it is and marks nothing dirty.
                if (index < 0) {
                    changedOdr = false;
                } else {
                    Positionable item = model.objects.get(index);
                    changedOdr = ListUtils.moveToEnd(model.objects, index);
                    // keep the typed lists in the same order as the item list
                    if (changedOdr) {
                        if (item instanceof Sticker) {
                            int stickerIndex = CollageTemplate.indexOfObject(model.stickers, itemId);
                            ListUtils.moveToEnd(model.stickers, stickerIndex);
                        } else if (item instanceof TextItem) {
                            int labelIndex = CollageTemplate.indexOfObject(model.freeObjects, itemId);
                            ListUtils.moveToEnd(model.freeObjects, labelIndex);
                        }
                    }
                }
                // The editor is marked dirty only when moveToEnd reports a change, for example not
                // when the item was already last.
                if (changedOdr) {
                    editor.markDirtyFull();
                }
            }
        }
    }

    /**
     * Does nothing when no mold view has this id.
     */
    private void setMoldAction(String moldId, MoldView.EditAction action) {
        MoldView moldView = findMold(moldId);
        if (moldView != null) moldView.setRequestAction(action);
    }

    /**
     * Returns null when the canvas view, the grid or the mold is missing.
     */
    private MoldView findMold(final String moldId) {
        return fuzelView != null && fuzelView.getGridView() != null
                ? fuzelView.getGridView().getMold(moldId)
                : null;
    }

    /**
     * Grid rect expressed in the container's coordinate space.
     */
    protected final RectF getGridRectInContainer() {
        return fuzelView.getGridRectFuzelContainerCoordinate();
    }

}
