/*
 * Reloads the picker's first two pages once every requested storage permission is granted; a
 * denial changes nothing.
 */
package com.zalsavel.common.photopicker;

import com.zalsavel.common.base.BaseNABFragment;

final class StoragePermissionCallback implements BaseNABFragment.PermissionCallback {
	final PhotoPickerFragment owner;

	StoragePermissionCallback(PhotoPickerFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onPermissionResult(BaseNABFragment fragment, boolean allGranted) {
		if (allGranted) {
			owner.reloadAlbums();
		}
	}
}
