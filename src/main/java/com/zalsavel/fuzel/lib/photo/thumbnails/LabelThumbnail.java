/*
 * Thumbnail for a text label, optionally drawn on a vector background asset; createTask hands the
 * drawing to LabelThumbnailRenderer. The cache key comes from the background asset, text, font and
 * truncated font size. clone, copyLocalPhoto and copy all go through copyLabel.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.SimpleVectorImage;

import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.LabelTextItem;
import unnamed.LabelThumbnailRenderer;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.TextItem;
import unnamed.TraceConfig;

public class LabelThumbnail extends DecorItemThumbnail {
    static final boolean DEBUG = TraceConfig.enabled;

    public TextItem info;
    /**
     * Not set by the constructor; copyLabel carries it over to the copy.
     */
    public float opacity;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyLabel();
    }

    @Override
    public final LocalPhoto copyLocalPhoto() {
        return copyLabel();
    }

    @Override
    public final PhotoItem copy() {
        return copyLabel();
    }

    public LabelThumbnail(String path, long id, TextItem info) {
        super(path, id);
        this.info = info;
    }

    /**
     * The key holds the background asset id (0 without a LabelTextItem background), the text, the
     * font name and the font size cut to an int, so 12.7 becomes 12.
     */
    @Override
    public final String getBaseName() {
        SimpleVectorImage background = null;
        if (info instanceof LabelTextItem) {
            background = ((LabelTextItem) info).background;
        }

        int assetId = background == null ? 0 : background.assetId;
        String text = info.text;
        String fontName = info.textFormat.fontName;
        int fontSize = (int) info.fontSize;

        return String.format("label_thumbnail_%d_%s_%s_%d", assetId, text, fontName, fontSize);
    }

    @Override
    public final double getRotation() {
        return info.rotation;
    }

    /**
     * Only the height goes into the sized name and width is ignored; height 64 gives the base name
     * followed by "__.64".
     */
    @Override
    public final String formatSizedName(int width, int height) {
        return String.format("%s__.%d", getBaseName(), height);
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        return new LabelThumbnailRenderer(this, options, context);
    }

    /**
     * A LabelTextItem is copied; any other text item is shared with the copy. The copy keeps the
     * name, id and opacity.
     */
    private LabelThumbnail copyLabel() {
        TextItem textItem = info instanceof LabelTextItem ? ((LabelTextItem) info).copy() : info;
        LabelThumbnail thumbnail = new LabelThumbnail(name, id, textItem);
        thumbnail.opacity = opacity;
        return thumbnail;
    }
}
