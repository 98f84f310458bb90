/*
 * Loads a category's package assets by list index. startLoading sets the package list, load and
 * preload queue work, getAssets and isLoaded read results, and callbacks and observers are keyed
 * by index.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

public interface AssetLoaderManager {
    void startLoading(String category, List<PFPackage> packages, Object... extras);
    boolean isLoading();
    void load(int index);
    void preload(int index);
    List<PhotoSelection> getAssets(int index);
    boolean isLoaded(int index);
    void registerCallback(int index, AssetCallback callback);
    void unregisterCallback(int index);
    void registerObserver(int index, DataObserver observer);
    void unregisterObserver(int index);
}
