/*
 * Builds the thumbnail list for a filter picker over a collage, and each entry holds its own copy
 * of the collage. With multiFilter set, the first entry is a custom group of every cell's current
 * edit state, and 23 named filters follow. The whole list is queued with the primary pager image
 * loader in the constructor, at a square size taken from resources. onBindViewHolder then asks
 * that loader to draw each entry into its row's image view.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.FilterFuzelThumbnail;
import com.zalsavel.fuzel.ui.filter.FZFilterPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterThumbnailAdapter extends FilterPickerAdapter
{
    private static final String TAG = FilterThumbnailAdapter.class.getSimpleName();
    private PagerImageLoader imageLoader = ImageLoaders.getPrimaryLoader();

    /**
     * Read by getItemCount and indexed by adapter position. With multiFilter set, index 0 is the
     * custom group, so the named filter at array index i sits at position i + 1.
     */
    public List<FilterFuzelThumbnail> thumbnails = new ArrayList<>();

    private int thumbnailSize;

    public FilterThumbnailAdapter(Context ctx, View.OnClickListener clickListener, FZFilterPicker.PositionProvider pickerCallback, CollageTemplate collage, boolean multiFilter)
    {
        super(clickListener, pickerCallback);

        final Resources r = ctx.getResources();

        // create custom multi-filter thumbnail
        if (multiFilter)
        {
            final String customLabel = r.getString(R.string.filter_custom);

            HashMap<String, PhotoFilter> filters = new HashMap<>();

            // Cells without a photo map to a null state, so the group still has one key per mold
            // id.
            for (Mold mold : collage.grid.cells)
            {
                PhotoItem photo = mold.photo;
                PhotoFilter settings = photo != null ? photo.getEditState() : null;
                filters.put(mold.moldId, settings);
            }

            FilterGroup group = new FilterGroup(filters, customLabel);
            thumbnails.add(new FilterFuzelThumbnail(collage.copy(), group));
        }

        // create filter thumbnails
        final String[] names = FilterNames.getNames();
        // Fixed count of 23 named filters, read from FilterNames by index. That array must
        // therefore hold at least 23 names.
        for (int i = 0; i < 23; i++) {
            PhotoFilter settings = PhotoFilter.createNamed(names[i]);
            // Each thumbnail gets its own collage copy, so no two entries hold the same collage
            // object.
            thumbnails.add(new FilterFuzelThumbnail(collage.copy(), settings));
        }

        // getDimension returns pixels as a float and the cast truncates, so 96.7 becomes 96. The
        // same value is used for queueing and for each bind.
        thumbnailSize = (int) r.getDimension(R.dimen.filter_item_photosize);

        Crashlytics.log(Log.DEBUG, TAG, "Pre-queue tasks");
        if (thumbnails != null && thumbnails.size() > 0) {
            imageLoader.startPageWithSize(0, thumbnails, thumbnailSize, thumbnailSize);
        }
    }

    @Override
    public int getItemCount()
    {
        return thumbnails.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final FilterItemViewHolder viewHolder = (FilterItemViewHolder) holder;

        FilterFuzelThumbnail item = thumbnails.get(position);

        // Clear the old image first so a recycled row does not show another filter's thumbnail
        // while the loader works.
        viewHolder.imageView.setImageBitmap(null);
        viewHolder.labelView.setText(item.filter.filterName);

        ImageRequest viewPort = new ImageRequest(thumbnailSize, thumbnailSize);
        imageLoader.loadInto(item, 0, position, viewHolder.imageView, viewPort);

        viewHolder.cardView.setTag(R.id.view_position, position);
        viewHolder.setSelectedState(pickerCallback != null && pickerCallback.getPosition() == position);
    }
}
