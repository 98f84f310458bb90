/*
 * Wraps a list of PFPackage, stored as given without copying, in a package-private field.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

public final class PackageListHolder {
    List<PFPackage> packages;

    public PackageListHolder(List<PFPackage> packages) {
        this.packages = packages;
    }
}
