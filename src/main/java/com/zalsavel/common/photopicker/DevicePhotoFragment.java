/*
 * Shows the device's photos in a selectable grid. On every onStart, if read-storage permission is
 * held, it loads photos with AlbumLoader, puts a camera cell first, and builds a PhotoGridAdapter
 * once the RecyclerView has a size; the adapter listens to the shared ChosenPhotoDataSource.
 * Without permission it shows a card whose button requests storage permissions and then asks the
 * activity to refresh. Tapping a photo toggles it in the data source, while the camera cell ends
 * selection. onStop tears down and unregisters the adapter, so each start reloads the grid, and
 * the host must implement SelectionMode and PhotoDataSourceProvider.
 */
package com.zalsavel.common.photopicker;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.photopicker.adapters.FakeCameraPhotoItem;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

import unnamed.AlbumLoader;
import unnamed.AlbumSource;
import unnamed.ErrorLogger;
import unnamed.ThumbnailListCacheManager;
import unnamed.PhotoDataSourceProvider;
import unnamed.PhotoGridAdapter;
import com.zalsavel.fuzel.app.R;
import unnamed.PageResultCallback;
import unnamed.RotatedThumbnailGrid;
import unnamed.SelectionMode;
import unnamed.ThumbnailGridCalculator;
import unnamed.ViewUtils;

public class DevicePhotoFragment extends BaseNABFragment implements PhotoGridAdapter.OnPhotoClickListener {
    RecyclerView recyclerView;
    ProgressBar loadingIndicator;
    View placeholder;
    PhotoGridAdapter adapter;
    PhotoDataSourceProvider dataSourceProvider;
    private AlbumSource loadTask;
    private RecyclerView.LayoutManager layoutManager;
    private SelectionMode selectionMode;
    private View permissionCard;

