/*
 * Lists the downloaded packs of one asset type and lets the user delete or drag them. onCreateView
 * binds the views, shows the progress bar and starts PackageListLoader. The loader filters the
 * store's sorted packages in the background, then either builds the adapter and touch helper or
 * shows the placeholder. A delete is refused for packs listed as in use, asks for confirmation,
 * and sets the host activity's deleted flag. Starting a drag sets its changed flag.
 */
package com.zalsavel.fuzel.assetsbrowser.manage_orders;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextAsyncTask;
import unnamed.AssetTitles;
import unnamed.DragStartListener;
import unnamed.SwipeDragCallback;
import unnamed.PackAdapter;
import unnamed.ListItem;
import unnamed.DownloadedPackItem;
import unnamed.PackItem;
import unnamed.SectionHeaderItem;
import unnamed.ReorderablePackAdapter;
import unnamed.StoreManager;
import unnamed.ErrorLogger;

public class AssetBrowserManagePackFragment extends BaseNABFragment implements DragStartListener, PackAdapter.PackAdapterListener {

    /**
     * Both are read from the arguments bundle in onCreate, and usingPackageIds may be null when
     * the caller passed no list.
     */
    String assetType;
    ArrayList<Integer> usingPackageIds;

    /**
     * The adapter and the touch helper are created together by the loader's first successful
     * result with at least one pack, and stay null until then.
     */
    ReorderablePackAdapter adapter;
    ItemTouchHelper touchHelper;

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    @Bind(R.id.placeholder)
    View mPlaceHolderView;

    /**
     * Values are passed as arguments so they survive fragment recreation, where only the no-arg
     * constructor runs.
     */
    public static AssetBrowserManagePackFragment newInstance(String assetType, ArrayList<Integer> packageIds) {
        AssetBrowserManagePackFragment fragment = new AssetBrowserManagePackFragment();
        Bundle args = new Bundle();
        args.putString("asset-type", assetType);
        args.putIntegerArrayList("using-package-ids", packageIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        assetType = bundle.getString("asset-type");
        usingPackageIds = bundle.getIntegerArrayList("using-package-ids");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.zalsavel.fuzel.app.R.layout.frag_manage_packs, container, false);
        ButterKnife.bind(this, v);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProgressBar.setVisibility(View.VISIBLE);

        // The loader gets the fragment as its context and the asset type as its only parameter,
        // and reports back through onSuccess or onError.
        new PackageListLoader(this).executeCompat(new String[]{assetType});

        return v;
    }

