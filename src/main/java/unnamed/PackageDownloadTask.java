/*
 * Runs one package download on an executor thread: run reports the start, relays progress, calls
 * downloadPackage, then adds a success or failure notification and posts the final state through
 * the request. downloadPackage fetches the zip, extracts it beside the archive, deletes the
 * archive, moves the package ahead in the local order and saves its parsed assets, updating the
 * package record's state and download percent on the way.
 */
package unnamed;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.store.data.Notification;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class PackageDownloadTask implements Runnable {
    private Thread worker;
    PackageDownloadRequest request;

    public PackageDownloadTask(PackageDownloadRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        worker = Thread.currentThread();

        // State codes posted through sendState: 1 started, 2 progress, 3 succeeded, -1 failed.
        request.sendState(1);

        // The request's state field carries the package id here, as filled in by
        // PackageDownloader.enqueue.
        boolean isSuccess = downloadPackage(request.state, request.packageDirName, request.downloadUrl, new HttpUtils.ProgressListener() {
            @Override
            public final boolean onProgress(float progress) {
                // Progress arrives as a fraction, so 0.427 becomes 42 after the int cast.
                request.progress = (int) (progress * 100);
                request.sendState(2);
                return false;
            }
        });
        AssetRepository.getInstance();
        AssetPackage packageData = AssetRepository.findPackage(request.state);
        if (isSuccess) {
            // The title joins the package's type name and name; the link carries the package's
            // nid.
            NotificationStore.getInstance().addNotification(new Notification(
                    "STORE",
                    AssetTitles.getTypeName(packageData.getType()) + " - " + packageData.getName(),
                    App.getContext().getString(R.string.notification_downloaded_message_content),
                    "mhtcl://package?packageID=" + packageData.getNid()
            ));

            request.sendState(3);
        } else {
            NotificationStore.getInstance().addNotification(new Notification(
                    "STORE",
                    AssetTitles.getTypeName(packageData.getType()) + " - " + packageData.getName(),
                    App.getContext().getString(R.string.notification_package_text_download_failed),
                    "mhtcl://package?packageID=" + packageData.getNid()
            ));

            request.sendState(-1);
        }
    }

    public static boolean downloadPackage(final int packageId, String packageDirName, String fileUrl, final HttpUtils.ProgressListener listener) {
        CacheDirectories.getInstance();
        // For package 17 the archive is 17.zip in the template directory for packageDirName, and
        // it is extracted into a sibling directory named 17.
        String fileName = FileUtils.joinPath(CacheDirectories.getTemplateDir(App.getContext(), packageDirName), packageId + ".zip");
        String dirName = FileUtils.joinPath(new File(fileName).getParent(), String.valueOf(packageId));
        List<Asset> assets = null;
        AssetRepository.getInstance();
        final AssetPackage packageData = AssetRepository.findPackage(packageId);
        try {
            HttpUtils.downloadFile(fileUrl, fileName, new HttpUtils.ProgressListener() {
                @Override
                public final boolean onProgress(float progress) {
                    // Each callback writes the percent to the package record before forwarding it
                    // to the optional listener.
                    packageData.setDownloadPercent((int) (progress * 100));
                    packageData.save();
                    if (listener != null) {
                        listener.onProgress(progress);
                    }

                    return false;
                }
            });

            FileUtils.unzip(fileName, dirName);
            FileUtils.deleteFile(fileName);

            AssetRepository.getInstance();
            // Ascending order returns the lowest localOrder; giving this package one less, e.g. 4
            // when the lowest is 5, sorts it ahead of every other package.
            AssetPackage topMostPackage = new Select().from(AssetPackage.class).orderBy("localOrder").executeSingle();
            int topLocalOrder = topMostPackage.getLocalOrder();
            // State 2 is set once extraction succeeds and is changed to 3 below when no assets are
            // parsed.
            packageData.setState(2);
            packageData.setBaseDirectory(dirName);
            packageData.setLocalOrder(topLocalOrder - 1);
            packageData.save();

            assets = packageData.parseAssetList();
            if (assets == null || assets.size() == 0) {
                packageData.setState(3);
                packageData.save();
            } else {
                Asset.saveBulk(assets);
            }

            return true;
        } catch (IOException error) {
            // An IOException from download, unzip or delete marks the package with state 3 and
            // reports failure; other exceptions propagate after the finally block.
            packageData.setState(3);
            packageData.save();
            return false;
        } finally {
            // Runs on success and on failure alike, so the store refreshes its local copy of the
            // package either way.
            StoreManager.getInstance().refreshLocalPackage(packageId);
        }
    }
}
