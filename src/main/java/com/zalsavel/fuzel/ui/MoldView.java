/*
 * Draws one mold of a collage: a clipped region whose outline paths come from the grid layout,
 * holding a photo bitmap placed by a rotate, scale and translate matrix. layoutMold sizes and
 * positions the view and its offscreen buffer, fitPhotoToMold and applyDragDelta choose the
 * photo's target size and placement, and onBitmapEntryLoaded installs a loaded bitmap and reports
 * the resulting crop to the controller. onDraw pushes the current state into a MoldRenderer and
 * picks one drawing path: effect pulse, pinch and drag transition, long-press rotate or fade, or
 * plain. It keeps requesting frames while one of these animations runs. Flags such as
 * transitioning, releasing, fading and rotating, and the mode field, are set by callers and read
 * by onDraw; after releaseEntry the view is marked dead and render requests do nothing.
 */
package com.zalsavel.fuzel.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.PhotoFilter;
import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.BitmapUtils;
import unnamed.CacheKey;
import unnamed.CollageLayout;
import unnamed.DebugFlags;
import unnamed.RenderListener;
import unnamed.EditMode;
import unnamed.EndCallback;
import unnamed.PlatformFeatures;
import unnamed.GeometryUtils;
import unnamed.PhotoFitUtils;
import unnamed.Mold;
import unnamed.MoldRenderer;
import unnamed.Config;
import unnamed.PhotoHolder;
import unnamed.SizeF;
import unnamed.TargetInfo;
import unnamed.ThumbnailSizer;
import unnamed.TransformState;
import unnamed.ViewCallback;
import unnamed.ViewUtils;

/**
 * The load callbacks onBitmapEntryLoaded and onLoadFailed, and the task and entry accessors marked
 * as overrides, come from the BitmapContext and TargetInfo interfaces.
 */
public class MoldView extends View implements BitmapContext, TargetInfo {
  /**
   * Only EFFECT_APPLIED is read in this class, where onBitmapEntryLoaded uses it to start the
   * effect pulse; the other values are just stored by setRequestAction.
   */
  public enum EditAction {
    NONE,
    MOLD_SIZE_CHANGED,
    PICK_NEW_PHOTO,
    SWAPPING_ONE_PHOTO,
    EFFECT_RESTORE,
    IMAGE_FLIPPED,
    MOLD_EDITED,
    SWAPPING_TWO_PHOTOS,
    BORDER_CHANGED_FIT_IF_NEEDED,
    BORDER_CHANGED_NOT_FIT_IF_NEEDED,
    EFFECT_APPLIED,
  }

  private static final boolean DEBUG = DebugFlags.enabled;

  protected boolean interactable = true;
  /**
   * Shared by every MoldView. startEffectTransition sets it, and the first end callback that finds
   * it set clears it; an end callback that finds it already clear recycles the enclosing
   * container's view instead.
   */
  private static boolean sTransitioning = false;

  protected BitmapEntry entry;
  public Bitmap bitmap;
  /**
   * Held weakly so this view does not keep the loading task alive; cleared when a load finishes or
   * fails, or when detachTask is given the attached holder.
   */
  private WeakReference<PhotoHolder> imageTaskRef;
  private ViewCallback bitmapLoadCallback;
  public String moldId;

  public boolean dirty;

  public EditMode mode = EditMode.NORMAL;

  public Point pivot;
  public float pivotX;
  public float pivotY;
  public Matrix savedMatrix;

  /**
   * Black at alpha 102 of 255, about 40% opacity.
   */
  public int overlayColor = Color.argb(102, 0, 0, 0);

  public float baseScale = 1.0f;
  /**
   * pinchScale / baseScale is the pinch ratio that the transition branch of onDraw eases; the drag
   * offsets are multiplied by animationProgress there.
   */
  public float pinchScale = 0.0f;
  public float dragOffsetX = 0.0f;
  public float dragOffsetY = 0.0f;
  /**
   * Written by MoldTransitionUpdateListener on each animator frame and read only by the transition
   * branch of onDraw, where it runs from 0 to 1.
   */
  float animationProgress = 0.0f;
  public boolean highlighted = false;
  /**
   * Desired display size of the photo; onBitmapEntryLoaded derives the bitmap scale from it and
   * getRequestBitmapSize uses it to size the decode request.
   */
  double targetWidth;
  double targetHeight;
  /**
   * Multiplies the photo's own width and height when fitPhotoToMold sets the target size.
   */
  public double sizeMultiplier = 1.0;

  public MoldRenderer renderer;
  /**
   * Offscreen ARGB_8888 surface sized in layoutMold, passed to drawLayers and recycled in
   * releaseEntry.
   */
  private Bitmap bufferBitmap;
  /**
   * Set by saveSnapshot and handed to the renderer as its alpha bitmap by startEffectTransition;
   * cleared when the fade finishes.
   */
  private Bitmap snapshot;
  public TransformState touchData;
  /**
   * After layoutMold these are in view-local coordinates, shifted so the bounding box starts at
   * the origin.
   */
  List<Path> moldPaths;
  RectF boundRect;
  private Rect bounds;

