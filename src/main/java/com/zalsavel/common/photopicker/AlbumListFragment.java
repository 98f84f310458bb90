/*
 * Shows a grid of album covers for one photo provider, picked by the name passed to newInstance.
 * onAttach requires the host activity to be both an AlbumLookup and an AlbumSelectListener, and
 * onCreate uses that lookup to resolve the source, so attach must come first. onCreateView sets up
 * the grid and a connect card, then calls loadAlbums at once if the source reports permission.
 * loadAlbums fetches albums asynchronously, waits until the RecyclerView has a size, then builds a
 * cover cache and adapter. Taps on a cover are passed to the host's AlbumSelectListener, and
 * OnAlbumsChangedListener is told when the album set loads or is cleared.
 */
package com.zalsavel.common.photopicker;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;

import java.util.List;

import unnamed.AlbumGridAdapter;
import unnamed.AlbumLoader;
import unnamed.AlbumLookup;
import unnamed.AlbumSelectListener;
import unnamed.AlbumSource;
import unnamed.BasePhotoAdapter;
import unnamed.FacebookApi;
import unnamed.FlickrProvider;
import unnamed.GridSpacingDecoration;
import unnamed.InstagramProvider;
import unnamed.ListCacheManager;
import unnamed.ThumbnailListCacheManager;
import com.zalsavel.fuzel.app.R;
import unnamed.PageResultCallback;
import unnamed.RotatedThumbnailGrid;
import unnamed.ThumbnailGridCalculator;
import unnamed.ViewUtils;

public class AlbumListFragment extends BaseNABFragment implements BasePhotoAdapter.OnPositionListener {

    /**
     * Notified after a load result arrives and after clearAlbums; it is set by assigning the
     * package-visible listener field directly.
     */
    public interface OnAlbumsChangedListener {
        void onChanged();
    }

