/*
 * Fills the effects bar's filter picker once a thumbnail is ready. It builds a BitmapFilterAdapter
 * around the thumbnail, swaps it into the picker, and then selects the filter that the given
 * cell's photo currently uses.
 */
package com.zalsavel.fuzel.screens.components.canvas;

import android.graphics.Bitmap;

import unnamed.PhotoFilter;
import unnamed.BitmapFilterAdapter;
import unnamed.CollageTemplate;
import unnamed.FilterNames;
import unnamed.ThumbnailTask;

public final class FilterThumbnailCallback implements ThumbnailTask.ThumbnailCallback {
    final FZCanvasEffectsBottomBar bar;

    final CollageTemplate collage;

    final String cellId;

    public FilterThumbnailCallback(FZCanvasEffectsBottomBar bar, CollageTemplate collage, String cellId) {
        super();
        this.bar = bar;
        this.collage = collage;
        this.cellId = cellId;
    }

    @Override
    public final void onThumbnailReady(Bitmap thumbnail) {
        PhotoFilter editState = collage.getCellById(cellId).photo.getEditState();
        // With no edit state, the first filter (index 0) is chosen. selectFilter ignores any index
        // outside the new adapter's range.
        int i = editState != null ? FilterNames.indexOf(editState.filterName) : 0;

        BitmapFilterAdapter adapter = new BitmapFilterAdapter(thumbnail, bar.mFilterPicker, bar.mFilterPicker.getController());
        // Swapping must come before selectFilter, because the selection is checked against this
        // adapter's item count.
        bar.mFilterPicker.swapAdapter(adapter, true);

        bar.selectFilter(i);
    }
}
