/*
 * Feeds a RecyclerView grid of asset thumbnails whose pixels come from an ImageCacheManager slot.
 * Each cell is bound through the cache manager: the image view is detached, then registered for
 * the position, then rendered at the size from getImageRequestOpts. A ThumbnailLoadListener marks
 * a holder as loaded by storing the bitmap id in boundId. Recycle and detach clear boundId, which
 * forces a fresh render on the next bind. Selection is highlighted by comparing each entry's index
 * with the page the AssetBrowserHost reports as selected. Subclasses adjust the request size, the
 * progress bar, the selection and the log tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AssetListAdapter extends BasePhotoAdapter {

    /**
     * Used as the log tag for holder creation and binding, and returned by getLogTag unless a
     * subclass overrides it.
     */
    static final String TAG = "RecyclerAssetListAdapter";

    /**
     * Gates every Crashlytics debug log in this adapter and its holders.
     */
    protected static final boolean DEBUG = FeatureFlags.enabled;

    /**
     * The caller's list is kept as given. getItemCount and getPhoto read it directly, so it must
     * be non-null once the adapter is attached.
     */
    public List<PhotoSelection> items;
    protected Context context;
    protected LoaderController config;
    protected int layoutResId;
    public boolean selectionEnabled;
    public int columns;
    protected int packageId;

    protected String assetType;

    protected boolean isRefreshing;
    protected LayoutInflater inflater;
    protected boolean isLoading;
    /**
     * The host and the callback are held weakly, so the adapter does not keep them alive. When
     * selection is on, updateSelection throws once the host is gone.
     */
    public WeakReference<AssetBrowserHost> browserInterfaceRef;
    public WeakReference<ExpandableListener> callbackRef;
    public int itemWidth;
    public int itemHeight;
    public int paddingVertical;
    public int paddingHorizontal;

    /**
     * Computed lazily on first use and then reused. Later changes to the item size or padding do
     * not change it unless this field is reset to null.
     */
    public ImageRequest imageRequestOpts;

    /**
     * Sets only the cache manager and slot. initialize must run before any binding, or context,
     * inflater and items stay null.
     */
    public AssetListAdapter(ImageCacheManager cacheManager, int slotIndex) {
        super(cacheManager, slotIndex);
    }

    public AssetListAdapter(ImageCacheManager aCacheManager, Context context, LoaderController config,
                  List<PhotoSelection> items, int layoutResId, boolean selectionEnabled, int columns, int packageId,
                  final int itemWidth, final int itemHeight,
                  final int paddingHorizontal, final int paddingVertical,
                  String assetType , AssetBrowserHost host, ExpandableListener callback) {
        // The package id is passed as the slot index, so this adapter renders into the cache slot
        // numbered by its package.
        this(aCacheManager, packageId);

        initialize(context, config, items, layoutResId, selectionEnabled, columns, packageId,
                itemWidth, itemHeight, paddingHorizontal, paddingVertical,
                assetType, host, callback);

        // Runs after initialize because it needs both the item list and the package id.
        requestThumbnails();
    }


    public static void preloadResources() {
        // do nothing
    }

    public final void initialize(Context context, LoaderController config,
                                    List<PhotoSelection> items, int layoutResId,
                                    boolean selectionEnabled, int columns, int packageId,
                                    final int itemWidth, final int itemHeight,
                                    final int paddingHorizontal, final int paddingVertical,
            String assetType, AssetBrowserHost host, ExpandableListener callback) {

        this.context = context;
        // context must be non-null here, or this line throws.
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.config = config;
        this.items = items;
        this.columns = columns;
        this.layoutResId = layoutResId;
        this.selectionEnabled = selectionEnabled;
        this.packageId = packageId;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.paddingHorizontal = paddingHorizontal;
        this.paddingVertical = paddingVertical;
        this.isLoading = false;
        this.isRefreshing = false;

        this.assetType = assetType;
        // A null host is still wrapped. get() then returns null, which updateSelection treats as
        // an error when selection is enabled.
        this.browserInterfaceRef = new WeakReference<>(host);
        this.callbackRef = new WeakReference<>(callback);
    }


    public final void requestThumbnails() {

        // A null or empty list sends no batch at all.
        if(items == null || items.size() <= 0) {
            return;
        }

        // This local list shadows the field and collects each entry's photo in list order for the
        // batch request.
        List<Object> items = new ArrayList<>();

        for (PhotoSelection pair: this.items) {
            items.add(pair.photo);
        }

        // The whole package is queued at once, keyed by package id and sized by the shared request
        // options.
        cacheManager.renderer.loadBatch(this.packageId, items, getImageRequestOpts());
    }


    public ImageRequest getImageRequestOpts() {

        if(this.imageRequestOpts != null) {
            return this.imageRequestOpts;
        }

        // The padding is removed from both sides. For example, itemWidth 120 with
        // paddingHorizontal 10 gives 100, and itemHeight 90 with paddingVertical 5 gives 80.
        // Padding over half the item size yields a negative value.
        int width = Math.round(this.itemWidth - 2.0f * this.paddingHorizontal);
        int height = Math.round(this.itemHeight - 2.0f * this.paddingVertical);

        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "BaseAssetBrowserFragment", String.format("determine Image Request Opts: %d, %d", width, height));
        }

        this.imageRequestOpts = new ImageRequest(width, height);

        return this.imageRequestOpts;
    }


    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    @Override
    public int getItemCount() {
        // Throws NullPointerException if items was never set.
        return this.items.size();
    }

    @Override
    public final PhotoItem getPhoto(int position) {
        return items.get(position).photo;
    }

    public final PhotoSelection getAssetEntry(int position) {
        return items.get(position);
    }




    public String getLogTag() {
        return TAG;
    }

    protected boolean shouldShowImage() {
        return true;
    }

    protected boolean shouldShowProgress() {
        return true;
    }

    /**
     * Subclasses can override this to react differently when a thumbnail's bitmap arrives.
     */
    protected NABImageView.BitmapLoadedListener createLoadListener(AssetViewHolder holder, int position) {
        return new ThumbnailLoadListener(this, holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup aParent, int aViewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        final AssetViewHolder holder = new AssetViewHolder(inflater.inflate(layoutResId, aParent, false));

        // The container takes the full item size and applies the padding. The image view below is
        // also given the full item size, inside that padding.
        holder.container.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));

        holder.container.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));

        // Reports the holder's current adapter position rather than a captured one, so moved items
        // report correctly. A holder that has been removed reports RecyclerView.NO_POSITION (-1).
        // onBindViewHolder replaces this listener with the same behaviour on every bind.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPositionChanged(holder.getAdapterPosition());
                }
            }
        });

        // While a finger is down, the drawable is tinted with a semi-transparent black filter,
        // which is cleared on up or cancel. The listener returns false so the click listener still
        // receives the tap.
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("ResourceType")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Drawable drawable = holder.imageView.getDrawable();

                        if (drawable != null) {
                            drawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        }

                        holder.imageView.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        drawable = holder.imageView.getDrawable();

                        if (drawable != null) {
                            drawable.clearColorFilter();
                        }

                        holder.imageView.invalidate();
                        break;
                }

                return false;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final AssetViewHolder avh = (AssetViewHolder)holder;

        if(DEBUG) {
            Crashlytics.log(Log.DEBUG, TAG, "ViewHolder#" + avh.holderId + " bind with position " + position);
        }

        PhotoItem photo = this.getPhoto(position);
        PhotoSelection pair = this.getAssetEntry(position);

        avh.photoItem = photo;

        // The view is reloaded only when the holder does not already show this photo. boundId is
        // set only after a bitmap loads and is cleared on recycle and detach, so a holder that is
        // re-bound to the same loaded photo keeps its image.
        if (avh.boundId == null || !avh.boundId.equals(photo.getId())) {

            // Records on the container which position this cell now shows.
            avh.container.setTag(R.id.view_position, position);
            // Detaching first keeps a render still pending for the old position from landing in
            // this reused view.
            cacheManager.detachTarget(slotIndex, avh.imageView);
            avh.imageView.resetImage();
            // Installing a new listener makes any listener from an earlier bind stale, and
            // ThumbnailLoadListener ignores stale callbacks.
            avh.imageView.setOnBitmapLoadedListener(createLoadListener(avh, position));
            avh.progressBar.setVisibility(shouldShowProgress() ? View.VISIBLE : View.INVISIBLE);
            avh.imageView.setVisibility(shouldShowImage() ? View.VISIBLE : View.INVISIBLE);
            getImageRequestOpts();
            // Registration must come before the render request so the rendered bitmap has a target
            // view for this position.
            cacheManager.registerTarget(slotIndex, position, avh.imageView);
            cacheManager.renderSlotWithSize(slotIndex, position, getImageRequestOpts());
        }

        // Runs on every bind, including when the image is kept, so the selection state follows the
        // host's current page.
        updateSelection(pair.index, avh, position);

        avh.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int pos = avh.getAdapterPosition();
                    listener.onPositionChanged(pos);
                }
            }
        });

    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        AssetViewHolder vh = (AssetViewHolder)holder;

        // Clearing boundId forces the next bind of this holder to reload, even for the same photo.
        if(DEBUG) Crashlytics.log(Log.DEBUG, getLogTag(), "ViewHolder#" + vh.holderId + " recycled");
        vh.imageView.resetImage();
        vh.boundId = null;

        super.onViewRecycled(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        AssetViewHolder vh = (AssetViewHolder)holder;

        if(DEBUG) Crashlytics.log(Log.DEBUG, getLogTag(), "ViewHolder#" + vh.holderId + " detached");
        // The image is reset here by hand, since the holder's image view is set not to release its
        // bitmap on detach.
        vh.imageView.resetImage();
        vh.boundId = null;

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        AssetViewHolder vh = (AssetViewHolder)holder;

        if(DEBUG) Crashlytics.log(Log.DEBUG, getLogTag(), "ViewHolder#" + vh.holderId + " attached");

        // Re-requests the render when the view comes back, because detaching reset the image and
        // cleared boundId.
        cacheManager.renderSlotWithSize(slotIndex, holder.getAdapterPosition(), getImageRequestOpts());

        super.onViewAttachedToWindow(holder);
    }

    /**
     * Does nothing unless the image view implements SelectionListener and selection is enabled. An
     * entry is selected when its index equals the host's selected page. Throws
     * IllegalStateException if the host reference is null or has been collected.
     */
    public void updateSelection(final int itemIndex, final AssetViewHolder holder, int position) {

        if (holder.imageView instanceof SelectionListener) {

            if(selectionEnabled) {

                AssetBrowserHost bi = this.browserInterfaceRef == null ? null : this.browserInterfaceRef.get();

                if(bi == null) {
                    throw new IllegalStateException("AssetBrowserInterface can't be null");
                }

                ((SelectionListener) holder.imageView).setSelection(itemIndex == bi.getSelectedPage());
            }
        }
    }

    /**
     * The base adapter tracks no selected position and always returns -1.
     */
    public int getSelectedPosition() {
        return -1;
    }

    /**
     * Reacts to a single bitmap load for one bind of one holder.
     */
    public static class ThumbnailLoadListener implements NABImageView.BitmapLoadedListener {

        protected AssetViewHolder holder;
        public int position;
        public AssetListAdapter adapter;

        public ThumbnailLoadListener (AssetListAdapter adapter, AssetViewHolder holder, int position) {
            this.holder = holder;
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onBitmapLoaded(NABImageView nabImageView, String id) {

            // Acts only if this listener is still the one installed on the view, so a load meant
            // for an earlier bind of a recycled holder is ignored.
            if(this.holder.imageView.getOnBitmapLoadedListener() == this) {

                this.holder.progressBar.setVisibility(View.GONE);
                this.holder.imageView.setOnBitmapLoadedListener(null);
                // Marks the holder as showing this bitmap id. Dropping the holder reference means
                // a second callback to this listener would throw, so the listener is used once.
                this.holder.boundId = id;
                this.holder = null;
            }
        }
    }

    /**
     * Resolves the item's root container, image view and progress bar once per created view.
     */
    public static final class AssetViewHolder extends RecyclerView.ViewHolder {

        public NABImageView imageView;
        public ProgressBar progressBar;
        public RelativeLayout container;
        PhotoItem photoItem;
        int holderId;
        /**
         * A static counter shared by every holder. It only numbers holders for debug logs and the
         * image view tag.
         */
        static int nextHolderId = 0;
        public String boundId;

        public AssetViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a RelativeLayout with an R.id.image NABImageView, or
            // these casts throw ClassCastException.
            this.container = (RelativeLayout)itemView;
            this.imageView = (NABImageView)itemView.findViewById(R.id.image);
            this.holderId = nextHolderId++;
            this.imageView.setTag(holderId);

            // Automatic release on detach is turned off, and the adapter resets the image itself
            // in onViewDetachedFromWindow and onViewRecycled.
            this.imageView.setAutoReleaseBitmapOnDetached(false);
            this.progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);

            if(DEBUG) {
                Crashlytics.log(Log.DEBUG, TAG, "ViewHolder#" + this.holderId + " created");
            }
        }
    }
}
