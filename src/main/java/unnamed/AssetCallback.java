/*
 * Receives one index's load outcome: the built selections or the failure.
 */
package unnamed;

import java.util.List;

public interface AssetCallback {
    void onLoaded(List<PhotoSelection> assets);
    void onError(Throwable throwable);
}
