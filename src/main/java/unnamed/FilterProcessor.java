/*
 * Applies the filter named in a PhotoFilter to a bitmap through GPUImage, using one lazily created
 * shared instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public final class FilterProcessor implements ImageFilter
{

    private static FilterProcessor	instance;

    public static synchronized FilterProcessor getInstance()
    {
        if (instance == null)
        {
            instance = new FilterProcessor();
        }
        return instance;
    }

	@Override
	public final Bitmap apply(Bitmap bitmap, PhotoFilter settings) {
		final Context context = AppGlobals.appContext;
		GPUImageFilter filter = null;
		String filterName = settings.filterName;
		if (filterName!= null) {
			final String[] filterNames = context.getResources().getStringArray(ResourceIds.FilterStringIds.supported_filters);
			int index = 0;
			// Linear search for the name. When the name is absent, index ends equal to the array
			// length, and that value is still passed to createFilter.
			while (index < filterNames.length && !filterNames[index].equals(filterName)) {
				++index;
			}
			filter = FilterFactory.createFilter(context, index);
		}
		// createFilter never returns null, so this branch runs whenever filterName is set. With no
		// name, the input bitmap is returned unchanged.
		if (filter != null) {
			GPUImage processor = new GPUImage(context);
			processor.setImage(bitmap);
			processor.setFilter(filter);
			bitmap = processor.getBitmapWithFilterApplied();
		}
		return bitmap;
	}
}
