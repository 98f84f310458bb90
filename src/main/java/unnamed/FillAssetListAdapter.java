/*
 * Adapts the asset thumbnail grid for fill items. It sizes render requests by the larger of the
 * two paddings, hides the progress bar, and remembers the adapter position of the selected fill
 * for getSelectedPosition.
 */
package unnamed;

import android.content.Context;

import java.util.List;

final public class FillAssetListAdapter extends AssetListAdapter {


    public FillAssetListAdapter(
            ImageCacheManager aCacheManager,
            Context context, LoaderController config,
            List<PhotoSelection> items, int layoutResId, boolean selectionEnabled, int columns, int packageId,
            final int itemWidth, final int itemHeight,
            final int paddingHorizontal, final int paddingVertical,
            String assetType, AssetBrowserHost host, ExpandableListener callback) {

        super(aCacheManager, context, config, items, layoutResId, selectionEnabled, columns, packageId,
                itemWidth, itemHeight, paddingHorizontal, paddingVertical, assetType, host, callback);
    }

    @Override
    public final ImageRequest getImageRequestOpts() {

        if(this.imageRequestOpts != null) {
            return this.imageRequestOpts;
        }

        // The larger padding is removed from both axes. For example, item 100x80 with paddings 6
        // and 10 gives a border of 10 and a request of 80x60. The int cast truncates rather than
        // rounds.
        float borderWidth = Math.max(this.paddingHorizontal, this.paddingVertical);

        float realWidth = this.itemWidth - borderWidth * 2;
        float realHeight = this.itemHeight - borderWidth * 2;

        this.imageRequestOpts = new ImageRequest((int)realWidth, (int)realHeight);

        return this.imageRequestOpts;
    }

    /**
     * Fill cells never show the progress bar while loading.
     */
    @Override
    public final boolean shouldShowProgress() {
        return false;
    }

    @Override
    public final void updateSelection(final int itemIndex, final AssetViewHolder holder, int position) {
        if (holder.imageView instanceof SelectionListener) {

            if(selectionEnabled) {

                AssetBrowserHost bi = this.browserInterfaceRef == null ? null : this.browserInterfaceRef.get();

                if(bi == null) {
                    throw new IllegalStateException("AssetBrowserInterface can't be null");
                }

                ((SelectionListener) holder.imageView).setSelection(itemIndex == bi.getSelectedPage());

                // The position is recorded only when a bound item matches the host's selected
                // page. Binding unselected items never resets it, so it keeps the last selected
                // position that was bound.
                if(itemIndex == bi.getSelectedPage()) {
                    this.selectedPosition = position;
                }
            }
        }
    }

    /**
     * Stays -1 until a selected item has been bound.
     */
    private int selectedPosition = -1;

    @Override
    public final int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public final String getLogTag() {
        return "FillAssetListAdapter";
    }

}
