package unnamed;

import android.support.v7.widget.RecyclerView;

public final class RecyclerPools {

  /**
   * The fields are public, so a direct read returns null until the matching getter has run.
   */
  public RecyclerView.l photoPool;

  public RecyclerView.l presetPool;

  public RecyclerView.l layoutPool;

  public RecyclerView.l largePool;

  /**
   * Each pool is built once, under this object's lock, and receives its setting only at creation.
   */
  public synchronized RecyclerView.l getPhotoPool() {
    if (photoPool == null) {
      photoPool = new RecyclerView.l();
      photoPool.a(20);
    }
    return photoPool;
  }

  public synchronized RecyclerView.l getPresetPool() {
    if (presetPool == null) {
      presetPool = new RecyclerView.l();
      presetPool.a(20);
    }
    return presetPool;
  }

  public synchronized RecyclerView.l getLayoutPool() {
    if (layoutPool == null) {
      layoutPool = new RecyclerView.l();
      layoutPool.a(20);
    }
    return layoutPool;
  }

  public synchronized RecyclerView.l getLargePool() {
    if (largePool == null) {
      largePool = new RecyclerView.l();
      // The large pool gets 40, twice the 20 given to the other pools.
      largePool.a(40);
    }
    return largePool;
  }

}
