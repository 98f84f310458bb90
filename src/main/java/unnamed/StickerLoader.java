/*
 * Builds one sticker preview per asset of a package, keyed by the asset id, taking each preview's
 * PDF path from the sticker record. An unknown package yields an empty list, and the extra
 * arguments are not read.
 */
package unnamed;

import com.zalsavel.fuzel.assetsbrowser.sticker.StickerPreview;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

public final class StickerLoader implements AssetLoader {
    @Override
    public final List<PhotoSelection> load(PFPackage pfp, Object... args) {
        int packageId = pfp.getPackageId();
        AssetRepository.getInstance();
        AssetPackage ap = AssetRepository.findPackage(packageId);
        List<PhotoSelection> ret = new ArrayList<>();

        if (ap != null) {
            List<Asset> ca = ap.getAssetList();

            for (Asset a: ca) {
                AssetRepository.getInstance();
                StickerAsset sa = AssetRepository.getStickerAsset(a.getNid());
                int sa_id = (int) a.getNid();
                // The first argument is the current time in milliseconds as a string, so it
                // differs between loads made at different moments.
                StickerPreview sp = new StickerPreview(System.currentTimeMillis() + "", sa_id);
                sp.index = sa_id;
                sp.pdfPath = sa.getPdfPath();
                ret.add(new PhotoSelection(sp.index, sp));
            }
        }
        return ret;
    }
}
