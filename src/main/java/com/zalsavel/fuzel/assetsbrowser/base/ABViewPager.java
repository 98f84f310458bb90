/*
 * Makes a stoppable view pager jump to pendingItem after the superclass restores its saved state,
 * but only when pendingRestore is set.
 */
package com.zalsavel.fuzel.assetsbrowser.base;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.zalsavel.fuzel.screens.components.FZStoppableViewPager;

/**
 * A view pager that moves to a pending page once its state has been restored.
 */
public class ABViewPager extends FZStoppableViewPager {
    boolean pendingRestore;
    int pendingItem = -1;
    private boolean restored;

    public ABViewPager(Context context) {
        super(context);
    }

    public ABViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // The jump runs after super's restore so the restored page cannot override it. Clearing
        // the flag stops later restores from jumping again.
        if (pendingRestore) {
            setCurrentItem(pendingItem);
            pendingRestore = false;
        }
        restored = true;
    }
}
