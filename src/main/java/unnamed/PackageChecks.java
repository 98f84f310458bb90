/*
 * Reports whether a package can be loaded: non-null, and either downloaded or faked.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

public final class PackageChecks {
    public static boolean isAvailable(PFPackage pfp) {
        return pfp != null && (pfp.isFaked() || pfp.isDownloaded());
    }
}
