/*
 * Lazily creates two shared BitmapLoaders, each on its own fixed pool of three threads. The
 * thumbnail loader is tied to the shared LocalThumbnailSource, while the default loader gets none.
 * The getters are synchronized, so each loader is created once.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class ThreadPools {
    private static BitmapLoader defaultRunner;
    private static BitmapLoader thumbnailRunner;

    public static synchronized BitmapLoader getDefaultExecutor() {
        if (defaultRunner == null) {
            defaultRunner = new BitmapLoader(Executors.newFixedThreadPool(3), null);
        }
        return defaultRunner;
    }

    public static synchronized BitmapLoader getThumbnailExecutor() {
        if (thumbnailRunner == null) {
            thumbnailRunner = new BitmapLoader(Executors.newFixedThreadPool(3), LocalThumbnailSource.getInstance());
        }
        return thumbnailRunner;
    }

}
