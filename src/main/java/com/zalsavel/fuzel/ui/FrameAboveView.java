/*
 * FrameView whose constructors both clear the below-frame flag, so drawing uses the trailing
 * nine-piece and the layer after the photo.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;

public class FrameAboveView extends FrameView
{
    public FrameAboveView(Context context)
    {
        super(context);
        setBelowFrame(false);
    }

    public FrameAboveView(Context context, FuzelView fuzelView)
    {
        super(context, fuzelView);
        setBelowFrame(false);
    }
}
