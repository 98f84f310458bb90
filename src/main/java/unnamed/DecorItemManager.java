/*
 * Scores how closely the collage in `template` matches the collage in `target` by pairing their
 * decor items layer by layer. refresh walks each target object and looks for an unpaired template
 * item on the same layer that agrees in position, angle and size. It records each pair in
 * matchedIds and builds one ItemState per object. computeScore turns those states into a mark,
 * with 100 or 101 kept for a full match. findSnapTarget uses the same layer grouping and pairs to
 * pick the template item nearest a point, so refresh must run before either reflects current
 * positions.
 */
package unnamed;

import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DecorItemManager {
  public List<ItemState> states;
  public CollageTemplate template;
  private CollageTemplate target;
  /**
   * Template items keyed by getLayer(). The lists are built once in the constructor, so items
   * added to template.objects later are not seen.
   */
  private SparseArray<List<Positionable>> itemsByType;
  /**
   * Maps a template item id to the target object id it was paired with. refresh fills it, and
   * findSnapTarget, computeScore and isOrderValid read it.
   */
  private Map<String, String> matchedIds;
  /**
   * Each list holds template item ids in the z order their paired target objects must keep.
   * isOrderValid checks this.
   */
  private List<List<String>> orderGroups;
  /**
   * Applied to candidate positions in findSnapTarget and to label layouts in refresh.
   */
  public float scale;

  public DecorItemManager(CollageTemplate template,
      CollageTemplate target,
      List<List<String>> orderGroups,
      float scale) {
    this.template = template;
    this.target = target;
    itemsByType = groupByType(template.objects);
    matchedIds = new HashMap<String, String>();

    this.orderGroups = orderGroups;
    this.scale = scale;

    // Starts empty, so computeScore returns 0 until refresh fills it.
    this.states = new ArrayList<ItemState>();
  }

  public interface ProgressListener {
    void updateProgress(int mark);
  }
  public ProgressListener progressListener;

  /**
   * A missing frame counts as -1, so two collages without frames compare equal. Only
   * backgroundColor is compared.
   */
  private boolean isSameFrame() {
    int id1 = -1, id2 = -1;
    if (template.frame != null)
      id1 = template.frame.backgroundColor;
    if (target.frame != null)
      id2 = target.frame.backgroundColor;

    return (id1 == id2);
  }

  /**
   * Returns null when item's layer has no template items or every candidate is excluded. Labels
   * qualify only when their trimmed text matches ignoring case. A candidate already paired is kept
   * only if its recorded partner id equals item's id.
   */
  public final Positionable findSnapTarget(final Positionable item, final Point ref) {
    if (itemsByType.get(item.getLayer()) == null) return null;

    List<Positionable> matches = new ArrayList<Positionable>();

    for (Positionable p : itemsByType.get(item.getLayer())) {
      boolean shouldMatch = true;

      // If text is different, it is not a match
      if (item instanceof LabelTextItem && p instanceof LabelTextItem) {
        LabelTextItem itemText = (LabelTextItem) (item);
        // A null text on item is treated as empty, so it matches only a candidate whose text is
        // blank.
        String text1 = itemText.text == null ? "" : itemText.text.trim();
        String text2 = ((TextItem) (p)).text.trim();
        if (!text1.equalsIgnoreCase(text2)) {
          shouldMatch = false;
        }
      }

      if (shouldMatch) {
        matches.add(p);
      }
    }

    if (matches.size() > 0) {
      Positionable nearestItem = null;
      // The first candidate closer than Integer.MAX_VALUE becomes nearestItem, and later ones
      // replace it only if strictly closer.
      double shortest = Integer.MAX_VALUE;

      // match the nearest item
      for (Positionable match : matches) {
        if (matchedIds.get(match.getId()) != null && !matchedIds.get(match.getId()).equals(item.getId())) {
          continue;
        }

        // Distance between center of item and nearest object
        Point pt =
            PhotoFitUtils.transformPoint(scale,
                (float) match.getPositionX(),
                (float) match.getPositionY(),
                0,
                0);

        if (GeometryMath.distance(ref, pt) < shortest) {
          shortest = GeometryMath.distance(ref, pt);
          nearestItem = match;
        }
      }

      // Only the chosen nearest text item receives the background.
      if (nearestItem instanceof LabelTextItem && item instanceof LabelTextItem) {
        // copyLabelBackground takes the destination first, so item's background is copied onto the
        // chosen candidate.
        copyLabelBackground(nearestItem, item);
      }

      return nearestItem;
    }

    return null;
  }

  /**
   * Returns an empty array for null or empty input, so callers only null-check the per-layer list.
   * Example: items on layers 3, 3 and 7 give two lists, of sizes 2 and 1.
   */
  private static SparseArray<List<Positionable>> groupByType(List<Positionable> items) {
    SparseArray<List<Positionable>> grouped;

    if (items != null && items.size() > 0) {
      grouped = new SparseArray<List<Positionable>>();
      for (Positionable item : items) {
        if (grouped.get(item.getLayer()) == null) {
          grouped.put(item.getLayer(), new ArrayList<Positionable>());
        }

        grouped.get(item.getLayer()).add(item);
      }
    } else {
      grouped = new SparseArray<List<Positionable>>();
    }

    return grouped;
  }

  /**
   * A copy of from's background replaces to's. Both arguments must be LabelTextItem or the casts
   * throw ClassCastException.
   */
  private static void copyLabelBackground(final Positionable to, final Positionable from) {
    LabelTextItem to0, from0;

    from0 = (LabelTextItem) (from);
    to0 = (LabelTextItem) (to);

    LabelBackground switchedbg = from0.background.copyLabelBackground();
    to0.background = switchedbg;
  }

  /**
   * Each group's ids must map, in listed order, to strictly increasing indices in target.objects.
   * Example: [a, b] paired with indices 2 and 5 passes, but 5 then 2 fails. An unpaired id gets
   * index -1 and always fails, as does a repeated index.
   */
  private boolean isOrderValid() {
    if (orderGroups == null || orderGroups.size() == 0)
      return true;

    // Validate item z order of asked challenge is correspond
    // Sample: Grouped ids:
    //   [1] [1, 2, 3]
    //     Group is sorted by z order, key in each group is order key of asked challenge
    //     Therefore the z order of item 1 in asked challenge is lower than item 2, 3
    //   [2] [4, 5]
    //     Same case with item 4, 5

    for (List<String> group : orderGroups) {
      int maxIdx = -1;
      for (String id : group) {
        // Finding position of this item in selected challenge
        // in order to compare with this z order
        String targetId = matchedIds.get(id);
        int idx = -1;
        for (int i = 0; i < target.objects.size(); ++i) {
          if (target.objects.get(i).getId().equals(targetId)) {
            idx = i;
            break;
          }
        }

        // If found index is lower than max index,
        // it's not correspond z order
        if (idx <= maxIdx)
          return false;

        maxIdx = idx;
      }
    }

    return true;
  }

  /**
   * Returns 0 with no states. It returns 100, or 101 when isOrderValid holds, only when every
   * state is complete and their count equals the template's object count plus one for a frame.
   * Otherwise it returns a percentage. Each incomplete state adds its layer's unpaired template
   * items to ignoreIds once per id, shrinking the divisor.
   */
  public final int computeScore() {
    if (states == null || states.size() == 0)
      return 0;

    Map<String, Object> ignoreIds = new HashMap<String, Object>();
    int completed = 0;
    int countItem = template.getObjectCount() + (template.frame != null ? 1 : 0);

    for (ItemState state : states) {
      if (isStateComplete(state)) {
        completed++;
      } else {
        List<Positionable> items = itemsByType.get(state.index);
        if (items != null && items.size() > 0) {
          for (Positionable item : items) {
            if (item != null && matchedIds.get(item.getId()) == null && ignoreIds.get(item.getId()) == null) {
              ignoreIds.put(item.getId(), state.text);
            }
          }
        }
      }
    }

    if (completed == states.size() && completed == countItem) {
      int mark;
      if (isOrderValid()) {
        mark = 101;
      } else {
        mark = 100;
      }

      return mark;
    } else {
      // Example: 4 states, countItem 4, 3 completed, and one incomplete state whose layer holds 1
      // unpaired item. Then total = 4 + 4 - 3 - 1 = 4 and percent = 300, giving 75 with the same
      // frame, or 300 / 3 = 100 when frames differ.
      float percent = 100.0f * completed;
      int total = states.size() + countItem - completed - ignoreIds.size();
      // One less in the total when the frames differ
      int mark = isSameFrame() ?
          (int) (percent / total) :
          (int) (percent / (total - 1));
      return mark;
    }
  }

  /**
   * A frame state needs only visible. A decor state also needs a position and angle match (locked)
   * and a size match (selected).
   */
  private static boolean isStateComplete(ItemState state) {
    if (state.type == ItemType.TYPE_FRAME) {
      return state.visible;
    } else {
      return (state.locked && state.selected && state.visible);
    }
  }

  /**
   * Rebuilds states and matchedIds from scratch: one decor state per target object in order, plus
   * a frame state when either collage has a frame. It then scores, logs and reports the mark. Each
   * target object takes the first unpaired same-layer template item that passes every check. If
   * none passes, its state keeps the flags of the last candidate tried.
   */
  public final void refresh() {
    if (states == null)
      states = new ArrayList<ItemState>();

    states.clear();
    matchedIds.clear();
    ItemState itemState;

    if (target.objects != null) {
      for (Positionable targetObject : target.objects) {
        itemState = new ItemState(ItemType.TYPE_DECOR);
        itemState.text = targetObject.getId();
        itemState.index = targetObject.getLayer();

        List<Positionable> items = itemsByType.get(targetObject.getLayer());

        if (items != null && items.size() > 0) {
          for (Positionable item : items) {
            if (item == null || matchedIds.get(item.getId()) != null) {
              continue;
            }

            // Set once any unpaired candidate exists and never cleared, even when the later checks
            // fail.
            itemState.visible = true;

            boolean matchedPosition = false;

            // Position match
            if (item != null && targetObject != null &&
                GeometryMath.approxEqualsWithin(item.getPositionX(), targetObject.getPositionX(), 5.0) &&
                GeometryMath.approxEqualsWithin(item.getPositionY(), targetObject.getPositionY(), 5.0)) {
              matchedPosition = true;
            }

            // Rotation match, compared modulo 360
            if (item != null && targetObject != null) {
              // getX() is read as the rotation angle for both objects.
              double targetAngle = item.getX();
              double compareAngle = targetObject.getX();

              // Both angles are brought into [0, 360), so -10 becomes 350 and 370 becomes 10.
              // Angles also match across the wrap, for example 358 and 2.
              targetAngle = ((targetAngle % 360.0) + 360.0) % 360.0;
              compareAngle = ((compareAngle % 360.0) + 360.0) % 360.0;
              double angleDiff = Math.abs(targetAngle - compareAngle);

              // A failed angle check clears an earlier position match, so locked means both
              // position and angle agree.
              if ((!GeometryMath.approxEqualsWithin(angleDiff, 0.0, 5.0)) &&
                  (!GeometryMath.approxEqualsWithin(angleDiff, 360.0, 5.0))) {
                matchedPosition = false;
              }
            }

            itemState.locked = matchedPosition;

            boolean matchedSize = false;

            // Size match
            if (item instanceof Sticker && targetObject instanceof Sticker) {
              Sticker sticker = ((Sticker) (item));
              Sticker stickerObj = ((Sticker) (targetObject));

              if (GeometryMath.approxEqualsWithin(sticker.width, stickerObj.width, 15.0))
                matchedSize = true;
            } else if (item instanceof LabelTextItem && targetObject instanceof LabelTextItem) {
              // The target's background is copied onto the template label first, so both layouts
              // are computed with the same background.
              copyLabelBackground(item, targetObject);

              LabelTextItem labelText = ((LabelTextItem) (item));
              LabelTextItem labelText1 = ((LabelTextItem) (targetObject));

              LabelTextItem.LabelParams params1 = LabelFit.computeLayout(labelText, scale);
              LabelTextItem.LabelParams params2 = LabelFit.computeLayout(labelText1, scale);

              if (GeometryMath.approxEqualsWithin(params1.paddingTop, params2.paddingTop, 15.0)
                  && GeometryMath.approxEqualsWithin(params1.paddingRight, params2.paddingRight, 15.0))
                matchedSize = true;
            }

            itemState.selected = matchedSize;

            // Recording the pair ends the search and makes this template item unavailable to later
            // target objects.
            if (isStateComplete(itemState)) {
              matchedIds.put(item.getId(), targetObject.getId());
              break;
            }
          }
        }

        states.add(itemState);
      }
    }

    // Item state of frame background
    if ((template.frame != null) || (target.frame != null)) {
      itemState = new ItemState(ItemType.TYPE_FRAME);
      itemState.visible = isSameFrame();
      itemState.index = (target.frame != null) ? (target.frame.backgroundColor) : 0;
      states.add(itemState);
    }

    int mark = computeScore();

    Crashlytics.log(Log.INFO, "Challenge", describeStates());
    Crashlytics.log(Log.INFO, "Challenge", "Score: " + mark);

    if (progressListener != null)
      progressListener.updateProgress(mark);
  }

  /**
   * One five-line block per state. Item, Position and Size show visible, locked and selected.
   */
  private String describeStates() {
    String states = "";
    for (ItemState itemState : this.states) {
      states += "Type: " + itemState.type + '\n';
      states += "ID: " + itemState.text + '\n';
      states += "Item: " + itemState.visible + '\n';
      states += "Position: " + itemState.locked + '\n';
      states += "Size: " + itemState.selected + '\n';
    }

    return states;
  }
}
