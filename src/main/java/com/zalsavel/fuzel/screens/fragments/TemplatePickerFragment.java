/*
 * Shows a tabbed pager of template packs for the picked photos, with one TemplateDetailFragment
 * per pack, after a background pass prepares the photos and loads the packs. On each start the
 * fragment registers on the app event bus, opens a fresh EventPhotoQueue and launches
 * PreProcessTask. Download and face-detection events feed that queue while the task drains it,
 * updates photo metadata and reports progress, then loads packs and their assets if none are held
 * yet. The task's success callback builds LayoutPagerAdapter, wires tabs and pager, and jumps to
 * the pack matching the current collage's styleId. A toolbar action opens PresetDetailFragment for
 * the current page, pausing the shared renderer until a collage is chosen and pushed back into
 * that page's adapter.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.LayoutFuzelThumbnail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.AdConfig;
import unnamed.PickerDebug;
import unnamed.BaseRenderer;
import unnamed.RenderEngine;
import unnamed.CacheLayers;
import unnamed.AppEnvironment;
import unnamed.CollageTemplate;
import unnamed.ContextAsyncTask;
import unnamed.ImageInfo;
import unnamed.EventPhotoQueue;
import unnamed.SelectablePhoto;
import unnamed.FuzelStore;
import unnamed.ImageCacheService;
import unnamed.ImageRequest;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MemoryUtils;
import unnamed.UriImageSelection;
import unnamed.PhotoManager;
import unnamed.PhotoQueue;
import unnamed.PhotoSource;
import unnamed.PreviewSizeSource;
import unnamed.SizeF;
import com.squareup.otto.Subscribe;
import unnamed.TemplateItem;
import unnamed.TemplatePack;
import unnamed.ViewUtils;

public class TemplatePickerFragment extends BaseActionBarFragment implements ViewPager.OnPageChangeListener {
    static final boolean debug = PickerDebug.enabled;
    public PickerCallback listener;

    public interface PickerCallback {
    }

    private CollageTemplate fuzel;
    private List<TemplatePack> layouts;
    List<PhotoItem> pickedPhotos;
    /**
     * Only setData assigns this map; it is not stored in the arguments, so after a plain
     * newInstance it stays null and is passed on as null to the pager and preset screens.
     */
    Map<String, PhotoItem> photosById;
    int currentPage = 0;
    @Bind(R.id.tabs) TabLayout mTabs;
    @Bind(R.id.view_pager) ViewPager mViewPager;
    /**
     * Stays null until PreProcessTask.onSuccess receives a non-null pack list; the preset action
     * checks layouts first, so it never reaches this adapter before that.
     */
    LayoutPagerAdapter pagerAdapter;
    FuzelStore host;
    PreviewSizeSource sizeProvider;
    /**
     * Recreated in every onStart; the main-thread event handlers enqueue into it while
     * PreProcessTask's background loop takes from the same instance.
     */
    EventPhotoQueue photoQueue;

    /**
     * The bundle keys here must match those read back in onCreate; photosById is not part of the
     * bundle.
     */
    public static TemplatePickerFragment newInstance(CollageTemplate collage, ArrayList<PhotoItem> pickedPhotos) {
        TemplatePickerFragment fragment = new TemplatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("fuzel", collage);
        args.putParcelableArrayList("picked-photos", pickedPhotos);
        fragment.setArguments(args);
        return fragment;
    }

    public final void setData(CollageTemplate o, List<PhotoItem> m, Map<String, PhotoItem> n) {
        fuzel = o;
        pickedPhotos = m;
        photosById = n;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            Bundle args = getArguments();
            fuzel = (CollageTemplate) args.getSerializable("fuzel");
            pickedPhotos = args.getParcelableArrayList("picked-photos");
        }
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_template_picker, viewGroup, false);
        ButterKnife.bind(this, rootView);
        setupActionBar();
        showBackNavigationIcon();
        setToolbarTitle(R.string.ab_title_layout_picker);
        // This fragment's listener records the page and trims the renderer, the TabLayout listener
        // moves the tab indicator, and the tab listener below drives the pager back, keeping the
        // two in sync both ways.
        mViewPager.addOnPageChangeListener(this);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
        mTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return rootView;
    }

    @Override
    protected final boolean usesActionBar() {
        return true;
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.template_picker);
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_view_presets:
                // Requires a loaded, non-empty pack list; the page index read below is then a
                // valid index into layouts.
                if (layouts != null && layouts.size() != 0 && ViewUtils.shouldRun(R.id.action_item_preset)) {
                    FragmentManager manager = ((BaseNABActivity) getActivity()).getSupportFragmentManager();
                    // A fragment already present under the "fragment-preset" tag means the preset
                    // screen is open, so a second tap does not stack another one.
                    boolean dialogAlreadyShowing = false;
                    if (manager != null) {
                        Fragment previousFragment = manager.findFragmentByTag("fragment-preset");
                        if (previousFragment != null) {
                            dialogAlreadyShowing = true;
                        }
                    }
                    if (!dialogAlreadyShowing) {
                        // The renderer stays paused while the preset screen is up and is resumed
                        // only in onFuzelChosen below.
                        host.getDatabase().renderer.pause();
                        // Captures the pager position now, so the callback updates the page the
                        // preset was opened from even if the pager moves later.
                        final int currentPage = mViewPager.getCurrentItem();
                        TemplatePack preset = layouts.get(currentPage);
                        final PresetDetailFragment fragment = PresetDetailFragment.newInstance(fuzel, currentPage, preset, pickedPhotos, photosById);
                        fragment.listener = new PresetDetailFragment.OnFuzelSelectedListener() {
                            @Override
                            public final void onFuzelChosen(final CollageTemplate collage) {
                                if (debug) {
                                    Crashlytics.log(Log.DEBUG, "preset", "Back from preset: fuzel id = " + collage.fuzelId);
                                }
                                host.getDatabase().renderer.resume();
                                fragment.onHide();
                                setData(collage, pickedPhotos, photosById);
                                // The thumbnail is created with the default preview area in pixels
                                // as its size argument, e.g. a 300 by 200 preview gives 60000.
                                SizeF size = sizeProvider.getDefaultSize();
                                double width = size.width;
                                LayoutFuzelThumbnail thumb = LayoutFuzelThumbnail.create(collage, (int) (size.height * width));
                                // fragments holds only pages the adapter has currently
                                // instantiated, keyed by position.
                                final TemplateDetailFragment f = (TemplateDetailFragment) pagerAdapter.fragments.get(currentPage);
                                f.adapter.selectedItem = collage;
                                f.adapter.thumbnails.add(thumb);
                                f.adapter.refreshThumbnails();
                                f.adapter.selectedPosition = 0;
                                f.adapter.notifyDataSetChanged();
                                // Scrolling is posted so it runs after the RecyclerView has
                                // handled the data-set change just notified.
                                f.mRecyclerView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        f.mRecyclerView.scrollToPosition(0);
                                    }
                                });
                            }
                        };
                        ((BaseNABActivity) getActivity()).addFragment(fragment, "fragment-preset", true);
                    }
                }
                // The preset action reports the item as handled even when nothing was opened.
                return true;
            default:
                return super.onToolbarItemSelected(item);
        }
    }

    @Override
    public final boolean onBackPressed() {
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-reads the host from the activity; onAttach has already set it from the same activity.
        host = (FuzelStore) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity has to implement both FuzelStore and PreviewSizeSource, otherwise these
        // casts throw ClassCastException on attach.
        host = (FuzelStore) activity;
        sizeProvider = (PreviewSizeSource) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so queue events are only taken while the fragment
        // is started.
        App.getEventBus().register(this);

        // The queue is built before the task starts, because the task's background loop reads
        // fragment.photoQueue.
        photoQueue = new EventPhotoQueue(pickedPhotos);

        sizeProvider.setListener(fuzel);

        host.getDatabase().setConfig(sizeProvider.getDefaultSize());

        ImageCacheService.getInstance().getTemplateCacheManager().clear();

        // Parameters are, in order: preprocess flag, photo list, load-packs flag and render size.
        // Packs load only while layouts is null, so a restart reprocesses photos but reuses the
        // packs already held.
        new PreProcessTask(this, pickedPhotos).executeCompat(true, pickedPhotos, layouts == null, sizeProvider.getDefaultSize());
    }

    @Subscribe
    public void onPhotoDownloadedEvent(UriImageSelection event) {
        if (debug) {
            Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "New photo arrived");
        }

        PhotoQueue.QueueEntry entry = new PhotoQueue.QueueEntry();
        entry.photo = event.image;
        // Status 1 marks a photo that needs no preprocessing and status 0 one that does, matching
        // how the task's loop handles entries.
        entry.status = event.selected ? 1 : 0;
        photoQueue.enqueue(entry);
    }

    @Subscribe
    public void onFaceDetectedEvent(SelectablePhoto event) {
        if (debug) {
            Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "New photo arrived");
        }

        PhotoQueue.QueueEntry entry = new PhotoQueue.QueueEntry();
        entry.photo = event.photo;
        entry.status = event.selected ? 1 : 0;
        photoQueue.enqueue(entry);
    }

    @Override
    public void onStop() {
        App.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public final void onPageScrolled(int i, float f, int i1) {
    }

    @Override
    public final void onPageSelected(int i) {
        if (debug) {
            Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "Page#" + i + " selected");
        }
        currentPage = i;
        // Lets the renderer drop work tied to pages other than the selected index.
        host.getDatabase().renderer.trimTo(i);
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * Runs on ContextAsyncTask with the fragment as context: it shows progress, preprocesses the
     * picked photos, optionally loads packs, and hands the list to onSuccess, which fills the
     * pager.
     */
    static final class PreProcessTask extends ContextAsyncTask {
        private int photoCount;
        private List<PhotoItem> photos;
        private List<PhotoItem> decodedPhotos;

        public PreProcessTask(TemplatePickerFragment fragment, List<PhotoItem> photos) {
            super(fragment);
            this.photos = photos;
            // The count is fixed here and used as the total in the first progress message, so
            // photos must be non-null.
            this.photoCount = photos.size();
            this.decodedPhotos = new ArrayList<>();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            TemplatePickerFragment fragment = (TemplatePickerFragment) getContext();
            if (fragment != null && fragment.getActivity() != null && !(fragment.getActivity().isFinishing())) {
                showProgress(R.string.process_photo, 0, photoCount, 0);
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
            Integer[] value = (Integer[]) values;
            showProgress(value[0], value[1], value[2], value[3]);
        }

        private void showProgress(int title, int current, int total, int progress) {
            BaseNABFragment fragment = (TemplatePickerFragment) getContext();
            if (!isContextAlive(fragment)) {
                // Text is the resolved title followed by the counts, e.g. current 3 and total 8
                // give "<title> (3 of 8)".
                String allText = String.format("%s (%d of %d)", App.getContext().getString(title), current, total);
                boolean showingNativeAds = AdConfig.getInstance().isTemplateLoadingNativeAdsEnabled();
                Activity activity = fragment.getActivity();
                if (activity instanceof BaseNABActivity) {
                    ((BaseNABActivity) activity).showLoading(allText, false, true, showingNativeAds);
                }
                activity = fragment.getActivity();
                if (activity instanceof BaseNABActivity) {
                    ((BaseNABActivity) activity).setLoadingProgress(progress);
                }
            }
        }

        private static void preDecodePhotos(List<PhotoItem> photos, SizeF outputSize) {
            // Pre-decoding happens only for more photos than the threshold: 8 in low memory,
            // otherwise 5.
            int threshold = MemoryUtils.isLowMemory() ? 8 : 5;
            if (photos.size() > threshold) {
                if (debug) {
                    Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "Start pre-decoding picked photos.__________________");
                }
                float sizeRatio = MemoryUtils.isLowMemory() ? 0.5f : 0.8f;
                // Each photo gets a square side from the output area shared among all photos, e.g.
                // output 1000 by 1000 with 10 photos and normal memory: sqrt(100000) is about
                // 316.2, times 0.8 gives 252.
                int photoSize = (int) (sizeRatio * Math.sqrt(outputSize.width * outputSize.height / photos.size()));
                for (PhotoItem photo : photos) {
                    photo.buildGrid(photo.originalSize);
                    photo.getGridSizeAt(photo.findGridIndex(photoSize, photoSize, photo.originalSize), photo.originalSize);
                    // A new RenderEngine configured with PhotoDecoderConfig runs the decode for
                    // each photo at the computed square size.
                    RenderEngine bitmapTask = new RenderEngine(null, new PhotoDecoderConfig());
                    bitmapTask.runTask(photo, new ImageRequest(photoSize, photoSize));
                }
            }
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            return loadLayouts(params);
        }

        @Override
        public final void onSuccess(Object result) {
            // A null result leaves the fragment's earlier layouts in place, which is what happens
            // when onStart skipped pack loading.
            List<TemplatePack> list = (List<TemplatePack>) result;
            super.onSuccess(list);
            TemplatePickerFragment fragment = (TemplatePickerFragment) getContext();
            if (!isContextAlive(fragment)) {
                ListUtils.isEmpty(decodedPhotos);
                if (list != null) {
                    fragment.layouts = list;
                }
                if (fragment.layouts != null) {
                    // Database slots are expanded to the pack count before the adapter can create
                    // any page.
                    fragment.host.getDatabase().expandSlots(fragment.layouts.size());
                    fragment.pagerAdapter = new LayoutPagerAdapter(fragment.getFragmentManager(), fragment.fuzel, fragment.pickedPhotos, fragment.photosById, fragment.layouts);
                    // Keeps up to three pages on each side of the current one alive, so their
                    // fragments stay in the adapter's fragments array.
                    fragment.mViewPager.setOffscreenPageLimit(3);
                    fragment.mTabs.setTabsFromPagerAdapter(fragment.pagerAdapter);
                    fragment.mViewPager.setAdapter(fragment.pagerAdapter);
                    if (fragment.fuzel != null) {
                        // select the page of the template the current fuzel was made from
                        List<TemplatePack> templates = fragment.pagerAdapter.layouts;
                        int templateId = fragment.fuzel.styleId;
                        // Stays -1 when no pack nid equals the collage's styleId, in which case
                        // the pager keeps its current item.
                        int selectedIndex = -1;
                        for (int index = 0; index < templates.size(); index++) {
                            if (templates.get(index).nid == templateId) {
                                selectedIndex = index;
                                break;
                            }
                        }
                        if (selectedIndex >= 0) {
                            fragment.mViewPager.setCurrentItem(selectedIndex);
                        }
                    }
                    fragment.mTabs.setVisibility(View.VISIBLE);
                }
                fragment.hideLoading();
            }
        }

        @Override
        public final void onError(Throwable e) {
            super.onError(e);
            TemplatePickerFragment fragment = (TemplatePickerFragment) getContext();
            if (!isContextAlive(fragment)) {
                fragment.hideLoading();
            }
        }

        /**
         * Returns null without work if the fragment, its activity, or a non-finishing activity is
         * gone; onSuccess then keeps any packs held already.
         */
        private List<TemplatePack> loadLayouts(Object[] params) throws Exception {
            TemplatePickerFragment fragment = (TemplatePickerFragment) getContext();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return null;
            }
            boolean preprocess = (Boolean) params[0];
            List<PhotoItem> pickedPhotos = (List<PhotoItem>) params[1];
            boolean loadLayouts = (Boolean) params[2];
            SizeF renderSize = (SizeF) params[3];
            List<TemplatePack> layouts = null;
            if (preprocess) {
                PhotoSource queue = fragment.photoQueue;
                int total = pickedPhotos.size();
                if (pickedPhotos.size() > 0) {
                    if (debug) {
                        Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "Start pre-process picked photos.__________________");
                    }
                    // Preprocessing is started for the whole list with the environment's cache
                    // size before the queue is drained entry by entry.
                    PhotoManager.getInstance().preprocessPhotos(pickedPhotos, AppEnvironment.getInstance().getCacheSize());
                    int status = 0;
                    int processedFileCount = 0;
                    // status 0: photo to pre-process, 1: photo already decoded, 2: end of the queue
                    while (status != 2) {
                        PhotoQueue.QueueEntry entry = queue.take();
                        status = entry.status;
                        if (status != 2) {
                            processedFileCount += 1;
                            // Percent is done over total, e.g. 3 of 8 gives 37.5, truncated to 37.
                            publishProgress(new Integer[]{R.string.process_photo, processedFileCount, total, (int) (processedFileCount * 100.0f / total)});
                        }
                        if (status == 0) {
                            if (debug) {
                                Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "Next queued item arrived: " + entry.photo.getHashedPath());
                            }
                            // Runs the preprocess task for this photo within the task before its
                            // metadata is read back below.
                            PhotoManager.getInstance().createPreprocessTask(entry.photo, PhotoItem.getMaxPixels()).load(this);
                            int index = 1;
                            // All picked photos with the same hashed path are updated, since there
                            // is no break; index drops to 0 on any match and the error below is
                            // logged only when none matched.
                            for (PhotoItem photo : pickedPhotos) {
                                if (photo.getHashedPath().equals(entry.photo.getHashedPath())) {
                                    if (debug) {
                                        Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "update the picked photo's info");
                                    }
                                    ImageInfo dimens = PhotoManager.getInstance().getPhotoMeta(photo);
                                    photo.setOriginalSize(new SizeF(dimens.width, dimens.height));
                                    photo.setAnchor(dimens.targetWidth, dimens.targetHeight);
                                    index = 0;
                                }
                            }
                            if (index != 0) {
                                Logger.logError("TemplatePickerFragment", "WTF!!! Cannot update picked photos' info");
                            }
                            // Skips the status 1 branch, so preprocessed photos are never added to
                            // decodedPhotos.
                            continue;
                        }
                        if (status == 1) {
                            decodedPhotos.add(entry.photo);
                        }
                    }
                    // Preprocessing is stopped only after the end-of-queue entry, then the photos
                    // are pre-decoded at the render size.
                    PhotoManager.getInstance().stopPreprocessing();
                    if (debug) {
                        Crashlytics.log(Log.DEBUG, "TemplatePickerFragment", "Finish pre-process picked photos.__________________");
                    }
                    preDecodePhotos(pickedPhotos, renderSize);
                }
            }
            if (loadLayouts) {
                List<TemplatePack> layouts2 = TemplatePack.loadAll();
                int size = layouts2.size();
                publishProgress(new Integer[]{R.string.generate_layout, 0, size, 0});
                int index = 0;
                Iterator<TemplatePack> it = layouts2.iterator();
                while (true) {
                    // Assigned on every pass, so the loaded list is returned even when it holds no
                    // packs.
                    layouts = layouts2;
                    if (!it.hasNext()) {
                        break;
                    }
                    TemplatePack template = it.next();
                    index++;
                    // Progress counts packs from 1, e.g. pack 2 of 4 gives 50.
                    publishProgress(new Integer[]{R.string.generate_layout, index, size, (int) (index * 100.0f / size)});
                    // Each pack's assets are loaded here by its nid, so pages built from the list
                    // already have them.
                    template.assets = TemplateItem.loadAssets(template.nid);
                }
            }
            return layouts;
        }
    }

    static final class PhotoDecoderConfig extends BaseRenderer {
        /**
         * The primary resource is layered from the template cache manager's entries as they are
         * when the config is built; onStart clears that cache before the task runs.
         */
        PhotoDecoderConfig() {
            this.primaryResource = new CacheLayers(listOf(ImageCacheService.getInstance().getTemplateCacheManager().getEntries()), null, listOf(ImageCacheService.getInstance().getTemplateCacheManager().getEntries()), null);
        }
    }

    public static final class LayoutPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tracks the live page fragments by position: filled in instantiateItem, emptied in
         * destroyItem, and read by the preset callback to reach a page's adapter.
         */
        SparseArray<Fragment> fragments = new SparseArray<>();
        CollageTemplate fuzel;
        List<TemplatePack> layouts;
        List<PhotoItem> photos;
        Map<String, PhotoItem> photosById;

        public LayoutPagerAdapter(FragmentManager fragmentManager, CollageTemplate collage, List<PhotoItem> photos, Map<String, PhotoItem> photosById, List<TemplatePack> templates) {
            super(fragmentManager);
            fuzel = collage;
            this.photos = photos;
            this.photosById = photosById;
            layouts = templates;
        }

        @Override
        public final Fragment getItem(int position) {
            // Every page receives the same collage, photo list and id map, and differs only by
            // position and pack.
            return TemplateDetailFragment.newInstance(fuzel, position, layouts.get(position), photos, photosById);
        }

        @Override
        public final int getCount() {
            return layouts.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return layouts.get(position).name;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The fragment returned by the base class, whether newly created or restored, is
            // recorded for its position before being handed to the pager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base class destroys it, so the array never returns a fragment
            // that is being torn down.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
