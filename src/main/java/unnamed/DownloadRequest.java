/*
 * Reusable download job that holds the image, destination and service start id, owns one
 * DownloadTask, and reports status codes through PhotoDownloader's singleton.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.UriImage;

public final class DownloadRequest {
    UriImage image;
    String destination;
    int startId;
    DownloadTask task;
    private static PhotoDownloader downloader;

    public final void postStatus(int status) {
        downloader.postResult(this, status);
    }

    DownloadRequest() {
        this.task = new DownloadTask(this);
        this.downloader = PhotoDownloader.getInstance();
    }
}
