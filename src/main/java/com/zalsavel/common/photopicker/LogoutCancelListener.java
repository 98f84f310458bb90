/*
 * Click handler that only closes its dialog, whichever button was pressed, so no logout happens
 * and the album list stays as it is.
 */
package com.zalsavel.common.photopicker;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and does nothing else.
 */
final class LogoutCancelListener implements DialogInterface.OnClickListener {
    final AlbumListFragment fragment;

    LogoutCancelListener(AlbumListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
