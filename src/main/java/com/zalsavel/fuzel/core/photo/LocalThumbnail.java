/*
 * Wraps a LocalPhoto as a thumbnail that shares its path and id, names its renditions from that
 * photo's path hash, and renders them through LocalThumbnailRenderer.
 */
package com.zalsavel.fuzel.core.photo;

import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.LocalThumbnailRenderer;

public class LocalThumbnail extends Thumbnail {
    protected LocalPhoto photo;

    public LocalThumbnail(PhotoItem photoItem) {
        super(photoItem.name, photoItem.id);
        // The item must be a LocalPhoto or a subclass of it; any other PhotoItem makes this cast
        // throw ClassCastException.
        this.photo = (LocalPhoto) photoItem;
    }

    public final LocalPhoto getPhoto() {
        return this.photo;
    }

    public final String getBaseName() {
        return String.format("thumbnail_%s", this.photo.getHashedPath());
    }

    public final Loader<BitmapEntry> createTask(ImageRequest renderSize, TaskHost listener) {
        return new LocalThumbnailRenderer(this, renderSize, listener);
    }

    public enum Size {
        SMALL,
        LARGE
    }
}
