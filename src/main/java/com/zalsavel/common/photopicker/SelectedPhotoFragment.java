/*
 * Shows the chosen photos as a grid, and tapping a photo removes it from the shared chosen-photo
 * data source that the host activity provides. onAttach requires the activity to supply both that
 * data source and the selection callback. onCreateContentView builds the list with 3 columns in
 * portrait and 4 otherwise. Once the list has a size, onStart builds a thumbnail loader and
 * adapter and registers both the adapter and the fragment as data source listeners. Add and remove
 * events toggle the empty placeholder. onStop clears the adapter, and onDestroy unregisters both
 * listeners and detaches the adapter.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import unnamed.ImageCacheManager;
import unnamed.ThumbnailListCacheManager;
import unnamed.PhotoDataSourceProvider;
import com.zalsavel.fuzel.app.R;
import unnamed.RotatedThumbnailGrid;
import unnamed.SelectedPhotoAdapter;
import unnamed.SelectionMode;
import unnamed.ThumbnailGridCalculator;
import unnamed.ViewUtils;

public class SelectedPhotoFragment
        extends BaseActionBarFragment
        implements ChosenPhotoDataSource.Listener,
        SelectedPhotoAdapter.OnSelectedPhotoClickListener {

    private RecyclerView recyclerView;

    private View placeholderView;

    public static SelectedPhotoFragment newInstance() {
        return new SelectedPhotoFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_selected_photos, container, false);
        setupActionBar();
        setToolbarTitle(R.string.ab_title_photo_selected);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        placeholderView = view.findViewById(R.id.placeholder);
        recyclerView.setHasFixedSize(true);
        // The span count reflects the orientation at creation time; onConfigurationChanged updates
        // it later on the same manager.
        gridLayoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        recyclerView.setLayoutManager(gridLayoutManager);
        return view;
    }

    @Override public final void setupToolbar(final Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.done);
    }

    /**
     * Done counts as handled even when no listener is attached; any other item goes to the base
     * class.
     */
    @Override public final boolean onToolbarItemSelected(final MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if(id == R.id.action_done) {
            if (interactionListener != null) {
                interactionListener.startSelection();
            }
        } else {
            handled = super.onToolbarItemSelected(item);
        }
        return handled;
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first leaves the menu holding only the items from R.menu.done.
        menu.clear();
        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public final boolean onBackPressed() {
        close(true);
        return true;
    }

    @Override
    public final boolean usesCustomBack() {
        return super.usesCustomBack();
    }

    /**
     * These three fields stay null until the onStart size callback has run.
     */
    ImageCacheManager photoLoader;
    SelectedPhotoAdapter adapter;
    PhotoDataSourceProvider dataSourceProvider;
    private SelectionMode interactionListener;
    private RecyclerView.LayoutManager gridLayoutManager;

    /**
     * The data source check runs before the selection check, so an activity missing both fails on
     * the first.
     */
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PhotoDataSourceProvider)) {
            throw new IllegalStateException("Activity must implement " +
                    "ChosenPhotoDataSourceProvider");
        }
        this.dataSourceProvider = (PhotoDataSourceProvider) activity;
        if (!(activity instanceof SelectionMode)) {
            throw new IllegalStateException("Activity must implement " +
                    "OnPhotoDetailFragmentInteractionListener");
        }
        this.interactionListener = (SelectionMode) activity;
    }

    /**
     * Nulling the provider here makes onDestroy skip listener removal if the fragment is detached
     * first.
     */
    public void onDetach() {
        this.dataSourceProvider = null;
        this.interactionListener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The grid is set up once the list has been laid out
        ViewUtils.whenSized(recyclerView, new ViewUtils.OnSizeListener() {
            @Override public final void onSize(final int width, final int height) {
                final DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final Rect photoGridOrigin = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
                // The column counts 3 and 4 are the same values getSpanCount returns for portrait
                // and for other orientations.
                final ThumbnailGridCalculator
                        grid = new RotatedThumbnailGrid(
                        photoGridOrigin,
                        3,
                        (int) getResources().getDimension(R.dimen.photo_grid_item_spacing),
                        4,
                        (int) getResources().getDimension(R.dimen.photo_grid_item_spacing)
                );
                photoLoader = new ThumbnailListCacheManager(grid.getItemSize(), LocalThumbnail.Size.SMALL, grid, 1, "SelectedPhoto");
                final ChosenPhotoDataSource dataSource = dataSourceProvider.getPhotoDataSource();
                // onStart runs again after each onStop, so the previous adapter and this fragment
                // are unregistered before the new registration, which keeps listeners from
                // doubling up.
                if (adapter != null) {
                    dataSource.removeListener(adapter);
                    dataSource.removeListener(SelectedPhotoFragment.this);
                }
                adapter = new SelectedPhotoAdapter(photoLoader, dataSource);
                // Routes thumbnail taps to onSelectedPhotoClick.
                adapter.listener = SelectedPhotoFragment.this;
                dataSource.addListener(adapter);
                dataSource.addListener(SelectedPhotoFragment.this);
                recyclerView.setAdapter(adapter);
                // Sets the initial placeholder state, because no add or remove event may follow.
                updatePlaceholderVisibility();
            }
        });
    }

    /**
     * The adapter stays registered with the data source here; the next onStart unregisters and
     * replaces it.
     */
    public void onStop() {
        if (adapter != null) {
            adapter.clear();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After onDetach the provider is null, so unregistering is skipped and only the adapter is
        // cleared.
        if (adapter != null && dataSourceProvider != null) {
            final ChosenPhotoDataSource dataSource = dataSourceProvider.getPhotoDataSource();
            dataSource.removeListener(adapter);
            dataSource.removeListener(SelectedPhotoFragment.this);
        }
        if (adapter != null) {
            adapter.clear();
        }
        recyclerView.setAdapter(null);
        adapter = null;
        super.onDestroy();
    }

    @Override
    public final void onPhotoAdded(PhotoItem photo, int index) {
        updatePlaceholderVisibility();
    }

    @Override
    public final void onPhotoRemoved(PhotoItem photo, int index) {
        updatePlaceholderVisibility();
    }

    @Override
    public final void onLimitReached() {

    }

    final void updatePlaceholderVisibility() {
        // The placeholder shows while no adapter exists yet (before sizing) or when it has 0
        // items, and hides once the count is 1 or more.
        if (adapter == null || adapter.getItemCount() == 0) {
            placeholderView.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSelectedPhotoClick(PhotoItem item) {
        // Removal is keyed by hashed path; the data source then notifies its listeners, which
        // refreshes the placeholder through onPhotoRemoved.
        dataSourceProvider.getPhotoDataSource().removePhoto(item.getHashedPath());
    }

    private static int getSpanCount() {
        // Uses the application context so the method can be static; landscape and any non-portrait
        // value both give 4 columns.
        return BaseNABApp.getAppContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT
                ? 3 : 4;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This cast holds because onCreateContentView always installs a GridLayoutManager.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(getSpanCount());
    }
}
