/*
 * AsyncTask that applies one GPUImage filter, chosen by index, to a bitmap off the main thread and
 * hands the result to a callback. Any failure or missing input yields null, and then the callback
 * is not called.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public final class RenderBitmapTask extends AsyncTask
{
    public interface Callback
    {
        void onRendered(Bitmap result);
    }

    private Bitmap bitmap;

    private int index;

    private Callback callback;

    private Context context;

    public RenderBitmapTask(Context context, final Bitmap bitmap, final int index, final Callback callback)
    {
        this.context = context;
        this.bitmap = bitmap;
        this.index = index;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return renderBitmap();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Runs on the main thread, so the callback may touch views; a null result or callback ends
        // the task without any call.
        final Bitmap bitmap = (Bitmap) result;

        if(bitmap != null && callback != null)
        {
            callback.onRendered(bitmap);
        }
    }

    private Bitmap renderBitmap()
    {
        GPUImageFilter filter = null;

        // Any exception from filter creation is printed and leaves filter null, which makes the
        // result null.
        try
        {
            filter = FilterFactory.createFilter(context, index);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // The filter, the bitmap and the context must all be present, or the task returns null.
        if(filter != null && bitmap != null && context != null)
        {
            final GPUImage renderer = new GPUImage(context);

            renderer.setImage(bitmap);
            renderer.setFilter(filter);

            return renderer.getBitmapWithFilterApplied();
        }

        return null;
    }
}
