/*
 * Builds a collage thumbnail in which every photo carries the given filter as its edit state. The
 * constructor walks the template's grid cells and gives each photo either the filter itself or,
 * for a FilterGroup, the child matching the cell's mold id, then sets the photo back on the cell.
 * The filter's name joins the collage id, aspect ratio, page layout, frame colour and version in
 * the base name, so each filter gets its own cache name. Rendering goes through
 * NewFuzelThumbnailRenderer.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import unnamed.Mold;
import unnamed.CollageLayout;
import unnamed.CollageTemplate;
import unnamed.FilterGroup;
import unnamed.Loader;
import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.TaskHost;
import unnamed.PhotoFilter;
import unnamed.NewFuzelThumbnailRenderer;

/**
 * Collage thumbnail with a filter applied to every photo
 */
public class FilterFuzelThumbnail extends FuzelThumbnail {

    public PhotoFilter filter;

    public FilterFuzelThumbnail(CollageTemplate params, PhotoFilter filter) {
        super(0, params);

        // With no template or no filter, the base constructor has already run, the filter stays
        // null and no photo is touched.
        if (params == null || filter == null)
            return;

        this.filter = filter;

        CollageLayout grid = source.grid;
        if (grid == null)
            return;

        for (Mold item : grid.cells) {
            PhotoItem photo = item.photo;
            if (photo != null) {
                if (this.filter instanceof FilterGroup)
                    photo.editState = ((FilterGroup)this.filter).getChild(item.moldId);
                else
                    photo.editState = this.filter;
            }
            // Called for every cell, including cells without a photo.
            item.setPhoto(photo, false, false);
        }
    }

    @Override
    public final String getBaseName() {
        int framePadding = source.frame != null ? source.frame.backgroundColor : 0;
        int pageBackground = getPageStyle() != null ? getPageStyle().layoutId : 0;
        // A missing filter is written as an underscore in the name.
        String filterName = filter != null ? filter.filterName : "_";
        return String.format("%s_%s_%s_%d_%d_%d", source.fuzelId, source.aspectRatio.toString(),
                filterName, pageBackground, framePadding, source.fuzelVersion);
    }

    @Override
    public final PhotoFilter getEditState() {
        return filter;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost listener) {
        return new NewFuzelThumbnailRenderer(this, source, options, listener);
    }

}
