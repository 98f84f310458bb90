/*
 * Shows the user's purchased packs grouped by kind and queues downloads for the ones not on the
 * device. The purchase list from the store manager is kept in packages and turned by a background
 * task into per-kind DownloadInfo lists whose status comes from the local asset repository; with
 * no purchases the placeholder is shown at once. Tapping a not-downloaded item, or the restore all
 * action, maps items back to purchases by id and starts a queue download task. While the fragment
 * is started, a local broadcast receiver moves each item through downloading, progress and
 * downloaded states and redraws it.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;
import com.zalsavel.fuzel.screens.components.pack.PackSectionView;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AssetRepository;
import unnamed.ContextAsyncTask;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.QueuePackDownloadTask;
import unnamed.StoreManager;

public class AccountRestoreDownloadsFragment extends BaseNABFragment {

    /**
     * Captured each time the menu is built and null before that, which is why setRestoreAllVisible
     * checks it.
     */
    MenuItem restoreAllItem;

    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    @Bind(R.id.collectionView)
    PackCollectionView mPackCollectionView;

    @Bind(R.id.placeholder)
    View mPlaceHolderView;

    /**
     * Purchases read in onCreateView; findPackage searches it to turn an item id back into a
     * purchase record.
     */
    List<PFPackage> packages;

    public static AccountRestoreDownloadsFragment newInstance() {
        AccountRestoreDownloadsFragment fragment = new AccountRestoreDownloadsFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_account_restore, container, false);

        ButterKnife.bind(this, view);

        // Attached before loading, so the listener is already in place when sections arrive.
        mPackCollectionView.setOnItemClickListener(itemClickListener);

        mProgressBar.setVisibility(View.VISIBLE);

        // When this is null or empty no task runs, and the progress bar is swapped for the
        // placeholder straight away.
        packages = StoreManager.getInstance().getPurchasedPackages();

        if (packages != null && packages.size() > 0) {
            RestorePackLoadTask task = new RestorePackLoadTask(this);
            task.executeCompat(packages);
        } else {
            setRestoreAllVisible(false);
            mProgressBar.setVisibility(View.GONE);
            mPlaceHolderView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Unlike the edit screen, the menu is always inflated; the restore all item's visibility
        // is toggled separately.
        inflater.inflate(R.menu.account_restore_downloads, menu);
        restoreAllItem = menu.findItem(R.id.action_restore_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_restore_all:
                if (mPackCollectionView != null) {

                    List<DownloadInfo> selected = new ArrayList<DownloadInfo>();
                    if (mPackCollectionView.getItemList() != null) {
                        List<DownloadInfo> items = mPackCollectionView.getItemList();

                        for (DownloadInfo item1 : items) {
                            // Only items still marked not downloaded are restored, so ones already
                            // downloaded or in progress are skipped.
                            if (item1.status == DownloadStatus.NOT_DOWNLOADED) selected.add(item1);
                        }
                    }

                    // The loading overlay is requested only for batches above ten: 11 items show
                    // it, 10 do not.
                    if (selected.size() > 0) restorePacks(selected, selected.size() > 10);
                }
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so progress broadcasts sent while the
        // screen is stopped do not reach the items.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(downloadReceiver,
                        new IntentFilter("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD"));
    }

    @Override
    public void onStop() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);

        super.onStop();
    }

    private PackSectionView.OnPackItemClickListener itemClickListener
            = new PackSectionView.OnPackItemClickListener() {

        @Override
        public void onItemClick(PackSectionView sectionView, View view, DownloadInfo info) {
            // Taps on items already downloaded or downloading do nothing; a single-item restore
            // runs without the loading overlay.
            if (info.status == DownloadStatus.NOT_DOWNLOADED) {
                List<DownloadInfo> infos = new ArrayList<DownloadInfo>(1);
                infos.add(info);

                restorePacks(infos, false);
            }
        }
    };

    /*
    *   Download Progress Interactions
    * */

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            // Broadcasts arriving while the fragment is detached or its activity is finishing are
            // dropped.
            if (activity == null || activity.isFinishing()) return;

            // Defaults to -1 when the extra is absent; the item is then looked up in the
            // collection view's items by this pack id.
            int packageId = intent.getIntExtra("package-id", -1);

            DownloadInfo info;
            if (mPackCollectionView.items == null) {
                info = null;
            } else {
                info = mPackCollectionView.items.get(packageId);
            }

            if (info != null) {

                // An absent state reads as 1: state 1 resets progress to zero, 2 takes the
                // progress extra, 3 marks the item downloaded and -1 reverts it to not downloaded;
                // any other value leaves the item unchanged.
                int state = intent.getIntExtra("download-state", 1);

                switch (state) {
                    case 1:
                        info.status = DownloadStatus.DOWNLOADING;
                        info.progress = 0;

                        // Each change is handed to the UI thread as a runnable that redraws just
                        // this item.
                        activity.runOnUiThread(updateRunnable(info));
                        break;
                    case 2:
                        info.status = DownloadStatus.DOWNLOADING;
                        info.progress = intent.getIntExtra("download-progress", 0);
                        activity.runOnUiThread(updateRunnable(info));
                        break;
                    case 3:
                        info.status = DownloadStatus.DOWNLOADED;

                        activity.runOnUiThread(updateRunnable(info));
                        break;
                    case -1:
                        info.status = DownloadStatus.NOT_DOWNLOADED;
                        activity.runOnUiThread(updateRunnable(info));
                        break;
                    default:
                        break;
                }
            }
        }

        private Runnable updateRunnable(final DownloadInfo info) {
            return new Runnable() {

                @Override
                public void run() {
                    mPackCollectionView.updateItem(info);
                }
            };
        }
    };

    /**
     * Linear search by id; returns null when the purchase list is null or holds no match.
     */
    private PFPackage findPackage(int packId) {
        if (packages != null) {
            for (PFPackage pack : packages) {
                if (pack.getPackageId() == packId) return pack;
            }
        }

        return null;
    }

    private void setRestoreAllVisible(boolean visible) {
        if (restoreAllItem != null) {
            restoreAllItem.setVisible(visible);
        }
    }

    /*
        Restore Downloads
     */

    private void restorePacks(final List<DownloadInfo> infos, final boolean showLoading) {

        if (showLoading) showLoadingResource(R.string.loading);

        // Each item's index is the purchase id set in buildItems, so this maps items back to
        // purchase records in the same order; an id with no match adds null.
        List<PFPackage> packages = new ArrayList<PFPackage>(infos.size());
        for (DownloadInfo item : infos) {
            packages.add(findPackage(item.index));
        }

        QueuePackDownloadTask downloader = new QueuePackDownloadTask(getActivity());
        // On success the items are marked downloading at zero progress right away, and later
        // broadcasts for the same ids move them on from there.
        downloader.callback = new QueuePackDownloadTask.Callback() {

            @Override
            public void onSuccess() {
                for (DownloadInfo item : infos) {
                    item.status = DownloadStatus.DOWNLOADING;
                    item.progress = 0;
                    mPackCollectionView.updateItem(item);
                }

                // The overlay is hidden only if it was shown, following the same flag.
                if (showLoading) hideLoading();
            }

            @Override
            public void onFailure() {
                if (showLoading) hideLoading();
            }
        };

        PFPackage[] pfps = new PFPackage[packages.size()];
        downloader.executeCompat(packages.toArray(pfps));
    }

    /**
     * Builds the per-kind item lists off the UI thread from the purchase list passed to
     * executeCompat.
     */
    static final class RestorePackLoadTask extends ContextAsyncTask<Object, List<PFPackage>, Void, Object> {

        public RestorePackLoadTask(AccountRestoreDownloadsFragment context) {
            super(context);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object runInBackground(List<PFPackage>... params) throws Exception {
            // The purchase list is the single argument given to executeCompat in onCreateView.
            List<PFPackage> packages = params[0];
            HashMap<String, List<DownloadInfo>> map = new HashMap<String, List<DownloadInfo>>();
            map.put("sticker", buildItems("sticker", packages));
            map.put("frame", buildItems("frame", packages));
            map.put("label", buildItems("label", packages));
            map.put("pattern", buildItems("pattern", packages));

            return map;
        }

        @Override
        public void onSuccess(Object payload) {
            super.onSuccess(payload);

            @SuppressWarnings("unchecked")
            Map<String, List<DownloadInfo>> map = (Map<String, List<DownloadInfo>>) payload;

            AccountRestoreDownloadsFragment frag = (AccountRestoreDownloadsFragment) getContext();

            // In the branch this check selects, restore all is shown, non-empty kinds become
            // sections and the progress bar is hidden; otherwise, when the fragment reference is
            // non-null, restore all is hidden and the placeholder shown.
            if (!isContextAlive(frag)) {
                frag.setRestoreAllVisible(true);

                Set<String> keys = map.keySet();
                for (String key : keys) {
                    List<DownloadInfo> list = map.get(key);
                    if (list != null && list.size() > 0) {
                        frag.mPackCollectionView.addSection(key, list);
                    }
                }

                frag.mProgressBar.setVisibility(View.GONE);
            } else if (frag != null) {
                frag.setRestoreAllVisible(false);
                frag.mPlaceHolderView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            error.printStackTrace();
        }

        /**
         * Picks the purchases of one kind in purchase-list order and builds an item for each,
         * taking status from the asset repository: state 2 gives downloaded, 1 downloading, and
         * any other state or a pack absent from the repository gives not downloaded. Returns null
         * only when the purchase list is null or empty.
         */
        private static List<DownloadInfo> buildItems(String type, List<PFPackage> packages) {

            List<DownloadInfo> items = null;

            if (packages != null && packages.size() != 0) {

                items = new ArrayList<DownloadInfo>();
                for (PFPackage pack : packages) {
                    if (pack.getType().equals(type)) {
                        DownloadStatus status = DownloadStatus.NOT_DOWNLOADED;
                        if (AssetRepository.getInstance().hasPackage(pack.getPackageId())) {
                            AssetPackage assetPackage = AssetRepository.getInstance().findPackage(pack.getPackageId());
                            if (assetPackage.getState() == 2) {
                                status = DownloadStatus.DOWNLOADED;
                            } else if (assetPackage.getState() == 1) {
                                status = DownloadStatus.DOWNLOADING;
                            }
                        }

                        DownloadInfo info = new DownloadInfo();
                        // The purchase id becomes the item index, which findPackage and the
                        // download broadcasts use to find the item again.
                        info.index = pack.getPackageId();
                        info.name = pack.getType();
                        info.path = pack.getMiniBanner();
                        info.url = pack.getName();
                        info.status = status;
                        items.add(info);
                    }
                }
            }

            return items;
        }
    }
}
