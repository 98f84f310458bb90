/*
 * Builds the frame thumbnail grid adapter, fixing the frame item layout and turning selection
 * highlighting on.
 */
package unnamed;

import android.content.Context;

import com.zalsavel.fuzel.app.R;

import java.util.List;

final public class FrameAssetListAdapter extends AssetListAdapter {

    public FrameAssetListAdapter(
            ImageCacheManager aCacheManager,
            Context context, LoaderController config,
            List<PhotoSelection> items, int columns, int packageId,
            final int itemWidth, final int itemHeight,
            final int paddingHorizontal, final int paddingVertical,
            String assetType, AssetBrowserHost host, ExpandableListener callback) {

        // Selection is always enabled, so the host passed in must stay reachable while items bind,
        // or updateSelection throws.
        super(aCacheManager, context, config, items, R.layout.frame_asset_item, true, columns, packageId,
                itemWidth, itemHeight, paddingHorizontal, paddingVertical, assetType, host, callback);
    }

    @Override
    public final String getLogTag() {
        return "FrameListAdapter";
    }
}
