/*
 * Lists purchased sticker, frame, label and pattern packs that have no local copy or whose
 * download failed, and lets the user download them one at a time or all at once. onCreateView
 * binds the views and starts LoadPurchasesTask, which runs the user-package sync off the main
 * thread and returns a flat list of section headers and pack items. Its onSuccess then shows that
 * list through a PackIndex adapter, or shows the placeholder when the list is empty. While the
 * fragment is started, a local broadcast receiver updates each listed pack's download state and
 * progress and rebinds its visible row.
 */
package com.zalsavel.fuzel.screens.account.restore_purchases;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.common.holder.UndownloadedPackViewHolder;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

import unnamed.AssetTitles;
import unnamed.ContextAsyncTask;
import unnamed.HttpUtils;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.ListItem;
import unnamed.PackAdapter;
import unnamed.PackIndex;
import unnamed.PackItem;
import unnamed.QueuePackDownloadTask;
import unnamed.SectionHeaderItem;
import unnamed.StoreManager;
import unnamed.UndownloadedPackItem;
import unnamed.UserPackageManager;

public class RestorePurchasesFragment extends BaseNABFragment implements PackAdapter.PackAdapterListener {

    /**
     * Created on the first non-empty load and reused afterwards; until then it is null and
     * download broadcasts are ignored.
     */
    PackIndex packageAdapter;

    /**
     * Header row holding the download-all button, inflated together with packageAdapter.
     */
    View headerView;

    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    @Bind(R.id.placeholder)
    View mPlaceHolderView;

    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    public static RestorePurchasesFragment newInstance() {
        return new RestorePurchasesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_restore_purchases, container, false);
        // Binding must happen before the task starts, because onSuccess and the receiver read
        // these fields.
        ButterKnife.bind(this, view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The spinner stays visible until onSuccess hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        LoadPurchasesTask loadPackages = new LoadPurchasesTask(this);
        // The task holds this fragment as its context and casts it back in runInBackground and
        // onSuccess.
        loadPackages.executeCompat(new Void[0]);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered with the same instance in onStop, so download
        // broadcasts are only seen while the screen is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    /**
     * Maps the integer download-state extra onto the pack: 1, which is also the default when the
     * extra is missing, resets progress to 0; 2 copies download-progress; 3 marks it downloaded;
     * -1 resets it to not downloaded. Any other value leaves the pack unchanged. A missing
     * package-id becomes -1 and is looked up like any other id.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            // A detached or finishing fragment has no rows to update, so the broadcast is dropped.
            if (activity != null && !activity.isFinishing()) {
                if (packageAdapter != null) {
                    final int packId = intent.getIntExtra("package-id", -1);
                    UndownloadedPackItem pack = packageAdapter.getPackById(packId);
                    if (pack != null) {
                        switch (intent.getIntExtra("download-state", 1)) {
                            case 1:
                                pack.state = UndownloadedPackItem.DownloadState.DOWNLOADING;
                                pack.progress = 0;
                                // Each state change is followed by a rebind posted to the UI
                                // thread, since it touches the RecyclerView's rows.
                                activity.runOnUiThread(createDownloadStateRunnable(pack));
                                break;
                            case 2:
                                pack.state = UndownloadedPackItem.DownloadState.DOWNLOADING;
                                int progress = intent.getIntExtra("download-progress", 0);
                                pack.progress = progress;
                                activity.runOnUiThread(createDownloadStateRunnable(pack));
                                break;
                            case 3:
                                pack.state = UndownloadedPackItem.DownloadState.DOWNLOADED;
                                activity.runOnUiThread(createDownloadStateRunnable(pack));
                                break;
                            case -1:
                                pack.state = UndownloadedPackItem.DownloadState.NOT_DOWNLOADED;
                                activity.runOnUiThread(createDownloadStateRunnable(pack));
                                break;
                        }
                    }
                }
            }
        }