  private boolean effectAnimating = false;
  public boolean transitioning = false;
  public boolean releasing = false;
  public boolean fading = false;
  public boolean rotating = false;
  public boolean zoomEasing = false;
  public long animStartTime;
  public boolean endNotified;
  public EndCallback endCallback;
  /**
   * Reset to 0 whenever a load completes or fails; otherwise only changed through setState.
   */
  int state;

  private int contextId;
  private EditAction requestAction = EditAction.NONE;

  public boolean hwAccelerated = true;

  public GridView.GridController controller;
  private GridView.GridListener listener;
  private GridView gridView;

  public DecelerateInterpolator interpolator = new DecelerateInterpolator();

  /**
   * True from construction until releaseEntry; render requests and load callbacks check it.
   */
  boolean alive;

  /**
   * The parent GridView must be non-null because its controller is read immediately; the
   * controller and listener are captured once here.
   */
  public MoldView(Context context, String moldId, GridView parent) {
    super(context);
    this.moldId = moldId;
    this.gridView = parent;
    this.controller = parent.getController();
    // Each view gets a distinct id from the shared atomic counter, returned by getContextId.
    contextId = RenderListener.idCounter.getAndIncrement();
    if (PlatformFeatures.reflectionEnabled) {
      ViewUtils.initReflection();
    }
    touchData = new TransformState();
    bitmap = null;
    moldPaths = new ArrayList<Path>();
    // Must run before anything reads currentMatrix, which has no initializer of its own.
    resetMatrix();
    boundRect = new RectF();
    renderer = new MoldRenderer();
    listener = getListener();
    state = 0;

    // hwAccelerated starts true, so a new view always gets a hardware layer; setHwAcceleration can
    // change this later.
    if (hwAccelerated) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      setLayerType(View.LAYER_TYPE_NONE, null);
    }
    alive = true;
  }

  /**
   * Returns the photo placement to identity: no rotation, unit scale and zero translation.
   */
  private void resetMatrix() {
    currentMatrix = new Matrix();
    currentRotation = 0.0;
    currentScale = 1.0;
    translateX = 0.0;
    translateY = 0.0;
  }

  /**
   * Lays the mold out inside rect and returns the laid-out bounding width divided by the mold's
   * scaled width, the factor from mold units to view pixels.
   */
  public final double layoutMold(RectF rect, Mold mold) {
    CollageLayout grid = controller.getGrid();
    RectF oldRect =
        mold.sourceMold.polygons.get(0).boundingBox();
    // Converts grid units to pixels, e.g. a rect 500 wide on a grid 1000 wide gives 0.5, so a 400
    // by 300 source polygon wants a 200 by 150 buffer.
    float mult = rect.width() / grid.width;
    RectF intendedRect = new RectF(0.0f, 0.0f, oldRect.width() * mult, oldRect.height() * mult);
    moldPaths = MoldRenderer.toPathsScaled(grid, mold.getScaledMold(), rect);
    boundRect = MoldRenderer.getBounds(moldPaths);
    RectF actualRect = boundRect; // still in old coordinate systems
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        (int) boundRect.width(), (int) boundRect.height());

    // rounded value (no underlying changes to boundRect)
    params.width = (int) Math.ceil(actualRect.width());
    params.height = (int) Math.ceil(actualRect.height());
    // Holds the rounded-up view size, e.g. a 120.3 by 80.0 box becomes a 121 by 80 rect, and
    // serves as the renderer's source rect.
    bounds = new Rect(0, 0, params.width, params.height);
    // The buffer is sized from the source polygon scaled by mult, not from the laid-out bounds.
    int bufferWidth = Math.round(intendedRect.width());
    int bufferHeight = Math.round(intendedRect.height());

    // In the reuse path the kept bitmap can be larger than the requested size in either dimension.
    if (PlatformFeatures.reuseBuffers) {
      // only reallocates if new sizes do not fit
      if (bufferBitmap == null || bufferBitmap.getWidth() < bufferWidth
          || bufferBitmap.getHeight() < bufferHeight) {
        bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
      }
      if (DEBUG) {
        Crashlytics.log(Log.INFO, "MoldView", "Create new buffer bitmap");
      }
    } else {
      // reconfigure only if has sufficient allocation
      if (bufferBitmap == null || !BitmapUtils.hasSufficientAllocation(
          bufferBitmap, bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)) {
        bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
        if (DEBUG) {
          Crashlytics.log(Log.INFO, "MoldView", "Create new buffer bitmap");
        }
      } else {
        // Reuses the existing allocation with the new dimensions instead of creating a bitmap on
        // every layout.
        bufferBitmap.reconfigure(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
      }
    }
    // The margins must be read here, before boundRect, which actualRect points to, is shifted to
    // the origin two lines below.
    params.setMargins((int) actualRect.left, (int) actualRect.top, 0, 0);
    setLayoutParams(params);
    // The view itself is placed by the margins, so paths and bounds are moved to view-local
    // coordinates.
    MoldRenderer.offsetPaths(moldPaths, -boundRect.left, -boundRect.top);
    boundRect.offset(-boundRect.left, -boundRect.top);
    // E.g. a bounding width of 250 for a mold whose scaled width is 500 returns 0.5.
    return boundRect.width() / mold.getScaledWidth();
  }

  // Draws the mold into the offscreen buffer bitmap.
  final void renderToBuffer() {
    // TEMP_EMPTY draws the mold outline without its photo by giving the renderer a null bitmap.
    renderer.bitmap = mode.equals(EditMode.TEMP_EMPTY) ? null : bitmap;
    renderer.baseMatrix = currentMatrix;
    renderer.paths = moldPaths;
    renderer.bounds = boundRect;
    renderer.srcRect = bounds;
    // The buffer persists across layouts and frames, so it is cleared before each render.
    bufferBitmap.eraseColor(Color.TRANSPARENT);
    Canvas bufferCanvas = new Canvas(bufferBitmap);
    MoldRenderer.drawPaths(renderer, bufferCanvas);
  }

  /**
   * Sets rotation and translation from the mold and photo, and a target size from the photo's own
   * dimensions times sizeMultiplier, falling back to the mold bounds when the photo reports a
   * non-positive size. With no photo nothing changes. Only the stored fields change; currentMatrix
   * is rebuilt later, for example when onBitmapEntryLoaded applies the transform.
   */
  public final void fitPhotoToMold() {
    if (boundRect == null) {
      return;
    }
    Mold mold = controller.getMoldData(moldId);
    PhotoItem photo = controller.getMoldPhoto(moldId);
    if (photo != null) {
      MoldRenderer.Point3 result =
          PhotoFitUtils.computeFitResult(mold, photo, boundRect.width(), boundRect.height());
      // The three fit components map as x to rotation, y to horizontal and z to vertical
      // translation.
      currentRotation = result.x;
      translateX = result.y;
      translateY = result.z;
      if (photo.getWidth() > 0 && photo.getHeight() > 0) {
        setTargetSize(
            photo.getWidth() * sizeMultiplier,
            photo.getHeight() * sizeMultiplier);
      } else {
        setTargetSize(
            this.boundRect.width(),
            this.boundRect.height());
      }
    }
  }

  public final void setTargetSize(double w, double h) {
    targetWidth = w;
    targetHeight = h;
  }

  /**
   * Asks ThumbnailSizer for a decode size from the target size, the mold bounds and the dimensions
   * of the parent GridView, which must exist.
   */
  public SizeF getRequestBitmapSize() {
    return ThumbnailSizer.fitWithinBudget(
        targetWidth, targetHeight, boundRect, getGridView().getWidth(), getGridView().getHeight());
  }

  public final void notifyPhotoChanged(PhotoItem photo) {
    if (listener != null) {
      listener.onMoldPhotoChanged(moldId, photo);
    }
  }

  private GridView.GridListener getListener() {
    return gridView != null ? gridView.getListener() : null;
  }

  /**
   * Reports the flip that would result on the chosen axis, passing the negation of the photo's
   * current flag; e.g. a photo not yet flipped vertically yields onMoldFlipped(id, true, true).
   * The photo itself is not changed here.
   */
  public final void notifyStateChanged(boolean vertical) {
    PhotoItem photo = controller.getMoldPhoto(moldId);
    if (photo != null) {
      boolean oldState = vertical ? photo.isFlippedVertically() : photo.isFlippedHorizontally();
      if (listener != null) {
        listener.onMoldFlipped(moldId, vertical, !oldState);
      }
    }
  }

  /**
   * A missing controller counts the same as a mold without a photo.
   */
  public final boolean isPhotoEmpty() {
    return controller == null || controller.getMoldPhoto(moldId) == null;
  }

  /**
   * postInvalidate allows calls from any thread; once releaseEntry has run, nothing is scheduled.
   */
  public final void requestRender(MoldRenderer.DrawMode mode) {
    if (alive) {
      if (renderer != null) {
        renderer.drawMode = mode;
      }
      postInvalidate();
    }
  }

  /**
   * currentMatrix is always composed as rotate, then scale, then translate (see applyTransform and
   * updateMatrix); the four doubles are the parameters it was last built from.
   */
  public Matrix currentMatrix;
  public double currentRotation;
  public double currentScale;
  private double translateX;
  private double translateY;

  @Override
  public void onDraw(Canvas canvas) {
    // Each frame copies the current state into the renderer, which onBitmapEntryLoaded and the
    // border and shadow setters also modify.
    renderer.bitmap = mode.equals(EditMode.TEMP_EMPTY) ? null : bitmap;
    renderer.baseMatrix = currentMatrix;
    renderer.paths = moldPaths;
    renderer.bounds = boundRect;
    renderer.srcRect = bounds;
    PhotoItem photo = controller.getMoldPhoto(moldId);
    // With no photo, the flip flags keep whatever values the renderer already holds.
    if (photo != null) {
      renderer.flipVertical = photo.isFlippedVertically();
      renderer.flipHorizontal = photo.isFlippedHorizontally();
    }
    renderer.highlight = highlighted;
    // The effect pulse shrinks the photo to 80% at the halfway point and back to 100% at the end;
    // at progress 0.25 the scale is 1 - 0.5 * 0.2 = 0.9, and at 0.75 it is 0.8 + 0.5 * 0.2 = 0.9.
    if (effectAnimating) {
      float elapsed = System.currentTimeMillis() - animStartTime;
      float galleryRatio = getCurrentFuzelScale();
      // The focus is the view centre divided by the grid's current scale, e.g. a width of 300 at
      // scale 1.5 gives 100.
      float focusX = getWidth() / galleryRatio / 2.0f;
      float focusY = getHeight() / galleryRatio / 2.0f;
      float progress = elapsed / Config.effectsAnimDuration;
      float scale;
      Matrix transform = new Matrix(currentMatrix);
      if (progress < 0.5f) {
        scale = 1.0f - (progress / 0.5f) * 0.2f;
      } else if (progress < 1.0f && progress >= 0.5f) {
        scale = 0.8f + ((progress - 0.5f) / 0.5f) * 0.2f;
      } else {
        scale = 1.0f;
        // When progress reaches 1 the pulse ends, and useFlipMatrix is set false for this final
        // frame.
        effectAnimating = false;
      }
      transform.postScale(scale, scale, focusX, focusY);
      renderer.useFlipMatrix = effectAnimating;
      renderer.flipMatrix = transform;
      controller.getMoldData(moldId);
      MoldRenderer.drawLayers(renderer, canvas, null);

    } else if (transitioning) {
      // Translation grows from 0 to the full drag offset as animationProgress goes from 0 to 1.
      Matrix transform = new Matrix(currentMatrix);
      float scale = pinchScale / baseScale;
      float partialScale = 1.0f;
      if (zoomEasing) {
        // With a pinch ratio of 2, progress 0 gives captured 2 and partial scale 1, progress 0.5
        // gives 1.5 and about 1.33, and progress 1 gives 1 and 2, so the zoom eases toward the
        // full ratio.
        float captured = scale - (scale - 1.0f) * animationProgress;
        partialScale = scale / captured;
      }
      float translationX = animationProgress * dragOffsetX;
      float translationY = animationProgress * dragOffsetY;
      // When not releasing, the drag is added to the touch origin copy, the pinch ratio multiplies
      // the touch scale and commitTransform rebuilds currentMatrix; transitioning is cleared, so
      // useFlipMatrix is false for this frame and the loop stops.
      if (!releasing) {
        transitioning = false;
        float aggregatedTransX = dragOffsetX;
        float aggregatedTransY = dragOffsetY;
        if (touchData.originCopy != null) {
          touchData.originCopy.coordX += aggregatedTransX;
          touchData.originCopy.coordY += aggregatedTransY;
        }
        touchData.currentScale *= scale;
        zoomEasing = false;
        commitTransform();
        dirty = false;
      }
      // pivot must be set before transitioning is raised, because it is read here.
      transform.postScale(partialScale, partialScale, (float) pivot.coordX, (float) pivot.coordY);
      transform.postTranslate(translationX, translationY);
      renderer.useFlipMatrix = transitioning;
      renderer.flipMatrix = transform;
      controller.getMoldData(moldId);
      MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);

    } else if (mode.equals(EditMode.LONG_PRESSED)) {
      renderer.useMask = true;
      // The factor falls from 1 to 0 over longPressAnimDuration while the photo shrinks and turns
      // about the pivot. For itemRotation 270 the added angle is +45 at half time and +90 at the
      // end; for 90 it is -45, then -90.
      if (rotating) {
        float elapsed = System.currentTimeMillis() - animStartTime;
        if (elapsed < Config.longPressAnimDuration) {
          float factor = 1.0f - elapsed / Config.longPressAnimDuration;
          float angle = 0.0f;
          PhotoItem item = controller.getMoldPhoto(moldId);
          if (item != null) {
            double itemRotation = item.getX();
            if (itemRotation >= 180.0) {
              angle = (float) ((1.0f - factor) * (360.0 - itemRotation));
            } else {
              angle = (float) ((factor - 1.0f) * itemRotation);
            }
          }
          Matrix mt = new Matrix(currentMatrix);
          mt.postRotate(angle, pivotX, pivotY);
          mt.postScale(factor, factor, pivotX, pivotY);
          renderer.maskMatrix = mt;
          renderer.skipMask = false;
          controller.getMoldData(moldId);
          MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);

        } else {
          // endNotified makes the end callback run once per animation; startEffectTransition
          // resets it.
          if (!endNotified) {
            endNotified = true;
            if (endCallback != null) endCallback.onEnd();
          }
          renderer.skipMask = true;
          controller.getMoldData(moldId);
          MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);
        }

      } else {
        // savedMatrix is set by saveSnapshot; without it the long press ends at once in the branch
        // below.
        if (savedMatrix != null) {
          float elapsed = System.currentTimeMillis() - animStartTime;
          float fuzelScale = getCurrentFuzelScale();
          float focusX = getWidth() / fuzelScale / 2.0f;
          float focusY = getHeight() / fuzelScale / 2.0f;
          if (elapsed < Config.longPressAnimDuration) {
            // The saved image shrinks by factor while the current one grows by 1 - factor about
            // the same focus, and alpha falls from 255 to 0; at 40% of the duration factor is 0.6,
            // alpha is 153 and the new image is at scale 0.4.
            float factor = 1.0f - elapsed / Config.longPressAnimDuration;
            int alpha = (int) (255 * factor);
            if (fading) {
              Matrix matrix = new Matrix(savedMatrix);
              matrix.postScale(factor, factor, focusX, focusY);
              renderer.alphaMatrix = matrix;
              if (currentMatrix != null) {
                float scale = 1.0f - factor;
                Matrix m = new Matrix(currentMatrix);
                m.postScale(scale, scale, focusX, focusY);
                renderer.invertMatrix = m;
              } else {
                renderer.invertMatrix = null;
              }
            }
            renderer.useMask = false;
            renderer.setAlphaFlags(true, fading);
            renderer.alpha = alpha;
            controller.getMoldData(moldId);
            MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);

          } else {
            // After the fade, the snapshot references are dropped, alpha drawing stops, the end
            // callback runs once and mode returns to NORMAL, so the check at the end of onDraw no
            // longer keeps frames coming for the long press.
            savedMatrix = null;
            snapshot = null;
            renderer.setAlphaFlags(false, false);
            renderer.useMask = false;
            controller.getMoldData(moldId);
            MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);
            if (!endNotified) {
              endNotified = true;
              if (endCallback != null) endCallback.onEnd();
            }
            mode = EditMode.NORMAL;
          }
        } else {
          // Snapshot not saved. Do not animate.
          renderer.useMask = true;
          renderer.skipMask = true;
          controller.getMoldData(moldId);
          MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);
          if (!endNotified) {
            endNotified = true;
            if (endCallback != null) endCallback.onEnd();
          }
        }
      }

    } else {
      renderer.useMask = false;
      renderer.skipMask = false;
      // On a hardware canvas the buffer-backed layer path is used.
      if (canvas.isHardwareAccelerated()) {
        controller.getMoldData(moldId);
        MoldRenderer.drawLayers(renderer, canvas, bufferBitmap);

      } else {
        // software rendering is done without renderToBuffer
        Bitmap stencilBitmap = Bitmap.createBitmap(
            bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        // The software path allocates a new stencil the size of bounds on every frame, draws the
        // mold paths into it with the renderer's clear paint, then composites.
        stencilBitmap.eraseColor(Color.TRANSPARENT);
        Canvas stencilCanvas = new Canvas(stencilBitmap);
        MoldRenderer.drawPathsXor(stencilCanvas, moldPaths, renderer.clearPaint);
        MoldRenderer.drawCombined(renderer, canvas, stencilBitmap);
      }
    }

    // Any running animation keeps the frame loop going with another ANIM request.
    if (mode.equals(EditMode.LONG_PRESSED) || effectAnimating || transitioning) {
      requestRender(MoldRenderer.DrawMode.ANIM);
    }
  }

  /**
   * Returns the direct parent only when it is a GridView, otherwise null.
   */
  private GridView getGridView() {
    ViewParent grandparent = getParent();
    GridView result = (grandparent != null && grandparent instanceof GridView)
        ? ((GridView) grandparent) : null;
    return result;
  }

  /**
   * Falls back to 1 when the view is not inside a GridView.
   */
  private float getCurrentFuzelScale() {
    GridView gridView = getGridView();
    return gridView != null ? gridView.getFuzelScale() : 1.0f;
  }

  /**
   * Null when the mold has no photo or the photo has no edit state.
   */
  public String getCurrentFilterName() {
    String name = null;
    PhotoItem photo = controller.getMoldPhoto(moldId);
    if (photo != null) {
      PhotoFilter settings = photo.getEditState();
      if (settings != null) name = settings.filterName;
    }
    return name;
  }

  /**
   * Maps the bitmap's centre through currentMatrix into view coordinates; with no matrix or bitmap
   * it returns a Point from the no-argument constructor.
   */
  public Point getImageCenter() {
    Point result;
    if (currentMatrix == null || bitmap == null) {
      result = new Point();
    } else {
      float[] points = new float[]{bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f};
      currentMatrix.mapPoints(points);
      result = new Point(points[0], points[1]);
    }
    return result;
  }

  Point getBoundCenter() {
    return boundRect == null ? new Point(0.0, 0.0) : new Point(boundRect.centerX(), boundRect.centerY());
  }

  public double getCurrentRotation() {
    return currentRotation;
  }

  public double getCurrentScale() {
    return currentScale;
  }

  void setCurrentRotation(double rot) {
    currentRotation = rot;
  }

  public void setCurrentScale(double scale) {
    currentScale = scale;
  }

  public void setCurrentTranslation(double translateX, double translateY) {
    this.translateX = translateX;
    this.translateY = translateY;
  }

  public TransformState getTouchData() {
    return touchData;
  }

  /**
   * Rebuilds currentMatrix from absolute values that replace currentRotation and currentScale.
   * When relativeTo is given, the image centre is read after rotation and scale but before
   * translation is appended, so the difference is exactly the shift that puts the centre on
   * relativeTo: a centre at (50, 40) and a target (120, 90) give a translation of (70, 50).
   * Without relativeTo the previous translation is kept.
   */
  private void applyTransform(float deltaRotation,
                              float deltaScale, Point relativeTo) {
    currentMatrix.reset();
    currentRotation = deltaRotation;
    currentMatrix.postRotate(deltaRotation);
    currentScale = deltaScale;
    currentMatrix.postScale(deltaScale, deltaScale);
    if (relativeTo != null) {
      Point imCenter = getImageCenter();
      translateX = (float) (relativeTo.coordX - imCenter.coordX);
      translateY = (float) (relativeTo.coordY - imCenter.coordY);
    }
    currentMatrix.postTranslate((float) translateX, (float) translateY);
  }

  /**
   * Folds the gesture held in touchData into the transform: rotations add modulo 360 and scales
   * multiply, e.g. 350 plus 20 degrees gives 10, and 1.5 times 2 gives 3. The photo is re-centred
   * on originCopy, the target size follows the scaled bitmap and the listener gets the crop.
   * bitmap must be non-null when both origins are set. Without both origins touchData is reset and
   * false returned.
   */
  public final boolean commitTransform() {
    float scale = touchData.currentScale;
    float angle = touchData.currentRotation;
    Point origin = touchData.origin;
    Point originCopy = touchData.originCopy;
    if (origin != null && originCopy != null) {
      angle = (angle + (float) currentRotation) % 360.0f;
      scale = (float) (currentScale * scale);
      applyTransform(angle, scale, originCopy);
      setTargetSize(currentScale * bitmap.getWidth(),
          currentScale * bitmap.getHeight());
      if (listener != null) {
        Mold mold = controller.getMoldData(moldId);
        MoldRenderer.Bounds rect = PhotoFitUtils.computeScaleResult(
            mold, boundRect.width(), boundRect.height(), currentRotation, translateX,
            translateY, currentScale, bitmap.getWidth(), bitmap.getHeight());
        listener.onMoldTransformed(getMoldId(), rect.x, rect.y, rect.width, rect.height, rect.angle);
      }
      requestRender(MoldRenderer.DrawMode.NORMAL);
      return true;
    } else {
      touchData.reset();
      return false;
    }
  }

  public void setMode(EditMode mode) {
    setMode(mode, false);
  }

  /**
   * The one-argument form changes the mode without invalidating, so it shows at the next draw.
   */
  public void setMode(EditMode mode, boolean modeShouldChange) {
    this.mode = mode;
    if (modeShouldChange) {
      invalidate();
    }
  }

  /**
   * Tints the hardware layer with the renderer's colour paint, either through setLayerPaint or by
   * re-creating the hardware layer with that paint, depending on PlatformFeatures; with layer
   * paint unsupported and hardware acceleration off, only the renderer flags change.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public final void setBorderOverlay(boolean enable) {
    if (renderer != null) {
      renderer.outlined = enable;
      renderer.setFilterColor(MoldRenderer.filterColor);
      if (PlatformFeatures.layerPaintEnabled) {
        setLayerPaint(enable ? renderer.colorPaint : null);
      } else {
        if (hwAccelerated) setLayerType(View.LAYER_TYPE_HARDWARE, enable ? renderer.colorPaint : null);
      }
      requestRender(MoldRenderer.DrawMode.NORMAL);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public final void setShadowEnabled(boolean enable) {
    if (renderer != null) {
      renderer.pending = enable;
      renderer.setFilterColor(MoldRenderer.filterColor);
      if (PlatformFeatures.layerPaintEnabled) {
        setLayerPaint(enable ? renderer.colorPaint : null);
      } else {
        if (hwAccelerated) setLayerType(View.LAYER_TYPE_HARDWARE, enable ? renderer.colorPaint : null);
      }
      requestRender(MoldRenderer.DrawMode.NORMAL);
    }
  }
  public EditMode getMode() {
    return mode;
  }

  @Override
  public PhotoHolder getImageTask() {
    return imageTaskRef != null ? imageTaskRef.get() : null;
  }

  public void setRequestAction(EditAction action) {
    requestAction = action;
  }

  @Override
  public void setImageTask(PhotoHolder task) {
    imageTaskRef = new WeakReference<PhotoHolder>(task);
  }

  @Override
  public final void detachTask(PhotoHolder holder) {
    PhotoHolder attached = getImageTask();
    if (attached == holder) {
      imageTaskRef = null;
    }
  }

  public void setBitmapLoadCallback(ViewCallback callback) {
    bitmapLoadCallback = callback;
  }

  @Override
  public final void onBitmapEntryLoaded(String key, int context,
                                    SizeF rect, BitmapEntry entry) {
    // If the view was released or the mold lost its photo during loading, the entry is ignored and
    // only the completion callback runs.
    PhotoItem photo = controller.getMoldPhoto(moldId);
    if (!alive || photo == null) {
      releaseCallback();
    } else {
      imageTaskRef = null;
      state = 0;
      if (renderer != null) {
        renderer.useMask = false;
        renderer.skipMask = false;
        renderer.setAlphaFlags(false, false);
        renderer.alphaBitmap = null;
      }
      this.entry = entry;
      bitmap = (entry != null) ? entry.bitmap : null;
      // A null entry or bitmap resets the placement to identity and redraws an empty mold.
      if (bitmap == null) {
        resetMatrix();
        requestRender(MoldRenderer.DrawMode.NORMAL);
        releaseCallback();

      } else {
        // The original size is recorded only once, from the first successful load.
        if (photo.originalSize == null) {
          photo.setOriginalSize(rect);
        }
        // Scaling to the target size lets a smaller decode still appear at the intended size;
        // applyTransform re-centres on the pending touch origin if there is one, and touchData is
        // cleared once that origin has been used.
        currentScale = MoldRenderer.computeScale(
            bitmap.getWidth(), bitmap.getHeight(), targetWidth, targetHeight);
        applyTransform((float) currentRotation, (float) currentScale, touchData.originCopy);
        touchData.reset();
        // The target becomes the displayed size, e.g. an 800 by 600 bitmap at scale 0.5 gives 400
        // by 300.
        setTargetSize(currentScale * bitmap.getWidth(), currentScale * bitmap.getHeight());

        if (EditAction.EFFECT_APPLIED == requestAction) {
          effectAnimating = true;
          animStartTime = System.currentTimeMillis();
        }

        Mold mold = controller.getMoldData(moldId);
        MoldRenderer.Bounds crop = PhotoFitUtils.computeScaleResult(
            mold, boundRect.width(), boundRect.height(), currentRotation, translateX,
            translateY, currentScale, bitmap.getWidth(), bitmap.getHeight());

        // The crop is stored on the controller directly here, while commitTransform reports it to
        // the listener.
        controller.setMoldTransform(getMoldId(), crop.width, crop.height, crop.x, crop.y, crop.angle);
        requestRender(effectAnimating ? MoldRenderer.DrawMode.ANIM : MoldRenderer.DrawMode.NORMAL);
        releaseCallback();
      }
    }
  }

  /**
   * Fires the load callback at most once per setBitmapLoadCallback and clears it afterwards.
   */
  private void releaseCallback() {
    if (bitmapLoadCallback != null) {
      bitmapLoadCallback.onComplete(this);
      bitmapLoadCallback = null;
    }
  }

  /**
   * Same order as applyTransform, but built from the stored fields without recomputing the
   * translation.
   */
  private void updateMatrix() {
    currentMatrix.reset();
    currentMatrix.postRotate((float) currentRotation);
    currentMatrix.postScale((float) currentScale, (float) currentScale);
    currentMatrix.postTranslate((float) translateX, (float) translateY);
  }

  /**
   * Places the photo after a drag: computes the frame it would occupy in grid coordinates, fits a
   * rectangle to the mold polygon, moves that back into view-local coordinates by subtracting the
   * margins, and sets the translation, scale and target size from it. Returns false and changes
   * nothing when no frame can be computed. The view must be inside a GridView.
   */
  public final boolean applyDragDelta(
      int bitmapWidth, int bitmapHeight,
      float translateX, float translateY, final Point pivot) {

    Polygon polygon = getPolygonForWidth(getGridView().getWidth());

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
    PointF location = new PointF(params.leftMargin, params.topMargin);
    RectF frame = GeometryUtils.computeRect(location, polygon, translateX, translateY,
        pivot, bitmapWidth, bitmapHeight);

    if (frame == null) return false;

    GeometryUtils.RotatedRect fitRect = GeometryUtils.fitRect(
        polygon, new Point(frame.left, frame.top), new Point(frame.right, frame.bottom),
        translateY, null);
    fitRect.translate(-params.leftMargin, -params.topMargin);

    setCurrentTranslation(fitRect.topLeft.coordX, fitRect.topLeft.coordY);
    // Picks the scale that fits the bitmap inside the rectangle, e.g. a 300 by 200 fit for a 600
    // by 300 bitmap gives min(0.5, 0.667) = 0.5.
    double minZoom = Math.min(fitRect.getSize().coordX / bitmapWidth,
        fitRect.getSize().coordY / bitmapHeight);
    setCurrentScale(minZoom);
    updateMatrix();
    setTargetSize(fitRect.getSize().coordX, fitRect.getSize().coordY);
    return true;
  }

  /**
   * Exchanges rotation, scale, bitmap, cache entry and matrix with another view. When the other
   * view has no photo, this view gets neutral values (rotation 0, scale 1, no bitmap, identity
   * matrix) while the other still receives this view's values; the cache entries are swapped in
   * either case.
   */
  final void swapWith(MoldView other) {
    final boolean isEmpty = other.isPhotoEmpty();

    double tempRot = getCurrentRotation();
    setCurrentRotation(isEmpty ? 0.0 : other.getCurrentRotation());
    other.setCurrentRotation(tempRot);

    double tempScale = currentScale;
    currentScale = isEmpty ? 1.0 : other.getCurrentScale();
    other.setCurrentScale(tempScale);

    Bitmap tempBm = bitmap;
    setBitmap(isEmpty ? null : other.getBitmap());
    other.setBitmap(tempBm);

    BitmapEntry tempEntry = this.entry;
    this.entry = other.entry;
    other.entry = tempEntry;

    Matrix tempM = currentMatrix;
    setCurrentMatrix(isEmpty ? new Matrix() : other.getCurrentMatrix());
    other.setCurrentMatrix(tempM);
  }

  /**
   * Starts the long-press fade drawn by onDraw: the snapshot becomes the renderer's alpha bitmap,
   * mode becomes LONG_PRESSED with rotating off, and the clock starts. saveSnapshot should run
   * first, since without a saved matrix onDraw ends the animation at once. The end callback resets
   * the target size and alpha drawing, restores NORMAL mode and calls the supplied callback.
   */
  final void startEffectTransition(final ViewCallback callback) {
    sTransitioning = true;
    fading = true;
    renderer.alphaBitmap = snapshot;
    endCallback = new EndCallback() {
      @Override
      public void onEnd() {
        if (bitmap != null && !bitmap.isRecycled()) {
          setTargetSize(bitmap.getWidth() * currentScale, bitmap.getHeight() * currentScale);
        }
        renderer.setAlphaFlags(false, false);
        renderer.useMask = false;
        setMode(EditMode.NORMAL, true);

        // A view that finishes after the shared flag is already clear recycles the view held by
        // the FuzelContainer found two levels above its GridView and marks that container not
        // ready.
        if (sTransitioning) {
          sTransitioning = false;
        } else {
          GridView viewport = getGridView();
          FuzelContainer container = null;
          if (viewport != null) {
            ViewParent fuzelView = viewport.getParent();
            if (fuzelView != null && fuzelView instanceof FuzelView) {
              ViewParent parent = fuzelView.getParent();
              if (parent != null && parent instanceof FuzelContainer) {
                container = (FuzelContainer) parent;
              }
            }
          }
          if (container != null) {
            if (container.fuzelView != null) {
              container.fuzelView.recycle();
            }
            container.isReady = false;
          }
        }
        if (callback != null) {
          callback.onComplete(MoldView.this);
        }
      }
    };
    endNotified = false;
    rotating = false;
    animStartTime = System.currentTimeMillis();
    mode = EditMode.LONG_PRESSED;
    requestRender(MoldRenderer.DrawMode.ANIM);
  }

  /**
   * The deltas are subtracted, so a delta of (+10, 0) moves the photo 10 to the left in view
   * space.
   */
  public final void translateBy(float grossDeltaX, float grossDeltaY) {
    translateX -= grossDeltaX;
    translateY -= grossDeltaY;
    updateMatrix();
  }

  /**
   * Scales the mold's first polygon by width over grid width, e.g. width 540 on a grid 1080 wide
   * halves it.
   */
  public final Polygon getPolygonForWidth(float width) {
    double delta = width / controller.getGrid().width;
    Mold mold = controller.getMoldData(moldId);
    return mold.getScaledMold().polygons.get(0).scaled(delta);
  }

  /**
   * Keeps a reference to the current bitmap, or null if it is missing or recycled, and a copy of
   * the current matrix for the fade.
   */
  final void saveSnapshot() {
    if (bitmap != null && !bitmap.isRecycled()) {
      snapshot = bitmap;
    } else {
      snapshot = null;
    }
    savedMatrix = new Matrix(currentMatrix);
  }

  public Matrix getCurrentMatrix() {
    return currentMatrix;
  }

  void setCurrentMatrix(Matrix matrix) {
    currentMatrix = matrix;
  }

  /**
   * Clears the bitmap and the mold's photo on the controller; the completion callback runs even
   * after releaseEntry.
   */
  @Override
  public final void onLoadFailed(String key, int context, Throwable thr) {
    if (alive) {
      if (entry != null) {
        entry.recycle();
        entry = null;
      }
      bitmap = null;
      imageTaskRef = null;
      controller.setMoldPhoto(moldId, null);
      state = 0;
    }
    releaseCallback();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getBitmapWidth() {
    return bitmap != null ? bitmap.getWidth() : 0;
  }

  public int getBitmapHeight() {
    return bitmap != null ? bitmap.getHeight() : 0;
  }

  /**
   * Returns a new list holding the same Path objects, or null when there are none.
   */
  public List<Path> getMoldPaths() {
    return moldPaths != null && moldPaths.size() > 0 ? new ArrayList<Path>(moldPaths) : null;
  }

  @Override
  public String getContextTag() {
    return "MoldView";
  }

  /**
   * Marks the view dead first, so render requests stop and load callbacks skip their work, then
   * recycles the entry, buffer and snapshot bitmaps.
   */
  @Override
  public final void releaseEntry() {
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, "MoldView", "Destroy-ing MoldView...");
    }
    alive = false;
    renderer = null;

    if (entry != null) {
      entry.recycle();
    }
    if (bufferBitmap != null && !bufferBitmap.isRecycled()) {
      bufferBitmap.recycle();
    }
    if (snapshot != null && !snapshot.isRecycled()) {
      snapshot.recycle();
    }
  }

  /**
   * Two views are equal only when both mold ids are non-null and equal.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj != null && obj instanceof MoldView) {
      MoldView other = (MoldView) obj;
      if (moldId != null && other.moldId != null && moldId.equals(other.moldId)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int getContextId() {
    return contextId;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public final boolean isInteractable() {
    return interactable;
  }

  public void setInteractable(boolean interactable) {
    this.interactable = interactable;
  }

  public String getItemId() {
    return getMoldId();
  }

  @Override
  public CacheKey getBitmapRef() {
    return entry != null ? entry.cacheKey : null;
  }

  @Override
  public BitmapEntry getEntry() {
    return entry;
  }

  public String getMoldId() {
    return moldId;
  }

  /**
   * Rebuilds the layer at once, a hardware layer or none, without a layer paint.
   */
  public void setHwAcceleration(boolean requestHwAcceleration) {
    hwAccelerated = requestHwAcceleration;
    if (hwAccelerated) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      setLayerType(View.LAYER_TYPE_NONE, null);
    }
  }
}
