/*
 * Marks store packages as queued in the local asset records, then asks a background service to
 * download each one. runInBackground updates or creates an AssetPackage per package with state 1,
 * zero progress and the current date, and links it to the store package. onSuccess starts
 * FuzelBackgroundService once per package and then calls the callback. onError calls the
 * callback's onFailure.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.services.FuzelBackgroundService;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public final class QueuePackDownloadTask extends ContextAsyncTask<Object, PFPackage, Void, Void> {
  public Callback callback;

  public QueuePackDownloadTask(Activity context) {
    super(context);
  }

  @Override
  public final Void runInBackground(PFPackage[] data) throws Exception {
    return queuePackages(data);
  }

  public interface Callback {
    void onSuccess();
    void onFailure();
  }

  /**
   * Filled by queuePackages and read by onSuccess, so it holds the batch from the last run.
   */
  List<PFPackage> packages;
  /**
   * Written into existing records, and each package's purchased flag is set to its negation.
   * Nothing in this class sets it to true.
   */
  boolean isTrial = false;

  private Void queuePackages(PFPackage[] packages) {
    this.packages = new ArrayList<PFPackage>(packages.length);

    AssetPackage localPackage;
    for (PFPackage pfPackage : packages) {
      this.packages.add(pfPackage);

      try {
        // Package exists.
        AssetRepository.getInstance();
        // An IllegalArgumentException from findPackage sends this package to the create branch.
        // Any other exception propagates out of runInBackground and ends the batch.
        localPackage = AssetRepository.findPackage(pfPackage.getPackageId());

        // Refresh this package
        localPackage.setState(1);
        localPackage.setDownloadPercent(0);
        localPackage.setDownloadedDate(new Date());

        // We should set this so that can set trial -> purchased
        // package.
        localPackage.setIsTrial(isTrial);
        localPackage.save();

        Crashlytics.log(Log.DEBUG, "QueuePackDownloadTask", "Package "
            + pfPackage.getPackageId()
            + " is being re-downloaded.");
      } catch (IllegalArgumentException e) { // Package not exists.
        // New records copy identity fields from the store package. Unlike the refresh branch,
        // isTrial is left at the record's default.
        localPackage = new AssetPackage();
        localPackage.setNid(pfPackage.getPackageId());
        localPackage.setType(pfPackage.getType());
        localPackage.setName(pfPackage.getName());
        localPackage.setBasic(pfPackage.isEmbedded());
        localPackage.setMiniBanner(pfPackage.getMiniBanner());
        localPackage.setState(1);
        localPackage.setDownloadPercent(0);
        localPackage.setDownloadedDate(new Date());
        localPackage.save();

        Crashlytics.log(Log.DEBUG, "QueuePackDownloadTask", "Package "
            + pfPackage.getPackageId()
            + " is created and being downloaded.");
      }

      pfPackage.setLocalPackage(localPackage);
      pfPackage.setPurchased(!isTrial);
    }
    return null;
  }

  @Override
  public final void onError(Throwable error) {
    super.onError(error);

    if (callback != null) {
      callback.onFailure();
    }
  }

  @Override
  public final void onSuccess(Void result) {
    super.onSuccess(result);

    if (!isContextAlive(getContext())) {
      // Each intent carries task-type 0 plus the package's id, type, name and URL.
      for (PFPackage p : packages) {
        Activity act = (Activity)getContext();
        Intent dwnIntent = new Intent(act, FuzelBackgroundService.class);
        dwnIntent.putExtra("task-type", 0);
        dwnIntent.putExtra("package-id", p.getPackageId());
        dwnIntent.putExtra("package-type", p.getType());
        dwnIntent.putExtra("package-name", p.getName());
        dwnIntent.putExtra("url", p.getPackageUrl());
        act.startService(dwnIntent);
      }
    }

    // Called whether or not any intents were sent.
    if (callback != null) {
      callback.onSuccess();
    }
  }
}
