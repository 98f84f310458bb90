/*
 * Builds the selectable items of one package, using extra, loader-specific arguments.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

public interface AssetLoader {
    List<PhotoSelection> load(PFPackage pfp, Object... args);
}
