/*
 * On completion, copies the collage's grid and decor versions into its PreviewLoader, then calls
 * the callback if one was given.
 */
package unnamed;

import com.zalsavel.common.base.BaseNABFragment;

public final class PreviewLoaderTask extends PreRenderTask<BaseNABFragment> {
  final PreviewLoader loader;
  final CollageTemplate collage;
  final PreviewLoader.PreviewLoaderCallback callback;

  public PreviewLoaderTask(PreviewLoader loader, BaseNABFragment callerFragment,
      CollageTemplate collage, PreviewLoader.PreviewLoaderCallback callback) {
    super(callerFragment);

    this.loader = loader;
    this.collage = collage;
    this.callback = callback;
  }

  @Override
  public final void notifyDone() {
    super.notifyDone();

    if (!isContextAlive((BaseNABFragment)getContext())) {
      // These versions come from the collage given to the constructor, not from the data passed to
      // runInBackground.
      loader.gridVersion = collage.grid.gridVersion;
      loader.decorVersion = collage.decorVersion;

      if (callback != null)
        callback.onPreviewLoaded();
    }
  }
}
