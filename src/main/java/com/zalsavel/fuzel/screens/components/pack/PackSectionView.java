/*
 * Shows one category of packs as a titled grid of banner cards, built row by row as addItem is
 * called. init works out how many columns fit the screen and spreads the spare width into the gaps
 * between cards. addItem inflates a card, stores a PackItemHolder and the DownloadInfo in the
 * card's tags, starts the banner load, and appends the card to the current row, opening a new row
 * when that row is full. refreshItem and bindItem redraw a card's overlay from the item's enabled
 * flag and download status. Card taps are reported with the item read back from the tags.
 */
package com.zalsavel.fuzel.screens.components.pack;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;

import java.lang.ref.WeakReference;

import unnamed.SharedBitmapLoader;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import unnamed.SizeF;

public class PackSectionView extends FrameLayout {
    @Bind(R.id.tableLayout)
    LinearLayout mTableLayout;
    @Bind(R.id.section_text)
    TextView mSectionTextView;

    /**
     * Replaced in init by the number of columns that fit the screen width.
     */
    private int columnCount = 3;
    private Context context;
    private LayoutInflater inflater;
    private SharedBitmapLoader imageLoader;

    private OnPackItemClickListener clickListener;

    private int horizontalSpacing;
    private int verticalSpacing;
    private float bannerAspectRatio;

    private LinearLayout currentRow;
    /**
     * Card views keyed by pack index and held weakly; refreshItem uses them to find the card to
     * redraw.
     */
    private SparseArray<WeakReference<View>> itemViews;

