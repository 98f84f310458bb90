/*
 * Shows the user's downloaded asset packs grouped into one section per pack type, with a
 * placeholder when there are none. Each onResume shows the progress bar and starts a
 * PacksLoadTask, which queries the repository in the background for four types and then rebuilds
 * every section in onSuccess. Between onStart and onStop, a local broadcast receiver listens for
 * download-state changes. On state 3 it adds the finished pack to its section without a full
 * reload. The options menu opens separate activities for editing and for restoring downloads.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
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
import com.zalsavel.common.components.NABPlaceholderView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;
import com.zalsavel.fuzel.screens.components.pack.PackSectionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AssetRepository;
import unnamed.ContextAsyncTask;
import unnamed.DownloadInfo;
import unnamed.DownloadStatus;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.Logger;

public class SignedInAccountTabDownloadedFragment extends BaseNABFragment {

  /**
   * These fields are package-private so the generated binder can assign them, and they are usable
   * only after onCreateView has bound the layout.
   */
  @Bind(R.id.progressBar) ProgressBar mProgressBar;
  @Bind(R.id.collectionView) PackCollectionView mPackCollectionView;
  @Bind(R.id.placeholder) NABPlaceholderView mPlaceHolderView;

  public static SignedInAccountTabDownloadedFragment newInstance() {
    SignedInAccountTabDownloadedFragment fragment = new SignedInAccountTabDownloadedFragment();
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the fragment's onCreateOptionsMenu is never invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.frag_signed_in_downloaded_tab, container, false);
    ButterKnife.bind(this, root);
    // The text is set once here, while the load task and the receiver switch between showing the
    // placeholder and showing the collection.
    mPlaceHolderView.setText(R.string.no_downloaded_pack);
    return root;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clears items already placed in the shared menu so that only this tab's actions appear.
    menu.clear();
    inflater.inflate(R.menu.account_downloaded_tab, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_edit: {
        Intent intent = new Intent(getActivity(), AccountEditDownloadsActivity.class);
        startActivity(intent);
        return true;
      }
      case R.id.action_restore: {
        Intent intent = new Intent(getActivity(), AccountRestoreDownloadsActivity.class);
        startActivity(intent);
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  private BroadcastReceiver downloadStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra defaults to 1, which no case handles, so only broadcasts carrying state 3
      // change anything.
      int state = intent.getIntExtra("download-state", 1);

      switch (state) {
        case 3: {
          final DownloadInfo info;
          try {
            int packageId = intent.getIntExtra("package-id", -1);
            // The pack is looked up in the repository by id rather than read from the intent. Its
            // type goes into info.name so that it can act as the section key.
            AssetPackage gtvPackage = AssetRepository.getInstance().findPackage(packageId);
            String path = !TextUtils.isEmpty(gtvPackage.getMiniBanner()) ? gtvPackage.getMiniBanner() : null;
            info = new DownloadInfo();
            info.index = (int) gtvPackage.getNid();
            info.name = gtvPackage.getType();
            info.path = path;
            info.url = gtvPackage.getName();
            info.status = DownloadStatus.DOWNLOADED;
            // update the views on the UI thread
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mPlaceHolderView.setVisibility(View.GONE);
                mPackCollectionView.setVisibility(View.VISIBLE);
                PackCollectionView collectionView = mPackCollectionView;
                // add the pack to its type's section, creating the section if there is none yet
                PackSectionView sectionView = null;
                // The section is looked up by info.name, which holds the pack type, the same key
                // that addSection receives below.
                if (collectionView.sectionViews != null) {
                  sectionView = collectionView.sectionViews.get(info.name);
                }
                if (sectionView == null) {
                  List<DownloadInfo> packs = new ArrayList<>(1);
                  packs.add(info);
                  collectionView.addSection(info.name, packs);
                } else {
                  sectionView.setVisibility(View.VISIBLE);
                  sectionView.addItem(info);
                }
                // items is created on first use and keyed by package id, so a second broadcast for
                // the same id replaces the earlier entry.
                if (collectionView.items == null) {
                  collectionView.items = new SparseArray<>();
                }
                collectionView.items.put(info.index, info);
              }
            });
          } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the lookup is logged and the broadcast is dropped,
            // leaving the views unchanged.
            Logger.logError("SignedInAccountTabDownloadedFragment",
                "Package id not found: " + ex.getMessage());
          }
          break;
        }
      }
    }
  };

  @Override public void onStart() {
    super.onStart();
    // Registration in onStart and removal in onStop mean live updates arrive only while the
    // fragment is started. LocalBroadcastManager keeps the broadcast inside this app.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStateReceiver,
        new IntentFilter("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD"));
  }

  @Override public void onStop() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadStateReceiver);
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
    // load all downloaded packs into collection view
    mProgressBar.setVisibility(View.VISIBLE);
    // A new task runs on every resume, and onSuccess clears the sections before adding them again,
    // so returning to the tab does not duplicate packs.
    new PacksLoadTask(this).executeCompat(new Void[0]);
  }

  static final class PacksLoadTask extends ContextAsyncTask {
    /**
     * Starts true and is set false by loadPacks for the first pack that passes its filter in any
     * of the four types. onSuccess reads it to choose between the placeholder and the collection.
     */
    private boolean isEmpty = true;

    public PacksLoadTask(SignedInAccountTabDownloadedFragment fragment) {
      super(fragment);
    }

    @Override public Object runInBackground(Object[] params) throws Exception {

      // HashMap has no fixed iteration order, so onSuccess adds sections in the map's order, not
      // in the order of these puts.
      Map<String, List<DownloadInfo>> packages = new HashMap<>();
      packages.put("sticker", loadPacks("sticker"));
      packages.put("frame", loadPacks("frame"));
      packages.put("label", loadPacks("label"));
      packages.put("pattern", loadPacks("pattern"));

      return packages;
    }

    private List<DownloadInfo> loadPacks(String type) {
      // Returns null when the repository has no packages of this type, and an empty list when it
      // has some but none pass the filter.
      List<AssetPackage> locals = AssetRepository.getInstance().findPackagesByType(type);
      List<DownloadInfo> packs = null;

      if (locals != null && locals.size() != 0) {
        packs = new ArrayList<>(locals.size());

        for (AssetPackage gtvPackage : locals) {
          // Only packs in state 2 that are neither basic nor trial are kept. For example, a
          // non-basic, non-trial pack in state 2 with nid 42 becomes an entry with index 42, name
          // set to its type, and status DOWNLOADED.
          if (gtvPackage.getState() == 2
              && !gtvPackage.isBasic() && !gtvPackage.isTrial()) {
            // An empty mini-banner is stored as a null path rather than an empty string.
            String path = !TextUtils.isEmpty(gtvPackage.getMiniBanner()) ? gtvPackage.getMiniBanner() : null;
            DownloadInfo info = new DownloadInfo();
            info.index = (int) gtvPackage.getNid();
            info.name = gtvPackage.getType();
            info.path = path;
            info.url = gtvPackage.getName();

            DownloadStatus state;
            switch (gtvPackage.getState()) {
              case 1:
                state = DownloadStatus.DOWNLOADING;
                break;
              case 2:
                state = DownloadStatus.DOWNLOADED;
                break;
              default:
                state = DownloadStatus.NOT_DOWNLOADED;
            }
            info.status = state;

            packs.add(info);
            isEmpty = false;
          }
        }
      }

      return packs;
    }

    @Override public void onSuccess(Object result) {
      Map<String, List<DownloadInfo>> packages = (Map<String, List<DownloadInfo>>) result;
      super.onSuccess(packages);

      if (!isContextAlive(getContext())) {
        // When no type produced a pack, the collection is hidden and the placeholder shown
        // instead. The progress bar is hidden on both branches.
        if (!isEmpty) {
          ((SignedInAccountTabDownloadedFragment) getContext()).mPlaceHolderView.setVisibility(View.GONE);
          ((SignedInAccountTabDownloadedFragment) getContext()).mPackCollectionView.setVisibility(View.VISIBLE);
          SignedInAccountTabDownloadedFragment fragment =
              (SignedInAccountTabDownloadedFragment) getContext();
          // Clearing first makes the rebuild replace, rather than extend, what an earlier load or
          // the receiver added.
          fragment.mPackCollectionView.clearSections();
          for (String key : packages.keySet()) {
            // Null and empty lists are skipped, so types without downloaded packs get no section.
            if (packages.get(key) != null && packages.get(key).size() > 0) {
              fragment.mPackCollectionView.addSection(key, packages.get(key));
            }
          }
          fragment.hideProgressBar();
        } else {
          ((SignedInAccountTabDownloadedFragment) getContext()).mPackCollectionView.setVisibility(View.GONE);
          ((SignedInAccountTabDownloadedFragment) getContext()).mPlaceHolderView.setVisibility(View.VISIBLE);
          ((SignedInAccountTabDownloadedFragment) getContext()).hideProgressBar();
        }
      }
    }

    /**
     * After the base handling, the failure is only printed to the stack trace, and the views are
     * left as they are.
     */
    @Override public void onError(Throwable error) {
      super.onError(error);
      error.printStackTrace();
    }
  }

  private void hideProgressBar() {
    mProgressBar.setVisibility(View.GONE);
  }
}
