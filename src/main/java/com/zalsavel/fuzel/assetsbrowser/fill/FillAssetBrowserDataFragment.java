/*
 * Drives the fill asset browser, a pager of package pages. A synthetic "Color" package is inserted
 * among the store packages, and the host's FuzelView canvas is shown or hidden depending on
 * whether the current page's package is available. In portrait, an extra ImageView (fillPreview)
 * sits behind the pager. During a swipe between an available and an unavailable page, it shows a
 * bitmap copy of a picker grid whose alpha follows the swipe, and the same alpha is posted on the
 * event bus. Otherwise, the FuzelView is rendered into previewBitmap at the picker bounds, and
 * during swipes that bitmap is laid over the neighbouring pages' picker overlays while the live
 * view is hidden. Apply bundles the chosen package, asset and fill type and navigates away. The
 * temporary fill bitmap pool is opened in onCreate and closed in onDestroy.
 */
package com.zalsavel.fuzel.assetsbrowser.fill;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.zalsavel.fuzel.ui.FuzelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AssetLoaderHolder;
import unnamed.AppBitmapPools;
import unnamed.BorderRenderedEvent;
import unnamed.ErrorEvent;
import unnamed.FillPreviewImageLoader;
import unnamed.PatternPickerSizes;
import unnamed.LoadSuccessEvent;
import unnamed.LoaderController;
import unnamed.OptionalValue;
import unnamed.PackageChecks;
import unnamed.PackageFragmentHolder;
import unnamed.PositionHolder;
import unnamed.ReadyFlag;
import unnamed.SizeF;
import com.squareup.otto.Subscribe;
import unnamed.Transition;

public class FillAssetBrowserDataFragment extends BaseAssetBrowserDataFragment {

    /**
     * Fill kind sent with Apply as "apply-fill-type". It is saved under "selected-fill-type-data"
     * and replaced whenever dispatchResult receives a result.
     */
    private boolean fillTypeSelected;

    /**
     * Captured once in onCreate. Every portrait/landscape branch below reads this value, not the
     * live configuration.
     */
    private int orientation;

    /**
     * Banner height in whole pixels. It is subtracted from pickerBounds.top when the landscape
     * overlay is placed on a page.
     */
    private int bannerHeight;

    /**
     * Preview image which appears during transition animations
     */
    private ImageView fillPreview;

    /**
     * Saved bitmap wich contains FuzelView preview
     */
    Bitmap previewBitmap;

    /**
     * Preview global bounds
     */
    private RectF pickerBounds;

    /**
     * Set by the first ReadyFlag that has enabled set. After that, onFuzelViewEvent stops
     * redrawing the preview.
     */
    private boolean viewEventSeen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state keeps the saved flag. A fresh start selects the fill kind only when
        // selectedPackageId is -1, the id the synthetic Color package carries.
        fillTypeSelected = savedInstanceState != null ? savedInstanceState.getBoolean("selected-fill-type-data") : selectedPackageId == -1;
        orientation = getActivity().getResources().getConfiguration().orientation;
        bannerHeight = (int) getResources().getDimension(R.dimen.pack_banner_height);
        // Opened here and closed in onDestroy, so the pool is open for the fragment's whole
        // lifetime.
        AppBitmapPools.getInstance().getTempFillPool().open();
        // Builds pageCounter now, because getPageDecorator and onPageSelected dereference it.
        onStoreLoaded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("selected-fill-type-data", fillTypeSelected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        previewBitmap = null;
        AppBitmapPools.getInstance().getTempFillPool().close(true);
    }


