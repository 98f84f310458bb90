/*
 * Shows a horizontally scrolling list of collage thumbnails, with a progress bar until a non-empty
 * list arrives. Every constructor inflates the layout and binds the fields. setFuzelList then
 * hands the list and the current click listener to a new CollageAdapter. The adapter asks the
 * shared thumbnail-mode CollageImageLoader for each item, fits the image view to the loaded bitmap
 * and reports taps by position. setOnViewInteractionListener has to be called before setFuzelList,
 * because the adapter captures the listener when it is built; clearThumbnailCache releases the
 * loader that setFuzelList prepares.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

import java.util.List;

import unnamed.CollageTemplate;
import unnamed.CollageImageLoader;
import unnamed.ThumbnailMode;

public class MyCollageListView extends FrameLayout {
    /**
     * The constructor's context, used to inflate the layout and to build the layout manager.
     */
    Context context;

    @Bind(R.id.list)
    RecyclerView mRecyclerView;
    /**
     * Last list passed to setFuzelList; the adapter holds this same list reference.
     */
    List<CollageTemplate> items;

    /**
     * Read only when setFuzelList builds an adapter, so setting a new listener later does not
     * reach an adapter that already exists.
     */
    ItemClickListener listener;

    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    @Bind(R.id.main_container)
    View mMainContainer;

    private CollageAdapter adapter;

    public MyCollageListView(Context context) {
        super(context);
        initView(context);
    }

    public MyCollageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyCollageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The layout is inflated into this frame and the fields are bound before mRecyclerView is
     * used, since the field is null until binding. The fixed-size flag tells RecyclerView that
     * adapter changes don't alter its own size. The horizontal manager lays the items out in one
     * row that is not reversed.
     */
    private void initView(Context context) {
        this.context = context;
        View view = inflate(this.context, R.layout.my_collage_list_view, this);
        ButterKnife.bind(this, view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Static, so it can be called without an instance; it releases the loader of the shared
     * thumbnail instance that setFuzelList prepares.
     */
    public static void clearThumbnailCache() {
        CollageImageLoader.getInstance(ThumbnailMode.THUMBNAIL).loader.release();
    }

    /**
     * A null or empty list hides the RecyclerView and leaves the progress bar as it was. A
     * non-empty list prepares the loader, replaces any earlier adapter and hides the progress bar.
     * For example, an empty list passed after a filled one hides the list while the old adapter
     * stays attached.
     */
    public void setFuzelList(List<CollageTemplate> items) {
        this.items = items;

        if (this.items == null || this.items.size() == 0) {
            mRecyclerView.setVisibility(GONE);
        } else {
            mRecyclerView.setVisibility(VISIBLE);
            CollageImageLoader.getInstance(ThumbnailMode.THUMBNAIL).loader.prepare();
            adapter = new CollageAdapter(this.items, listener);
            mRecyclerView.setAdapter(adapter);
            mProgressBar.setVisibility(GONE);
        }
    }

    public void setOnViewInteractionListener(ItemClickListener itemClickListener) {
        listener = itemClickListener;
    }

    /**
     * Receives the adapter position of the tapped card.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Caches the image, progress bar and card views of one item layout. Each holder takes the next
     * value of the static counter as its id, so the first holder's image is tagged
     * "MyCollageImageView_0" and the next "MyCollageImageView_1".
     */
    static final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        static int idCounter = 0;
        public int id = idCounter++;
        public NABImageView image;
        public ProgressBar progressBar;
        CardView cardView;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            image = (NABImageView) itemView.findViewById(R.id.image);
            image.setAutoReleaseBitmapOnDetached(false);
            image.setTag("MyCollageImageView_" + id);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    /**
     * Builds one card per template from my_collage_list_item; it keeps the list and listener it
     * was given and never replaces them.
     */
    static class CollageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final String TAG = CollageAdapter.class.getSimpleName();

        private List<CollageTemplate> items;
        private int layoutResId;
        private ItemClickListener listener;

        public CollageAdapter(List<CollageTemplate> items, ItemClickListener listener) {
            this.items = items;
            this.layoutResId = R.layout.my_collage_list_item;
            this.listener = listener;
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView adds the item view to the parent
         * itself.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(this.layoutResId, parent, false);
            return new ThumbnailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // The whole bind is wrapped in a catch, so any exception, such as a failed cast or an
            // out-of-range position, is logged as a Crashlytics warning and the holder stays
            // partly bound instead of the app crashing.
            try {
                final ThumbnailViewHolder holder = (ThumbnailViewHolder) viewHolder;
                final CollageTemplate fuzel = items.get(position);

                // Dimension resources in pixels, truncated to int; they set both the requested
                // load size and the box the image is fitted into.
                final int width = ((int) App.getAppContext().getResources().getDimension(R.dimen.my_collage_item_image_width));
                final int height = ((int) App.getAppContext().getResources().getDimension(R.dimen.my_collage_item_image_height));

                // Clears the image left by the holder's previous item and shows the spinner until
                // the load listener hides it.
                holder.image.resetImage();
                holder.progressBar.setVisibility(View.VISIBLE);
                // Requests the template's thumbnail at the item size; success and failure both run
                // resizeImage, which is where the spinner is hidden.
                CollageImageLoader.getInstance(ThumbnailMode.THUMBNAIL).createRequest(fuzel)
                        .setSize((int) (width / 1.0f), (int) (height / 1.0f))
                        .loadInto(holder.image, new CollageImageLoader.LoadListener() {
                            @Override
                            public final void onLoaded() {
                                resizeImage();
                            }

                            @Override
                            public void onFailed() {
                                resizeImage();
                            }

                            // Fits the image view to the loaded bitmap's aspect ratio within the item bounds
                            private void resizeImage() {
                                Drawable drawable = holder.image.getDrawable();
                                if (drawable != null && drawable instanceof BitmapDrawable) {
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    if (bitmap != null) {
                                        // The smaller of the two ratios makes the whole bitmap fit
                                        // inside both bounds. Example: a 200x100 box and a 400x400
                                        // bitmap give ratios 0.5 and 0.25, so the ratio is 0.25
                                        // and the view becomes 100x100.
                                        float widthRatio = (float) width / bitmap.getWidth();
                                        float heightRatio = (float) height / bitmap.getHeight();
                                        float ratio = Math.min(widthRatio, heightRatio);

                                        int newWidth = (int) (bitmap.getWidth() * ratio);
                                        int newHeight = (int) (bitmap.getHeight() * ratio);

                                        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();

                                        RelativeLayout.LayoutParams newLayoutParams = null;
                                        // Existing RelativeLayout params are reused, keeping their
                                        // rules; new params are created only when the view has
                                        // none of that type.
                                        if (layoutParams != null && layoutParams instanceof RelativeLayout.LayoutParams) {
                                            newLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
                                            newLayoutParams.width = newWidth;
                                            newLayoutParams.height = newHeight;
                                        } else {
                                            newLayoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                                        }

                                        holder.image.setLayoutParams(newLayoutParams);
                                    }
                                }

                                // Runs even when there is no bitmap drawable, so a failed load
                                // still hides the spinner.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        });
                // Uses the position captured at bind time; the listener check reads the adapter's
                // field, so taps do nothing when no listener was given.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (listener != null) {
                            ItemClickListener listener = CollageAdapter.this.listener;
                            List list = CollageAdapter.this.items;
                            listener.onItemClick(position);
                        }
                    }
                });
            } catch (Exception e) {
                Crashlytics.log(Log.WARN, TAG, "Could not bind fuzel item: " + e.getMessage());
            }
        }

        /**
         * Reads the list the adapter was built with; setFuzelList builds an adapter only for a
         * non-empty list.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
