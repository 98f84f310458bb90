package com.zalsavel.common.photopicker;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and does nothing else.
 */
final class AlbumListFragment$1 implements DialogInterface.OnClickListener {
    final AlbumListFragment fragment;

    AlbumListFragment$1(AlbumListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
