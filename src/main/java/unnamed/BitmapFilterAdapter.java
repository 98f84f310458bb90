/*
 * Fills a filter picker list with a fixed 23 entries. Each entry shows a label taken from
 * FilterNames by position and a preview that a RenderBitmapTask renders from one shared source
 * bitmap. When a holder is rebound, the render still attached to it is cancelled before a new one
 * starts. The card is then tagged with its position and holder, and its highlight is set from the
 * picker callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.ui.filter.FZFilterPicker;

public final class BitmapFilterAdapter extends FilterPickerAdapter
{
    private Bitmap sourceBitmap;

    public BitmapFilterAdapter(Bitmap sourceBitmap, View.OnClickListener clickListener, FZFilterPicker.PositionProvider pickerCallback) {
        super(clickListener, pickerCallback);

        this.sourceBitmap = sourceBitmap;
    }

    @Override
    public final int getItemCount() {
        // Fixed count that onBindViewHolder uses to index the FilterNames array, so that array
        // must hold at least 23 names or binding throws ArrayIndexOutOfBoundsException.
        return 23;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final FilterItemViewHolder viewHolder = (FilterItemViewHolder) holder;
        final Context ctx = viewHolder.rootLayout.getContext();

        if (viewHolder.labelView != null)
        {
            final String[] names = FilterNames.getNames();
            viewHolder.labelView.setText(names[position]);
            viewHolder.labelView.invalidate();
        }

        // Show the loading view and hide the image while the preview for this position is being
        // rendered.
        viewHolder.loadingView.setVisibility(View.VISIBLE);
        viewHolder.imageView.setVisibility(View.INVISIBLE);

        Bitmap bitmap = sourceBitmap;
        if (viewHolder.bitmapLoader != null)
        {
            // A recycled holder may still carry the render started for its previous position, so
            // that task is cancelled before a new one is attached.
            viewHolder.bitmapLoader.cancel(true);
        }
        viewHolder.bitmapLoader = new RenderBitmapTask(ctx, bitmap, position, new FilterItemViewHolder.DelayedBitmapSetter(viewHolder));
        viewHolder.bitmapLoader.execute();

        viewHolder.cardView.setTag(R.id.view_position, position);
        viewHolder.cardView.setTag(R.id.view_holder, viewHolder);
        // Highlighted only when a picker callback exists and reports this same position as the
        // current one.
        viewHolder.setSelectedState(pickerCallback != null && pickerCallback.getPosition() == position);
    }
}
