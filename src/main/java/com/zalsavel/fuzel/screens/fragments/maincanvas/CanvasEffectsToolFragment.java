package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.components.canvas.FZCanvasEffectsBottomBar;
import com.zalsavel.fuzel.screens.components.canvas.FilterThumbnailCallback;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.MoldView;

import java.util.ArrayList;

import unnamed.CollageTemplate;
import unnamed.FilterGroup;
import unnamed.FilterNames;
import unnamed.FilterThumbnailAdapter;
import unnamed.FuzelPresenter;
import unnamed.ImageLoaders;
import unnamed.Mold;
import unnamed.MoldEffects;
import unnamed.PhotoFilter;
import unnamed.ThumbnailTask;
import unnamed.ViewTransitionManager;

/**
 * Canvas tool for filters: a filter picker under the canvas. With a cell selected, the picker shows
 * that cell's photo under each filter and a choice applies to that cell; with none selected, it
 * shows the whole collage and a choice applies to every photo. When the cells' filters differ, the
 * collage picker starts with their own mix ("Custom"), which puts each cell's filter back.
 */
public class CanvasEffectsToolFragment extends CanvasToolFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "CanvasEffectsToolFragment";

    public FZCanvasEffectsBottomBar mBottomBar;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each processed cell takes its filter on the main thread: MoldEffects reports from its task.
     */
    private final MoldEffects.EffectCallback effectCallback = new MoldEffects.EffectCallback() {
        @Override
        public void onMoldProcessed(final String moldId, final PhotoFilter filter) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyToCell(moldId, filter);
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            Crashlytics.log(Log.WARN, TAG, "Cannot apply the filter: " + e.getMessage());
        }
    };

    public static CanvasEffectsToolFragment newInstance(ArrayList<String> toolIds) {
        return withToolIds(new CanvasEffectsToolFragment(), toolIds);
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_canvas_effects, container, false);
        mBottomBar = (FZCanvasEffectsBottomBar) rootView.findViewById(R.id.bottom_bar);
        mBottomBar.setOnItemClickListener(this);

        setupActionBar();
        setToolbarTitle(R.string.effects);

        setCollage(fuzelActivity.getCollage());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ImageLoaders.getPrimaryLoader().clear();
        super.onDestroyView();
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.done);
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            return finishWithResult();
        }
        return super.onToolbarItemSelected(item);
    }

    @Override
    public final boolean onBackPressed() {
        return finishWithResult();
    }

    @Override
    public final boolean finishWithResult() {
        GridView gridView = getGridView();
        if (gridView != null) {
            gridView.clearSelection();
        }
        ViewTransitionManager.getInstance().reverseTransition(this);
        return true;
    }

    /**
     * Shows the picker for the current selection: the selected cell's photo, or the whole collage.
     */
    public final void setCollage(CollageTemplate collage) {
        if (mBottomBar == null || collage == null) {
            return;
        }
        MoldView selected = getSelectedMold();
        Mold cell = selected != null ? collage.getCellById(selected.getMoldId()) : null;
        if (cell != null && cell.photo != null) {
            ThumbnailTask.ThumbnailParams params = new ThumbnailTask.ThumbnailParams();
            params.path = cell.photo.name;
            params.width = params.height = (int) getResources().getDimension(R.dimen.filter_item_photosize);
            new ThumbnailTask(new FilterThumbnailCallback(mBottomBar, collage, cell.moldId)).execute(new ThumbnailTask.ThumbnailParams[]{params});
            return;
        }

        String common = commonFilterName(collage);
        boolean mixed = common == null;
        // The whole-collage previews are drawn by the primary loader, started for their one page
        ImageLoaders.getPrimaryLoader().prefetch(1);
        FilterThumbnailAdapter adapter = new FilterThumbnailAdapter(getActivity(), mBottomBar.mFilterPicker,
                mBottomBar.mFilterPicker.getController(), collage, mixed);
        mBottomBar.mFilterPicker.swapAdapter(adapter, true);
        mBottomBar.selectFilter(mixed ? 0 : FilterNames.indexOf(common));
    }

    /**
     * Applies the named filter to the selected cell, or to every photo when none is selected.
     */
    public final void applyEffect(CollageTemplate collage, String effectID) {
        PhotoFilter filter = PhotoFilter.createNamed(effectID);
        MoldView selected = getSelectedMold();
        if (selected != null) {
            if (!selected.isPhotoEmpty()) {
                MoldEffects.applyToMolds(selected, filter, effectCallback);
            }
        } else if (fuzelActivity != null && fuzelActivity.getFuzelView() != null) {
            MoldEffects.setMoldsEffect(fuzelActivity.getFuzelView(), filter, true, effectCallback);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (fuzelActivity == null) {
            return;
        }
        if (mBottomBar.mFilterPicker.getAdapter() instanceof FilterThumbnailAdapter) {
            PhotoFilter filter = ((FilterThumbnailAdapter) mBottomBar.mFilterPicker.getAdapter()).thumbnails.get(position).filter;
            if (filter instanceof FilterGroup) {
                // The cells' own mix: each cell gets its filter back
                FuzelView fuzelView = fuzelActivity.getFuzelView();
                if (fuzelView != null) {
                    MoldEffects.setMoldsEffect(fuzelView, filter, false, effectCallback);
                }
                return;
            }
            fuzelActivity.applyEffect(filter.filterName);
        } else {
            fuzelActivity.applyEffect(FilterNames.getNames()[position]);
        }
    }

    /**
     * Keeps the filter on the cell's photo, which reloads its bitmap; each cell gets a copy of its own.
     */
    final void applyToCell(String moldId, PhotoFilter filter) {
        FuzelPresenter presenter = fuzelActivity != null ? fuzelActivity.getPresenter() : null;
        if (presenter == null) {
            return;
        }
        PhotoFilter cellFilter = filter instanceof FilterGroup ? ((FilterGroup) filter).getChild(moldId) : filter;
        presenter.applyPhotoEffect(moldId, cellFilter != null ? new PhotoFilter(cellFilter) : null, null);
    }

    /**
     * The filter every photo has ("Normal" for none), or null when they differ.
     */
    static String commonFilterName(CollageTemplate collage) {
        String normal = FilterNames.getNames()[0];
        String common = null;
        for (Mold mold : collage.grid.cells) {
            PhotoItem photo = mold.photo;
            if (photo == null) {
                continue;
            }
            PhotoFilter state = photo.getEditState();
            String name = state != null && !TextUtils.isEmpty(state.filterName) ? state.filterName : normal;
            if (common == null) {
                common = name;
            } else if (!common.equals(name)) {
                return null;
            }
        }
        return common != null ? common : normal;
    }

    private GridView getGridView() {
        FuzelView fuzelView = fuzelActivity != null ? fuzelActivity.getFuzelView() : null;
        return fuzelView != null ? fuzelView.getGridView() : null;
    }

    private MoldView getSelectedMold() {
        GridView gridView = getGridView();
        return gridView != null ? gridView.getSelectedMoldView() : null;
    }
}
