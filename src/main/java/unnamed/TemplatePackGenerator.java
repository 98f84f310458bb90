/*
 * Returns every template of a pack, ordered by ascending assetNid, with each one prepared in
 * place: border widths set, a fresh copy of the photos assigned and a new GUID stored as fuzelId.
 * The returned items are the pack's own objects, not copies.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TemplatePackGenerator implements TemplateGenerator {

    private TemplatePack pack;
    private List<PhotoItem> photos;

    public TemplatePackGenerator(TemplatePack pack, List<PhotoItem> photos) {
        this.pack = pack;
        this.photos = photos;
    }

    @Override
    public final List<TemplateItem> generate(int max) {
        List<TemplateItem> oldLayout = pack.assets;
        List<TemplateItem> result = new ArrayList<>(oldLayout.size());
        // Sorts pack.assets in place, so the pack's own order changes too.
        Collections.sort(oldLayout, new Comparator<TemplateItem>() {
            @Override
            public int compare(TemplateItem templateItem, TemplateItem t1) {
                // Ascending by assetNid: ids 3 and 7 give -4, so 3 comes first.
                return templateItem.assetNid - t1.assetNid;
            }
        });

        for (TemplateItem t : oldLayout) {
            List<PhotoItem> insertedPhotos = null;
            if (photos != null) {
                insertedPhotos = new ArrayList<>();
                for (PhotoItem photo : photos) {
                    insertedPhotos.add(photo.copy());
                }
            }
            CollageTemplate d = t.project;
            d.grid.setBorderWidths(1.0F, 2.0F);
            d.grid.assignPhotos(insertedPhotos);
            d.fuzelId = IdGenerator.newGuid();
            // The pack's own item is added, so repeated calls keep reusing and re-preparing the
            // same objects.
            result.add(t);
        }
        return result;
    }
}
