/*
 * Lazily creates four RecyclerView view pools on first request, capping view type 0 at 20 recycled
 * views, or at 40 for the large pool. The fields are public, so code that reads them directly sees
 * null until the matching getter has run.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public final class RecyclerPools {

  public RecyclerView.RecycledViewPool photoPool;

  public RecyclerView.RecycledViewPool presetPool;

  public RecyclerView.RecycledViewPool layoutPool;

  public RecyclerView.RecycledViewPool largePool;

  public synchronized RecyclerView.RecycledViewPool getPhotoPool() {
    if (photoPool == null) {
      photoPool = new RecyclerView.RecycledViewPool();
      // Only view type 0 gets a cap; other view types keep RecycledViewPool's default limit.
      photoPool.setMaxRecycledViews(0, 20);
    }
    return photoPool;
  }

  public synchronized RecyclerView.RecycledViewPool getPresetPool() {
    if (presetPool == null) {
      presetPool = new RecyclerView.RecycledViewPool();
      presetPool.setMaxRecycledViews(0, 20);
    }
    return presetPool;
  }

  public synchronized RecyclerView.RecycledViewPool getLayoutPool() {
    if (layoutPool == null) {
      layoutPool = new RecyclerView.RecycledViewPool();
      layoutPool.setMaxRecycledViews(0, 20);
    }
    return layoutPool;
  }

  public synchronized RecyclerView.RecycledViewPool getLargePool() {
    if (largePool == null) {
      largePool = new RecyclerView.RecycledViewPool();
      largePool.setMaxRecycledViews(0, 40);
    }
    return largePool;
  }

}
