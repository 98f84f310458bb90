/*
 * Decodes one image file into a bitmap sampled down toward a requested width and height inside an
 * AsyncTask. The result is then handed to the callback in onPostExecute, which AsyncTask runs on
 * the main thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public final class ThumbnailTask extends AsyncTask {
    ThumbnailCallback callback;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        final Object[] p = params;
        // Exactly one ThumbnailParams must be passed to execute. A null array or any other count
        // throws IllegalArgumentException in the background.
        if (p == null || p.length != 1)
        {
            throw new IllegalArgumentException();
        }

        ThumbnailParams task = (ThumbnailParams) p[0];

        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(task.path, task.width, task.height);

        return bitmap;
    }

    @Override
    protected final void onPostExecute(Object original)
    {
        Bitmap thumbnail = (Bitmap) original;
        // With no callback, the decoded bitmap is simply dropped.
        if (callback != null) {
            callback.onThumbnailReady(thumbnail);
        }
    }

    public ThumbnailTask(ThumbnailCallback callback)
    {
        this.callback = callback;
    }

    public interface ThumbnailCallback {
        void onThumbnailReady(Bitmap bitmap);
    }

    public static final class ThumbnailParams {
        public String path;
        public int width;
        public int height;
    }
}
