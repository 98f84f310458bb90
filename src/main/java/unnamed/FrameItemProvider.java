/*
 * Turns a store package into frame thumbnail entries.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameFuzelThumbnail;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

public final class FrameItemProvider implements AssetLoader {

    public FrameItemProvider() {

    }

    @Override
    public List<PhotoSelection> load(PFPackage pack, Object... args) {

        int packageId = pack.getPackageId();
        CollageTemplate fuzel = (CollageTemplate)args[0];

        AssetRepository assetRepository = AssetRepository.getInstance();
        AssetPackage info = assetRepository.findPackage(packageId);

        ArrayList<PhotoSelection> photoThumbnails = new ArrayList<PhotoSelection>();

        FrameFuzelThumbnail item;
        Frame frame;

        if(info == null) {
            return photoThumbnails;
        }

        for(Asset assetItem: info.getAssetList()) {

            // Assets whose frame info loads as null are skipped, so the result can be shorter than
            // the asset list.
            frame = TemplateLoader.loadInfo(AssetRepository.getInstance().getFrameAsset(assetItem.getNid()));

            if(frame != null) {
                // The asset id goes to setBackgroundColor and the package id into padding.
                frame.setBackgroundColor((int)assetItem.getNid());
                frame.padding = packageId;
                item = new FrameFuzelThumbnail(fuzel, frame);
                // Each entry is keyed by frame.backgroundColor, the field SelectionBundleFactory
                // later reads back as the selected asset id.
                photoThumbnails.add(new PhotoSelection(frame.backgroundColor, item));
            }
        }

        return photoThumbnails;
    }

}
