/*
 * Shows a list of store packs, chosen by id, grouped by type under section headers, with a "buy
 * all" header above them. Tapping a free pack downloads it; tapping a paid pack purchases it and
 * then downloads it. The buy-all button purchases every pack that is not yet downloaded and queues
 * their downloads. Download broadcasts update the matching rows, and a finished download re-checks
 * whether every pack is purchased so the button can be disabled. packIds comes from the arguments
 * in onCreate and must exist before onCreateView starts LoadPacksTask. adapter, headerView and
 * totalPrice are set in LoadPacksTask.onSuccess and later read by the click handlers and the
 * receiver.
 */
package com.zalsavel.fuzel.screens.challenge_template.purchase_packs;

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
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.common.holder.UndownloadedPackViewHolder;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import unnamed.AssetTitles;
import unnamed.ContextAsyncTask;
import unnamed.ErrorLogger;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PackAdapter;
import unnamed.QueuePackDownloadTask;
import unnamed.PackIndex;
import unnamed.PackItem;
import unnamed.SectionHeaderItem;
import unnamed.StoreManager;
import unnamed.ListItem;
import unnamed.UndownloadedPackItem;

public class PurchasePacksFragment extends BaseNABFragment implements PackAdapter.PackAdapterListener {
    /**
     * Pack ids from the "packs" argument. Both LoadPacksTask and CheckPurchasedTask receive this
     * same list.
     */
    private List<Integer> packIds;
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;
    /**
     * Stays null until the first LoadPacksTask result. It is built once, and later results only
     * replace its items.
     */
    PackIndex adapter;
    View headerView;
    /**
     * Recomputed from scratch on each load result. It is shown in the buy-all button text and in
     * the confirm message.
     */
    int totalPrice;

