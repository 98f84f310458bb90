package unnamed;

public final class DownloadRequest2 {
    private static PackageDownloader downloader;
    int packageId;
    int state;
    String packageDirName;
    String packageName;
    String downloadUrl;
    int progress;
    int timestamp;
    PackageDownloadTask task;

    /**
     * The task is created once here, so a pooled request keeps the same task.
     */
    DownloadRequest2() {
        task = new PackageDownloadTask(this);
        downloader = PackageDownloader.getInstance();
    }

    /**
     * The state becomes message.what and is handled on the downloader's background thread.
     */
    public final void sendState(int state) {
        downloader.handler.obtainMessage(state, this).sendToTarget();
    }
}
