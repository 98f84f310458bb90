/*
 * Selectable image view that shows the preview of a label thumbnail and can change that label's
 * text. Once setLabelThumbnail and setPreferredSize have been called, setLabelText writes the new
 * text into the thumbnail's text item. It then asks the shared preview loader to render the image
 * again at the preferred size.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalsavel.common.components.NABPinkRectSelectableImageView;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;

import unnamed.ImageRequest;
import unnamed.TextItem;
import unnamed.LabelTextItem;
import unnamed.SharedBitmapLoader;

public class LabelAssetItemView extends NABPinkRectSelectableImageView {

    private LabelThumbnail thumbnail;
    /**
     * Used as the request size for reloads; both values stay 0 until setPreferredSize is called.
     */
    private int preferredWidth;
    private int preferredHeight;

    public LabelAssetItemView(Context context) {
        super(context);
    }

    public LabelAssetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelAssetItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void initView(Context context) {
        super.initView(context);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setLabelThumbnail(LabelThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPreferredSize(int width, int height) {
        this.preferredWidth = width;
        this.preferredHeight = height;
    }

    public TextItem getLabel() {
        return (thumbnail == null) ? null : thumbnail.info;
    }

    public void setLabelText(String newText) {
        if (thumbnail != null) {
            // The thumbnail's info must be a LabelTextItem, or this cast throws
            // ClassCastException.
            LabelTextItem textItem = (LabelTextItem) thumbnail.info;
            // newText must not be null; text equal to the current text skips the reload.
            if (!newText.equals(textItem.text)) {
                textItem.text = newText;
                SharedBitmapLoader.getPreview().loadAsync(this, thumbnail, new ImageRequest(preferredWidth, preferredHeight));
            }
        }
    }

    public String getLabelText() {
        return (thumbnail == null) ? "" : thumbnail.info.text;
    }
}