        // Scans only the child views currently attached, rebinding each UndownloadedPackViewHolder
        // whose position field equals the pack's packageId.
        private Runnable createDownloadStateRunnable(final PackItem pack) {
            return new Runnable() {
                @Override
                public final void run() {
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        View v = mRecyclerView.getChildAt(i);
                        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                        if (holder instanceof UndownloadedPackViewHolder) {
                            if (((UndownloadedPackViewHolder) holder).position == pack.packageId) {
                                ((UndownloadedPackViewHolder) holder).bind(pack);
                            }
                        }
                    }
                }
            };
        }
    };

    /**
     * Static, so it holds no implicit reference to the fragment and reaches it only through the
     * context given to ContextAsyncTask.
     */
    final static class LoadPurchasesTask extends ContextAsyncTask {

        public LoadPurchasesTask(RestorePurchasesFragment fragment) {
            super(fragment);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            // The user-package sync runs first; the queries below then read StoreManager's
            // purchased packages.
            StoreManager.getInstance();
            UserPackageManager.getInstance().syncUserPackages(true);
            StoreManager.getPurchasedPackages();
            // Sections are appended in a fixed order (stickers, frames, labels, patterns), and a
            // header is added only when its type has at least one item. The result is therefore
            // either empty or has at least two entries; for example, two frame packs and nothing
            // else gives [Frames header, pack, pack].
            List<ListItem> _return = new ArrayList<>();
            List<ListItem> stickerList = queryPackagesOfType("sticker");
            if (stickerList != null && stickerList.size() > 0) {
                // The header text is the fragment's string resource passed through
                // AssetTitles.format.
                _return.add(new SectionHeaderItem(AssetTitles.format(((RestorePurchasesFragment) getContext()).getString(R.string.stickers))));
                _return.addAll(stickerList);
            }

            List<ListItem> frameList = queryPackagesOfType("frame");
            if (frameList != null && frameList.size() > 0) {
                _return.add(new SectionHeaderItem(AssetTitles.format(((RestorePurchasesFragment) getContext()).getString(R.string.frames))));
                _return.addAll(frameList);
            }

            List<ListItem> labelList = queryPackagesOfType("label");
            if (labelList != null && labelList.size() > 0) {
                _return.add(new SectionHeaderItem(AssetTitles.format(((RestorePurchasesFragment) getContext()).getString(R.string.labels))));
                _return.addAll(labelList);
            }

            List<ListItem> patternList = queryPackagesOfType("pattern");
            if (patternList != null && patternList.size() > 0) {
                _return.add(new SectionHeaderItem(AssetTitles.format(((RestorePurchasesFragment) getContext()).getString(R.string.patterns))));
                _return.addAll(patternList);
            }
            return _return;
        }

        @Override
        public final void onSuccess(Object object) {
            // The list is not null here because runInBackground returns a new ArrayList on
            // success.
            final List<ListItem> list = (List<ListItem>) object;
            super.onSuccess(list);
            if (!isContextAlive(getContext())) {
                final RestorePurchasesFragment fragment = (RestorePurchasesFragment) getContext();
                // Because a header is added only together with at least one pack, a size above one
                // is the same as the list being non-empty.
                if (list.size() > 1) {
                    fragment.mPlaceHolderView.setVisibility(View.GONE);
                    fragment.mProgressBar.setVisibility(View.GONE);
                    fragment.mRecyclerView.setVisibility(View.VISIBLE);

                    // The first load builds the header and the adapter; a later load keeps the
                    // adapter and only replaces its items.
                    if (fragment.packageAdapter == null) {
                        fragment.headerView = View.inflate(fragment.getActivity(), R.layout.header_download_all, null);
                        // The header is inflated with a null parent, so its layout params are set
                        // by hand to span the row width.
                        fragment.headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        fragment.headerView.findViewById(R.id.btn_download_all).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View view) {
                                if (!HttpUtils.isNetworkAvailable(fragment.getActivity())) {
                                    fragment.showToast(R.string.no_network_connection);
                                } else {
                                    // Only packs the adapter still reports as not downloaded are
                                    // queued; their state is kept current by downloadReceiver.
                                    List<UndownloadedPackItem> items = fragment.packageAdapter.getNotDownloadedPacks();
                                    if (items.size() > 0) {
                                        // The loading overlay is shown only for more than ten
                                        // packs: 12 packs show it and 10 do not. Both callbacks
                                        // hide it again under the same condition.
                                        final boolean showProgress = items.size() > 10;
                                        if (showProgress) {
                                            fragment.showLoadingResource(R.string.loading);
                                        }

                                        // Flagged here just as single downloads in onPrimaryAction
                                        // flag it.
                                        AccountManagerActivity.markPackagesChanged();

                                        // Download all of the packages
                                        List<PFPackage> pfPackages = new ArrayList<>(items.size());
                                        for (PackItem packItem : items) {
                                            // Each pack id is resolved to its PFPackage through
                                            // StoreManager, and pfPackages keeps the order of
                                            // items.
                                            PFPackage pfPackage = StoreManager.getInstance().getPackageById(packItem.packageId);
                                            pfPackages.add(pfPackage);
                                        }
                                        final QueuePackDownloadTask packageDownloadTask = new QueuePackDownloadTask(fragment.getActivity());
                                        packageDownloadTask.callback = new QueuePackDownloadTask.Callback() {
                                            @Override
                                            public final void onSuccess() {
                                                if (showProgress) {
                                                    fragment.hideLoading();
                                                }
                                            }

                                            @Override
                                            public final void onFailure() {
                                                if (showProgress) {
                                                    fragment.hideLoading();
                                                }
                                            }
                                        };
                                        // The packages are copied into an array of exactly the
                                        // list's size to pass to executeCompat.
                                        PFPackage[] packageArray = new PFPackage[pfPackages.size()];
                                        pfPackages.toArray(packageArray);
                                        packageDownloadTask.executeCompat(packageArray);
                                    }
                                    // Disable the button
                                    view.setAlpha(0.3f);
                                    view.setEnabled(false);
                                }
                            }
                        });

                        // PackIndex wraps a PackAdapter that reports row actions back to this
                        // fragment through onPrimaryAction and onSecondaryAction.
                        fragment.packageAdapter = new PackIndex(new PackAdapter(fragment), list);
                        fragment.packageAdapter.setHeaderView(fragment.headerView);
                        fragment.mRecyclerView.setAdapter(fragment.packageAdapter);
                    } else {
                        fragment.packageAdapter.setItems(list);
                    }
                } else {
                    // With an empty result, the list and the spinner are hidden and the
                    // placeholder is shown instead.
                    fragment.mRecyclerView.setVisibility(View.GONE);
                    fragment.mPlaceHolderView.setVisibility(View.VISIBLE);
                    fragment.mProgressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns null when there are no purchases at all, and an empty list when purchases exist
         * but none of this type qualify; callers treat both as no section. A pack qualifies when
         * it matches the type and either has no local copy or its download failed. Failed packs
         * start in FAILED, the rest in NOT_DOWNLOADED, and all start with progress 0.
         */
        private static List<ListItem> queryPackagesOfType(final String type) {
            List<PFPackage> purchasedList = StoreManager.getInstance().getPurchasedPackages();
            if (purchasedList != null && purchasedList.size() != 0) {
                List<ListItem> list = new ArrayList<>();
                for (PFPackage pfPackage : purchasedList) {
                    if (pfPackage.getType().equals(type) && (pfPackage.getLocalPackage() == null || pfPackage.isDownloadFailed())) {
                        // An empty banner string is stored as null.
                        String image = TextUtils.isEmpty(pfPackage.getMiniBanner()) ? null : pfPackage.getMiniBanner();
                        UndownloadedPackItem.DownloadState state = pfPackage.isDownloadFailed() ? UndownloadedPackItem.DownloadState.FAILED : UndownloadedPackItem.DownloadState.NOT_DOWNLOADED;
                        list.add(new UndownloadedPackItem(pfPackage.getPackageId(), pfPackage.getType(), image, pfPackage.getName(), true, 0, state));
                    }
                }
                // Only the last item of this type gets isLast, so the final row of each section is
                // flagged separately.
                if (list.size() > 0) {
                    ((PackItem) list.get(list.size() - 1)).isLast = true;
                }
                return list;
            }
            return null;
        }

        @Override
        public final void onError(Throwable throwable) {
            super.onError(throwable);
            // Only prints the failure; nothing here changes the views.
            throwable.printStackTrace();
        }
    }

    @Override
    public final void onPrimaryAction(final ListItem item) {
        // Without a network, only a toast is shown and nothing is queued.
        if (!HttpUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.no_network_connection);
        } else {
            final PackItem pack = ((PackItem) item);
            // Starts the download for this one pack; the row's state is changed only by
            // downloadReceiver, not here.
            StoreManager.getInstance().downloadPackage(pack.packageId, false);
            AccountManagerActivity.markPackagesChanged();
        }
    }

    /**
     * Secondary row actions do nothing on this screen.
     */
    @Override
    public final void onSecondaryAction(final ListItem item) {
    }
}
