/*
 * Turns an effect number into a GPUImage filter. Numbers 1 and 2 return ready-made grayscale and
 * sepia filters. Numbers 3 to 22 each pick a raw .acv tone-curve resource; readShort reads its
 * curves, and they are loaded into a tone-curve filter as composite, red, green and blue control
 * points. Number 0 and any unlisted number return the tone-curve filter untouched, with no control
 * points set here.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public final class FilterFactory
{

    /**
     * effectId is a position: FilterProcessor passes the index of a filter name in the
     * supported_filters string array, so these cases line up with that array's order.
     */
    public static GPUImageFilter createFilter(Context context, int effectId)
    {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        Resources resources = context.getResources();
        int filterId = -1;
        switch (effectId)
        {
        case 0:
            filterId = -1;
            break;

        case 1:
            return new GPUImageGrayscaleFilter();

        case 2:
            return new GPUImageSepiaToneFilter();

        case 3:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_purple_green;
            break;

        case 4:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_vintage03;
            break;

        case 5:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_safari;
            break;

        case 6:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_vintage02;
            break;

        case 7:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_roses_are_red;
            break;

        case 8:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_sunset;
            break;

        case 9:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_goldenhour;
            break;

        case 10:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_littlemoregolden;
            break;

        case 11:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_new2_freshblue;
            break;

        case 12:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_sky;
            break;

        case 13:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_kaileencoolretro;
            break;

        case 14:
                filterId = ResourceIds.FilterDrawableIds.acv_filter_warmretro;
            break;

        case 15:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_cali3;
            break;

        case 16:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_06;
            break;

        case 17:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_cross5;
            break;

        case 18:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_cross8;
            break;

        case 19:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_fogyblue;
            break;

        case 20:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_milk;
            break;

        case 21:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_cross1;
            break;

        case 22:
            filterId = ResourceIds.FilterDrawableIds.acv_filter_aqua;
            break;
        }

        // Only curve resources reach this block; -1 marks that there is no resource to read.
        if (filterId != -1)
        {
            InputStream inputStream = resources.openRawResource(filterId);
            
            try {
				// The stream holds a leading short that is skipped, then the curve count, then for
				// each curve a point count followed by that many pairs of shorts.
				readShort(inputStream); // abandon first
			
            	short curveCount = readShort(inputStream);
	            ArrayList<PointF[]> pointsList = new ArrayList<PointF[]>(curveCount);
	            for (int curveIndex = 0; curveIndex < curveCount;curveIndex++) {
	                short coordinateCount = readShort(inputStream);
	                PointF[] pointArray = new PointF[coordinateCount];
	                for (int coordinateIndex = 0;coordinateIndex < coordinateCount;coordinateIndex++) {
	                    // stored values range over 0..255 and are scaled to 0..1
	                    final float y = (float) (readShort(inputStream) * 0.003921569f);
	                    // Within each pair the first short becomes the output y and the second the
	                    // input x. A stored pair (255, 0) therefore gives PointF(0, 1), because
	                    // 0.003921569 is about 1/255.
	                    final float x = (float) (readShort(inputStream) * 0.003921569f);
	                    pointArray[coordinateIndex] = new PointF(x, y);
	                }
	                pointsList.add(pointArray);
	            }
	            inputStream.close();
	            // Requires at least four curves: the first four are taken as composite, red, green
	            // and blue, and any further curves are ignored. Fewer than four would make get
	            // throw IndexOutOfBoundsException.
	            filter.setRgbCompositeControlPoints(pointsList.get(0));
	            filter.setRedControlPoints(pointsList.get(1));
	            filter.setGreenControlPoints(pointsList.get(2));
	            filter.setBlueControlPoints(pointsList.get(3));
            } catch (IOException e) {
            	// On an IOException the trace is printed and the filter is returned with no
            	// control points set here, because all four setters run only after every read and
            	// the close have succeeded.
            	e.printStackTrace();
            }
        }
        return filter;
    }

    /** Reads one big-endian short of an .acv curve file. */
    private static short readShort(InputStream input) throws IOException
    {
        // Combines two bytes with the high byte first: bytes 0x01 and 0x02 give 0x0102, which is
        // 258. The cast keeps the low 16 bits, so values from 0x8000 up come back negative.
        return (short) (input.read() << 8 | input.read());
    }
}
