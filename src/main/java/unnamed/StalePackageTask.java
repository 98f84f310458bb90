/*
 * Resets each local package in state 1 to state 3 when PackageDownloader reports its id as not
 * queued, saving each change. Still-queued packages keep state 1.
 */
package unnamed;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.lib.asset.AssetPackage;

import java.util.List;

public final class StalePackageTask extends ContextAsyncTask<Object, Void, Void, Void> {
  public StalePackageTask() {
    super(null);
  }

  @Override
  public final Void runInBackground(Void[] voids) throws Exception {
    AssetRepository.getInstance();

    List<AssetPackage> queued =
        new Select().from(AssetPackage.class).where("state = ?", 1).execute();
    for (AssetPackage pkg : queued) {
      if (!PackageDownloader.isQueued((int) pkg.getNid())) {
        pkg.setState(3);
        pkg.save();
      }
    }

    return null;
  }
}
