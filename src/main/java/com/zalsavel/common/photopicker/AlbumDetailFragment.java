/*
 * Shows one album's photos as a RecyclerView grid, fetching pages through an AlbumSource looked up
 * by the provider name passed in the arguments, and toggles tapped photos in the chosen-photo data
 * source shared through the host activity. onAttach requires the activity to implement
 * SelectionMode, PhotoDataSourceProvider and AlbumLookup, and onCreate already relies on the
 * lookup, so attach must come first. onCreateContentView requests the first page with a null
 * token; the adapter is built only once the grid has a size, and only then is canLoadMore set.
 * Later pages are requested by the scroll listener, which uses loading, nextPageToken and
 * loadedTokens so each token is fetched at most once, and are appended to the adapter. onStart and
 * onStop resume and pause the adapter's renderer, and onDestroy unregisters the adapter and clears
 * it.
 */
package com.zalsavel.common.photopicker;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.parceler.Parcels;

import unnamed.AlbumLookup;
import unnamed.AlbumSource;
import unnamed.ThumbnailListCacheManager;
import unnamed.PhotoDataSourceProvider;
import unnamed.PhotoGridAdapter;
import com.zalsavel.fuzel.app.R;
import unnamed.PageResultCallback;
import unnamed.RotatedThumbnailGrid;
import unnamed.SelectionMode;
import unnamed.ThumbnailGridCalculator;
import unnamed.ViewUtils;

public class AlbumDetailFragment extends BaseActionBarFragment implements PhotoGridAdapter.OnPhotoClickListener {
    /**
     * Argument keys used by both newInstance and onCreate; each pair must stay identical or the
     * value is lost on restore.
     */
    private static final String KEY_ALBUM = "album";
    private static final String KEY_SELECTED_PROVIDER = "photo-query-provider";
    private static final String KEY_MODE = "mode";
    private static final String KEY_BACKGROUND = "background";
    RecyclerView recyclerView;
    ProgressBar progressBar;
    View placeholder;
    PhotoGridAdapter adapter;
    Album album;
    private PhotoItem background;
    PhotoDataSourceProvider chosenPhotoProvider;
    private AlbumLookup photoSourceProvider;
    /**
     * Tokens whose page has already come back; as a ConcurrentSkipListSet with no comparator it
     * needs tokens that are mutually Comparable.
     */
    Set<Object> loadedTokens;
    /**
     * A null token means there is no further page, which stops all paging.
     */
    Object nextPageToken;
    AlbumSource photoLoader;
    /**
     * True while a next-page request is in flight, so scroll events don't start a second one.
     */
    boolean loading;
    private int totalCount;
    private int visibleCount;
    private int firstVisiblePosition;
    private GridLayoutManager layoutManager;
    /**
     * Stays false until an adapter exists, so no page is appended before the first one is shown.
     */
    boolean canLoadMore;
    private SelectionMode listener;
    private String photoQueryProvider;
    /**
     * A value of 2 hides the Done action in setupToolbar.
     */
    private int mode;

