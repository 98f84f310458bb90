/*
 * Grid adapter for label thumbnails. Once the base adapter is initialized with the label item
 * layout, the constructor fits every item's styled text to the cell's inner area. It stores the
 * largest fitting font scale on the thumbnail, then requests thumbnails. Whether images and
 * progress show depends on the optional expandable listener. Each bound cell gets a
 * LabelViewHolder as its load listener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;

import java.util.Iterator;
import java.util.List;

public final class LabelListAdapter extends AssetListAdapter {
    private boolean labelOnly;

    public LabelListAdapter(ImageCacheManager icm, Context context,
            LoaderController loader, List<PhotoSelection> dataSet,
            int columnCount, int packageId,
            int maskSize, int targetSize, int maskPadding, int targetPadding,
            String packageName, AssetBrowserHost assetBrowserHost,
            ExpandableListener expandableListener, boolean labelOnly) {
        super(icm, packageId);

        initialize(context, loader, dataSet, R.layout.label_asset_item,
            true, columnCount, packageId, maskSize, targetSize,
            maskPadding, targetPadding, packageName,
            assetBrowserHost, expandableListener
        );
        this.labelOnly = labelOnly;

        // Every item must hold a LabelThumbnail whose info is a LabelTextItem, or the casts fail.
        Iterator<PhotoSelection> ips = items.iterator();

        while (ips.hasNext()) {
            PhotoSelection ps = ips.next();
            LabelThumbnail lt = (LabelThumbnail) ps.photo;

            LabelTextItem  st = (LabelTextItem) lt.info;

            // The inner area excludes padding on both sides: an itemWidth of 200 with
            // paddingHorizontal 10 gives 180.
            float      width = itemWidth - paddingHorizontal * 2.0F;
            float      height = itemHeight - paddingVertical * 2.0F;
            Crashlytics.log(Log.DEBUG, "BaseAssetBrowserFragment", String.format("Size to calculate font scale: %f, %f", width, height));

            // The fitted scale is written into the thumbnail's opacity field.
            lt.opacity = LabelFit.findMaxFontScale(st, new SizeF(width, height));
        }

        requestThumbnails();
    }

    @Override
    protected final boolean shouldShowImage() {
        ExpandableListener el;

        // Shown when no listener was given, when its reference was cleared, or when the listener
        // reports expanded; a collapsed listener hides it.
        if (callbackRef == null) {
            el = null;
        } else {
            el = callbackRef.get();
        }
        return
            el == null || el.isExpanded();
    }

    @Override
    protected final boolean shouldShowProgress() {
        ExpandableListener el;

        // Same rule as shouldShowImage, so the progress indicator hides along with the image.
        if (callbackRef == null) {
            el = null;
        } else {
            el = callbackRef.get();
        }
        return el == null || el.isExpanded();
    }

    @Override
    protected final NABImageView.BitmapLoadedListener createLoadListener(AssetListAdapter.AssetViewHolder ah, int position) {
        // labelOnly becomes the holder's cacheable flag and the column count becomes its
        // colorIndex.
        return new LabelViewHolder(this, ah, position, labelOnly, columns);
    }

    @Override
    public final String getLogTag() {
        return "LabelListAdapter";
    }

    public static final class LabelViewHolder extends AssetListAdapter.ThumbnailLoadListener {
        private boolean cacheable;
        private int colorIndex;

        public LabelViewHolder(AssetListAdapter adapter1, AssetListAdapter.AssetViewHolder holder1, int position1,
                boolean cacheable, int colorIndex) {
            super(adapter1, holder1, position1);
            this.cacheable = cacheable;
            this.colorIndex = colorIndex;
        }

        @Override
        public final void onBitmapLoaded(NABImageView imageView, String path) {
            super.onBitmapLoaded(imageView, path);

            // Non-cacheable holders also fetch their entry after the base handling.
            if (!cacheable) {
                adapter.getAssetEntry(position);
            }
        }
    }
}
