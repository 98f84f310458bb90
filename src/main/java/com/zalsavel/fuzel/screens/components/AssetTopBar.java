/*
 * Shows a horizontal strip of package banners that follows a ViewPager. onPageScrolled scrolls the
 * strip so the current banner stays centred and moves the selected index at the halfway point.
 * Tapping a banner sets the pager's current item through SelectionListener. setPackageList picks a
 * portrait or landscape adapter and recomputes the slot width. Trial settings must be set before
 * it, because each adapter takes them at construction. The IndicatorDecoration reads the pager
 * position and offset stored by scrollToPageOffset through indicatorProvider.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

import unnamed.SharedBitmapLoader;
import unnamed.BuildFlags;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import unnamed.IndicatorDecoration;
import unnamed.SizeF;
import unnamed.ViewUtils;

public class AssetTopBar extends RecyclerView {
    /**
     * Handed to each adapter built by setPackageList; assigning a new list afterwards does not
     * reach an adapter that already exists.
     */
    private List<Integer> trialPackageIds;
    private boolean trialMode;
    private ViewPager viewPager;
    /**
     * Width in pixels of one banner plus its padding, used to centre banners; it is 0 while there
     * are no packages.
     */
    private int bannerSlotWidth;
    /**
     * Content width, excluding left and right padding.
     */
    private int viewWidth;
    /**
     * Last pager position passed to scrollToPageOffset, not the layout manager's first visible
     * item; the indicator reads it.
     */
    private int firstVisiblePosition;
    private float scrollOffset;
    private LinearLayoutManager layoutManager;
    public PackageListAdapter adapter;
    public IndicatorDecoration indicator;

    public AssetTopBar(Context context) {
        super(context);
        initialize(context);
    }

    public AssetTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AssetTopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Shared by all three constructors. Field initializers have already run by now, so
     * indicatorProvider is non-null when passed to the decoration.
     */
    private void initialize(Context context) {
        setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        indicator = new IndicatorDecoration(indicatorProvider,
                getResources().getColor(R.color.pink),
                (int) getResources().getDimension(R.dimen.asset_top_bar_indicator_height));
        addItemDecoration(indicator);

        // getWidth is 0 before layout, so widths are recomputed once the view has a measured size.
        ViewUtils.whenSized(this, new ViewUtils.OnSizeListener() {
            @Override
            public void onSize(int width, int height) {
                updateBannerLayout();
            }
        });

        // background for landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBackgroundResource(R.color.pink);
        }
    }

    /**
     * viewWidth is refreshed before the empty check, so it stays current even when there is
     * nothing to show. Example: banner width 200px plus padding 20px gives a total of 220.0,
     * stored as 220.
     */
    private void updateBannerLayout() {
        viewWidth = getWidth() - getPaddingRight() - getPaddingLeft();

        if (adapter == null || adapter.getPackages() == null || adapter.getPackages().size() <= 0) {
            bannerSlotWidth = 0;
            return;
        }

        Resources resources = getResources();
        float totalWidth = resources.getDimension(R.dimen.pack_banner_width)
                + resources.getDimension(R.dimen.pack_banner_item_padding);
        bannerSlotWidth = (int) totalWidth;
    }

    /**
     * An orientation of 0 selects the portrait adapter with images; any other value selects the
     * landscape adapter. The listener is attached before setAdapter, and the slot width is
     * recomputed afterwards because it depends on the new adapter's package list.
     */
    public void setPackageList(List<PFPackage> packages, int orientation) {
        if (orientation == 0) {
            adapter = new PortraitPackageAdapter(packages, trialMode, trialPackageIds);
        } else {
            adapter = new LandscapePackageAdapter(packages, trialMode, trialPackageIds);
        }
        adapter.setSelectionListener(selectionListener);
        setAdapter(adapter);
        updateBannerLayout();
    }

    /**
     * Until this is called, banner taps do nothing, because selectionListener checks for a null
     * pager.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Only stores the index in the adapter; nothing is rebound here.
     */
    public void setSelection(int position) {
        if (adapter != null)
            adapter.setSelectedIndex(position);
    }

    // keeps the current banner centred while the pager is being scrolled
    public final void scrollToPageOffset(int position, float offset) {
        firstVisiblePosition = position;
        scrollOffset = offset;
        // The integer halves are taken before the float term is subtracted. Example: viewWidth
        // 1080, slot 220. Offset 0 gives 540-110=430, so the banner spans 430 to 650, centred on
        // 540. Offset 0.25 gives 430-55=375. As offset nears 1 the banner slides left by one full
        // slot and the next one reaches the centre.
        int offsetX = (int) (viewWidth / 2 - bannerSlotWidth / 2 - bannerSlotWidth * offset);
        layoutManager.scrollToPositionWithOffset(position, offsetX);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
            scrollToPageOffset(position, offset);
            // The selection switches at the halfway point. Example: position 2 with offset 0.6
            // selects 3; with offset 0.4 it stays on 2.
            if (offset > 0.5f) {
                setSelection(position + 1);
            } else {
                setSelection(position);
            }
        }

        // State changes and page-selected events are ignored; onPageScrolled alone drives the
        // strip.
        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageSelected(int position) {
        }
    };

    /**
     * Supplies the IndicatorDecoration with the pager position and offset, plus the layout
     * manager's first visible adapter position. It returns 0 if queried before initialize creates
     * the layout manager.
     */
    public IndicatorDecoration.IndicatorPositionProvider indicatorProvider = new IndicatorDecoration.IndicatorPositionProvider() {
        @Override
        public int getPosition() {
            return firstVisiblePosition;
        }

        @Override
        public int getBasePosition() {
            return layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
        }

        @Override
        public float getPositionOffset() {
            return scrollOffset;
        }
    };

    /**
     * Bridges taps on a banner to the pager. The pager's own scroll callbacks then move the strip
     * and update the selection.
     */
    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void selectPage(int index) {
            if (viewPager != null)
                viewPager.setCurrentItem(index);
        }
    };

    public interface SelectionListener {
        public void selectPage(int index);
    }

    /**
     * Read only when setPackageList builds an adapter, so call this first.
     */
    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    public void setTrialPackageList(List<Integer> trialPackageIds) {
        this.trialPackageIds = trialPackageIds;
    }

    /**
     * packages must be non-null, since getItemCount dereferences it. trialPackageIds must be
     * non-null whenever trialMode is true, since the badge check calls contains on it.
     */
    public static abstract class PackageListAdapter<VH extends ViewHolder> extends Adapter<VH> {
        protected final static boolean logEnabled = BuildFlags.debug;
        protected List<PFPackage> packages;
        protected SharedBitmapLoader imageLoader;
        protected SelectionListener listener;
        protected int selectedIndex;
        protected boolean trialMode;
        protected List<Integer> trialPackageIds;

        public PackageListAdapter(List<PFPackage> packages, boolean trialMode, List<Integer> trialPackageIds) {
            this.packages = packages;
            this.imageLoader = SharedBitmapLoader.getSticker();
            this.trialMode = trialMode;
            this.trialPackageIds = trialPackageIds;
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }

        public final void setSelectedIndex(int index) {
            if (selectedIndex != index) {
                selectedIndex = index;
            }
        }

        public final List<PFPackage> getPackages() {
            return packages;
        }

        public final void setSelectionListener(SelectionListener listener) {
            this.listener = listener;
        }
    }

    /**
     * miniBannerUrl records which banner was last requested into this holder, so rebinding with
     * the same URL does not reload the image.
     */
    static final class BannerViewHolder extends ViewHolder {
        protected String miniBannerUrl;
        protected NABImageView bannerImage;
        protected TextView titleView;
        protected ImageView saleBadge;
        protected ProgressBar progressBar;
        protected View selectOverlay;

        public BannerViewHolder(View itemView) {
            super(itemView);

            bannerImage = (NABImageView) itemView.findViewById(R.id.banner_image);
            titleView = (TextView) itemView.findViewById(R.id.banner_title);
            saleBadge = (ImageView) itemView.findViewById(R.id.banner_sale_badge);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            selectOverlay = itemView.findViewById(R.id.select_overlay);
        }
    }

    static final class PortraitPackageAdapter extends PackageListAdapter<BannerViewHolder> {

        public PortraitPackageAdapter(List<PFPackage> packages, boolean trialMode, List<Integer> trialPackageIds) {
            super(packages, trialMode, trialPackageIds);
        }

        @Override
        public final void onBindViewHolder(BannerViewHolder holder, int position) {
            // Final copies let the anonymous listeners below capture the position and holder.
            final int iposition = position;
            final BannerViewHolder fholder = holder;
            PFPackage pfp = packages.get(iposition);
            holder.titleView.setText(pfp.getName().toLowerCase());
            holder.bannerImage.setAutoReleaseBitmapOnDetached(false);

            String miniBanner = pfp.getMiniBanner();
            // With no banner, the image and recorded URL are cleared so a later non-empty URL will
            // load.
            if (TextUtils.isEmpty(miniBanner)) {
                holder.bannerImage.setImageDrawable(null);
                holder.miniBannerUrl = null;
                holder.progressBar.setVisibility(View.GONE);
            } else if (!miniBanner.equals(holder.miniBannerUrl)) {
                if (logEnabled) {
                    Crashlytics.log(Log.DEBUG, "AssetMiniBanner", "Load banner " + miniBanner + "__" + holder.miniBannerUrl);
                }
                // The image is reset and the URL recorded first, then the spinner shown. Both
                // listeners are set before loadAsync so that success and failure each hide the
                // spinner.
                holder.bannerImage.resetImage();
                holder.miniBannerUrl = miniBanner;
                holder.progressBar.setVisibility(View.VISIBLE);
                BannerImage bimage = new BannerImage(miniBanner);
                SizeF bannerSize = ImageSizes.getBannerSize();
                // Request size is the banner size truncated to whole pixels.
                ImageRequest bannerRequest = new ImageRequest((int) bannerSize.width, (int) bannerSize.height);
                holder.bannerImage.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(NABImageView imageView, String source) {
                        fholder.progressBar.setVisibility(View.GONE);
                    }
                });
                holder.bannerImage.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                    @Override
                    public void onLoadFailed() {
                        fholder.progressBar.setVisibility(View.GONE);
                    }
                });
                holder.bannerImage.setImageDrawable(null);
                imageLoader.loadAsync(holder.bannerImage, bimage, bannerRequest);
            }

            // Badge precedence is trial, then beta, then sale, then none. Trial needs trial mode,
            // the id in the trial list, and the package not purchased. Sale needs a discounted
            // package that is not free and not purchased, and not downloaded outside trial mode.
            // Example: a downloaded, discounted, unpurchased paid package shows no badge when
            // trialMode is false, and the sale badge when it is true.
            if (trialMode && trialPackageIds.contains(pfp.getPackageId()) &&
                    !pfp.isPurchased()) {
                holder.saleBadge.setVisibility(View.VISIBLE);
                holder.saleBadge.setImageResource(R.drawable.banner_trial_badge);
            } else if (pfp.isInBeta()) {
                holder.saleBadge.setVisibility(View.VISIBLE);
                holder.saleBadge.setImageResource(R.drawable.banner_beta_badge);
            } else if (!(pfp.isDownloaded() && !trialMode) && !pfp.isFree() && !pfp.isPurchased()) {
                if (pfp.isDiscounted()) {
                    holder.saleBadge.setVisibility(View.VISIBLE);
                    holder.saleBadge.setImageResource(R.drawable.banner_sale_badge);
                } else {
                    holder.saleBadge.setVisibility(View.GONE);
                }
            } else {
                holder.saleBadge.setVisibility(View.GONE);
            }

            // Replaces any listener set by an earlier bind of this holder, so a tap reports the
            // position from the latest bind.
            holder.selectOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.selectPage(iposition);
                }
            });
        }

        @Override
        public final BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.asset_package_item, parent, false);
            return new BannerViewHolder(itemView);
        }

        /**
         * Clearing the recorded URL forces a fresh load on the next bind, even for the same
         * banner, because the image has just been reset.
         */
        public void onViewRecycled(BannerViewHolder holder) {
            holder.bannerImage.resetImage();
            holder.miniBannerUrl = null;
            super.onViewRecycled(holder);
        }
    }

    /**
     * Same title, badge and tap logic as the portrait adapter, but with no banner image, so there
     * is no loading or recycle handling.
     */
    static final class LandscapePackageAdapter extends PackageListAdapter<LandscapeViewHolder> {

        public LandscapePackageAdapter(List<PFPackage> packages, boolean trialMode, List<Integer> trialPackageIds) {
            super(packages, trialMode, trialPackageIds);
        }

        @Override
        public final void onBindViewHolder(LandscapeViewHolder holder, int position) {
            final int iposition = position;
            PFPackage pfp = packages.get(iposition);

            holder.titleView.setText(pfp.getName().toLowerCase());

            if (trialMode && trialPackageIds.contains(pfp.getPackageId()) &&
                    !pfp.isPurchased()) {
                holder.saleBadge.setVisibility(View.VISIBLE);
                holder.saleBadge.setImageResource(R.drawable.banner_trial_badge);
            } else if (pfp.isInBeta()) {
                holder.saleBadge.setVisibility(View.VISIBLE);
                holder.saleBadge.setImageResource(R.drawable.banner_beta_badge);
            } else if (!(pfp.isDownloaded() && !trialMode) && !pfp.isFree() && !pfp.isPurchased()) {
                if (pfp.isDiscounted()) {
                    holder.saleBadge.setVisibility(View.VISIBLE);
                    holder.saleBadge.setImageResource(R.drawable.banner_sale_badge);
                } else {
                    holder.saleBadge.setVisibility(View.GONE);
                }
            } else {
                holder.saleBadge.setVisibility(View.GONE);
            }

            holder.selectOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.selectPage(iposition);
                    }
                }
            });
        }

        @Override
        public final LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.asset_package_item_land, parent, false);
            return new LandscapeViewHolder(itemView);
        }
    }

    /**
     * Holds the landscape item's title, badge and tap overlay; it has no image or progress views.
     */
    static final class LandscapeViewHolder extends ViewHolder {
        protected TextView titleView;
        protected ImageView saleBadge;
        protected View selectOverlay;

        public LandscapeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.banner_title);
            saleBadge = (ImageView) itemView.findViewById(R.id.banner_sale_badge);
            selectOverlay = itemView.findViewById(R.id.select_overlay);
        }
    }
}
