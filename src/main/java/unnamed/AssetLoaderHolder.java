/*
 * Lazily creates one process-wide holder through double-checked locking and exposes the
 * AssetLoaderManager created with it. The volatile field lets the unlocked first check see a fully
 * built holder.
 */
package unnamed;

public final class AssetLoaderHolder {
    private static final Object lock = new Object();
    private static volatile AssetLoaderHolder instance;
    public AssetLoaderManager loader = new AssetLoaderManagerImpl();

    public static AssetLoaderHolder getInstance() {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    instance = new AssetLoaderHolder();
                }
            }
        }
        return instance;
    }

    private AssetLoaderHolder() {
    }
}
