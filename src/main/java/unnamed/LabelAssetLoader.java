/*
 * Builds one label thumbnail per asset of a package, drawing the given text at the given scale in
 * each label's style. For every asset it looks up the label record and attaches a LabelTextItem to
 * a new LabelBackground. It loads the style from the font and info JSON paths, sets the PDF path,
 * and wraps the item in a LabelThumbnail keyed by the asset id. An unknown package yields an empty
 * list.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

public final class LabelAssetLoader implements AssetLoader {
    @Override
    public final List<PhotoSelection> load(PFPackage pfp, Object... args) {
        int        packageId = pfp.getPackageId();
        // args must hold the text first and a Float scale second; any other types fail the casts.
        String     text      = (String) args[0];
        float      scale     = (float) args[1];

        AssetRepository.getInstance();
        AssetPackage

                ap = AssetRepository.findPackage(packageId);

        List<PhotoSelection> ret  = new ArrayList<>();

        if (ap != null) {
            List<Asset> ca = ap.getAssetList();

            for (Asset a: ca) {
                int la_id = (int) a.getNid();

                AssetRepository.getInstance();
                LabelAsset         la = AssetRepository.getLabelAsset(la_id);

                LabelBackground
                    bg = new LabelBackground(la_id);

                LabelTextItem
                    st = bg.styledLabel = new LabelTextItem(scale, text, bg);

                bg.setLabelStyle(TemplateLoader.loadNamedConfig(la.getFontPath(""), la.getInfoJsonPath()));
                bg.pdfPath = la.getPdfPath();

                LabelThumbnail
                    lt = new LabelThumbnail(null, 0L, st);

                ret.add(new PhotoSelection(la_id, lt));
            }
        }
        return ret;
    }
}
