/*
 * Builds a list of collage templates from a TemplatePack, each filled with its own copy of the
 * given photos. generate treats its argument as the desired mold count and keeps asking a
 * TemplatePool for the next template, up to MAX_COLLAGES. TemplatePool keeps only the pack's
 * templates with exactly the current mold count. For premium packs it hands these out in order and
 * then builds square-cut layouts on the fly. For other packs it picks at random, avoiding the
 * template picked just before, and gives each pick a fresh photo order from a per-template
 * ShuffledIndexPool. When a non-premium pool runs dry, generate lowers the mold count by one and
 * retries.
 */
package unnamed;

import android.util.SparseIntArray;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class FixedMoldTemplateGenerator implements TemplateGenerator {
    private static final boolean debug = BuildFlags.debug;

    /**
     * Caps the result size independently of the argument passed to generate.
     */
    private static final int MAX_COLLAGES = 30;
    private TemplatePack collage;
    private List<PhotoItem> photos;

    public FixedMoldTemplateGenerator(TemplatePack collage, List<PhotoItem> photos) {
        this.collage = collage;
        this.photos = photos;
    }

    @Override
    public final List<TemplateItem> generate(int max) {
        List<TemplateItem> result = new ArrayList<>();

        int collageCount = 0;
        // The argument sets the mold count, not the list length, and the pool's count stays at max
        // even after desiredMoldCount drops.
        int desiredMoldCount = max;
        TemplateItem next;
        boolean hasNext = true;

        // keep spawning next collage until none is left
        TemplatePool pool = new TemplatePool(collage, max, desiredMoldCount);
        while (collageCount < MAX_COLLAGES && hasNext) {
            List<PhotoItem> insertedPhotos = null;
            if (photos != null) {
                insertedPhotos = new ArrayList<>();
                for (PhotoItem photo : photos) {
                    // Copies are taken for each template so that no two results share PhotoItem
                    // objects.
                    insertedPhotos.add(photo.copy());
                }
            }

            next = pool.nextTemplate(insertedPhotos);
            if (!collage.isPremium()) {
                // Example: max 4 with no 4-mold template in a non-premium pack resets the pool to
                // 3 molds, then 2, and so on, until a template is found or the 0-mold pool has
                // also been tried.
                while (next == null && desiredMoldCount > 0) {
                    // try dropping 1 mold
                    desiredMoldCount--;
                    pool.reset(desiredMoldCount);
                    next = pool.nextTemplate(insertedPhotos);
                }
            }
            if (next != null) {
                result.add(next);
                collageCount++;
            }
            // A null here means even the fallback found nothing, which ends generation; premium
            // pools skip the fallback because they build a layout once their candidates run out.
            hasNext = next != null;
        }

        return result;
    }

    /**
     * Holds indices 0 to size-1. capacity is size factorial, the number of orderings, and a
     * template is retired once it has been shuffled that many times; it counts shuffles, not
     * distinct orders. Example: size 3 gives capacity 6.
     */
    static final class ShuffledIndexPool {
        private int size;
        int shuffles;
        int capacity;
        private List<Integer> indices;

        ShuffledIndexPool(int size) {
            this.size = size;
            shuffles = 0;
            capacity = GeometryMath.factorial(this.size);
            indices = new ArrayList<>();

            for (int i = 0; i < this.size; i++) {
                indices.add(i);
            }
        }

        /**
         * Shuffles the list in place and returns slot-to-photo-index pairs, for example 0 to 2, 1
         * to 0 and 2 to 1 for size 3.
         */
        final SparseIntArray nextShuffle() {
            shuffles++;
            Collections.shuffle(indices);
            SparseIntArray indices2 = new SparseIntArray();
            for (int i = 0; i < indices.size(); i++) {
                indices2.put(i, indices.get(i));
            }
            return indices2;
        }
    }

    static final class TemplatePool {
        TemplatePack collage;
        Map<Integer, ShuffledIndexPool> pools = new HashMap<>();
        List<TemplateItem> candidates;
        int lastTemplateId;
        Random random;
        int moldSize;
        int count;

        TemplatePool(TemplatePack pack, int moldSize, int count) {
            this.collage = pack;
            random = new Random();
            this.count = count;
            reset(moldSize);
        }

        /**
         * Keeps only pack assets whose layout has exactly moldSize molds and gives each a fresh
         * ShuffledIndexPool of size count, keyed by assetNid. lastTemplateId is reset to
         * Integer.MAX_VALUE as a marker for no previous pick.
         */
        final void reset(int moldSize) {
            this.moldSize = moldSize;
            List<TemplateItem> filtered = new ArrayList<>();
            for (TemplateItem template : collage.assets) {
                if (template.project.grid.layout.molds.size() == moldSize) {
                    filtered.add(template);
                }
            }
            candidates = filtered;
            pools.clear();
            for (TemplateItem template : candidates) {
                pools.put(template.assetNid, new ShuffledIndexPool(count));
            }
            lastTemplateId = Integer.MAX_VALUE;
        }

        final TemplateItem nextTemplate(List<PhotoItem> photos) {
            TemplateItem result = null;
            SparseIntArray shuffled = null;

            if (collage.isPremium()) {
                if (candidates.size() > 0) {
                    // Premium candidates are taken from the front, so they come out in pack order
                    // and each appears once per reset.
                    result = candidates.remove(0);
                }
                // probably done with all templates: create a layout on the fly
                if (result == null) {
                    int molds = moldSize;
                    ShapeLayout layout = SquareShapeFactory.createSquare();

                    if (molds > 1) {
                        // Only layouts that will be cut get a new layoutId; a request for one mold
                        // or fewer keeps the plain square.
                        layout.layoutId = IdGenerator.nextTaskId();
                    }

                    List<MutablePair<Double, String>> areas = new ArrayList<>();
                    Polygon coreMold = layout.molds.get(0).polygons.get(0);
                    double width = coreMold.segments.get(0).length();
                    // The starting area is the product of the lengths of segments 0 and 2 of the
                    // square's first polygon, and every later entry is half of an earlier one.
                    double size0 = width * coreMold.segments.get(2).length();
                    String id0 = layout.moldById.keySet().iterator().next();
                    areas.add(new MutablePair<>(size0, id0));

                    for (int i = 0; i < molds - 1; i ++) {
                        // Each pass cuts one mold into two, so molds - 1 passes turn the single
                        // square into molds pieces.
                        int pickIndex = LabelGeometry.pickRandomTopIndex(areas);
                        double moldArea = areas.get(pickIndex).first;
                        String moldId = areas.get(pickIndex).second;

                        // perform cut
                        MultiPolygon moldToCut = layout.moldById.get(moldId);
                        Polygon polyToCut = moldToCut.polygons.get(0);
                        LabelGeometry.CutResult cutResult = LabelGeometry.cutPolygon(polyToCut);

                        // add segments to all polygon
                        for (String id : layout.moldById.keySet()) {
                            if (id.equals(moldId)) {
                                continue;
                            }
                            Polygon otherPoly = layout.moldById.get(id).polygons.get(0);
                            LabelGeometry.insertCutSegments(otherPoly, cutResult);
                        }

                        areas.remove(pickIndex);

                        // keep the areas sorted from largest to smallest
                        int firstInsertIndex = 0;
                        // Both halves are inserted before the first entry that is not larger than
                        // half the cut area. Example for three molds with start area A: [A]
                        // becomes [A/2, A/2], and cutting one half then gives [A/2, A/4, A/4].
                        for (; firstInsertIndex < areas.size(); firstInsertIndex++) {
                            if (areas.get(firstInsertIndex).first > moldArea / 2) {
                                // continue searching lower point
                                continue;
                            }
                            break;
                        }
                        if (firstInsertIndex < areas.size()) {
                            areas.add(firstInsertIndex, new MutablePair<>(moldArea / 2, cutResult.firstId));
                        } else {
                            areas.add(new MutablePair<>(moldArea / 2, cutResult.firstId));
                        }

                        // now add second
                        int secondIndex = firstInsertIndex + 1;
                        if (secondIndex < areas.size()) {
                            areas.add(secondIndex, new MutablePair<>(moldArea / 2, cutResult.secondId));
                        } else {
                            areas.add(new MutablePair<>(moldArea / 2, cutResult.secondId));
                        }

                        layout.putPoint(cutResult.cutPoints.get(0).id, cutResult.cutPoints.get(0));
                        layout.putPoint(cutResult.cutPoints.get(1).id, cutResult.cutPoints.get(1));

                        layout.putLine(cutResult.cutLine);
                        for (LineSegment line : cutResult.crossedSegments) {
                            layout.putLines(cutResult.replacementsBySegment.get(Integer.valueOf(line.getId())));
                        }
                        // insert new mold
                        layout.addMold(cutResult.firstPart);
                        layout.moldById.put(cutResult.firstId, cutResult.firstPart);
                        layout.addMold(cutResult.secondPart);
                        layout.moldById.put(cutResult.secondId, cutResult.secondPart);

                        // now cleanup
                        for (LineSegment line : cutResult.crossedSegments) {
                            layout.lines.remove(Integer.valueOf(line.getId()));
                        }
                        // The old mold is removed by looking it up again under moldId, after both
                        // new parts have been added.
                        MultiPolygon oldMold = layout.moldById.get(moldId);
                        if (oldMold != null) {
                            layout.molds.remove(oldMold);
                        }
                        layout.moldById.remove(moldId);
                    }

                    // create a new template
                    result = TemplateItem.create(collage, layout);
                }
            } else {
                if (candidates.size() > 0) {
                    int next = lastTemplateId;
                    int candidateIndex = 0;
                    // Redraws while the pick matches the previous template's assetNid. A candidate
                    // leaves the list once it is the only one left or its shuffles reach capacity.
                    while (next == lastTemplateId) {
                        if (debug) {
                            Crashlytics.log(android.util.Log.DEBUG, "FixedMoldTemplateGenerator", "Randomly picking next template...");
                        }
                        candidateIndex = random.nextInt(candidates.size());
                        next = candidates.get(candidateIndex).assetNid;
                    }
                    // A copy is returned so the stored candidate can be picked again with another
                    // photo order.
                    result = candidates.get(candidateIndex).copy();
                    shuffled = pools.get(result.assetNid).nextShuffle();

                    lastTemplateId = result.assetNid;
                    if (candidates.size() == 1 ||
                            pools.get(result.assetNid).shuffles >= pools.get(result.assetNid).capacity) {
                        candidates.remove(candidateIndex);
                        pools.remove(Integer.valueOf(result.assetNid));
                    }
                }
            }

            if (result != null) {
                CollageTemplate d = result.project;
                // Every template gets the same border widths, its photos and a new GUID as
                // fuzelId. Random picks assign photos in the shuffled order, while premium results
                // use the default assignment.
                d.grid.setBorderWidths(1.0F, 2.0F);
                if (shuffled != null) {
                    d.grid.assignPhotosInOrder(photos, shuffled);
                } else {
                    d.grid.assignPhotos(photos);
                }
                d.fuzelId = IdGenerator.newGuid();
            }

            return result;
        }
    }
}
