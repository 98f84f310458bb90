/*
 * Ties touch gestures on decor items (stickers and labels) to the shared DecorItemManager. In each
 * phase of a scale gesture on a HandlerView wrapping a DecorItemView, it asks the manager for a
 * snap target near the item's centre. It then pulls the handler's TransformState toward that
 * target's rotation, position and size, and sets the highlight mode from whether all three
 * snapped. bindDocument copies the editor scale into decorManager.scale, which the snap math
 * reads, so binding should come before gestures for the thresholds to be right. Page changes,
 * sticker additions, visible-panel selection changes and item transform, drag, tap and release
 * events call the superclass first and then refresh the manager.
 */
package unnamed;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.ui.DecorItemView;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.HandlerView;
import com.zalsavel.fuzel.ui.LabelView;
import com.zalsavel.fuzel.ui.StickerView;

public final class DecorInteractionController extends FuzelPresenter implements ScaleListener {
  /**
   * Supplied by the caller; its scale field is both the frame-to-display factor and the base of
   * the snap threshold here.
   */
  private DecorItemManager decorManager;

  public DecorInteractionController(Context appContext,
                                    EditorHost host,
                                    FuzelContainer container,
                                    FuzelView fuzelView,
                                    FuzelCanvasPresenter canvasPresenter,
                                    ProjectHistory projectHistory,
                                    DecorItemManager decorManager) {
    super(appContext, host, container, fuzelView, canvasPresenter, projectHistory);
    // Registers this controller as the container's interaction observer during construction, so
    // events reach it from the start.
    container.setInteractionObserver(this);
    this.decorManager = decorManager;
  }

  /**
   * Check if a transform target is near snap-to position. If so, modify the touchData to snap to
   * the location. Returns true only when rotation, center and size all snapped.
   */
  private boolean isSnappedToTarget(Positionable item,
                                    HandlerView targetView) {

    // Set in bindDocument. A zero value makes the snap threshold zero, so neither the centre check
    // nor the size check can pass.
    float frameToDisplay = decorManager.scale;
    boolean didSnapCenter = false;
    boolean didSnapSize = false;
    boolean didSnapRotation = false;

    // First check for rotation
    TransformState touchData = targetView.getTouchData();
    // The target's getX() is used as the rotation to snap to.
    float initialRotation = (float) item.getX();
    float useRotation = touchData.baseRotation + touchData.currentRotation;
    double rotationThreshold = 5d;   // 5 degree threshold

    // Case where both angles sit on the same side of a turn. E.g. baseRotation 10 and
    // currentRotation 352 give 362, and 362 % 360 = 2 against target 0. Then numInt = (int)362 /
    // 360 = 1 and currentRotation = 0 + 360 - 10 = 350, so the total is exactly 360 and the whole
    // turn is kept.
    if (GeometryMath.approxEqualsWithin(useRotation % 360.0f, initialRotation % 360.0f, rotationThreshold)) {

      // The cast applies to the difference before dividing, so this is integer division that
      // truncates toward zero.
      float numInt = (int)(useRotation - initialRotation) / 360;    // whole turns in rotation difference
      touchData.currentRotation =  ( initialRotation + numInt * 360.0f ) - touchData.baseRotation;
      didSnapRotation = true;

    } else if (GeometryMath.approxEqualsWithin(useRotation % 360.0f - 360d, initialRotation %
        360.0f, rotationThreshold)) {
      float numInt = (int)(useRotation - initialRotation) / 360;    // whole turns in rotation difference
      touchData.currentRotation = (360.0f + initialRotation + numInt * 360) - touchData.baseRotation;
      didSnapRotation = true;
    }

    // Item point coordinate
    RectF itemFrame = getGridRectInContainer();
    Point itemPoint = PhotoFitUtils.transformPoint(frameToDisplay, (float)item.getPositionX(),
        (float) item.getPositionY(), itemFrame.left, itemFrame.top);

    // Current frame of the transformed view
    float currentCenterX = touchData.currentX + (targetView.getLeft() + targetView.boundsRect.left);
    float currentCenterY = touchData.currentY + (targetView.getTop() + targetView.boundsRect.top);
    float currentRight = currentCenterX + targetView.boundsRect.width();
    float currentBottom = currentCenterY + targetView.boundsRect.height();
    RectF snapFrame = new RectF(currentCenterX, currentCenterY, currentRight, currentBottom);
    Point transformPoint = new Point(snapFrame.centerX(), snapFrame.centerY());

    // The threshold grows with display scale: at frameToDisplay 2 it is 30 px. The size check
    // below reuses it.
    float snapThreshold = 15.0f * frameToDisplay;
    double dist = GeometryMath.distance(transformPoint, itemPoint);
    if (dist < snapThreshold) {
      // Adding the offset to the pending translation places the frame's centre exactly on
      // itemPoint.
      touchData.currentX +=  (itemPoint.coordX - transformPoint.coordX);
      touchData.currentY += (itemPoint.coordY - transformPoint.coordY);
      didSnapCenter = true;
    }

    // Width and height snap, depending on the item type
    SizeF snapSize = null;
    if (item instanceof Sticker) {
      float snapWidth = (float) ((Sticker) item).width * frameToDisplay;
      float snapHeight = (float) ((Sticker) item).height * frameToDisplay;
      snapSize = new SizeF(snapWidth, snapHeight);
    } else if (item instanceof LabelTextItem) {
      LabelTextItem.LabelParams params = LabelFit.computeLayout((LabelTextItem) item, frameToDisplay);
      snapSize = new SizeF(params.paddingTop, params.paddingRight);
    }

    Rect snapBounds = targetView.getTarget().getTargetVisibleRect();
    // The displayed size is the handled item's visible rect multiplied by the pending scale.
    SizeF itemSize =  new SizeF(touchData.currentScale * snapBounds.width(),
        snapBounds.height() * touchData.currentScale);

    // Only widths are compared, and the one scale factor applies to both axes. E.g. target width
    // 200, displayed 190, scale 1.0 and threshold 30: the gap of 10 passes, and the new scale is
    // 200 / 190 ≈ 1.0526, making the width exactly 200.
    if (Math.abs(snapSize.width - itemSize.width) < snapThreshold) {
      float newSnapScale = (float)((double)touchData.currentScale * (snapSize.width / itemSize
          .width));
      didSnapSize = true;
      touchData.currentScale = newSnapScale;
    }

    // Changes already written to touchData stay even when this returns false, for instance after a
    // centre snap alone.
    return (didSnapRotation && didSnapCenter && didSnapSize);
  }