    public static DevicePhotoFragment newInstance() {
        return new DevicePhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.frag_local_album, viewGroup, false);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.recycler_view);
        this.loadingIndicator = (ProgressBar) inflate.findViewById(R.id.loading);
        this.placeholder = inflate.findViewById(R.id.placeholder);
        this.recyclerView.setHasFixedSize(true);
        // Starts with three columns in portrait and four otherwise; onConfigurationChanged updates
        // the count.
        this.layoutManager = new GridLayoutManager(getActivity(), columnCount());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.permissionCard = inflate.findViewById(R.id.card_request_permission);
        this.permissionCard.findViewById(R.id.btn_connect_provider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests both storage permissions. On a grant, an activity that implements
                // PhotoPickerListener is asked to refresh; a denial changes nothing, and the card
                // stays visible.
                DevicePhotoFragment.this.checkAndRequestPermissions(new BaseNABFragment.DeferredPermissionCallback() {
                    @Override
                    public void onPermissionResult(BaseNABFragment baseNABFragment, boolean z) {
                        if (z) {
                            FragmentActivity activity = DevicePhotoFragment.this.getActivity();
                            if (activity != null && (activity instanceof PhotoPickerFragment.PhotoPickerListener)) {
                                ((PhotoPickerFragment.PhotoPickerListener) activity).onRefresh();
                            }
                        }
                    }
                }, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            }
        });
        return inflate;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The spinner stays visible until the load reports a result or an error.
        this.loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        checkPermissionAndLoad();
    }

    /**
     * Returns true when a load was started, and false when the permission card was shown instead.
     */
    public boolean checkPermissionAndLoad() {
        boolean z = false;
        if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            this.loadingIndicator.setVisibility(View.VISIBLE);
            this.permissionCard.setVisibility(View.GONE);
            // Each call starts a new AlbumLoader.
            this.loadTask = new AlbumLoader();
            this.loadTask.loadPhotos(null, null, new PageResultCallback() {
                @Override
                public void onResult(Object result, Object extra) {
                    DevicePhotoFragment.this.loadingIndicator.setVisibility(View.GONE);
                    // The result must be a mutable List, because the camera cell is inserted at
                    // index 0 and every real photo shifts one position later.
                    final List list = (List) result;
                    // The first grid cell opens the camera.
                    list.add(0, new FakeCameraPhotoItem());
                    // The adapter is built only once the RecyclerView has been measured. The
                    // isActive check skips the build if the fragment is no longer active by then.
                    ViewUtils.whenSized(DevicePhotoFragment.this.recyclerView, new ViewUtils.OnSizeListener() {
                        @Override
                        public void onSize(int i, int i2) {
                            if (DevicePhotoFragment.this.isActive()) {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                DevicePhotoFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                // The grid is computed from the full display size, not from the
                                // RecyclerView. The counts 3 and 4 match the portrait and
                                // landscape values of columnCount.
                                Rect rect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
                                ThumbnailGridCalculator rotatedThumbnailGrid = new RotatedThumbnailGrid(rect, 3, (int) DevicePhotoFragment.this.getResources().getDimension(R.dimen.photo_grid_item_spacing), 4, (int) DevicePhotoFragment.this.getResources().getDimension(R.dimen.photo_grid_item_spacing));
                                ThumbnailListCacheManager thumbnailLoader = new ThumbnailListCacheManager(rotatedThumbnailGrid.getItemSize(), LocalThumbnail.Size.SMALL, rotatedThumbnailGrid, 1, "DevicePhoto");
                                DevicePhotoFragment.this.adapter = new PhotoGridAdapter(thumbnailLoader, list, DevicePhotoFragment.this.dataSourceProvider.getPhotoDataSource());
                                // Registering the adapter lets selection changes in the shared
                                // data source reach the grid; onStop and onDestroy unregister it.
                                DevicePhotoFragment.this.dataSourceProvider.getPhotoDataSource().addListener(DevicePhotoFragment.this.adapter);
                                DevicePhotoFragment.this.adapter.listener = DevicePhotoFragment.this;
                                DevicePhotoFragment.this.recyclerView.setAdapter(DevicePhotoFragment.this.adapter);
                            }
                        }
                    });
                }

                @Override
                public void onError(Throwable th) {
                    // On failure the error is logged and the placeholder replaces the spinner.
                    ErrorLogger.logError("DevicePhotoFragment", "Cannot load local photos", th);
                    DevicePhotoFragment.this.loadingIndicator.setVisibility(View.GONE);
                    DevicePhotoFragment.this.placeholder.setVisibility(View.VISIBLE);
                }
            });
            Crashlytics.log(Log.DEBUG, "DevicePhotoFragment", "has permission, reload");
            z = true;
        } else {
            Crashlytics.log(Log.DEBUG, "DevicePhotoFragment", "No permission, display card");
            this.permissionCard.setVisibility(View.VISIBLE);
            this.loadingIndicator.setVisibility(View.GONE);
        }
        return z;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(columnCount());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching fails with IllegalStateException unless the activity implements both
        // SelectionMode and PhotoDataSourceProvider.
        if (activity instanceof SelectionMode) {
            this.selectionMode = (SelectionMode) activity;
            if (activity instanceof PhotoDataSourceProvider) {
                this.dataSourceProvider = (PhotoDataSourceProvider) activity;
                return;
            }
            throw new IllegalStateException("Activity must implement ChosenPhotoDataSourceProvider");
        }
        throw new IllegalStateException("Activity must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.selectionMode = null;
        this.dataSourceProvider = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Clears and unregisters the adapter, then removes it from the RecyclerView and nulls it,
        // so the next onStart builds a fresh one.
        if (this.adapter != null) {
            this.adapter.clear();
            if (this.dataSourceProvider != null) {
                this.dataSourceProvider.getPhotoDataSource().removeListener(this.adapter);
            }
        }
        this.recyclerView.setAdapter(null);
        this.adapter = null;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After onStop the adapter is already null, so this cleanup runs only if the fragment is
        // destroyed with an adapter still set.
        if (this.adapter != null) {
            this.adapter.clear();
        }
        if (!(this.adapter == null || this.dataSourceProvider == null)) {
            this.dataSourceProvider.getPhotoDataSource().removeListener(this.adapter);
        }
        super.onDestroy();
    }

    @Override
    public void onPhotoClick(PhotoItem photoItem) {
        // The camera cell ends selection and never touches the data source.
        if (photoItem instanceof FakeCameraPhotoItem) {
            if (this.selectionMode != null) {
                this.selectionMode.endSelection();
            }
            return;
        }
        ChosenPhotoDataSource photoDataSource = this.dataSourceProvider.getPhotoDataSource();
        // Photos are keyed by hashed path: a path already present is removed, and any other is
        // added.
        String hashedPath = photoItem.getHashedPath();
        if (photoDataSource.containsPhoto(hashedPath)) {
            photoDataSource.removePhoto(hashedPath);
        } else {
            photoDataSource.addPhoto(photoItem, true);
        }
        if (this.selectionMode != null) {
            this.selectionMode.isSelecting();
        }
    }

    private static int columnCount() {
        // 1 is Configuration.ORIENTATION_PORTRAIT, which gives 3 columns; landscape and undefined
        // orientations give 4.
        return BaseNABApp.getAppContext().getResources().getConfiguration().orientation == 1 ? 3 : 4;
    }
}