    /**
     * Items added so far, keyed by pack index; a repeated index is redrawn in place instead of
     * getting a second card.
     */
    private SparseArray<DownloadInfo> items;

    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (clickListener != null) {
                // The click lands on the card, so its parent is taken as the item view that
                // carries the DownloadInfo tag. This expects the card to sit directly under the
                // pack_item root.
                View itemView = (View) v.getParent();
                DownloadInfo item = (DownloadInfo) itemView.getTag(R.id.view_data);
                clickListener.onItemClick(PackSectionView.this, itemView, item);
            }
        }
    };

    public PackSectionView(Context context) {
        super(context);
        init(context);
    }

    public PackSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PackSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.imageLoader = SharedBitmapLoader.getSticker();

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        horizontalSpacing = (int) context.getResources().getDimension(R.dimen.pack_banner_grid_item_spacing);
        verticalSpacing = (int) context.getResources().getDimension(R.dimen.pack_banner_grid_item_spacing);
        // Width-to-height ratio of a banner, taken from the dimension resources.
        this.bannerAspectRatio = getResources().getDimension(R.dimen.browser_pack_banner_width) / getResources().getDimension(R.dimen.browser_pack_banner_height);

        int padding = getResources().getDimensionPixelOffset(R.dimen.purchase_collection_view_side_padding) + getResources().getDimensionPixelOffset(R.dimen.min_content_padding);

        // Uses the full display width rather than this view's measured width, so the column count
        // is fixed at construction and does not follow this view's own size.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int contentWidth = screenWidth - padding * 2;
        int columnWidth = getResources().getDimensionPixelOffset(R.dimen.browser_pack_banner_width);
        // Every column except the last needs a gap after it, so adding one spacing to both sides
        // counts whole column-plus-gap units. Example: content 984, column 300 and spacing 24 give
        // (24 + 984) / (24 + 300) = 3 columns. The content width must hold at least one column,
        // because the next line divides by this count.
        this.columnCount = (this.horizontalSpacing + contentWidth) / (this.horizontalSpacing + columnWidth);
        // Spreads the leftover width over the gaps. With the numbers above, 1008 / 3 - 300 = 36px
        // between cards.
        this.horizontalSpacing = (horizontalSpacing + contentWidth) / columnCount - columnWidth;

        View v = inflate(this.context, R.layout.pack_section_view, this);
        ButterKnife.bind(this, v);
    }

    public void setTitle(String title) {
        mSectionTextView.setText(title);
    }

    public final void addItem(final DownloadInfo item) {
        if (items == null) {
            items = new SparseArray<>();
        }

        // A pack index that has already been seen only redraws its existing card and updates the
        // stored item.
        if (items.get(item.index) != null) {
            refreshItem(item);
        } else {
            // The first item opens the first row, and a full row opens another, so rows fill left
            // to right with columnCount cards each.
            if (currentRow == null) {
                addRow();
            }

            if (currentRow.getChildCount() == columnCount) {
                addRow();
            }

            View view = this.inflater.inflate(R.layout.pack_item, currentRow, false);

            final PackItemHolder holder = new PackItemHolder();
            holder.itemView = view;
            holder.card = (CardView) view.findViewById(R.id.card_view);
            holder.bannerImage = (NABImageView) view.findViewById(R.id.banner_image);
            holder.titleView = (TextView) view.findViewById(R.id.banner_title);
            holder.loadingView = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.overlayView = view.findViewById(R.id.overlay);
            holder.overlayIcon = (ImageView) view.findViewById(R.id.ic_overlay);
            holder.downloadProgress = (ProgressPieView) view.findViewById(R.id.downloadProgress);
            // The card title shows the item's url field.
            holder.titleView.setText(item.url);

            // A banner is loaded only when the item has a path; the spinner stays visible until
            // the load succeeds or fails.
            if (!TextUtils.isEmpty(item.path)) {
                holder.loadingView.setVisibility(View.VISIBLE);

                BannerImage bitmapHolder = new BannerImage(item.path);
                SizeF bannerSize = ImageSizes.getBannerSize();
                ImageRequest request = new ImageRequest((int) bannerSize.width, (int) bannerSize.height);
                holder.bannerImage.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                    @Override
                    public final void onBitmapLoaded(NABImageView nabImageView, String path) {
                        holder.loadingView.setVisibility(View.GONE);
                    }
                });

                holder.bannerImage.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                    @Override
                    public final void onLoadFailed() {
                        holder.loadingView.setVisibility(View.GONE);
                    }
                });

                this.imageLoader.loadAsync(holder.bannerImage, bitmapHolder, request);
            } else {
                holder.loadingView.setVisibility(View.GONE);
            }

            holder.card.setOnClickListener(cardClickListener);
            // Both tags must be set before bindItem, which reads the holder from the view_holder
            // tag.
            view.setTag(R.id.view_data, item);
            view.setTag(R.id.view_holder, holder);

            bindItem(view, item);

            // Zero width with weight 1 makes the cards in a row share its width equally.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1.0F;

            // Checked before the card is added, so every card except the last in a row gets the
            // right-hand gap. With 3 columns, cards 0 and 1 get it and card 2 does not.
            if (currentRow.getChildCount() < columnCount - 1) {
                params.setMargins(0, 0, horizontalSpacing, 0);
            }
            currentRow.addView(view, params);

            if (itemViews == null) {
                itemViews = new SparseArray<>();
            }
            // Held weakly; if the view is gone, refreshItem simply skips it.
            itemViews.put(item.index, new WeakReference<>(view));
        }

        items.put(item.index, item);
    }

    public final void refreshItem(final DownloadInfo item) {
        // itemViews is created by the first new addItem, so this expects at least one card to
        // exist. A missing or cleared reference means nothing is redrawn.
        WeakReference<View> itemWeakRef = itemViews.get(item.index);
        if (itemWeakRef != null) {
            View view = itemWeakRef.get();

            if (view != null) {
                bindItem(view, item);
            }
        }
    }

    private static void bindItem(View itemView, DownloadInfo item) {
        // Re-tagging keeps click reports in step with the latest item state.
        itemView.setTag(R.id.view_data, item);
        PackItemHolder holder = (PackItemHolder) itemView.getTag(R.id.view_holder);

        // The enabled flag wins over any download status, so an enabled pack shows the selected
        // mark even while it is downloading. DOWNLOADED shows the bare banner, DOWNLOADING shows
        // the progress pie with no icon, and any other status shows the redownload icon.
        if (item.enabled) {
            holder.overlayView.setVisibility(VISIBLE);
            holder.overlayIcon.setImageResource(R.drawable.ic_selected);
            holder.downloadProgress.setVisibility(GONE);
        } else if (item.status == DownloadStatus.DOWNLOADED) {
            holder.overlayView.setVisibility(GONE);
            holder.downloadProgress.setVisibility(GONE);
        } else if (item.status == DownloadStatus.DOWNLOADING) {
            holder.overlayView.setVisibility(VISIBLE);
            holder.overlayIcon.setImageResource(0);
            holder.downloadProgress.setVisibility(VISIBLE);
            holder.downloadProgress.setProgress(item.progress);
        } else {
            holder.overlayView.setVisibility(VISIBLE);
            holder.overlayIcon.setImageResource(R.drawable.ic_redownload);
            holder.downloadProgress.setVisibility(GONE);
        }
    }

    /**
     * Each row is a plain horizontal LinearLayout with the vertical gap below it, appended to the
     * table container. It becomes the row that addItem fills next.
     */
    private void addRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, verticalSpacing);

        currentRow = new LinearLayout(this.context);
        currentRow.setGravity(Gravity.LEFT);

        mTableLayout.addView(currentRow, params);
    }

    public void setOnItemClickListener(OnPackItemClickListener listener) {
        this.clickListener = listener;
    }

    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public interface OnPackItemClickListener {
        void onItemClick(PackSectionView sectionView, View itemView, DownloadInfo item);
    }

    /**
     * Cached child views of one card, stored in its view_holder tag so bindItem can change them
     * without lookups.
     */
    static final class PackItemHolder {
        View itemView;
        CardView card;
        NABImageView bannerImage;
        TextView titleView;
        ProgressBar loadingView;
        ProgressPieView downloadProgress;
        View overlayView;
        ImageView overlayIcon;
    }
}
