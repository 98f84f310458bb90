/*
 * Shows collage layout thumbnails in a RecyclerView and renders them through one ImageCacheManager
 * slot, identified by slotIndex. When no thumbnail list is given, the constructor builds one: it
 * generates templates for the photo count, copies the selected collage's state into them and puts
 * the selected collage first. When a list is given, refreshThumbnails reorders it in place
 * instead. Either way, the list is then registered with the cache manager for the slot. Binding
 * detaches the image view from its previous render target, resets it, attaches it to the new
 * position and asks for a render; recycling and detaching reset the image, and attaching renders
 * it again. Taps report the position to the inherited listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.components.NABLayoutImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.LayoutFuzelThumbnail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoThumbnailAdapter extends BasePhotoAdapter {

    /**
     * Holds one thumbnail's views together with the bound PhotoItem and position; the image's tag
     * is set to a per-holder number.
     */
    public static final class PhotoThumbnailViewHolder extends RecyclerView.ViewHolder {

        /**
         * Counts holders created in the process and is never reset, so viewId values only grow.
         */
        static int instanceCounter = 0;

        int viewId;

        PhotoItem photo;
        int position;
        View wrapper;

        ProgressBar progress;
        NABLayoutImageView image;
        ImageView badge;

        /**
         * Built once per holder and reattached on every bind; all it does is hide the spinner.
         */
        NABImageView.BitmapLoadedListener loadedListener;

        public PhotoThumbnailViewHolder(final View itemView) {
            super(itemView);

            wrapper = itemView.findViewById(R.id.wrapper);
            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            image = (NABLayoutImageView) itemView.findViewById(R.id.image);
            badge = (ImageView) itemView.findViewById(R.id.special_badge);

            viewId = instanceCounter++;
            image.setTag(viewId);
            image.setAutoReleaseBitmapOnDetached(false);

            loadedListener = new NABImageView.BitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(NABImageView imageView, String address) {
                    progress.setVisibility(View.GONE);
                }
            };
        }
    }

    private static final String logTag = PhotoThumbnailAdapter.class.getSimpleName();

    private int itemLayoutId;

    private LayoutInflater inflater;
    private SizeF thumbnailSize;

    private TemplateGenerator photoProvider;
    /**
     * Passed to ProjectStorage.copyProjectState whenever the selected collage's state is copied
     * into another collage.
     */
    private Map<String, PhotoItem> photoItemsById;
    private TemplatePack settings;

    private Context context;

    /**
     * Public and mutable; this same list object is passed to cacheManager.setPhotos in the
     * constructor.
     */
    public List<LayoutFuzelThumbnail> thumbnails;
    /**
     * The chosen collage, or null; its thumbnail is put at index 0 when it belongs to this
     * adapter's set.
     */
    public CollageTemplate selectedItem;
    public int selectedPosition;

    public PhotoThumbnailAdapter(ImageCacheManager cacheManager,
                                 int slotIndex,
                                 int itemLayoutId,
                                 List<LayoutFuzelThumbnail> thumbnails,
                                 List<PhotoItem> items,
                                 Map<String, PhotoItem> photoItemsById,
                                 CollageTemplate selectedItem,
                                 TemplatePack settings,
                                 TemplateGenerator photoProvider,
                                 SizeF thumbnailSize) {
        super(cacheManager, slotIndex);
        this.itemLayoutId = itemLayoutId;

        this.thumbnails = thumbnails;
        this.selectedItem = selectedItem;
        this.settings = settings;
        this.photoProvider = photoProvider;
        this.photoItemsById = photoItemsById;

        this.context = App.getAppContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.thumbnailSize = thumbnailSize;

        // No list was given, so one is built. The photo count comes from items when present and
        // otherwise from the selected collage's grid cells, and that fallback needs selectedItem
        // to be non-null.
        if (this.thumbnails == null) {
            int photoCount = 0;
            if (items != null) {
                photoCount = items.size();
            } else {
                photoCount = this.selectedItem.grid.cells.size();
            }
            this.thumbnails = new ArrayList<>();
            if (photoCount > 0) {
                // Starting true when nothing is selected skips the match branch below, so every
                // generated template is added in the order it was generated.
                boolean hasSelected = (this.selectedItem == null);
                List<TemplateItem> collages = this.photoProvider.generate(photoCount);

                // Pixel area of the cache config, passed as maxSize to every thumbnail; for
                // example, width 300 and height 200 give 60000.
                int maxSize = (int) (this.cacheManager.getConfig().width * this.cacheManager.getConfig().height);
                for (TemplateItem item : collages) {
                    CollageTemplate c = item.project;

                    // The first template whose templateId equals the selection is replaced by a
                    // thumbnail of the selection at index 0. For example, generated A, B, C with B
                    // selected yields [selected, A, C]. Later matches fall through to the else
                    // branch because hasSelected is now true.
                    if (!hasSelected && this.selectedItem != null && this.selectedItem.templateId == c.templateId) {
                        LayoutFuzelThumbnail selectedThumbnail = LayoutFuzelThumbnail.create(this.selectedItem, maxSize);
                        this.thumbnails.add(0, selectedThumbnail);
                        hasSelected = true;
                    } else {
                        if (this.selectedItem != null) {
                            // Every other template receives the selected collage's project state
                            // before its thumbnail is made.
                            ProjectStorage.copyProjectState(this.selectedItem, c, this.photoItemsById);
                        }
                        LayoutFuzelThumbnail newThumbnail = LayoutFuzelThumbnail.create(c, maxSize);
                        this.thumbnails.add(newThumbnail);
                    }
                }

                // No template matched, but the selection's styleId equals this pack's nid, so the
                // selection is still shown first.
                if (this.selectedItem != null && !hasSelected && this.selectedItem.styleId == this.settings.nid) {
                    LayoutFuzelThumbnail selectedThumbnail = LayoutFuzelThumbnail.create(this.selectedItem, maxSize);
                    this.thumbnails.add(0, selectedThumbnail);
                }
            }
        } else {
            // A supplied list is reused and changed in place rather than rebuilt.
            refreshThumbnails();
        }
        // Registers the final list for this slot; the raw List cast lets a list of
        // LayoutFuzelThumbnail be passed.
        this.cacheManager.setPhotos(this.slotIndex, (List) this.thumbnails);
    }

    /**
     * Removes every thumbnail whose source has the selected collage's fuzelId, and copies the
     * selection's state into all sources, removed ones included. It then puts a fresh thumbnail of
     * the selection at index 0 when the styleId matches settings.nid. It does nothing without a
     * selection and sends no change notification, so a caller outside the constructor must notify
     * the adapter itself.
     */
    public final void refreshThumbnails() {
        if (this.selectedItem != null) {
            // Matches are collected first and removed after the loop, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<LayoutFuzelThumbnail> remove = new ArrayList<LayoutFuzelThumbnail>();
            for (LayoutFuzelThumbnail t : this.thumbnails) {
                CollageTemplate collage = t.getSource();
                if (collage.fuzelId.equals(this.selectedItem.fuzelId)) {
                    remove.add(t);
                }
                ProjectStorage.copyProjectState(this.selectedItem, collage, this.photoItemsById);
            }

            this.thumbnails.removeAll(remove);
            int maxSize = (int) (this.cacheManager.getConfig().width * this.cacheManager.getConfig().height);

            if (this.selectedItem.styleId == this.settings.nid) {
                LayoutFuzelThumbnail selectedThumbnail = LayoutFuzelThumbnail.create(this.selectedItem, maxSize);
                this.thumbnails.add(0, selectedThumbnail);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(itemLayoutId, parent, false);
        final PhotoThumbnailViewHolder holder = new PhotoThumbnailViewHolder(view);
        // This listener also calls notifyItemChanged, but onBindViewHolder replaces it with one
        // that only reports the position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositionChanged(holder.getAdapterPosition());
                }
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        // Darkens the drawable with a translucent black SRC_ATOP filter while the image is
        // pressed, and clears the filter on release or cancel.
        holder.image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Drawable drawable = holder.image.getDrawable();
                        if (drawable != null) {
                            drawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        }
                        holder.image.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Drawable drawable = holder.image.getDrawable();
                        if (drawable != null) {
                            drawable.clearColorFilter();
                        }
                        holder.image.invalidate();
                    }
                    break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PhotoThumbnailViewHolder holder = (PhotoThumbnailViewHolder) viewHolder;
        // The LayoutFuzelThumbnail is stored as the holder's PhotoItem.
        holder.photo = getThumbnail(position);

        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        // The size is forced on each bind and truncated to whole pixels, so 120.9 becomes 120.
        lp.width = (int) thumbnailSize.width;
        lp.height = (int) thumbnailSize.height;
        holder.image.setLayoutParams(lp);

        // Reset render operation
        cacheManager.detachTarget(slotIndex, holder.image);
        // The view leaves its old slot target and is cleared before the new position is recorded
        // and attached below.
        holder.image.resetImage();
        holder.position = position;

        // The badge shows only when hasSpecialLayouts, isEnabled and the pack's isPremium are all
        // false.
        holder.badge.setVisibility(AccountManager.hasSpecialLayouts() || AccountManager.isEnabled() || settings.isPremium() ? View.GONE : View.VISIBLE);
        // Stays visible until loadedListener hides it once the rendered bitmap arrives.
        holder.progress.setVisibility(View.VISIBLE);
        holder.image.setOnBitmapLoadedListener(holder.loadedListener);

        // Load again
        cacheManager.attachTarget(slotIndex, position, holder.image);
        // Requested right after attaching, so the view is the target for this position when the
        // render runs.
        cacheManager.renderSlot(slotIndex, position);

        // Click on image
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, so it stays correct after items move without a
                // rebind.
                if (listener != null) {
                    listener.onPositionChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PhotoThumbnailViewHolder h = (PhotoThumbnailViewHolder) holder;
        // Clears the image so that a recycled holder never shows an old thumbnail.
        h.image.resetImage();

        super.onViewRecycled(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        PhotoThumbnailViewHolder h = (PhotoThumbnailViewHolder) holder;
        // Reset on detach as well; onViewAttachedToWindow asks for a render again when the view
        // comes back.
        h.image.resetImage();

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The render is requested again because detaching cleared the image.
        cacheManager.renderSlot(slotIndex, holder.getAdapterPosition());

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    @Override
    public final PhotoItem getPhoto(int position) {
        return getThumbnail(position);
    }

    public final LayoutFuzelThumbnail getThumbnail(int position) {
        return thumbnails.get(position);
    }

    @Override
    public final void setListener(BasePhotoAdapter.OnPositionListener listener) {
        this.listener = listener;
    }

    int focusedPosition = 0;
}