    /**
     * The provider name is stored under the key that onCreate reads back, and onCreateView
     * compares it against the simple class names of the provider classes.
     */
    public static AlbumListFragment newInstance(String providerName) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putString("photo-query-provider", providerName);
        fragment.setArguments(args);
        return fragment;
    }

    ProgressBar progressBar;
    View connectCard;

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    AlbumLookup photoSourceProvider;
    AlbumSelectListener pickerDelegate;
    AlbumSource photoSource;
    String providerKey;

    /**
     * Null before the first successful load and after clearAlbums, which makes onPositionChanged
     * ignore taps.
     */
    AlbumGridAdapter albumAdapter;
    RecyclerView recyclerView;
    /**
     * Replaced each time a non-empty album list arrives.
     */
    ListCacheManager coverLoader;
    View placeholder;



    // - Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // photoSourceProvider is already set here because onAttach runs before onCreate; a null
        // result from findAlbumByName makes the later photoSource calls in onCreateView throw.
        providerKey = getArguments().getString("photo-query-provider");
        photoSource = photoSourceProvider.findAlbumByName(providerKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_album_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Two columns in portrait and three otherwise; onConfigurationChanged updates this on
        // rotation.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), gridSpanCount()));

        recyclerView.addItemDecoration(new GridSpacingDecoration(
                (int) getResources().getDimension(R.dimen.album_grid_item_spacing)));
        recyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The progress bar and placeholder both start hidden; loadAlbums and its callback decide
        // when to show them.
        progressBar.setVisibility(View.GONE);

        placeholder = view.findViewById(R.id.placeholder);
        placeholder.setVisibility(View.GONE);

        // Set up the connect provider card for the current provider
        connectCard = view.findViewById(R.id.card_connect_provider);
        ImageView icon = (ImageView) connectCard.findViewById(R.id.ic_provider);
        TextView statusText = (TextView) connectCard.findViewById(R.id.txt_provider_status);
        Button button = (Button) connectCard.findViewById(R.id.btn_connect_provider);

        // A key that matches none of these four names leaves the card's icon and texts at their
        // layout defaults.
        if (providerKey.equals(AlbumLoader.class.getSimpleName())) {
            icon.setImageResource(R.drawable.ic_gallery);
            button.setText(R.string.access_local_photos);
            statusText.setText(R.string.fmt_no_read_photo_permission);
        } else if (providerKey.equals(FacebookApi.class.getSimpleName())) {
            icon.setImageResource(R.drawable.ic_facebook);
            button.setText(R.string.connect_to_facebook);
            statusText.setText(getString(R.string.fmt_no_account_linked,
                    getString(R.string.facebook)));
        } else if (providerKey.equals(InstagramProvider.class.getSimpleName())) {
            icon.setImageResource(R.drawable.ic_instagram);
            button.setText(R.string.connect_to_instagram);
            statusText.setText(getString(R.string.fmt_no_account_linked,
                    getString(R.string.instagram)));
        } else if (providerKey.equals(FlickrProvider.class.getSimpleName())) {
            icon.setImageResource(R.drawable.ic_flickr);
            button.setText(R.string.connect_to_flickr);
            statusText.setText(getString(R.string.fmt_no_account_linked,
                    getString(R.string.flickr)));
        }

        // Connect button: request storage permission for the local source if missing, else load albums
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // For the local source, both storage permissions are needed, so a missing one
                // triggers the request. When permission is granted, the host activity is asked to
                // refresh, if it is a PhotoPickerListener, instead of this fragment loading
                // directly. Remote sources always go straight to loadAlbums.
                if (photoSource instanceof AlbumLoader
                        && (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    checkAndRequestPermissions(new DeferredPermissionCallback() {
                        @Override
                        public final void onPermissionResult(BaseNABFragment fragment, boolean granted) {
                            if (granted && getActivity() instanceof PhotoPickerFragment.PhotoPickerListener) {
                                PhotoPickerFragment.PhotoPickerListener listener =
                                        (PhotoPickerFragment.PhotoPickerListener) getActivity();
                                listener.onRefresh();
                            }
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    loadAlbums();
                }
            }
        });

        // Load albums when the source is ready, or show the connect card.
        if (photoSource.hasStoragePermission()) {
            loadAlbums();
        } else {
            connectCard.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Dropping the adapter also stops onPositionChanged from reaching any stale album, and the
     * card is shown again so the user can reconnect.
     */
    final void clearAlbums() {
        albumAdapter = null;
        recyclerView.setAdapter(null);
        connectCard.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both interfaces are checked on attach so later calls can cast safely; an activity
        // missing either one fails at once instead of at first use.
        if (activity instanceof  AlbumLookup) {
            photoSourceProvider = (AlbumLookup) activity;
        } else {
            throw new IllegalStateException("Activity must implement PhotoSourceProvider");
        }

        if (activity instanceof AlbumSelectListener) {
            pickerDelegate = (AlbumSelectListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement AlbumPickerDelegate");
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so that callbacks arriving later see null;
        // onPositionChanged checks pickerDelegate for this.
        photoSourceProvider = null;
        pickerDelegate = null;
        super.onDetach();
    }

    OnAlbumsChangedListener listener;

    public final void loadAlbums() {
        // For the local source this returns without any UI change only when neither storage
        // permission is held; holding either one lets the load go ahead.
        if (photoSource instanceof AlbumLoader &&
                (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            return;
        }

        // While the request runs, only the progress bar is visible; onResult or onError restores
        // the other views.
        progressBar.setVisibility(View.VISIBLE);
        connectCard.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);

        photoSource.loadAlbums(null, new PageResultCallback() {

            @Override
            public final void onResult(Object result, Object extra) {
                // The callback's result is taken as the album list, and the extra value is
                // ignored.
                final List albums = (List) result;
                // A null or empty result shows the placeholder and leaves any earlier adapter in
                // place.
                if (albums == null || albums.size() == 0) {
                    placeholder.setVisibility(View.VISIBLE);
                } else {
                    // Building waits until the RecyclerView has been laid out, but the grid is
                    // sized from the full display metrics, so w and h are unused.
                    ViewUtils.whenSized(recyclerView, new ViewUtils.OnSizeListener() {
                        @Override
                        public final void onSize(int w, int h) {
                            // The size callback can arrive after the fragment has left its
                            // activity, and getActivity and getResources need it attached.
                            if (isActive()) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                Rect bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                                // The 2 and 3 match the portrait and landscape column counts of
                                // gridSpanCount, and the same spacing dimension as the item
                                // decoration is used.
                                ThumbnailGridCalculator grid =
                                        new RotatedThumbnailGrid(bounds, 2,
                                                (int) getResources().getDimension(
                                                        R.dimen.album_grid_item_spacing),
                                                3, (int) getResources().getDimension(
                                                R.dimen.album_grid_item_spacing));

                                // Local and remote covers get separate caches, which differ in the
                                // integer argument and the name label.
                                if (providerKey.equals(AlbumLoader.class.getSimpleName())) {
                                    coverLoader = new ThumbnailListCacheManager(grid.getItemSize(),
                                            LocalThumbnail.Size.LARGE, grid, 1, "LocalAlbumCover");
                                } else {
                                    coverLoader = new ThumbnailListCacheManager(grid.getItemSize(),
                                            LocalThumbnail.Size.LARGE, grid, 2, "RemoteAlbumCover");
                                }

                                albumAdapter = new AlbumGridAdapter(coverLoader, albums);
                                // The adapter reports taps back through onPositionChanged.
                                albumAdapter.listener = AlbumListFragment.this;
                                recyclerView.setAdapter(albumAdapter);
                            }
                        }
                    });
                }
                // This runs straight after the result, before the deferred adapter is built, so
                // the listener can be called while albumAdapter is still null or holds the
                // previous list.
                if (listener != null) {
                    listener.onChanged();
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public final void onError(Throwable error) {
                // After an error, the connect card comes back so the user can retry with its
                // button.
                connectCard.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showErrorText(error.getMessage());
            }
        });
    }

    // - Click Event

    @Override
    public final void onPositionChanged(int position) {
        // The position is an index into the adapter's own album list, so it must come from that
        // same adapter.
        if (albumAdapter != null) {
            Album album = albumAdapter.albums.get(position);
            if (album != null) {
                if (pickerDelegate != null) {
                    pickerDelegate.onAlbumSelected(album, photoSource);
                }
            }
        }
    }

    /**
     * This uses the application context, so it can be static and can be called before the fragment
     * is attached. For example, portrait gives 2, and landscape or an undefined orientation gives
     * 3.
     */
    private static int gridSpanCount() {
        Resources resources = BaseNABApp.getAppContext().getResources();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? 2
                : 3;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This assumes onCreateView has already set recyclerView and its GridLayoutManager.
        GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
        layout.setSpanCount(gridSpanCount());
    }
}
