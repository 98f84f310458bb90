/*
 * Confirms logout from the dialog: it logs the host account activity out, then clears the
 * fragment's albums. The host must be a BaseAccountActivity, or the cast throws.
 */
package com.zalsavel.common.photopicker;

import android.content.DialogInterface;

import com.zalsavel.common.accounts.BaseAccountActivity;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final AlbumListFragment fragment;

    LogoutConfirmListener(AlbumListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((BaseAccountActivity) fragment.getActivity()).logOut();
        fragment.clearAlbums();
    }
}
