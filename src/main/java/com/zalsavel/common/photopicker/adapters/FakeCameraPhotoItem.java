/*
 * A LocalPhoto subtype that adds no members, so only its type tells it apart.
 */
package com.zalsavel.common.photopicker.adapters;

import com.zalsavel.fuzel.core.photo.LocalPhoto;

public class FakeCameraPhotoItem extends LocalPhoto {
}