    /**
     * The Album goes through Parcels.wrap, while background must itself be Parcelable.
     */
    public static AlbumDetailFragment newInstance(int mode, PhotoItem background, Album album, String photoQueryProvider) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ALBUM, Parcels.wrap(album));
        args.putInt(KEY_MODE, mode);
        args.putParcelable(KEY_BACKGROUND, background);
        args.putString(KEY_SELECTED_PROVIDER, photoQueryProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        album = Parcels.unwrap(args.getParcelable(KEY_ALBUM));
        mode = args.getInt(KEY_MODE);
        background = args.getParcelable(KEY_BACKGROUND);
        photoQueryProvider = args.getString(KEY_SELECTED_PROVIDER);

        // photoSourceProvider was set in onAttach, which throws unless the activity implements
        // AlbumLookup, so it is non-null here.
        photoLoader = photoSourceProvider.findAlbumByName(photoQueryProvider);
        loadedTokens = new ConcurrentSkipListSet<>();
    }

    @Override
    public final View onCreateContentView(final LayoutInflater inflater, final ViewGroup viewGroup, Bundle bundle) {
        View view;
        view = inflater.inflate(R.layout.frag_recycler_album_detail, viewGroup, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        placeholder = view.findViewById(R.id.placeholder);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        setupActionBar();
        setToolbarTitle(album.getName());

        recyclerView.setHasFixedSize(true);
        // The span count comes from the app's orientation: 3 columns in portrait, 4 otherwise.
        layoutManager = new GridLayoutManager(getActivity(), getColumnCount());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // All three values are re-read on every scroll event, so the prefetch test below
                // always uses the current layout.
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // Prefetches when the scroll is within two rows of the loaded end. For example,
                // with 3 columns, 60 items, 15 visible and the first visible at 30: 60-15=45 and
                // 30+6=36, so the next page does not load yet.
                if ((totalCount - visibleCount) <= (firstVisiblePosition + getColumnCount() * 2)) {
                    // Requests only when no request is in flight, an adapter exists, and a further
                    // page is known.
                    if (!loading && canLoadMore && nextPageToken != null) {
                        // Skips a token whose page already arrived, so the same page is not
                        // appended twice.
                        if (!loadedTokens.contains(nextPageToken)) {
                            // Set before the request is issued, so scroll events that arrive while
                            // it is pending fall through the check above.
                            loading = true;

                            Crashlytics.log(
                                    3,
                                    "AlbumDetailFragment",
                                    "Load next page: " + nextPageToken);

                            photoLoader.loadPhotos(album, nextPageToken, new PageResultCallback() {
                                @Override
                                public void onResult(Object albumObj, Object newPageToken) {
                                    loading = false;
                                    // nextPageToken still holds the requested token here because
                                    // it is replaced only below; if the result is null the token
                                    // stays current but is now marked loaded, so scrolling never
                                    // requests it again and paging ends.
                                    loadedTokens.add(nextPageToken);

                                    if (albumObj != null) {
                                        final List<PhotoItem> photoList = (List<PhotoItem>) albumObj;
                                        nextPageToken = newPageToken;
                                        // The token is updated first, but the page is dropped if
                                        // the view has already been torn down.
                                        if (!isViewAlive()) {
                                            return;
                                        }

                                        // With no adapter yet, this page becomes the adapter's
                                        // initial contents instead of being appended.
                                        if (adapter == null) {
                                            ViewUtils.whenSized(recyclerView, new ViewUtils.OnSizeListener() {
                                                @Override
                                                public void onSize(int width, int height) {
                                                    final DisplayMetrics metrics = new DisplayMetrics();
                                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                                    Rect screenRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                                                    // Thumbnail sizing uses the full display size from
                                                    // DisplayMetrics, not the width and height passed to
                                                    // onSize.
                                                    ThumbnailGridCalculator thumbnailGridCalculator = new RotatedThumbnailGrid(
                                                            screenRect,
                                                            3,
                                                            (int) getResources().getDimension(R.dimen.photo_grid_item_spacing),
                                                            4,
                                                            (int) getResources().getDimension(R.dimen.photo_grid_item_spacing));
                                                    ThumbnailListCacheManager imageLoader;
                                                    // Local and remote albums get separately configured
                                                    // cache managers; everything else about the adapter
                                                    // is the same.
                                                    if (album.getType().equals(Album.AlbumType.LOCAL)) {
                                                        imageLoader = new ThumbnailListCacheManager(
                                                                thumbnailGridCalculator.getItemSize(),
                                                                LocalThumbnail.Size.SMALL,
                                                                thumbnailGridCalculator,
                                                                1,
                                                                "LocalAlbumPhoto");
                                                    } else {
                                                        imageLoader = new ThumbnailListCacheManager(
                                                                thumbnailGridCalculator.getItemSize(),
                                                                LocalThumbnail.Size.SMALL,
                                                                thumbnailGridCalculator,
                                                                2,
                                                                "RemoteAlbumPhoto");
                                                    }

                                                    // create new adapter

                                                    adapter = new PhotoGridAdapter(imageLoader, photoList, chosenPhotoProvider.getPhotoDataSource());
                                                    // Registered so selection changes in the shared data
                                                    // source reach the adapter; onDestroy removes it
                                                    // again.
                                                    chosenPhotoProvider.getPhotoDataSource().addListener(adapter);
                                                    adapter.listener = AlbumDetailFragment.this;

                                                    // attach adapter to recyclerview
                                                    recyclerView.setAdapter(adapter);

                                                    // Paging is enabled only once the adapter exists.
                                                    canLoadMore = true;
                                                }
                                            });

                                            progressBar.setVisibility(View.GONE);
                                        } else {
                                            // Item count before the append, used as the inserted
                                            // range's start; for example, with 30 items and a
                                            // 20-photo page, positions 30 to 49 are inserted and
                                            // recorded.
                                            final int start = adapter.getItemCount();

                                            // append the page, remembering each photo's position
                                            int position = adapter.photos.size();
                                            // The photo list and the per-item additions below are
                                            // kept in step so that each recorded position matches
                                            // the photo's index in photos.
                                            adapter.photos.addAll(photoList);
                                            for (PhotoItem photoItem : photoList) {
                                                adapter.addItem(photoItem);
                                                // Keyed by hashed path; a path already present is
                                                // overwritten with the later position.
                                                adapter.positionsById.put(photoItem.getHashedPath(), position);
                                                position++;
                                            }
                                            // Announces only the new range so rows already bound
                                            // are not rebound.
                                            adapter.notifyItemRangeInserted(start, photoList.size());
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // The token is not added to loadedTokens here, so a later
                                    // scroll can request the same page again.
                                    loading = false;

                                    showErrorText(throwable.getMessage());
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }
        });

        // load album thumbnails
        canLoadMore = false;
        // canLoadMore was reset just above, so the scroll listener waits until the adapter for
        // this first page is built.
        progressBar.setVisibility(View.VISIBLE);
        // A null token asks the loader for the first page.
        photoLoader.loadPhotos(album, null, new PageResultCallback() {
            @Override
            public void onResult(Object albumObj, Object newPageToken) {
                if (albumObj != null) {
                    final List<PhotoItem> photoList = (List<PhotoItem>) albumObj;
                    // An empty first page shows the placeholder and builds no adapter, so
                    // canLoadMore stays false and nothing more loads.
                    if (photoList.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        placeholder.setVisibility(View.VISIBLE);
                    } else {
                        placeholder.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        nextPageToken = newPageToken;
                        // The token is kept even if the view is gone, but no adapter is built
                        // then.
                        if (!isViewAlive()) {
                            return;
                        }

                        // The adapter is built only once the RecyclerView has a size, so
                        // canLoadMore may still be false when the check below runs.
                        ViewUtils.whenSized(recyclerView, new ViewUtils.OnSizeListener() {
                            @Override
                            public void onSize(int width, int height) {
                                final DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                Rect screenRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                                ThumbnailGridCalculator thumbnailGridCalculator = new RotatedThumbnailGrid(
                                        screenRect,
                                        3,
                                        (int) getResources().getDimension(R.dimen.photo_grid_item_spacing),
                                        4,
                                        (int) getResources().getDimension(R.dimen.photo_grid_item_spacing));
                                ThumbnailListCacheManager imageLoader;
                                if (album.getType().equals(Album.AlbumType.LOCAL)) {
                                    imageLoader = new ThumbnailListCacheManager(
                                            thumbnailGridCalculator.getItemSize(),
                                            LocalThumbnail.Size.SMALL,
                                            thumbnailGridCalculator,
                                            1,
                                            "LocalAlbumPhoto");
                                } else {
                                    imageLoader = new ThumbnailListCacheManager(
                                            thumbnailGridCalculator.getItemSize(),
                                            LocalThumbnail.Size.SMALL,
                                            thumbnailGridCalculator,
                                            2,
                                            "RemoteAlbumPhoto");
                                }

                                // create new adapter

                                adapter = new PhotoGridAdapter(imageLoader, photoList, chosenPhotoProvider.getPhotoDataSource());
                                chosenPhotoProvider.getPhotoDataSource().addListener(adapter);
                                adapter.listener = AlbumDetailFragment.this;

                                // attach adapter to recyclerview
                                recyclerView.setAdapter(adapter);

                                canLoadMore = true;
                            }
                        });

                        // Tries to fetch the second page straight away; this happens only if the
                        // sizing callback has already set canLoadMore.
                        if (!loading && canLoadMore && nextPageToken != null) {
                            if (!loadedTokens.contains(nextPageToken)) {
                                loading = true;

                                Crashlytics.log(
                                        3,
                                        "AlbumDetailFragment",
                                        "Load next page: " + nextPageToken);

                                // Follows the same rules as the scroll listener's callback: the
                                // requested token is marked loaded, the token advances only on a
                                // non-null result, and the page either builds the adapter or is
                                // appended.
                                photoLoader.loadPhotos(album, nextPageToken, new PageResultCallback() {
                                    @Override
                                    public void onResult(Object albumObj, Object newPageToken) {
                                        loading = false;
                                        loadedTokens.add(nextPageToken);

                                        if (albumObj != null) {
                                            final List<PhotoItem> photoList = (List<PhotoItem>) albumObj;
                                            nextPageToken = newPageToken;
                                            if (!isViewAlive()) {
                                                return;
                                            }

                                            if (adapter == null) {
                                                ViewUtils.whenSized(recyclerView, new ViewUtils.OnSizeListener() {
                                                    @Override
                                                    public void onSize(int width, int height) {
                                                        final DisplayMetrics metrics = new DisplayMetrics();
                                                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                                        Rect screenRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                                                        ThumbnailGridCalculator thumbnailGridCalculator = new RotatedThumbnailGrid(
                                                                screenRect,
                                                                3,
                                                                (int) getResources().getDimension(R.dimen.photo_grid_item_spacing),
                                                                4,
                                                                (int) getResources().getDimension(R.dimen.photo_grid_item_spacing));
                                                        ThumbnailListCacheManager imageLoader;
                                                        if (album.getType().equals(Album.AlbumType.LOCAL)) {
                                                            imageLoader = new ThumbnailListCacheManager(
                                                                    thumbnailGridCalculator.getItemSize(),
                                                                    LocalThumbnail.Size.SMALL,
                                                                    thumbnailGridCalculator,
                                                                    1,
                                                                    "LocalAlbumPhoto");
                                                        } else {
                                                            imageLoader = new ThumbnailListCacheManager(
                                                                    thumbnailGridCalculator.getItemSize(),
                                                                    LocalThumbnail.Size.SMALL,
                                                                    thumbnailGridCalculator,
                                                                    2,
                                                                    "RemoteAlbumPhoto");
                                                        }

                                                        // create new adapter

                                                        adapter = new PhotoGridAdapter(imageLoader, photoList, chosenPhotoProvider.getPhotoDataSource());
                                                        chosenPhotoProvider.getPhotoDataSource().addListener(adapter);
                                                        adapter.listener = AlbumDetailFragment.this;

                                                        // attach adapter to recyclerview
                                                        recyclerView.setAdapter(adapter);

                                                        canLoadMore = true;
                                                    }
                                                });

                                                progressBar.setVisibility(View.GONE);
                                            } else {
                                                // Start of the appended range; rows already in the
                                                // adapter keep their positions.
                                                final int start = adapter.getItemCount();

                                                // append the page, remembering each photo's position
                                                int position = adapter.photos.size();
                                                adapter.photos.addAll(photoList);
                                                for (PhotoItem photoItem : photoList) {
                                                    adapter.addItem(photoItem);
                                                    adapter.positionsById.put(photoItem.getHashedPath(), position);
                                                    position++;
                                                }
                                                adapter.notifyItemRangeInserted(start, photoList.size());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // Clearing the flag lets a later scroll retry the same
                                        // token.
                                        loading = false;

                                        showErrorText(throwable.getMessage());
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // A null first result is handled like an empty album.
                    progressBar.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // loading is not touched here, because the first-page request never sets it.
                showErrorText(throwable.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public final void setupToolbar(final Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.done);

        Menu menu = toolbar.getMenu();

        // Mode 2 hides Done, so selection can't be started from this toolbar.
        if (mode == 2) {
            menu.findItem(R.id.action_done).setVisible(false);
        }
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Done starts selection through the activity and is reported as handled even when there is
        // no listener.
        if (id == R.id.action_done) {
            if (listener != null) {
                listener.startSelection();
            }
            return true;
        }

        return super.onToolbarItemSelected(menuItem);
    }

    @Override
    public final boolean onUpPressed() {
        // Up and back both finish this fragment and report the event as handled.
        finishFragment();
        return true;
    }

    @Override
    public final boolean onBackPressed() {
        finishFragment();
        return true;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The three interfaces are checked in turn, and the first one the activity lacks throws
        // IllegalStateException, which fails the attach.
        if (activity instanceof SelectionMode) {
            listener = (SelectionMode) activity;

            if (activity instanceof PhotoDataSourceProvider) {
                chosenPhotoProvider = (PhotoDataSourceProvider) activity;

                if (activity instanceof AlbumLookup) {
                    photoSourceProvider = (AlbumLookup) activity;
                } else {
                    throw new IllegalStateException(
                            "Activity must implement PhotoSourceProvider");
                }
            } else {
                throw new IllegalStateException(
                        "Activity must implement ChosenPhotoDataSourceProvider");
            }
        } else {
            throw new IllegalStateException(
                    "Activity must implement OnPhotoDetailFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity references so they are not kept after detach; onPhotoClick and
        // onDestroy read chosenPhotoProvider.
        chosenPhotoProvider = null;
        photoSourceProvider = null;
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // The adapter's renderer runs only while the fragment is started, and onStop pauses it
            // again.
            adapter.cacheManager.renderer.resume();
        }
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            adapter.cacheManager.renderer.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter is unregistered from the shared data source before it is cleared, so the
        // data source no longer calls it.
        if (adapter != null) {
            if (chosenPhotoProvider != null) {
                chosenPhotoProvider.getPhotoDataSource().removeListener(adapter);
            }
        }

        if (adapter != null) {
            adapter.clear();
        }

        // Detaches the adapter from the RecyclerView created in onCreateContentView.
        recyclerView.setAdapter(null);

        adapter = null;

        super.onDestroy();
    }

    @Override
    public final void onPhotoClick(PhotoItem photoItem) {
        // Tapping a selected photo removes it by hashed path, and tapping any other photo adds it.
        ChosenPhotoDataSource dataSource = chosenPhotoProvider
                .getPhotoDataSource();
        String identifier = photoItem.getHashedPath();
        if (dataSource.containsPhoto(identifier)) {
            dataSource.removePhoto(identifier);
        } else {
            dataSource.addPhoto(photoItem, true);
        }

        if (listener != null) {
            // Tells the activity that selection changed after each toggle.
            listener.isSelecting();
        }
    }

    /**
     * Static and reads the application context's configuration, so it returns the same count for
     * every fragment.
     */
    private static int getColumnCount() {
        final int orientation = BaseNABApp.getAppContext().getResources().getConfiguration().orientation;
        int columnCount;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 3;
        } else {
            columnCount = 4;
        }
        return columnCount;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Updates the existing grid's span count in place, so the adapter and the loaded pages are
        // kept.
        super.onConfigurationChanged(configuration);
        ((GridLayoutManager) recyclerView.getLayoutManager())
                .setSpanCount(getColumnCount());
    }
}