    @Override
    public final int getPageIndex() {
        // Returns a picker column count rather than a page index. PatternPickerSizes derives it
        // from the picker width and from a height that takes the toolbar height into account.
        // onStoreLoaded divides the grid width by it, so it must not be 0.
        Resources resources = getResources();
        int actionBarHeight = ((BaseNABActivity) getActivity()).getToolbarHeight();
        return PatternPickerSizes.getColumnCount(PatternPickerSizes.getWidth(resources), PatternPickerSizes.getHeight(resources, actionBarHeight));
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape, the picker bounds are read again and the FuzelView is re-rendered into
        // previewBitmap, so the overlay bitmap is ready before any swipe starts.
        if (hostCallbacks != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pickerBounds = hostCallbacks.getPickerBounds();
            if (pickerBounds != null) {
                drawFuzelView(hostCallbacks.getFuzelView(), pickerBounds);
            }
        }
    }


    @Subscribe
    public void onFuzelViewEvent(ReadyFlag readyFlag) {
        // Any orientation other than portrait takes this path. A disabled flag still redraws but
        // keeps listening; for example, flags false, false, true give three redraws, and later
        // flags give none.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (hostCallbacks != null && !viewEventSeen) {
                if (readyFlag.enabled) {
                    viewEventSeen = true;
                }
                pickerBounds = hostCallbacks.getPickerBounds();
                if (pickerBounds != null) {
                    drawFuzelView(hostCallbacks.getFuzelView(), pickerBounds);
                }
            }
        }
    }

    @Subscribe
    public void onBorderBackgroundRendered(BorderRenderedEvent event) {
        // Redraws the snapshot after the border background changes, but only once bounds have been
        // captured by onResume or onFuzelViewEvent.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (hostCallbacks != null && pickerBounds != null) {
                drawFuzelView(hostCallbacks.getFuzelView(), pickerBounds);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Renders the FuzelView into previewBitmap. The bitmap is allocated on the first call from the
     * bounds (truncated to int), then reused and cleared to transparent before each draw. The
     * scale maps the view's layout width onto the bounds width; for example, 300 / 600 = 0.5
     * halves the drawing. The layout width must therefore be a pixel size.
     */
    private void drawFuzelView(FuzelView fuzelView, RectF pickerBounds) {
        if (previewBitmap == null) {
            previewBitmap = Bitmap.createBitmap((int) pickerBounds.width(), (int) pickerBounds.height(), Bitmap.Config.ARGB_8888);
        }
        previewBitmap.eraseColor(Color.TRANSPARENT);
        Canvas previewCanvas = new Canvas(previewBitmap);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fuzelView.getLayoutParams();
        float scale = pickerBounds.width() / params.width;
        previewCanvas.scale(scale, scale);
        // Hardware acceleration is off only while the grid is drawn into the software bitmap
        // canvas, and is switched back on right after.
        fuzelView.getGridView().disableHwAcceleration();
        fuzelView.draw(previewCanvas);
        fuzelView.getGridView().enableHwAcceleration();
    }


    @Override
    protected final void showBlurBackground() {
    }

    /**
     * Sizes the preview image loader from the screen width, the picker spacing and the column
     * count.
     */
    @Override
    protected final void onStoreLoaded() {
        Activity activity = getActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        Resources res = getResources();
        int paddingH = (int) res.getDimension(R.dimen.color_pattern_picker_horizontalspacing);
        int paddingV = (int) res.getDimension(R.dimen.color_pattern_picker_verticalspacing);
        int padding = (int) res.getDimension(R.dimen.color_pattern_picker_margin);
        // The larger of the two spacings is taken off each side of a cell, giving a square
        // thumbnail.
        int largePadding = Math.max(paddingH, paddingV);

        // For example, a screen 1080 wide with a margin of 24 leaves 1032.
        int maxGridWidth = (int) res.getDisplayMetrics().widthPixels - padding * 2;
        final int paneCount = getPageIndex();
        // Integer division happens before the rounding. For example, 1032 / 4 columns gives 258,
        // and a column count of 0 throws ArithmeticException.
        final int columnWidth = Math.round(maxGridWidth / paneCount);
        // Capacity is columns x 7 x the page range; for example, 4 x 7 x 3 = 84.
        final int pageCount = paneCount * 7 * getPageRange();
        // For example, columnWidth 258 with largePadding 8 gives 242 x 242 thumbnails.
        pageCounter = new FillPreviewImageLoader(new SizeF(columnWidth - largePadding * 2, columnWidth - largePadding * 2), pageCount);
    }

    @Override
    protected final int getOffscreenPageLimit() {
        // Keeps two pages on each side alive. onViewCreated walks the same distance when it
        // delivers pending results.
        return 2;
    }

    @Override
    protected final boolean isApplyVisible() {
        return true;
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateContentView(inflater, container, savedInstanceState);
        hideBlurBackground();

        // Portrait only. The preview is inserted at the pager's child index, so it is drawn behind
        // the pager and shows through wherever a page's grid is made invisible.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //add fill preview
            ViewGroup root = (ViewGroup) rootView;
            Context globalContext = App.getContext();
            fillPreview = new ImageView(globalContext);
            float fillHeight = globalContext.getResources().getDimension(R.dimen.color_pattern_picker_height);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) fillHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fillPreview.setLayoutParams(params);
            int index = root.indexOfChild(mViewPager);
            root.addView(fillPreview, index);

            //hidden view
            RelativeLayout.LayoutParams placeholderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) fillHeight);
            placeholderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The placeholder gets the same bottom-aligned height as the preview.
            mPlaceholderView.setLayoutParams(placeholderParams);
        }
        return rootView;
    }

    @Override
    protected final void showPackages(List<PFPackage> packageList) {
        if (packageList != null) {
            // Stays 0 when no package is downloaded, so Color then goes to the front.
            int firstDownloadedPosition = 0;
            for (int i = 0; i < packageList.size(); i++) {
                if (packageList.get(i).isDownloaded()) {
                    firstDownloadedPosition = i;
                    break;
                }
            }
            //add simple fill
            if (!bannerOnly) {
                // Inserts into the caller's list; for example, [A, B(downloaded), C] becomes [A,
                // Color, B, C]. Banner-only mode adds nothing.
                packageList.add(firstDownloadedPosition, reloadStore());
            }
        } else {
            // A null list becomes a new list that holds only the Color package, or nothing when
            // bannerOnly is set.
            packageList = new ArrayList<>();
            //add simple fill
            if (!bannerOnly) packageList.add(reloadStore());
        }
        super.showPackages(packageList);
        // Brings the FuzelView visibility in line with the package now on the current page.
        reloadPackages();
    }

    /**
     * Reads availability of the current page immediately but applies it 100 ms later on the UI
     * thread. An available page shows the FuzelView fully opaque. An unavailable one zeroes its
     * alpha in portrait and makes it INVISIBLE otherwise. Nothing happens before rootView exists.
     */
    private void reloadPackages() {
        int selected = mViewPager.getCurrentItem();
        final boolean available = PackageChecks.isAvailable(pagerAdapter.getPackageAt(selected));
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //show or hide the fuzel view
                    if (hostCallbacks != null && hostCallbacks.getFuzelView() != null) {
                        if (available) {
                            hostCallbacks.getFuzelView().setVisibility(View.VISIBLE);
                            hostCallbacks.getFuzelView().setAlpha(1.0f);
                        } else {
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                hostCallbacks.getFuzelView().setAlpha(0.0f);
                            } else {
                                hostCallbacks.getFuzelView().setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Builds a new synthetic package on each call: id -1, type "pattern", name "Color", a bundled
     * mini banner, and marked as faked.
     */
    private static PFPackage reloadStore() {
        PFPackage fake = new PFPackage();
        fake.put("packageID", -1);
        fake.put("packageType", "pattern");
        fake.put("packageName", "Color");
        fake.put("packageMiniBanner", "fzasset:///banners/banner_colors.png");
        fake.setFaked(true);
        return fake;
    }


    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            // Apply returns the asset type, current package id, selected asset and fill kind.
            // navigateWithBundle paints the dark background before leaving.
            case R.id.action_apply:
                Bundle resultData = new Bundle();
                resultData.putString("asset-type", getAssetType());
                resultData.putInt("package-id", getCurrentPackageId());
                resultData.putInt("asset-id", selectedAssetId);
                resultData.putBoolean("apply-fill-type", fillTypeSelected);
                resultData.putBoolean("asset-applied-or-not", true);
                navigateWithBundle(resultData, false);
                break;
            default:
                handle = super.onToolbarItemSelected(item);
        }
        return handle;
    }

    @Override
    public final void dispatchResult(Bundle resultData) {
        // Kept for Apply, which hands the canvas the last choice and its kind.
        boolean isSolidFillSelected = fillTypeSelected = resultData.getBoolean("apply-fill-type");
        selectedAssetId = resultData.getInt("asset-id");
        // The fields are updated first, then the pair is posted on the app bus. Keys missing from
        // the bundle read as false and 0.
        App.getEventBus().post(new OptionalValue(isSolidFillSelected, selectedAssetId));
    }


    @Override
    protected final int resolveSelectedPackage(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Falls back to -2147483646 when there are no arguments or no "selected-package" key.
        return args != null ? args.getInt("selected-package", -2147483646) : -2147483646;
    }

    @Override
    protected final ViewPager.OnPageChangeListener createPageChangeListener() {
        return new PageChangeListener(this);
    }

    /**
     * Holds the fragment only through a WeakReference. Each callback returns, or does nothing,
     * once the fragment has been collected.
     */
    static final class PageChangeListener implements ViewPager.OnPageChangeListener {

        private WeakReference<FillAssetBrowserDataFragment> fragmentRef;

        public PageChangeListener(FillAssetBrowserDataFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * True once the mixed-availability copy into fillPreview has run during the current swipe.
         * It is reset at idle outside landscape.
         */
        private boolean scrollHandled;

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
            FillAssetBrowserDataFragment self = fragmentRef == null ? null : fragmentRef.get();
            if (self == null || self.pagerAdapter == null) {
                return;
            }

            // Skips resting positions and movement of a pixel or less.
            if (positionOffset != 0 && positionOffsetPx > 1) {
                //visible is still current page
                final int current = self.mViewPager.getCurrentItem();
                boolean currentAvailable = PackageChecks.isAvailable(self.pagerAdapter.getPackageAt(current));

                //visible is side, we use current as a black box
                int side;
                //direction can be left to right or right to left
                final boolean direction;
                // ViewPager reports the left-hand page as position. For example, with current 3,
                // dragging toward page 2 gives position 2, so side is 2 and direction is true;
                // dragging toward 4 gives position 3, so side is 4 and direction is false.
                if (position < current) {
                    side = current - 1;
                    direction = true;
                } else {
                    side = current + 1;
                    direction = false;
                }
                final boolean sideAvailable = PackageChecks.isAvailable(self.pagerAdapter.getPackageAt(side));
                if (self.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    float realPositionOffset = positionOffset;
                    // When both pages match, both grids stay visible, the overlay is hidden and
                    // the posted alpha is fixed at 1 if they are available and 0 if not.
                    if (currentAvailable == sideAvailable) {
                        //both available or both not. We need to handle current and side (both setVisible)
                        realPositionOffset = currentAvailable ? 1.0f : 0;
                        setPickerVisible(self, current, true);
                        setPickerVisible(self, side, true);
                        self.fillPreview.setVisibility(View.INVISIBLE);
                    } else {
                        // Runs once per swipe. It copies the current page's grid if that page is
                        // available, otherwise the in-range side page's grid if that one is
                        // available.
                        if (!scrollHandled) {
                            if (self.pagerAdapter != null) {
                                int current2 = self.mViewPager.getCurrentItem();
                                boolean currentAvailable2 = PackageChecks.isAvailable(self.pagerAdapter.getPackageAt(current2));
                                if (currentAvailable2) {
                                    copyFakePicker(self, current2);
                                } else {
                                    int side2 = direction ? current2 - 1 : current2 + 1;
                                    boolean sideAvailable2 = false;
                                    if (side2 >= 0 && side2 < self.pagerAdapter.getCount()) {
                                        sideAvailable2 = PackageChecks.isAvailable(self.pagerAdapter.getPackageAt(side2));
                                    }
                                    if (sideAvailable2) {
                                        copyFakePicker(self, side2);
                                    }
                                }
                            }
                            scrollHandled = true;
                        }

                        //otherwise mixed states: alpha
                        self.fillPreview.setVisibility(View.VISIBLE);

                        // The available page's grid is hidden, and its copy in fillPreview is
                        // shown instead.
                        if (sideAvailable) {
                            //side means fill, show in overlay
                            setPickerVisible(self, side, false);
                        } else {
                            //current means fill, show in overlay
                            setPickerVisible(self, current, false);
                        }
                        // Alpha follows how much of the available page is on screen. For example,
                        // with current 3 available and side 4 unavailable (direction false),
                        // offset 0.25 gives 0.75. With side 2 available (direction true), offset
                        // 0.75 gives 0.25 as page 2 starts to come in.
                        if (sideAvailable) {
                            if (direction) {
                                realPositionOffset = 1.0f - positionOffset;
                            }
                        } else {
                            if (!direction) {
                                realPositionOffset = 1.0f - positionOffset;
                            }
                        }
                        self.fillPreview.setAlpha(realPositionOffset);
                    }
                    // Posted in both portrait cases, so bus listeners see the same value as the
                    // overlay.
                    postFillAlpha(realPositionOffset);
                } else {
                    // Relies on pickerBounds and previewBitmap having been set by onResume or the
                    // bus handlers. The live view is hidden, and the snapshot is laid over each
                    // available page.
                    if (self.hostCallbacks != null) {
                        self.hostCallbacks.getFuzelView().setVisibility(View.INVISIBLE);
                    }
                    if (currentAvailable) {
                        showCopiedPicker(self, current, self.previewBitmap, (int) self.pickerBounds.left, (int) self.pickerBounds.top - self.bannerHeight);
                    }
                    if (sideAvailable) {
                        showCopiedPicker(self, side, self.previewBitmap, (int) self.pickerBounds.left, (int) self.pickerBounds.top - self.bannerHeight);
                    }
                }
            }
        }

        @Override
        public final void onPageSelected(int position) {
            FillAssetBrowserDataFragment self = fragmentRef == null ? null : fragmentRef.get();
            if (self != null) {
                // Trims the loader to the new position, then updates the blur and the banner for
                // that page.
                self.pageCounter.renderer.trimTo(position);
                self.updateBlurBackground(position);
                self.updateBannerAd(position);
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            FillAssetBrowserDataFragment self = fragmentRef == null ? null : fragmentRef.get();
            if (self != null) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                    // scroll ended
                    case ViewPager.SCROLL_STATE_IDLE:
                        // At rest in landscape, an available current page drops its overlay and
                        // the live FuzelView returns.
                        if (self.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            final int current = self.mViewPager.getCurrentItem();
                            boolean isAvailable = PackageChecks.isAvailable(self.pagerAdapter.getPackageAt(current));
                            if (isAvailable) {
                                BasePackageFragment packageFragment = self.getPackageFragment(current);
                                if (packageFragment != null && packageFragment instanceof FillBoughtPackageFragment) {
                                    FillBoughtPackageFragment fragment1 = (FillBoughtPackageFragment) packageFragment;
                                    fragment1.pickerOverlay.setVisibility(View.GONE);
                                }
                                if (self.hostCallbacks != null) {
                                    self.hostCallbacks.getFuzelView().setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Outside landscape, ending a swipe re-arms the copy, shows every
                            // page's grid and removes the preview.
                            scrollHandled = false;
                            for (int i = 0; i < self.pagerAdapter.getCount(); i++) {
                                setPickerVisible(self, i, true);
                            }
                            if (self.fillPreview != null) {
                                self.fillPreview.setVisibility(
                                        View.GONE);
                            }
                        }
                        break;
                }
            }
        }

        //copies the picker grid of the given page into the fill preview
        private static void copyFakePicker(FillAssetBrowserDataFragment fillAssetBrowserDataFragment, int side) {
            BasePackageFragment packageFragment = fillAssetBrowserDataFragment.getPackageFragment(side);
            if (packageFragment != null && packageFragment instanceof FillBoughtPackageFragment) {
                FillBoughtPackageFragment fragment1 = (FillBoughtPackageFragment) packageFragment;
                Crashlytics.log(Log.INFO, "test", "Copy fake picker");
                Rect pickerBounds = new Rect();
                fragment1.gridView.getGlobalVisibleRect(pickerBounds);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = fragment1.getActivity().getWindowManager();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                int width = fragment1.getResources().getDisplayMetrics().widthPixels;
                int height = pickerBounds.height();
                // Stays null when the grid has no visible height, for example when it is off
                // screen. The old preview image is then kept.
                Bitmap localStage = null;
                if (width > 0 && height > 0) {
                    fragment1.fakePickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(fragment1.fakePickerBitmap);
                    fragment1.gridView.draw(canvas);
                    localStage = fragment1.fakePickerBitmap;
                }
                if (localStage != null) {
                    Drawable drawable = fillAssetBrowserDataFragment.fillPreview.getDrawable();
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        // The view is detached from the old bitmap before that bitmap is recycled,
                        // so it never draws a recycled bitmap.
                        fillAssetBrowserDataFragment.fillPreview.setImageBitmap(null);
                        FillBoughtPackageFragment.recycleBitmap(((BitmapDrawable) drawable).getBitmap());
                    }
                    fillAssetBrowserDataFragment.fillPreview.setImageBitmap(localStage);
                }
            }

        }

        //shows the fuzel view bitmap over the given page
        private static void showCopiedPicker(FillAssetBrowserDataFragment fragment, int side, Bitmap fuzelViewBitmap, int left, int top) {
            BasePackageFragment packageFragment = fragment.getPackageFragment(side);
            if (packageFragment != null && packageFragment instanceof FillBoughtPackageFragment) {
                FillBoughtPackageFragment fragment1 = (FillBoughtPackageFragment) packageFragment;
                fragment1.pickerOverlay.setVisibility(View.VISIBLE);
                fragment1.pickerOverlay.setImageBitmap(fuzelViewBitmap);
                // The overlay is positioned with RelativeLayout margins and sized to the bitmap's
                // pixel dimensions.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment1.pickerOverlay.getLayoutParams();
                params.leftMargin = left;
                params.topMargin = top;
                params.width = fuzelViewBitmap.getWidth();
                params.height = fuzelViewBitmap.getHeight();
                fragment1.pickerOverlay.setLayoutParams(params);
            }
        }


        /**
         * Uses INVISIBLE rather than GONE, so the page keeps its layout while the grid is hidden.
         * Pages without a FillBoughtPackageFragment or without a grid are skipped.
         */
        private static void setPickerVisible(FillAssetBrowserDataFragment fillAssetBrowserDataFragment, int side, boolean visibility) {
            BasePackageFragment packageFragment = fillAssetBrowserDataFragment.getPackageFragment(side);
            if (packageFragment != null && packageFragment instanceof FillBoughtPackageFragment) {
                FillBoughtPackageFragment fragment = (FillBoughtPackageFragment) packageFragment;
                if (fragment.gridView != null) {
                    fragment.gridView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

    }


    /**
     * Posts a one-value OptionalValue that carries the preview alpha.
     */
    private static void postFillAlpha(float alpha) {
        final OptionalValue v = new OptionalValue(alpha);
        App.getEventBus().post(v);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backKeyAllowed = true;
        setInteractive(true);
        if (savedInstanceState != null) {
            // Restores the selection; -1 is used when no asset id was saved.
            selectedAssetId = savedInstanceState.getInt("selected-asset-id", -1);
            fillTypeSelected = savedInstanceState.getBoolean("selected-fill-type-data");
        }

        final int offscreenPageLimit = mViewPager.getOffscreenPageLimit();
        int currentPosition = mViewPager.getCurrentItem();
        final int count = pagerAdapter.getCount();

        // Notifies the pages at distances 1 to offscreenPageLimit on each side, but not the
        // current page. For example, with limit 2, current 0 and count 5, left -1 and -2 are
        // skipped and pages 1 and 2 get deliverPendingResults.
        for (int i = 0; i < offscreenPageLimit; i++) {
            final int left = currentPosition - i - 1;
            final int right = currentPosition + i + 1;
            if (left >= 0) {
                if (debugEnabled) Crashlytics.log(Log.DEBUG, "BaseAssetBrowserFragment", "notify fragment left: " + left);
                Fragment fragment = pagerAdapter.getFragmentAt(left);
                if (fragment != null && fragment instanceof BaseBoughtPackageFragment) {
                    ((BaseBoughtPackageFragment) fragment).deliverPendingResults();
                }
            }
            if (right < count) {
                if (debugEnabled) Crashlytics.log(Log.DEBUG, "BaseAssetBrowserFragment", "notify fragment right: " + right);
                Fragment fragment = pagerAdapter.getFragmentAt(right);
                if (fragment != null && fragment instanceof BaseBoughtPackageFragment) {
                    ((BaseBoughtPackageFragment) fragment).deliverPendingResults();
                }
            }
        }
    }

    @Override
    public final void prepareTransition() {
        int selected = mViewPager.getCurrentItem();
        Fragment fragment = pagerAdapter.getFragmentAt(selected);
        if (fragment != null) {
            // Forces full preview alpha when the current page has a fragment.
            postFillAlpha(1.0f);
        }
    }

    @Override
    protected final boolean isBannerAdEnabled() {
        return false;
    }

    @Override
    protected final LoaderController getPageDecorator() {
        // Only valid after onStoreLoaded has built pageCounter.
        return pageCounter.renderer;
    }

    @Override
    @Subscribe
    public void onAccountChanged(PositionHolder event) {
        super.onAccountChanged(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        super.onStoreLoadSuccessful(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadFailed(ErrorEvent error) {
        super.onStoreLoadFailed(error);
    }

    @Override
    @Subscribe
    public void onPackageDownloaded(PackageFragmentHolder holder) {
        super.onPackageDownloaded(holder);
        // A newly downloaded package can change availability, so the FuzelView visibility is
        // refreshed.
        reloadPackages();
    }

    @Override
    protected final void applyPackageList(List<PFPackage> packageList) {
        // Hands the package list to the shared loader under this browser's asset type.
        AssetLoaderHolder.getInstance().loader.startLoading(getAssetType(), packageList);
    }


    @Override
    public final void onTransitionEnd(Transition transition, Animator.AnimatorListener listener, Object... processData) {
        // Outside banner-only mode, the root and pager backgrounds and the blur are cleared once
        // the transition ends.
        if (!bannerOnly) {
            rootView.setBackground(null);
            hideBlurBackground();
            mViewPager.setBackground(null);
        }
        super.onTransitionEnd(transition, listener, processData);
    }

    @Override
    protected final void navigateWithBundle(Bundle data, boolean waitResult) {
        // Paints the dark background on the root before handing off to the base navigation.
        rootView.setBackgroundColor(getResources().getColor(R.color.dark_background));
        super.navigateWithBundle(data, waitResult);
    }

}
