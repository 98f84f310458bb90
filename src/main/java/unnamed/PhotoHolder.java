/*
 * Contract for an object exposing a photo, its index, an image request and a sparse array of weak
 * view references.
 */
package unnamed;

import android.util.SparseArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;

public interface PhotoHolder extends Cancelable, ContextMatcher {
    int getPhotoIndex();
    PhotoItem getPhoto();
    ImageRequest getDecorModel();
    SparseArray<WeakReference<BitmapContext>> getViewRefs();
}
