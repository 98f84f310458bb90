/*
 * Builds one picker page that shows the layouts of one template pack, generated for the picked
 * photos. newInstance packs the template, page position, pack, photo list and changed-photo map
 * into the arguments, and onCreate reads them back into fields. onCreateView builds the grid
 * adapter from those fields, registers it with the host's store at the page position, and listens
 * for taps. A tap records the selection and posts the chosen layout on the app event bus;
 * onDestroyView unhooks the adapter from the list.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.activities.TemplatePickerActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BasePhotoAdapter;
import unnamed.CollageTemplate;
import unnamed.FixedMoldTemplateGenerator;
import unnamed.FuzelStore;
import unnamed.ModelViewPair;
import unnamed.PhotoThumbnailAdapter;
import unnamed.PreviewSizeSource;
import unnamed.TemplatePack;

/**
 * One page of the template picker: the layouts of one TemplatePack built from the picked photos.
 * The page renders through the picker's shared cache at the slot of its position, and a tapped
 * layout goes on the bus as a ModelViewPair with its pack.
 */
public class TemplateDetailFragment extends BaseNABFragment implements BasePhotoAdapter.OnPositionListener {

    /**
     * Carries the changed-photo map in an arguments bundle as one Serializable.
     */
    public static class PhotoMapHolder implements Serializable {
        Map<String, PhotoItem> photos;

        public PhotoMapHolder(Map<String, PhotoItem> photos) {
            this.photos = photos;
        }
    }

    PhotoThumbnailAdapter adapter;
    RecyclerView mRecyclerView;

    CollageTemplate fuzel;
    int position;
    TemplatePack style;
    List<PhotoItem> photos;
    Map<String, PhotoItem> changedPhotos;

    /**
     * Same argument keys as PresetDetailFragment.
     */
    public static TemplateDetailFragment newInstance(CollageTemplate fuzel, int position, TemplatePack style,
                                                     List<PhotoItem> photos, Map<String, PhotoItem> changedPhotos) {
        TemplateDetailFragment fragment = new TemplateDetailFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("fuzel", fuzel);
        arg.putInt("position", position);
        arg.putSerializable("style", style);
        // Photos and changed photos are optional: a null value leaves its key out, and onCreate
        // then reads null for it. The list is copied into an ArrayList because
        // putParcelableArrayList accepts only that type.
        if (photos != null) {
            arg.putParcelableArrayList("photos", new ArrayList<>(photos));
        }
        if (changedPhotos != null) {
            // The map interface is wrapped in the Serializable holder so that it can go into the
            // bundle under a single key.
            arg.putSerializable("changed_photos", new PhotoMapHolder(changedPhotos));
        }
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fuzel = (CollageTemplate) getArguments().getSerializable("fuzel");
        // getInt would give 0 for a missing key, but newInstance always sets this key.
        position = getArguments().getInt("position");
        style = (TemplatePack) getArguments().getSerializable("style");
        photos = getArguments().getParcelableArrayList("photos");
        PhotoMapHolder holder = (PhotoMapHolder) getArguments().getSerializable("changed_photos");
        // A missing key gives a null holder, so changedPhotos is null instead of throwing.
        changedPhotos = holder != null ? holder.photos : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_preset_detail_recycler, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The column count comes from the picker activity, so every page's grid uses the same
        // count.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), TemplatePickerActivity.getColumnCount()));

        Activity activity = getActivity();
        // The picker's cache has one slot per pack, so this page renders at the slot of its position
        FuzelStore host = (FuzelStore) activity;
        // The casts require the host activity to implement both FuzelStore and PreviewSizeSource;
        // any other host throws ClassCastException here.
        adapter = new PhotoThumbnailAdapter(host.getDatabase(), position, R.layout.layout_picker_item, null,
                photos, changedPhotos, fuzel, style, new FixedMoldTemplateGenerator(style, photos),
                ((PreviewSizeSource) activity).getPreviewSize());
        host.getDatabase().setProvider(position, adapter);
        adapter.setListener(this);
        mRecyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // The fragment can outlive its view, so the adapter is detached from the list before
            // the view goes.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public final void onPositionChanged(int position) {
        // Out-of-range positions, such as -1 or an index past the current count, return early, so
        // getThumbnail is only called with a valid index.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        // The selection is recorded on the adapter before the event is posted.
        adapter.selectedPosition = position;
        CollageTemplate chosen = adapter.getThumbnail(position).getSource();
        // Logs only when the inherited DEBUG flag is set.
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "TemplateDetailFragment", "Chose layout " + chosen.fuzelId);
        }
        // The chosen layout travels with this page's pack, so subscribers know which pack it came
        // from.
        App.getEventBus().post(new ModelViewPair(chosen, style));
    }
}
