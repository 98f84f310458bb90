/*
 * Holds the grid and decor versions of the last loaded preview for a fragment. Both start at -1
 * before any load.
 */
package unnamed;

import com.zalsavel.common.base.BaseNABFragment;

public final class PreviewLoader {
  public long gridVersion;
  public long decorVersion;
  public BaseNABFragment fragment;

  public PreviewLoader(BaseNABFragment fragment) {
    this.gridVersion = -1;
    this.decorVersion = -1;
    this.fragment = fragment;
  }

  public interface PreviewLoaderCallback {
    void onPreviewLoaded();
  }
}
