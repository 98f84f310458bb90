/*
 * Runnable run by PhotoDownloader's pool that downloads the request's image URL to its
 * destination. It posts status 1 before starting, 2 on success and -1 when HttpUtils throws
 * IOException.
 */
package unnamed;

import android.net.Uri;

import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.IOException;

public final class DownloadTask implements Runnable {
    DownloadRequest request;
    Thread worker;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        // Recorded so that cancelDownloads can interrupt this thread.
        this.worker = Thread.currentThread();

        final UriImage image = this.request.image;
        final String destination = this.request.destination;
        this.request.postStatus(1);
        try {
            HttpUtils.downloadFile(Uri.parse(image.url).toString(), destination, null);
            this.request.postStatus(2);
        } catch (IOException e) {
            this.request.postStatus(-1);
        }
    }
}