  @Override
  public void onScaleBegin(TargetInfo targetView) {
    // Subtracting the grid rect's left/top from the handler centre gives findSnapTarget a point
    // relative to the grid.
    RectF itemFrame = getGridRectInContainer();  // offset for local transform space

    if (targetView instanceof HandlerView) {
      HandlerView transformView = (HandlerView) targetView;
      ItemHandler targetItem = transformView.getTarget();

      if (targetItem instanceof DecorItemView) {
        Point center = transformView.getTargetCenterParentCoordinate();
        Point scaledPoint = new Point(center.coordX - itemFrame.left, center.coordY - itemFrame
            .top);
        Positionable didSelectItem = decorManager.findSnapTarget(
            ((DecorItemView)targetItem).getItemData(), scaledPoint);
        // With no target found the handler gets mode 2; mode 1 is set only when isSnappedToTarget
        // reports all three snaps.
        if (didSelectItem == null) {
          transformView.setHighlightMode(2);
        } else {
          boolean isSnapped = isSnappedToTarget(didSelectItem, transformView);
          if (isSnapped) {
            transformView.setHighlightMode(1);
          } else {
            transformView.setHighlightMode(2);
          }
        }
      }
    }
  }

  @Override
  public void onScaleUpdate(TargetInfo targetView) {
    // Same lookup and highlight logic as onScaleBegin, run on each update callback so the snap
    // adjustment is reapplied to the latest TransformState.
    RectF itemFrame = getGridRectInContainer();
    if (targetView instanceof HandlerView) {
      HandlerView transformView = (HandlerView) targetView;
      ItemHandler targetItem = ((HandlerView) targetView).getTarget();

      if (targetItem instanceof DecorItemView) {
        Point center = transformView.getTargetCenterParentCoordinate();
        Point scaledPoint = new Point(center.coordX - itemFrame.left, center.coordY - itemFrame
            .top);
        Positionable didSelectItem = decorManager.findSnapTarget(((DecorItemView) targetItem).getItemData(),
            scaledPoint);
        if (didSelectItem == null) {
          transformView.setHighlightMode(2);
        } else {
          boolean isSnapped = isSnappedToTarget(didSelectItem, transformView);
          if (isSnapped) {
            transformView.setHighlightMode(1);
          } else {
            transformView.setHighlightMode(2);
          }
        }
      }
    }
  }

