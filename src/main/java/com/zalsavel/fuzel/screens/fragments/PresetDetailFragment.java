/*
 * Shows one template pack as a grid of collage templates filled with the photos and changed-photo
 * map it is given. newInstance packs these into the argument Bundle, and onCreate reads them back.
 * The adapter is built only once the view reports its size, because the cell side comes from the
 * width and the span count. The adapter is registered as provider of an image cache obtained from
 * the host activity under the tag preset_adapter_tag, and that tag is removed on back or up. While
 * the screen shows, the host's main renderer is paused and this cache's renderer runs; a chosen
 * position is reported to the optional listener.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.LayoutFuzelThumbnail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BasePhotoAdapter;
import unnamed.CollageTemplate;
import unnamed.FixedMoldTemplateGenerator;
import unnamed.FuzelStore;
import unnamed.ImageCacheManager;
import unnamed.PresetPhotoAdapter;
import unnamed.SizeF;
import unnamed.TemplatePack;
import unnamed.ViewUtils;

public class PresetDetailFragment extends BaseActionBarFragment
        implements BasePhotoAdapter.OnPositionListener {

    Map<String, PhotoItem> changedPhotos;
    List<PhotoItem> photos;
    PresetPhotoAdapter presetAdapter;
    int position;
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;
    private FuzelStore host;
    private ImageCacheManager container;
    private RecyclerView.LayoutManager layoutManager;
    CollageTemplate fuzel;
    TemplatePack style;
    OnFuzelSelectedListener listener;
    List<LayoutFuzelThumbnail> thumbnails;

    public static PresetDetailFragment newInstance(
            CollageTemplate fuzel,
            int position,
            TemplatePack style,
            List<PhotoItem> photos,
            Map<String, PhotoItem> changedPhotos) {
        PresetDetailFragment fragment = new PresetDetailFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("fuzel", fuzel);
        arg.putInt("position", position);
        arg.putSerializable("style", style);
        if (photos != null) {
            // putParcelableArrayList needs an ArrayList, so any list is copied into one.
            arg.putParcelableArrayList("photos", new ArrayList<>(photos));
        }
        if (changedPhotos != null) {
            // The map is wrapped in a serializable holder; onCreate unwraps it, leaving
            // changedPhotos null when the key is absent.
            arg.putSerializable("changed_photos", new TemplateDetailFragment.PhotoMapHolder(changedPhotos));
        }
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Fragment methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fuzel = (CollageTemplate) getArguments().getSerializable("fuzel");
        position = getArguments().getInt("position");
        style = (TemplatePack) getArguments().getSerializable("style");
        photos = getArguments().getParcelableArrayList("photos");
        TemplateDetailFragment.PhotoMapHolder holder =
                (TemplateDetailFragment.PhotoMapHolder) getArguments().getSerializable("changed_photos");
        changedPhotos = holder != null ? holder.photos : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host activity is a FuzelStore; host is
        // refreshed the same way in onAttach and before each later use.
        host = (FuzelStore) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (FuzelStore) getActivity();
    }

    @Override
    public final View onCreateContentView(LayoutInflater flater, ViewGroup group,
                                        Bundle savedInstanceState) {
        View view = flater.inflate(R.layout.frag_preset_detail_recycler, group, false);
        ButterKnife.bind(this, view);

        showBackNavigationIcon();
        hideToolbar();
        setToolbarTitle(style.name);

        mRecyclerView.setHasFixedSize(true);

        // Three columns in portrait, four otherwise.
        layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is created in the size callback because the cell side needs the view's
        // width.
        ViewUtils.whenSized(view, new ViewUtils.OnSizeListener() {
            @Override
            public void onSize(int width, int height) {
                int imagePadding = (int) getResources().getDimension(R.dimen.preset_picker_item_padding_horizontal);
                int spanCount = getSpanCount();
                // Integer math with padding taken once per column and halved; e.g. width 1080,
                // span 3, padding 8 gives 1080 / 3 - 24 / 2 = 360 - 12 = 348.
                int phL = width / spanCount - (imagePadding * spanCount) / 2;
                Activity activity = getActivity();
                // The fragment may have been detached by the time the size is known.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                host = (FuzelStore) activity;
                new SizeF(phL, phL);
                container = host.findFuzel("preset_adapter_tag");
                // One slot is made before the adapter is set as provider at index 0.
                container.expandSlots(1);
                presetAdapter = new PresetPhotoAdapter(container, thumbnails,
                        photos, changedPhotos, fuzel, style,
                        new FixedMoldTemplateGenerator(style, photos),
                        new SizeF(phL, phL));
                container.setProvider(0, presetAdapter);
                mRecyclerView.setAdapter(presetAdapter);
                // Routes position changes from the grid back to onPositionChanged.
                presetAdapter.listener = PresetDetailFragment.this;
            }
        });
        return view;
    }

    @Override
    protected final boolean usesActionBar() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        host = (FuzelStore) activity;
        // Swaps renderers: the host's main one pauses and this screen's resumes; before the first
        // size callback container is still null, so only the pause happens.
        host.getDatabase().renderer.pause();
        if (container != null) {
            container.renderer.resume();
        }
    }

    @Override
    public final void onHide() {
        if (container != null) {
            container.renderer.pause();
        }
        super.onHide();
    }

    @Override
    public final boolean onBackPressed() {
        // Drops the cache registered under preset_adapter_tag on both back and up before the usual
        // handling.
        clearAdapterTag();
        return super.onBackPressed();
    }

    @Override
    public final boolean onUpPressed() {
        clearAdapterTag();
        return super.onUpPressed();
    }

    private void clearAdapterTag() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        host = (FuzelStore) activity;
        host.removeFuzel("preset_adapter_tag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        // When the activity is finishing the renderer is not paused and the adapter is not
        // detached here.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (container != null) {
            container.renderer.pause();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        presetAdapter = null;
    }

    @Override
    public final void onPositionChanged(int position) {
        // Maps the grid position to its thumbnail and passes that thumbnail's source template on;
        // with no listener set, nothing is reported.
        CollageTemplate fuzel = presetAdapter.getThumbnail(position).getSource();
        // DEBUG comes from the base class; the choice is logged to Crashlytics only when it is
        // set.
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "preset", "Chose fuzel " + fuzel.fuzelId);
        }

        if (listener != null) {
            listener.onFuzelChosen(fuzel);
        }
    }

    public interface OnFuzelSelectedListener {
        void onFuzelChosen(CollageTemplate fuzel);
    }

    /**
     * Static because it reads the app-wide configuration; portrait gives 3 columns and any other
     * orientation gives 4, and each call reads the orientation at that moment.
     */
    public static int getSpanCount() {
        int newOrientation = BaseNABApp.getAppContext().getResources().getConfiguration().orientation;
        boolean isPortrait = newOrientation == Configuration.ORIENTATION_PORTRAIT;
        return isPortrait ? 3 : 4;
    }
}
