/*
 * Lazily creates two shared PagerImageLoader instances on first request, each driving its own
 * renderer singleton; both getters are static and synchronized on the class.
 */
package unnamed;

public final class ImageLoaders {

  private static PagerImageLoader primaryLoader;

  private static PagerImageLoader secondaryLoader;

  public static synchronized PagerImageLoader getPrimaryLoader() {
    if (primaryLoader == null) {
      primaryLoader = new PagerImageLoader(4, SingletonRenderer.getInstance());
    }
    return primaryLoader;
  }

  @Deprecated
  public static synchronized PagerImageLoader getSecondaryLoader() {
    if (secondaryLoader == null) {
      secondaryLoader = new PagerImageLoader(3, CachedRenderer.getInstance()) {
        @Override
        public void onPoolStopped() {
          // When the pool stops, the decor bitmap pool is closed and the service's dedicated
          // memory cache is cleared, both before the base handling runs.
          AppBitmapPools.getInstance().getDecorsPool().close(true);

          ImageCacheService.getInstance().clearDedicatedMemCache();

          super.onPoolStopped();
        }
      };
    }
    return secondaryLoader;
  }
}