    @Override
    public final void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
        // The changed flag is set as soon as a drag starts, even if the item is dropped where it
        // began.
        AssetBrowserManagePackActivity.markPackChanged();
    }

    @Override
    public final void onPrimaryAction(final ListItem item) {

    }

    @Override
    public final void onSecondaryAction(final ListItem item) {
        // select is for delete
        // check if it is using
        final int packId = ((PackItem) item).packageId;

        // A null in-use list means no pack is treated as in use.
        if (usingPackageIds != null && usingPackageIds.contains(packId)) {
            // cannot delete package that is being used
            showStatus(R.string.err_cannot_delete_using_package);
        } else {
            // confirm deletion
            showConfirmDialogResources(
                    R.string.remove_downloaded_confirm_dialog_title,
                    R.string.remove_downloaded_confirm_dialog_message,
                    R.string.delete,
                    R.string.cancel,
                    new NABConfirmDialog.ConfirmListener() {
                        @Override
                        public void onPositiveClick() {
                            showLoadingResource(R.string.deleting);
                            // The flag is raised before the store answers, so it stays set whether
                            // onSuccess or onError follows.
                            AssetBrowserManagePackActivity.markPackDeleted();
                            StoreManager.getInstance().deletePackages(new Integer[]{packId}, new StoreManager.DeleteCallback() {
                                @Override
                                public void onSuccess() {
                                    // The adapter can still be null if the list never loaded, in
                                    // which case only the loading indicator is hidden.
                                    if (adapter != null)
                                        adapter.removeByPackId(packId);
                                    hideLoading();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showToast(R.string.remove_downloaded_failed_toast);
                                    // On failure the row stays in the list and the error is logged
                                    // with the fragment's class name as tag.
                                    ErrorLogger.logError(AssetBrowserManagePackFragment.class.getSimpleName(), "Cannot delete package", e);
                                    hideLoading();
                                }
                            });
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment and reaches it only
     * through getContext.
     */
    static final class PackageListLoader extends ContextAsyncTask {

        public PackageListLoader(AssetBrowserManagePackFragment fragment) {
            super(fragment);
        }

        @Override
        public final Object runInBackground(Object... params) throws Exception {
            String assetType = (String) params[0];
            // Reads the store's in-memory package list after sorting. A null or empty list returns
            // null, which onSuccess handles like a result without packs.
            List<PFPackage> packages = StoreManager.sortPackages(StoreManager.getInstance().packages);
            if (packages == null || packages.size() == 0) {
                return null;
            }
            ArrayList<ListItem> result = new ArrayList<>(packages.size());
            for (PFPackage pfPackage : packages) {
                // A pack is kept only if it matches the asset type, is downloaded, is not faked,
                // and is purchased or free. For example, a downloaded paid pack that was not
                // purchased is skipped.
                if (pfPackage.getType().equals(assetType) && pfPackage.isDownloaded() && !pfPackage.isFaked() && (pfPackage.isPurchased() || pfPackage.isFree())) {
                    // An empty mini banner becomes null, so items carry either a real banner or
                    // none.
                    String banner = !TextUtils.isEmpty(pfPackage.getMiniBanner()) ? pfPackage.getMiniBanner() : null;
                    result.add(new DownloadedPackItem(pfPackage.getPackageId(), pfPackage.getType(), banner, pfPackage.getName(), pfPackage.getLocalPackage().getLocalOrder()));
                }
            }
            // The header is inserted only when a pack matched. One matching pack gives [header,
            // pack], size 2, and the size > 1 check in onSuccess relies on this.
            if (result.size() > 0) {
                result.add(0, new SectionHeaderItem(AssetTitles.getTitle(assetType)));
            }
            return result;
        }

        @Override
        public final void onSuccess(Object result) {
            List<ListItem> dataSet = (List) result;
            super.onSuccess(dataSet);

            if (isContextAlive(getContext()))
                return;

            // More than one item means the header plus at least one pack; null, empty or
            // header-only results show the placeholder.
            if (dataSet != null && dataSet.size() > 1) {
                ((AssetBrowserManagePackFragment) getContext()).mPlaceHolderView.setVisibility(View.GONE);
                ((AssetBrowserManagePackFragment) getContext()).mProgressBar.setVisibility(View.GONE);
                ((AssetBrowserManagePackFragment) getContext()).mRecyclerView.setVisibility(View.VISIBLE);

                AssetBrowserManagePackFragment fragment = (AssetBrowserManagePackFragment) getContext();
                // The first load creates the adapter and attaches the touch helper; later loads
                // only replace the adapter's items.
                if (fragment.adapter == null) {
                    fragment.adapter = new ReorderablePackAdapter(new PackAdapter(fragment), (List) dataSet, fragment);
                    fragment.mRecyclerView.setAdapter(fragment.adapter);

                    SwipeDragCallback swipeDragCallback = new SwipeDragCallback(fragment.adapter);

                    // Both flags are turned off on the callback, so drags reach the helper through
                    // onStartDrag calling startDrag.
                    swipeDragCallback.swipeEnabled = false;
                    swipeDragCallback.dragEnabled = false;

                    fragment.touchHelper = new ItemTouchHelper(swipeDragCallback);
                    fragment.touchHelper.attachToRecyclerView(fragment.mRecyclerView);
                } else {
                    fragment.adapter.setItems(dataSet);
                }
            } else {
                ((AssetBrowserManagePackFragment) getContext()).mRecyclerView.setVisibility(View.GONE);
                ((AssetBrowserManagePackFragment) getContext()).mPlaceHolderView.setVisibility(View.VISIBLE);
                ((AssetBrowserManagePackFragment) getContext()).mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onError(Throwable e) {
            super.onError(e);
            // Any load failure ends with the same view state as an empty result: placeholder
            // shown, list and progress hidden.
            e.printStackTrace();

            if (isContextAlive(getContext()))
                return;

            AssetBrowserManagePackFragment fragment = (AssetBrowserManagePackFragment) getContext();
            fragment.mRecyclerView.setVisibility(View.GONE);
            fragment.mPlaceHolderView.setVisibility(View.VISIBLE);
            fragment.mProgressBar.setVisibility(View.GONE);
        }
    }
}