    /**
     * Turns each PACKAGE_DOWNLOAD broadcast into a state change on the matching list item, then
     * redraws that row on the UI thread.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            // Broadcasts can arrive while the fragment is detached or its activity is closing;
            // there are no views to update then.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // A missing "package-id" extra gives -1. A broadcast for a pack that is not in this
            // list is ignored.
            int packageId = intent.getIntExtra("package-id", -1);
            final UndownloadedPackItem item = adapter.getPackById(packageId);
            if (item == null) {
                return;
            }
            final boolean refreshHeader;
            // A missing "download-state" is treated as 1 (started). For example, state 2 with
            // progress 40 gives DOWNLOADING at 40. Any value other than 1, 2, 3 or -1 returns
            // without redrawing anything.
            switch (intent.getIntExtra("download-state", 1)) {
                case 1: // started
                    refreshHeader = false;
                    item.state = UndownloadedPackItem.DownloadState.DOWNLOADING;
                    item.progress = 0;
                    break;
                case 2: // in progress
                    refreshHeader = false;
                    item.state = UndownloadedPackItem.DownloadState.DOWNLOADING;
                    item.progress = intent.getIntExtra("download-progress", 0);
                    break;
                // Only completion asks for a header refresh, because only a finished download can
                // change whether every pack is now owned.
                case 3: // completed
                    refreshHeader = true;
                    item.state = UndownloadedPackItem.DownloadState.DOWNLOADED;
                    break;
                case -1: // failed
                    refreshHeader = false;
                    item.state = UndownloadedPackItem.DownloadState.NOT_DOWNLOADED;
                    break;
                default:
                    return;
            }
            // The item fields have already changed; this posts the view update to the UI thread.
            activity.runOnUiThread(buildRefreshRunnable(item, refreshHeader));
        }

        // Rebinds only the rows that are currently attached as children of the recycler view, and
        // leaves the others alone.
        private Runnable buildRefreshRunnable(final PackItem item, final boolean refreshHeader) {
            return new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                        View child = mRecyclerView.getChildAt(i);
                        RecyclerView.ViewHolder vh = mRecyclerView.getChildViewHolder(child);
                        if (vh instanceof UndownloadedPackViewHolder) {
                            UndownloadedPackViewHolder holder = (UndownloadedPackViewHolder) vh;
                            // A row is rebound when its holder's position field equals the item's
                            // packageId.
                            if (holder.position == item.packageId) {
                                holder.bind(item);
                            }
                        }
                    }
                    if (refreshHeader) {
                        // Re-checks the full packIds list, not just this pack, so the button is
                        // disabled only when every pack is purchased.
                        new CheckPurchasedTask(PurchasePacksFragment.this).executeCompat(new List[]{packIds});
                    }
                }
            };
        }
    };

    /**
     * Puts the ids under "packs", which onCreate reads back.
     */
    public static PurchasePacksFragment newInstance(ArrayList<Integer> packs) {
        PurchasePacksFragment fragment = new PurchasePacksFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("packs", packs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only when the fragment was created through newInstance; otherwise getArguments()
        // returns null.
        packIds = getArguments().getIntegerArrayList("packs");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_purchase_packs, container, false);
        // Fills mRecyclerView and mProgressBar through the generated binder, so it must run before
        // the two lines below.
        ButterKnife.bind(this, rootView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The spinner stays visible until LoadPacksTask.onSuccess hides it and shows the list.
        mProgressBar.setVisibility(View.VISIBLE);
        new LoadPacksTask(this).executeCompat(new List[]{packIds});
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop. Broadcasts sent while the
        // fragment is stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver,
                new IntentFilter("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    @Override
    public void onPrimaryAction(final ListItem item) {
        final UndownloadedPackItem packItem = (UndownloadedPackItem) item;
        if (packItem.isFree) {
            StoreManager.getInstance().downloadPackage(packItem.packageId, false);
        } else {
            showLoadingResource(R.string.loading_purchasing);
            StoreManager.getInstance().purchasePackage(packItem.packageId, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    hideLoading();
                    // The e == null check comes first, so getMessage is never called on null. The
                    // "already have" error counts as success, so an owned pack is still
                    // downloaded.
                    if (e == null || e.getMessage().equals("You already have this package")) {
                        StoreManager.getInstance().downloadPackage(packItem.packageId, false);
                    } else {
                        showErrorText(e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onSecondaryAction(ListItem item) {

    }


    /**
     * Fetches the packages for the given ids in runInBackground, builds the section list, then
     * fills the fragment's list and header in onSuccess. The packages field links runInBackground
     * to packsOfType.
     */
    static final class LoadPacksTask extends ContextAsyncTask {
        private List<PFPackage> packages;

        public LoadPacksTask(PurchasePacksFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object[] args) throws Exception {
            // The list passed to executeCompat as the first element arrives here as args[0].
            List<Integer> ids = (List<Integer>) args[0];
            packages = StoreManager.getInstance().getPackagesByIds(ids);
            List<ListItem> items = new ArrayList<>();

            // Sections always appear in the order sticker, frame, label, pattern. An empty section
            // is left out together with its header. For example, two frames and one pattern give
            // [Frames header, frame, frame, Patterns header, pattern]. Packs of any other type are
            // not listed.
            List<ListItem> stickerList = packsOfType("sticker");
            if (stickerList.size() > 0) {
                // The context object given to the constructor is the fragment itself, so it is
                // cast back to read strings.
                items.add(new SectionHeaderItem(AssetTitles.format(((PurchasePacksFragment) getContext()).getString(R.string.stickers))));
                items.addAll(stickerList);
            }
            List<ListItem> frameList = packsOfType("frame");
            if (frameList.size() > 0) {
                items.add(new SectionHeaderItem(AssetTitles.format(((PurchasePacksFragment) getContext()).getString(R.string.frames))));
                items.addAll(frameList);
            }
            List<ListItem> labelList = packsOfType("label");
            if (labelList.size() > 0) {
                items.add(new SectionHeaderItem(AssetTitles.format(((PurchasePacksFragment) getContext()).getString(R.string.labels))));
                items.addAll(labelList);
            }
            List<ListItem> patternList = packsOfType("pattern");
            if (patternList.size() > 0) {
                items.add(new SectionHeaderItem(AssetTitles.format(((PurchasePacksFragment) getContext()).getString(R.string.patterns))));
                items.addAll(patternList);
            }
            return items;
        }

        @Override
        public void onSuccess(Object o) {
            super.onSuccess((List<ListItem>) o);
            if (isContextAlive(getContext())) {
                return;
            }
            final PurchasePacksFragment fragment = ((PurchasePacksFragment) getContext());
            fragment.mProgressBar.setVisibility(View.GONE);
            fragment.mRecyclerView.setVisibility(View.VISIBLE);
            List<ListItem> result = (List<ListItem>) o;
            // On the first result this builds the header view and wraps a PackAdapter in
            // PackIndex. Later results only swap the items, so the header and click handlers are
            // kept.
            if (fragment.adapter == null) {
                // init header
                fragment.headerView = View.inflate(fragment.getActivity(), R.layout.header_buy_all, null);
                fragment.headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                fragment.headerView.findViewById(R.id.btn_buy_all).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The not-downloaded packs are read at click time, not at load time. If
                        // there are none, the click does nothing.
                        final List<UndownloadedPackItem> packsToBuy = fragment.adapter.getNotDownloadedPacks();
                        if (packsToBuy.size() > 0) {
                            fragment.showConfirmDialog(
                                    fragment.getString(R.string.template_sharing_buy_all_confirm_title),
                                    fragment.getString(R.string.template_sharing_buy_all_confirm_message, fragment.totalPrice),
                                    fragment.getString(R.string.yes), fragment.getString(R.string.no),
                                    new NABConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            fragment.showLoadingResource(R.string.loading_purchasing);
                                            List<Integer> ids = new ArrayList<>(packsToBuy.size());
                                            for (UndownloadedPackItem item : packsToBuy) {
                                                ids.add(item.packageId);
                                            }
                                            // All selected ids are sent in one purchasePackages
                                            // call, not one call per pack.
                                            StoreManager.getInstance().purchasePackages(ids, new FunctionCallback<Object>() {
                                                @Override
                                                public void done(Object o, ParseException e) {
                                                    // The "already purchased one" error is treated like
                                                    // success. Downloads are then queued for every
                                                    // selected pack, not only the new ones.
                                                    if (e != null && !e.getMessage().equals("You've already purchased one of the packages")) {
                                                        ErrorLogger.logError("PurchasePacksFragment", "Failed to purchase multiple packates", e);
                                                        fragment.showToast(R.string.toast_purchase_failed);
                                                    } else {
                                                        List<PFPackage> packs = new ArrayList<PFPackage>(packsToBuy.size());
                                                        for (PackItem item : packsToBuy) {
                                                            // The package objects are looked up again by id,
                                                            // because QueuePackDownloadTask takes PFPackage
                                                            // instances rather than list items.
                                                            packs.add(StoreManager.getInstance().getPackageById(item.packageId));
                                                        }
                                                        new QueuePackDownloadTask(fragment.getActivity()).executeCompat(packs.toArray(new PFPackage[]{}));
                                                    }
                                                    // The loading message is hidden in both branches.
                                                    fragment.hideLoading();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                        }
                                    }
                            );
                        }
                    }
                });
                // PackAdapter gets the fragment as its listener, so row taps reach
                // onPrimaryAction.
                fragment.adapter = new PackIndex(new PackAdapter(fragment), result);
                fragment.adapter.setHeaderView(fragment.headerView);
                fragment.mRecyclerView.setAdapter(fragment.adapter);
            } else {
                fragment.adapter.setItems(result);
            }
            // Calculate total price
            fragment.totalPrice = 0;
            if (result != null) {
                for (ListItem listItem : result) {
                    if (listItem instanceof UndownloadedPackItem) {
                        UndownloadedPackItem item = (UndownloadedPackItem) listItem;
                        fragment.totalPrice += item.size;
                    }
                }
            }
            // Update buy all button
            if (fragment.headerView != null) {
                ((Button) fragment.headerView.findViewById(R.id.btn_buy_all)).setText(
                        fragment.getString(R.string.template_sharing_buy_all, fragment.totalPrice));
            }
        }

        @Override
        public void onError(Throwable e) {
            // After the base handling this only prints the stack trace; the views are left as they
            // were.
            super.onError(e);
            e.printStackTrace();
        }

        /**
         * Keeps packages whose type matches exactly. An empty mini banner becomes a null preview.
         * A positive discount price replaces the price: 200 with discount 150 gives 150, and 200
         * with discount 0 gives 200. Each item starts as NOT_DOWNLOADED.
         */
        private List<ListItem> packsOfType(String type) {
            List<ListItem> items = new ArrayList<>();
            for (PFPackage pack : packages) {
                if (!pack.getType().equals(type)) {
                    continue;
                }
                String previewUrl = TextUtils.isEmpty(pack.getMiniBanner()) ? null : pack.getMiniBanner();
                int price = pack.getDiscountPrice() > 0 ? pack.getDiscountPrice() : pack.getPrice();
                items.add(new UndownloadedPackItem(pack.getPackageId(), pack.getType(), previewUrl, pack.getName(),
                        false, price, UndownloadedPackItem.DownloadState.NOT_DOWNLOADED));
            }
            // Marks the last item of the section so its row can be drawn as the section's end. An
            // empty section has nothing to mark.
            if (items.size() > 0) {
                ((PackItem) items.get(items.size() - 1)).isLast = true;
            }
            return items;
        }
    }

    /**
     * Reports true only if every pack in the list is purchased; an empty list gives true. In that
     * case it dims and disables the buy-all button.
     */
    static final class CheckPurchasedTask extends ContextAsyncTask {

        public CheckPurchasedTask(PurchasePacksFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object[] args) throws Exception {
            List<Integer> ids = (List<Integer>) args[0];
            for (int id : ids) {
                // Returns false at the first unpurchased pack without checking the rest.
                if (!StoreManager.getInstance().getPackageById(id).isPurchased()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onSuccess(Object o) {
            super.onSuccess((Boolean) o);
            PurchasePacksFragment fragment = (PurchasePacksFragment) getContext();
            boolean allPurchased = (boolean) o;
            // The button is changed only while the fragment is still active, and only when every
            // pack is owned.
            if (fragment.isActive() && allPurchased) {
                View buyAllButton = fragment.headerView.findViewById(R.id.btn_buy_all);
                buyAllButton.setAlpha(0.3f);
                buyAllButton.setEnabled(false);
            }
        }
    }
}