  @Override
  public void onScaleEnd(TargetInfo targetView) {
    // Repeats the lookup at gesture end, so the final TransformState carries the last snap
    // adjustment and the highlight matches it.
    RectF itemFrame = getGridRectInContainer();
    if (targetView instanceof HandlerView) {
      HandlerView transformView = (HandlerView) targetView;
      ItemHandler targetItem = ((HandlerView) targetView).getTarget();

      if (targetItem instanceof DecorItemView) {
        Point center = transformView.getTargetCenterParentCoordinate();
        Point scaledPoint = new Point(center.coordX - itemFrame.left, center.coordY - itemFrame
            .top);
        Positionable didSelectItem = decorManager.findSnapTarget(((DecorItemView) targetItem).getItemData(),
            scaledPoint);
        if (didSelectItem == null) {
          transformView.setHighlightMode(2);
        } else {
          boolean isSnapped = isSnappedToTarget(didSelectItem, transformView);
          if (isSnapped) {
            transformView.setHighlightMode(1);
          } else {
            transformView.setHighlightMode(2);
          }
        }
      }
    }
  }

  @Override
  public void bindDocument(CollageTemplate document) {
    super.bindDocument(document);
    // Copied after super.bindDocument so the manager's scale matches the editor for the bound
    // document.
    decorManager.scale = editor.getScale();
  }

  @Override
  public void onPageChanged(Frame currentFrame) {
    super.onPageChanged(currentFrame);
    // The manager is refreshed after the superclass has handled the page change.
    decorManager.refresh();
  }

  @Override
  public LabelView addLabel(TextItem labelData) {
    // Returns the superclass result unchanged; unlike addSticker, adding a label does not refresh
    // the manager here.
    LabelView labelView = super.addLabel(labelData);
    return labelView;
  }

  @Override
  public void addSticker(final Sticker item) {
    super.addSticker(item);
    // Refreshing after the superclass adds the sticker lets the manager include it.
    decorManager.refresh();
  }

  @Override
  public void onStickerSelected(final Sticker item, boolean hasMoved) {
    // Only a sticker that has moved is faded in; an unmoved selection does nothing in this
    // override.
    if (hasMoved) {
      final StickerView view = (StickerView) fuzelView.getDecorLayerView().findItemById(item
          .getId());
      // Fades in the view found by the sticker's id; the selection steps wait for onAnimationEnd
      // below.
      Animator anim = ViewAnimations.fadeAnimator(view, true, new HardwareLayerListener(view) {

        @Override
        public void onAnimationEnd(Animator animation) {
          // On fade end the view becomes visible, the sticker is selected on the canvas and any handler
          // highlight resets to mode 0. The superclass handler runs last.
          view.setVisibility(View.VISIBLE);
          // Selection on the canvas goes by assetId, while the view lookup above used getId().
          host.getCanvasFragment().selectLayerById(item.assetId);
          HandlerView selectedView =
              container.getHandlerView();
          // The container may have no handler view at this point, so the highlight reset is
          // skipped then.
          if (selectedView != null) {
            selectedView.setHighlightMode(0);
          }

          super.onAnimationEnd(animation);
        }
      }, false);
      anim.start();
    }
  }

  @Override
  public void onItemSelectionChanged(boolean panelsVisible, int itemType, boolean isSelected) {
    super.onItemSelectionChanged(panelsVisible, itemType, isSelected);
    // Refreshes only when panels are visible; selection changes with hidden panels leave the
    // manager untouched.
    if (panelsVisible) {
      decorManager.refresh();
    }
  }

  @Override
  public void onItemTransformed(String itemId, float itemX, float itemY, float itemScale, float
      itemRotation, float itemOpacity) {
    // Like the drag, tap and release callbacks below, this defers to the superclass first and then
    // refreshes the manager so its data follows the item's new state.
    super.onItemTransformed(itemId, itemX, itemY, itemScale, itemRotation, itemOpacity);
    decorManager.refresh();
  }

  @Override
  public void onItemDragged(String itemId, float itemX, float itemY, float itemScale, float
      itemRotation, float itemOpacity) {
    super.onItemDragged(itemId, itemX, itemY, itemScale, itemRotation, itemOpacity);
    decorManager.refresh();
  }

  @Override
  public void onItemTapped(String itemId) {
    super.onItemTapped(itemId);
    decorManager.refresh();
  }

  @Override
  public void onItemReleased(String itemId) {
    super.onItemReleased(itemId);
    decorManager.refresh();
  }
}
