/*
 * Carries one package download's data between its worker task and the downloader's handler; each
 * request owns a task bound to itself and is recycled through the downloader's pool.
 */
package unnamed;

public final class PackageDownloadRequest {
    private static PackageDownloader downloader;
    int packageId;
    int state;
    String packageDirName;
    String packageName;
    String downloadUrl;
    int progress;
    int timestamp;
    PackageDownloadTask task;

    PackageDownloadRequest() {
        task = new PackageDownloadTask(this);
        downloader = PackageDownloader.getInstance();
    }

    public final void sendState(int state) {
        // Posts the state code as the message's what and this request as its obj, handled on the
        // downloader's background thread.
        downloader.handler.obtainMessage(state, this).sendToTarget();
    }
}
