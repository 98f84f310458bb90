/*
 * Floating view with an empty initContext hook, so all its setup comes from the parent
 * constructor.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;

public class FZMoldContextMenu extends AnimatorFloatingView
{
    @Override
    protected final void initContext(Context context)
    {
        //  Nothing to do for this implementation.
    }

    public FZMoldContextMenu(Context context)
    {
        super(context);
    }
}
