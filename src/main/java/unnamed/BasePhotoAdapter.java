/*
 * Base RecyclerView adapter that holds the shared ImageCacheManager and the slot index it fills.
 * It also acts as that manager's PhotoProvider and as a recycler listener, and the position
 * listener is optional.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public abstract class BasePhotoAdapter extends RecyclerView.Adapter implements PhotoProvider, RecyclerView.RecyclerListener {

    public interface OnPositionListener {
        void onPositionChanged(int position);
    }

    public ImageCacheManager cacheManager;
    public int slotIndex;

    public OnPositionListener listener;

    public BasePhotoAdapter(ImageCacheManager cacheManager, int slotIndex) {
        this.cacheManager = cacheManager;
        this.slotIndex = slotIndex;
    }

    public void setListener(OnPositionListener listener) {
        this.listener = listener;
    }
}
