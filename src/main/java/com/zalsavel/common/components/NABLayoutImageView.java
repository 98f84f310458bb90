/*
 * Image view variant that changes only the tag it reports to the bitmap pipeline.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.util.AttributeSet;

public class NABLayoutImageView extends NABPinkRectSelectableImageView {

    public NABLayoutImageView(Context context) {
        super(context);

    }

    public NABLayoutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public NABLayoutImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always uses the inherited instanceId and ignores any view tag.
     */
    @Override
    public String getContextTag() {
        return "LayoutFzImageView_" + instanceId;
    }

}
