/*
 * Reuses AlbumListFragment unchanged under its own type name.
 */
package com.zalsavel.common.photopicker;

public class LocalAlbumListFragment extends AlbumListFragment {
}
