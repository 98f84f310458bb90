/*
 * Holds the views of one filter picker item and shows a rendered preview in it. The constructor
 * looks up every child view once. DelayedBitmapSetter receives a rendered bitmap and posts itself
 * on the image view, so the bitmap is set 50 ms later on the UI thread, and the image then
 * replaces the loading spinner.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;

public final class FilterItemViewHolder extends RecyclerView.ViewHolder {
    public TextView labelView;
    public NABImageView imageView;
    public ProgressBar loadingView;
    public ViewGroup rootLayout;
    public CardView cardView;
    public View selectedOverlay;
    RenderBitmapTask bitmapLoader;

    public FilterItemViewHolder(View itemView) {
        super(itemView);
        this.rootLayout = (ViewGroup) itemView;
        labelView = (TextView) rootLayout.findViewById(R.id.filter_item_label);
        imageView = (NABImageView) rootLayout.findViewById(R.id.filter_item_imageview);
        // Stops the image view from releasing its bitmap when the item view detaches.
        imageView.setAutoReleaseBitmapOnDetached(false);
        loadingView = (ProgressBar) rootLayout.findViewById(R.id.filter_item_loading);
        selectedOverlay = rootLayout.findViewById(R.id.selected_overlay);
        cardView = (CardView) rootLayout.findViewById(R.id.filter_card_view);
    }

    /**
     * Uses GONE rather than INVISIBLE, so an unselected overlay takes no layout space.
     */
    public final void setSelectedState(boolean select) {
        if (select) {
            this.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            this.selectedOverlay.setVisibility(View.GONE);
        }
    }

    final static class DelayedBitmapSetter implements RenderBitmapTask.Callback, Runnable {

        private FilterItemViewHolder holder;

        private Bitmap pendingBitmap;

        public DelayedBitmapSetter(FilterItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public final void onRendered(Bitmap bmp) {
            // If a second render arrives before the post runs, it replaces the pending bitmap, so
            // each queued run shows the latest one.
            if (holder != null) {
                pendingBitmap = bmp;
                holder.imageView.postDelayed(this, 50);
            }
        }

        @Override
        public final void run() {
            // Skips a bitmap that was recycled during the 50 ms delay, so the image view is never
            // handed a recycled bitmap.
            if (holder != null && pendingBitmap != null && !pendingBitmap.isRecycled()) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(pendingBitmap);
                holder.loadingView.setVisibility(View.GONE);
            }
        }
    }
}
