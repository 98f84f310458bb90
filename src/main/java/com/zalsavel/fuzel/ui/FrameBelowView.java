/*
 * FrameView whose constructors both set the below-frame flag, so drawing uses the leading
 * nine-piece at ordinal zero.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;

public class FrameBelowView extends FrameView
{
    public FrameBelowView(Context context)
    {
        super(context);
        setBelowFrame(true);
    }

    public FrameBelowView(Context context, FuzelView fuzelView)
    {
        super(context, fuzelView);
        setBelowFrame(true);
    }
}
