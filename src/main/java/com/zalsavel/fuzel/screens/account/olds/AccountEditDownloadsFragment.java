/*
 * Lists downloaded add-on packs grouped by kind and lets the user select some and delete them. On
 * view creation a background task reads sticker, frame, label and pattern packs from the asset
 * repository, builds one DownloadInfo per qualifying pack and fills the collection view section by
 * section, or shows the placeholder when none qualify. Taps toggle each item's enabled flag and
 * the shared selectedCount, which drives both the action bar title and whether the delete menu is
 * inflated. Delete gathers the enabled items' ids, hands them to the store manager and finishes
 * the activity on success.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;
import com.zalsavel.fuzel.screens.components.pack.PackSectionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AssetRepository;
import unnamed.ContextAsyncTask;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;
import unnamed.StoreManager;

public class AccountEditDownloadsFragment extends BaseNABFragment {

    /**
     * Number of items whose enabled flag is set; kept in step by the item click listener and also
     * read and reset by the hosting activity.
     */
    int selectedCount;

    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    @Bind(R.id.collectionView)
    PackCollectionView mPackCollectionView;

    @Bind(R.id.placeholder)
    View mPlaceHolderView;

    public static AccountEditDownloadsFragment newInstance() {
        AccountEditDownloadsFragment fragment = new AccountEditDownloadsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_account_edit_downloads, container, false);

        ButterKnife.bind(this, view);

        // Stays visible until the load task's result handler hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        PackLoadTask task = new PackLoadTask(this);

        // The task holds this fragment as its context and touches the bound views when it
        // completes, so binding has to happen first.
        task.executeCompat();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared on every rebuild so the delete action appears only while at least one pack is
        // selected; each tap calls invalidateOptionsMenu to rerun this.
        menu.clear();
        if (selectedCount > 0) {
            inflater.inflate(R.menu.account_edit_downloads, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                List<DownloadInfo> items = mPackCollectionView.getItemList();
                if (items != null) {
                    List<Integer> ids = new ArrayList<Integer>();

                    for (DownloadInfo item1 : items) {
                        // The enabled flag is the selection mark set by the click listener, and
                        // index holds the pack id written by loadPacks.
                        if (item1.enabled) ids.add(item1.index);
                    }

                    if (ids.size() > 0) {
                        showLoadingResource(R.string.deleting);
                        // The store manager takes a boxed Integer array, so the list is copied
                        // into one of matching size.
                        Integer[] packIds = new Integer[ids.size()];
                        ids.toArray(packIds);

                        StoreManager.getInstance().deletePackages(packIds, new StoreManager.DeleteCallback() {

                            @Override
                            public void onSuccess() {
                                hideLoading();
                                // The activity may already be gone when the callback fires, so it
                                // is checked before finishing.
                                if (getActivity() != null) getActivity().finish();
                            }

                            @Override
                            public void onError(Throwable error) {
                                hideLoading();
                                showErrorText(error.getMessage());
                            }
                        });
                    } else {
                        // Reached when the item list exists but no item is marked.
                        showStatus(R.string.err_no_pack_selected);
                    }
                }
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    /**
     * Adjusts the action bar for a change from oldCount to newCount selected items, taking the
     * displayed count from selectedCount, which must already hold the new value. Going from 0 to 1
     * swaps in the clear icon and a count title, going from 2 to 0 restores the back arrow and the
     * plain title, and going from 2 to 3 only rewrites the count.
     */
    final void updateActionBar(int oldCount, int newCount) {
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (bar != null) {
            if (oldCount == 0 && newCount > 0) {
                ((BaseNABActivity)getActivity()).setHomeAsUpIndicator(R.drawable.abc_ic_clear_mtrl_alpha);

                bar.setTitle(getString(R.string.fmt_number_selected, selectedCount));
                bar.show();
            } else if (oldCount > 0 && newCount == 0) {
                ((BaseNABActivity)getActivity()).setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                bar.setTitle(R.string.ab_title_edit_purchases);
                bar.show();
            } else if (newCount > 0) {
                bar.setTitle(getString(R.string.fmt_number_selected, selectedCount));
            }
        }
    }

    private PackSectionView.OnPackItemClickListener itemClickListener
            = new PackSectionView.OnPackItemClickListener() {

        @Override
        public void onItemClick(PackSectionView sectionView, View v, DownloadInfo info) {

            // The old count lets updateActionBar tell whether selection mode is starting, ending
            // or just changing.
            int prevCount = selectedCount;

            if (info.enabled) {
                info.enabled = false;
                selectedCount--;
            } else {
                info.enabled = true;
                selectedCount++;
            }

            // Redraws only this item so its look follows the new flag.
            sectionView.refreshItem(info);

            updateActionBar(prevCount, selectedCount);
            getActivity().invalidateOptionsMenu();
        }
    };

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    static final class PackLoadTask extends ContextAsyncTask<Object, Void, Void, Object> {

        /**
         * Starts true and is cleared by loadPacks on the background thread once a qualifying pack
         * is built; onSuccess reads it to choose between the list and the placeholder.
         */
        private boolean isEmpty = true;

        public PackLoadTask(AccountEditDownloadsFragment context) {
            super(context);
        }

        @Override
        public Object runInBackground(Void... params) throws Exception {
            // Each of the four kinds gets its own entry, whose list may be null when the
            // repository returns no packs of that kind.
            HashMap<String, List<DownloadInfo>> map = new HashMap<String, List<DownloadInfo>>();
            map.put("sticker", loadPacks("sticker"));
            map.put("frame", loadPacks("frame"));
            map.put("label", loadPacks("label"));
            map.put("pattern", loadPacks("pattern"));

            return map;
        }

        @Override
        public void onSuccess(Object payload) {
            super.onSuccess(payload);

            @SuppressWarnings("unchecked")
            Map<String, List<DownloadInfo>> map = (Map<String, List<DownloadInfo>>) payload;

            // The bound views are touched only in the branch this check selects; both inner
            // branches hide the progress bar.
            if (!isContextAlive(getContext())) {
                if (!isEmpty) {
                    AccountEditDownloadsFragment frag = (AccountEditDownloadsFragment) getContext();
                    frag.mPlaceHolderView.setVisibility(View.GONE);
                    frag.mPackCollectionView.setVisibility(View.VISIBLE);

                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        List<DownloadInfo> list = map.get(key);
                        // Null and empty lists are skipped, so only kinds with at least one pack
                        // get a section.
                        if (list != null && list.size() > 0) {
                            frag.mPackCollectionView.addSection(key, map.get(key));
                        }
                    }

                    // Attached only on the non-empty path, since the placeholder branch shows no
                    // items to select.
                    frag.mPackCollectionView.setOnItemClickListener(frag.itemClickListener);

                    frag.hideProgress();
                } else {
                    AccountEditDownloadsFragment frag = (AccountEditDownloadsFragment) getContext();
                    frag.mPackCollectionView.setVisibility(View.GONE);
                    frag.mPlaceHolderView.setVisibility(View.VISIBLE);
                    frag.hideProgress();
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            error.printStackTrace();
        }

        /**
         * Turns the repository's packs of one kind into list items, keeping only downloaded packs
         * that are neither basic nor trial. Returns null when the repository list is null or
         * empty, and an empty list when packs exist but none pass the filter.
         */
        private List<DownloadInfo> loadPacks(String type) {
            List<DownloadInfo> items = null;

            List<AssetPackage> list = AssetRepository.getInstance().findPackagesByType(type);
            if (list != null && list.size() != 0) {
                items = new ArrayList<DownloadInfo>(list.size());

                for (AssetPackage pkg : list) {
                    // only downloaded packs that are neither basic nor trial can be deleted
                    if (pkg.getState() == 2 && !pkg.isBasic() && !pkg.isTrial()) {
                        String iconUrl = null;

                        // A blank mini banner leaves the icon path null.
                        if (!TextUtils.isEmpty(pkg.getMiniBanner())) iconUrl = pkg.getMiniBanner();

                        DownloadStatus status;

                        switch (pkg.getState()) {
                            case 1:
                                status = DownloadStatus.DOWNLOADING;
                                break;
                            case 2:
                                status = DownloadStatus.DOWNLOADED;
                                break;
                            default:
                                status = DownloadStatus.NOT_DOWNLOADED;
                                break;
                        }

                        DownloadInfo item = new DownloadInfo();
                        // The pack id is cast to int to fit DownloadInfo.index, which the delete
                        // action later sends back to the store manager.
                        item.index = (int) pkg.getNid();
                        item.name = pkg.getType();
                        item.path = iconUrl;
                        item.url = pkg.getName();
                        item.status = status;
                        items.add(item);

                        isEmpty = false;
                    }
                }
            }

            return items;
        }
    }
}
