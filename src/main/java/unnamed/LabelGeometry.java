/*
 * Geometry for placing a photo inside a decorative frame, sizing the canvas, and splitting
 * polygons. computeLabelBounds bisects a label size by repeatedly calling alignLabelRect, which
 * positions the photo area inside a candidate label rect according to the frame's alignment flags;
 * computeCanvasSize and computeFitSize build on computeLabelBounds. cutPolygon splits a polygon
 * with a random axis-aligned line. Its CutResult carries a replacementsBySegment map that
 * insertCutSegments later uses to splice the two halves of a crossed segment into another polygon.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Line;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.lib.data.NABRect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LabelGeometry {

  /**
   * Largest rect of the ratio centered in rect: the full width is tried first, and only when the
   * ratio's height for it is too tall is the height pinned and the width derived.
   */
  public static RectF fitRectToMode(RectF rect, AspectRatio aspectRatio) {
    float w = rect.width();
    float h = AspectRatio.heightFor(aspectRatio, w);

    if (h > rect.height()) {
      h = rect.height();
      w = AspectRatio.widthFor(aspectRatio, h);
    }
    float left = rect.centerX() - w / 2.f;
    float top = rect.centerY() - h / 2.f;

    float right = rect.centerX() + w / 2;
    float bottom = rect.centerY() + h / 2;
    return new RectF(left, top, right, bottom);
  }

  /**
   * Without a frame the bounds are the photo size itself. With a frame, the result is the label
   * size whose aligned photo area matches photoSize, and outerRect is that photo area inside the
   * label.
   */
  public static PhotoBounds computeLabelBounds(final SizeF photoSize, Frame frame, float scale) {
    // This calculated label bounds wrt to photoSize
    PhotoBounds bounds = new PhotoBounds();
    bounds.size = photoSize;

    // Inner and Outer rects are in photo coordinates
    bounds.innerRect = new RectF(0, 0, (float) photoSize.width, (float) photoSize.height);
    bounds.outerRect = new RectF(0, 0, (float) photoSize.width, (float) photoSize.height);

    if (frame != null) {
      ConstrainedBounds spec = (ConstrainedBounds) frame.getPhotoLayer();
      scale = Math.min(Math.max(scale, frame.minimumScale), frame.maximumScale);

      // Frame rect and the photo rect inside it, in frame coords
      RectF insetRect = new RectF(0, 0, frame.frameWidth, frame.frameHeight);
      // In this code Padding.bottom acts as the right-edge inset and Padding.right as the
      // bottom-edge inset, as photoRect's construction and alignLabelRect both show.
      Padding insets = new Padding(spec.y, spec.x, -spec.height, -spec.width);
      RectF photoRect = new RectF(insetRect.left + insets.left,
          insetRect.top + insets.top,
          insetRect.right - insets.bottom,
          insetRect.bottom - insets.right);

      // Get scale ratio between photoSize and frame size
      double widthRatio = photoSize.width / photoRect.width();
      double heightRatio = photoSize.height / photoRect.height();
      // The smaller ratio makes the photo area fit photoSize on both axes: a 100x50 area against a
      // 400x100 photo gives ratios 4 and 2, so 2.
      double ratio = Math.min(widthRatio, heightRatio);

      // Scale insetRect and photoRect in the frame and compute insets again wrt to photoSize
      RectF scaledFrameRect = RectUtils.scaleRect(insetRect, (float) ratio);
      RectF scaledPhotoRect = RectUtils.scaleRect(photoRect, (float) ratio);
      Padding scaledInsets = RectUtils.computeInset(scaledFrameRect, scaledPhotoRect);

      // Compute the label size wrt to photoSize
      SizeF labelSize = new SizeF(photoSize.width + (scaledInsets.left + scaledInsets.bottom) * scale,
          photoSize.height + (scaledInsets.top + scaledInsets.right) * scale);

      // Search the label size between zero and twice the estimate
      SizeF lower = new SizeF(0, 0);
      SizeF uppper = new SizeF(labelSize.width * 2, labelSize.height * 2);
      RectF r0 = new RectF(0, 0, 0, 0);
      // The +1 offsets make average_previous and average differ from each other and from the first
      // midpoint, so the loop runs at least twice.
      SizeF average = new SizeF((lower.width + uppper.width) / 2 + 1, (lower.height + uppper.height) / 2 + 1);


      SizeF average_previous = new SizeF(average.width + 1, average.height + 1);

      // Each pass bisects width and height independently. A label of the midpoint size is laid out
      // with alignLabelRect; a placed photo area wider than photoSize lowers the upper bound, and
      // a narrower one raises the lower bound. The loop ends when a pass repeats the previous
      // midpoint.
      while (!average_previous.equals(average)) {

        double averageWidth = (lower.width + uppper.width) / 2;
        double averageHeight = (lower.height + uppper.height) / 2;
        SizeF current = new SizeF(averageWidth, averageHeight);
        r0 = alignLabelRect(scaledPhotoRect, scaledFrameRect, new RectF(0, 0, (float) averageWidth, (float) averageHeight), spec, (float) scale);
        // Bisection
        if (r0.width() > photoSize.width) {
          uppper.width = averageWidth;
        } else if (r0.width() < photoSize.width) {
          lower.width = averageWidth;
        } else {
          lower.width = averageWidth;
          uppper.width = averageWidth;
        }
        if (r0.height() > photoSize.height) {
          uppper.height = averageHeight;
        } else if (r0.height() < photoSize.height) {
          lower.height = averageHeight;
        } else {
          lower.height = averageHeight;
          uppper.height = averageHeight;
        }
        average_previous = average;
        average = current;
      }
      // innerRect spans the whole label at the origin; outerRect is the photo area from the last
      // pass.
      bounds.size = average;
      bounds.innerRect = new RectF(0, 0, (float) average.width, (float) average.height);
      bounds.outerRect = r0;
    }
    return bounds;

  }

  /**
   * Places the photo area inside labelRect, a resized frame. photoRect and frameRect give the
   * photo's original position in the frame, and alignment decides which edges stay anchored by an
   * inset, which axes stretch, and whether the aspect ratio is locked.
   */
  public static RectF alignLabelRect(RectF photoRect,
                                     RectF frameRect,
                                     RectF labelRect,
                                     Alignment alignment,
                                     float scale) {
    NABRect labelRect0 = new NABRect();
    // Only anchored edges get their inset multiplied by scale; the centered cases below use
    // unscaled insets.
    Padding insets = RectUtils.computeInset(frameRect, photoRect);

    if (alignment.isLeft()) {
      insets.left *= scale;
    }
    if (alignment.isTop()) {
      insets.top *= scale;
    }
    if (alignment.isRight()) {
      insets.bottom *= scale;
    }
    if (alignment.isBottom()) {
      insets.right *= scale;
    }

    // Position the photo horizontally
    if (alignment.isLeft()) {
      labelRect0.setLeft(GeometryMath.minX(labelRect) + insets.left);
      if (alignment.isStretchWidth()) {
        labelRect0.setWidth(photoRect.width());
      } else if (alignment.isRight()) {
        labelRect0.setWidth(GeometryMath.maxX(labelRect) - insets.bottom - labelRect0.left);
      } else {
        // Only the left edge is anchored, so the width grows with the space right of the inset:
        // photo 80, frame 100, inset 10 and label 190 give 80 * 180 / 90 = 160.
        labelRect0.setWidth(photoRect.width() * (labelRect.width() - insets.left) / (frameRect.width() - insets.left));
      }
    } else if (alignment.isRight()) {
      // dx is the anchored right edge; left is dx minus the width, so the right edge sits at dx.
      float dx = GeometryMath.maxX(labelRect) - insets.bottom;
      if (alignment.isStretchWidth()) {
        labelRect0.setWidth(photoRect.width());
      } else {
        labelRect0.setWidth(photoRect.width() * (labelRect.width() - insets.bottom) / (frameRect.width() - insets.bottom));
      }
      labelRect0.setLeft(dx - labelRect0.width());
    } else {
      if (alignment.isStretchWidth()) {
        labelRect0.setWidth(photoRect.width());
      } else {
        labelRect0.setWidth(photoRect.width() * labelRect.width() / frameRect.width());
      }

      // Equal widths would make the divisor below zero, so the inset is used as is.
      if (frameRect.width() == photoRect.width()) {
        labelRect0.setLeft(GeometryMath.minX(labelRect) + insets.left);
      } else {
        // The label's free width is shared in the proportion the left inset had of the frame's
        // free width, so a photo sitting halfway stays halfway.
        labelRect0.setLeft(GeometryMath.minX(labelRect) + insets.left * (labelRect.width() - labelRect0.width()) / (frameRect.width() - photoRect.width()));
      }
    }
    // Position the photo vertically
    if (alignment.isTop()) {
      labelRect0.setTop(GeometryMath.minY(labelRect) + insets.top);
      if (alignment.isStretchHeight()) {
        labelRect0.setHeight(photoRect.height());
      } else if (alignment.isBottom()) {
        labelRect0.setHeight(GeometryMath.maxY(labelRect) - insets.right - labelRect0.top);
      } else {
        labelRect0.setHeight(photoRect.height() * (labelRect.height() - insets.top) / (frameRect.height() - insets.top));
      }
    } else if (alignment.isBottom()) {
      float dy = GeometryMath.maxY(labelRect) - insets.right;
      if (alignment.isStretchHeight()) {
        labelRect0.setHeight(photoRect.height());
      } else {
        labelRect0.setHeight(photoRect.height() * (labelRect.height() - insets.right) / (frameRect.height() - insets.right));
      }
      labelRect0.setTop(dy - labelRect0.height());
    } else {
      if (alignment.isStretchHeight()) {
        labelRect0.setHeight(photoRect.height());
      } else {
        labelRect0.setHeight(photoRect.height() * labelRect.height() / frameRect.height());
      }

      if (frameRect.height() == photoRect.height()) {
        float dy = GeometryMath.minY(labelRect);
        labelRect0.setTop(dy + insets.top);
      } else {
        float dy = GeometryMath.minY(labelRect);
        labelRect0.setTop(dy + insets.top * (labelRect.height() - labelRect0.height()) / (frameRect.height() - photoRect.height()));
      }
    }

    // With a locked ratio the photo is scaled uniformly. When only the vertical pair is anchored,
    // the height sets the factor; when only the horizontal pair is anchored, the width sets it;
    // otherwise the smaller factor is used.
    if (alignment.isLockRatio()) {
      if (alignment.isTop() && alignment.isBottom() && !(alignment.isLeft() && alignment.isRight())) {
        float scaleH = labelRect0.height() / photoRect.height();
        NABRect result = new NABRect(0, 0,
            photoRect.width() * scaleH,
            photoRect.height() * scaleH);
        result.setTop(labelRect0.centerY() - result.height() / 2);
        if (alignment.isLeft()) {
          if (!alignment.isRight()) {
            result.setLeft(labelRect0.left);
          }
        } else if (alignment.isRight()) {
          result.setLeft(GeometryMath.maxX(labelRect0) - result.width());
        } else {
          result.setLeft(labelRect0.centerX() - result.width() / 2);
        }
        if (alignment.isLeft() && alignment.isRight()) {
          Crashlytics.log(Log.DEBUG, "FuzelLib", "");
        }
        return result;
      }
      if (alignment.isLeft() && alignment.isRight() && !(alignment.isTop() && alignment.isBottom())) {
        float scaleW = labelRect0.width() / photoRect.width();
        NABRect result = new NABRect(0, 0,
            photoRect.width() * scaleW,
            photoRect.height() * scaleW);
        result.setLeft(labelRect0.centerX() - result.width() / 2);
        if (alignment.isTop()) {
          if (!alignment.isBottom()) {
            result.setTop(labelRect0.top);
          }
        } else if (alignment.isBottom()) {
          result.setTop(GeometryMath.maxY(labelRect0) - result.height());
        } else {
          result.setTop(labelRect0.centerY() - result.height() / 2);
        }
        if (alignment.isTop() && alignment.isBottom()) {
          Crashlytics.log(Log.DEBUG, "FuzelLib", "");
        }
        return result;
      } else {
        // The smaller factor keeps the whole photo inside labelRect0: a 200x100 box for a 100x100
        // photo gives factors 2 and 1, so 100x100.
        float scale0 = Math.min(labelRect0.width() / photoRect.width(), labelRect0.height() / photoRect.height());
        NABRect result = new NABRect(0, 0,
            photoRect.width() * scale0,
            photoRect.height() * scale0);
        if (alignment.isTop() || alignment.isBottom()) {
          if (alignment.isTop()) {
            result.setTop(labelRect0.top);
          } else {
            result.setTop(GeometryMath.maxY(labelRect0) - result.height());
          }
        } else {
          result.setTop(labelRect0.centerY() - result.height() / 2);
        }

        if (alignment.isLeft() || alignment.isRight()) {
          if (alignment.isLeft()) {
            result.setLeft(labelRect0.left);
          } else {
            result.setLeft(GeometryMath.maxX(labelRect0) - result.width());
          }
        } else {
          result.setLeft(labelRect0.centerX() - result.width() / 2);
        }
        return result;
      }
    }
    return labelRect0;
  }

  // Replaces the last crossed segment still on the polygon by the two halves it was split into
  public static void insertCutSegments(Polygon newPoly, CutResult cutResult) {

    // Keeps the last crossed segment whose endpoints are both found on newPoly by id; if none
    // qualifies, newPoly is left unchanged.
    LineSegment keySeg = null;

    for (LineSegment crossedSeg : cutResult.crossedSegments) {
      final Point p0 = newPoly.getPoint(crossedSeg.start.id);
      final Point p1 = newPoly.getPoint(crossedSeg.end.id);
      if (p0 != null && p1 != null) {
        keySeg = crossedSeg;
      }
    }
    if (keySeg != null) {

      final List<LineSegment> segments = newPoly.segments;
      int index = -1;
      for (int i = 0, count = segments.size(); i < count; i++) {
        if (segments.get(i).getId() == keySeg.getId()) {
          index = i;
          break;
        }
      }
      // The segment list is treated as a ring: the segment before index 0 is the last one.
      LineSegment prevSegment;
      if (index > 0) {
        prevSegment = segments.get(index - 1);
      } else {
        prevSegment = segments.get(segments.size() - 1);
      }

      // The half sharing an endpoint with the previous segment comes first
      final List<LineSegment> candidates = cutResult.replacementsBySegment.get(keySeg.getId());
      LineSegment curSegment, nextSegment;
      if (candidates.get(0).sharedEndpoint(prevSegment) != null) {
        curSegment = candidates.get(0);
      } else {
        curSegment = candidates.get(1);
      }
      if (candidates.get(0).sharedEndpoint(prevSegment) != null) {
        nextSegment = candidates.get(1);
      } else {
        nextSegment = candidates.get(0);
      }

      // The first half takes the original slot and the second is inserted after it, keeping the
      // order prev, cur, next.
      segments.set(index, curSegment);
      segments.add(index + 1, nextSegment);

      // Register the split point with the polygon
      final Point point = candidates.get(0).sharedEndpoint(candidates.get(1));
      newPoly.setPoint(point.id, point);
    }
  }

  /**
   * Counts the leading run of entries whose first value equals the first entry's (null matches
   * only null) and returns a random index inside that run. For values 5, 5, 3 it returns 0 or 1.
   * An empty list makes nextInt(0) throw IllegalArgumentException.
   */
  public static int pickRandomTopIndex(List<MutablePair<Double, String>> areas) {
    int maxEnd = 0;
    while (maxEnd < areas.size()) {
      Double value = areas.get(maxEnd).first;
      Double top = areas.get(0).first;
      if (value == null ? top != null : !value.equals(top)) {
        break;
      }
      maxEnd++;
    }
    Random random = new Random();
    int endIndex = 0 + maxEnd;
    return random.nextInt(endIndex);
  }

  public static CutResult cutPolygon(Polygon polygon) {
    CutResult previous = new CutResult();
    RectF box = polygon.boundingBox();

    // A0 is the chance of the first branch: width squared over the sum of both sides squared. A
    // 300x100 box gives 0.9.
    double A0 = (double) box.width() * box.width()
        / ((double) box.width() * box.width() + (double) box.height() * box.height());
    double r = new Random().nextDouble();
    // Clamp the cut position to [0.3, 0.7]
    r = ((r < 0.7) ? r : 0.7);
    r = ((r > 0.3) ? r : 0.3);
    double p = new Random().nextDouble();
    Line l;
    if (p <= A0) {
      // The constant term places the line at fraction r of the box width; the other branch uses
      // fraction r of the height.
      l = new Line(1, 0,
          -(box.left + r * (box.right - box.left)));
    } else {
      l = new Line(0, 1,
          -(box.top + r * (box.bottom - box.top)));
    }
    List<LineSegment> segments = polygon.segments;

    List<Integer> segmentIndices = new ArrayList<>();
    List<Point> crossingPoints = new ArrayList<>();

    Point cp = null;
    Point end = null;
    // Segments are walked in order until a second distinct crossing is found. When nearestEndpoint
    // returns null, the crossing counts as interior and its segment is recorded for splitting;
    // otherwise that endpoint is reused. A repeat of the first endpoint, as from the next segment
    // sharing it, is skipped.
    for (int i = 0, size = segments.size(); i < size; i++) {
      LineSegment s = segments.get(i);
      Point ip = GeometryMath.intersect(l, GeometryMath.toLine(s));
      if (!GeometryMath.onSegment(ip, s)) {
        ip = null;
      }
      if (ip != null) {
        final Point nearestPoint = GeometryMath.nearestEndpoint(ip, s);
        if (nearestPoint == null) {
          previous.crossedSegments.add(s);
          segmentIndices.add(i);
          crossingPoints.add(ip);
          if (cp != null) {
            end = ip;
            break;
          } else {
            cp = ip;
          }
        } else {
          if (cp != null) {
            if (cp.id != nearestPoint.id) {
              end = nearestPoint;
              break;
            }
          } else {
            cp = nearestPoint;
          }
        }
      }
    }

    previous.cutPoints.add(cp);
    previous.cutPoints.add(end);
    LineSegment p1 = new LineSegment(cp, end);
    previous.cutLine = p1;

    polygon.setPoint(cp.id, cp);
    polygon.setPoint(end.id, end);

    // Each interior-crossed segment is split at its crossing; the halves inherit the mirrored flag
    // and are stored under the original id for insertCutSegments.
    for (int i = 0; i < segmentIndices.size(); i++) {
      int id = previous.crossedSegments.get(i).getId();
      List<LineSegment> newSegments = polygon.splitSegment(previous.crossedSegments.get(i), crossingPoints.get(i));
      if (previous.crossedSegments.get(i).mirrored) {
        for (LineSegment s: newSegments) {
          s.mirrored = true;
        }
      }
      previous.replacementsBySegment.put(id, newSegments);
    }

    // Each of the two paths between the cut points is closed with the shared cut segment to form
    // one part with a fresh id.
    List<SegmentList> paths = polygon.findPathBetween(cp, end);
    paths.get(0).segments.add(p1);
    previous.firstPart = new MultiPolygon(paths.get(0).segments, (byte) 0);
    previous.firstId = IdGenerator.newUuid();
    paths.get(1).segments.add(p1);
    previous.secondPart = new MultiPolygon(paths.get(1).segments, (byte) 0);
    previous.secondId = IdGenerator.newUuid();
    return previous;
  }

  /** Computes the width and height of the canvas (collage), fitted to the collage frame when
   * a collage is given, and that size reduced to the maximum pixel count the device handles.
   * @param collage - can be null
   * @param aspectRatio
   * @param fixedDim
   * @param width
   * @param height
   * @return Tuple containing canvas size + reduced canvas size
   *
   */
  static public MutablePair<SizeF, SizeF> computeCanvasSize(final CollageTemplate collage, AspectRatio aspectRatio, int fixedDim, int width, int height) {
    // Landscape ratios fix the width (fixedDim when positive) and derive the height. Square uses
    // fixedDim for both sides or keeps the given size. Any other ratio fixes the height and
    // derives the width.
    if (aspectRatio.equals(AspectRatio.LANDSCAPE_4_3)
        || aspectRatio.equals(AspectRatio.LANDSCAPE_16_9)
        || aspectRatio.equals(AspectRatio.LANDSCAPE_3_2)) {
      if (fixedDim > 0) {
        width = fixedDim;
      }
      height = (int) AspectRatio.heightFor(aspectRatio, width);

    } else if (aspectRatio.equals(AspectRatio.SQUARE)) {
      if (fixedDim > 0) {
        width = fixedDim;
        height = fixedDim;
      }

    } else {
      if (fixedDim > 0) {
        height = fixedDim;
      }
      width = (int) AspectRatio.widthFor(aspectRatio, height);
    }
    SizeF canvasSize = new SizeF(width, height);

    if (collage != null) {
      SizeF label = LabelGeometry.computeLabelBounds(canvasSize, collage.frame, collage.frameScale).size;
      // With a collage, the width becomes fixedDim (or the computed width when fixedDim is not
      // positive) and the height follows the label's aspect ratio.
      int collageWidth = fixedDim > 0 ? fixedDim : width;
      canvasSize = new SizeF(collageWidth, label.height * collageWidth / label.width);
    }
    // The max resolution we can handle.
    final Context appContext = SessionConfig.appContext;
    int maxLongSide = (MemoryUtils.isLowMemory() ? 240 : 280); //px
    // Long-side limit in pixels is the dp limit times screen density, rounded to nearest. It is
    // raised to 70% or 80% of fixedDim when that is larger.
    int maxLongOrig = (int) (maxLongSide * appContext.getResources().getDisplayMetrics().density + .5f);
    final double fullresScale = (MemoryUtils.isLowMemory() ? 0.7f : 0.8f);
    if (maxLongOrig < fixedDim * fullresScale) {
      maxLongOrig = (int) (fixedDim * fullresScale);
    }
    maxLongSide = maxLongOrig;
    double maxPixels = maxLongSide * maxLongSide;
    SizeF fullres = canvasSize;  //pixels
    if ((double) (canvasSize.width * canvasSize.height) > maxPixels) {
      // Dividing both sides by the square root of the area ratio keeps the aspect and brings the
      // area to maxPixels: 2000x1000 with maxPixels 1,000,000 gives ratio 1.414, about 1414x707.
      double ratio = Math.sqrt((double) (canvasSize.width * canvasSize.height) / maxPixels);
      fullres = new SizeF(canvasSize.width / ratio,
          canvasSize.height / ratio);
    }
    return new MutablePair<>(canvasSize, fullres);
  }

  /**
   * Scales the frame's label bounds for canvasSize so that the label's longer side equals the
   * canvas's matching side.
   */
  static public SizeF computeFitSize(SizeF canvasSize, Frame frame, float scale) {
    SizeF labelSize = LabelGeometry.computeLabelBounds(canvasSize, frame, scale).size;

    float scale2;

    if (labelSize.width > labelSize.height) {
      // scale2 makes the label's longer side match the canvas. A 1200-wide label on a 1000-wide
      // canvas gets 0.833 and ends 1000 wide.
      scale2 = (float) (canvasSize.width / labelSize.width);
    } else {
      // Taller or square labels are matched on height.
      scale2 = (float) (canvasSize.height / labelSize.height);
    }
    return new SizeF(labelSize.width * scale2, labelSize.height * scale2);
  }

  /**
   * Outcome of cutPolygon: the two cut points, the segment joining them, the segments crossed in
   * their interior, the halves of each keyed by its id, and the two parts with generated ids.
   */
  public static final class CutResult {
    public LineSegment cutLine;
    public List<Point> cutPoints = new ArrayList<>();
    public List<LineSegment> crossedSegments = new ArrayList<>();
    public MultiPolygon firstPart;
    public String firstId;
    public MultiPolygon secondPart;
    public String secondId;
    public Map<Integer, List<LineSegment>> replacementsBySegment = new HashMap<>();

    CutResult() {
    }
  }
}
