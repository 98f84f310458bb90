/*
 * Checks the effects tool without GPU rendering. FilterFactory's filters for picker positions 0,
 * 1, 2 and four curve entries are compared with GPUImage's own filter types and with curves that
 * GPUImage reads from the same raw .acv resources. A PhotoFilter set on one photo of a collage is
 * saved and loaded back through ProjectStorage. The points helper reads the private control point
 * fields by reflection and flattens them so that assertArrayEquals can compare them.
 */
package com.zalsavel.fuzel.screens.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.CollageTemplate;
import unnamed.FilterFactory;
import unnamed.Mold;
import unnamed.PhotoFilter;
import unnamed.ProjectStorage;

/**
 * The effects tool's own parts, short of GPUImage's drawing (OpenGL ES, which Robolectric lacks):
 * the filter chosen for each picker entry, its tone curves read from the .acv raw resources, and
 * the filter and adjustment values kept on the photo through a save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasEffectsTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void eachPickerEntryGetsItsFilterWithTheCurvesOfItsAcvFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] names = context.getResources().getStringArray(R.array.supported_filters);
        // Names and factory indices share positions, so names[1] must read "Mono" for index 1 to
        // be the grayscale entry under test.
        assertEquals("Mono", names[1]);
        assertTrue(FilterFactory.createFilter(context, 1) instanceof GPUImageGrayscaleFilter);
        assertEquals("Sepia", names[2]);
        assertTrue(FilterFactory.createFilter(context, 2) instanceof GPUImageSepiaToneFilter);
        // "Normal" reads no curve
        assertArrayEquals(points(new GPUImageToneCurveFilter(), "rgbCompositeControlPoints"),
                points(FilterFactory.createFilter(context, 0), "rgbCompositeControlPoints"));

        // Each named curve filter has the four curves of its file, as GPUImage itself reads them
        int[][] curves = {{3, R.raw.acv_filter_purple_green}, {12, R.raw.acv_filter_sky},
                {16, R.raw.acv_filter_06}, {22, R.raw.acv_filter_aqua}};
        // Each pair holds a picker index and the raw .acv resource its curves must come from. A
        // fresh GPUImageToneCurveFilter loaded from that stream gives the expected points for all
        // four channels, and a failure message names the entry and the channel.
        for (int[] curve : curves) {
            GPUImageFilter filter = FilterFactory.createFilter(context, curve[0]);
            GPUImageToneCurveFilter expected = new GPUImageToneCurveFilter();
            expected.setFromCurveFileInputStream(context.getResources().openRawResource(curve[1]));
            for (String channel : new String[]{"rgbCompositeControlPoints", "redControlPoints",
                    "greenControlPoints", "blueControlPoints"}) {
                assertArrayEquals(names[curve[0]] + " " + channel, points(expected, channel), points(filter, channel));
            }
        }
    }

    @Test
    public void filterAndAdjustmentsStayOnThePhotoThroughASave() throws Exception {
        CollageTests.home();
        CollageTemplate collage = CollageTests.collage(Color.RED, Color.BLUE);
        // createNamed("Sky") gives the starting values and four of them are then changed. hueValue
        // keeps whatever createNamed set and is expected to be 100 after the load.
        PhotoFilter adjusted = PhotoFilter.createNamed("Sky");
        adjusted.brightnessValue = 120;
        adjusted.contrastValue = 80;
        adjusted.saturationValue = 60;
        adjusted.vignetteValue = 140;
        Mold first = collage.grid.cells.get(0);
        first.photo.editState = adjusted;
        // Only the first cell's photo gets an edit state. The second is left without one and must
        // load back with null.
        ProjectStorage.saveProject(collage);

        CollageTemplate saved = ProjectStorage.loadProject(collage.fuzelId);
        PhotoFilter kept = saved.getCellById(first.moldId).photo.getEditState();
        assertEquals("Sky", kept.filterName);
        // photoAdjusted is never set in this test, yet it is expected to be true after the load.
        assertTrue(kept.photoAdjusted);
        assertEquals(120, kept.brightnessValue);
        assertEquals(80, kept.contrastValue);
        assertEquals(60, kept.saturationValue);
        assertEquals(140, kept.vignetteValue);
        assertEquals(100, kept.hueValue);
        // The other photo has no filter
        assertNull(saved.getCellById(collage.grid.cells.get(1).moldId).photo.getEditState());
    }

    /** The x, y pairs of a curve's control points. */
    private static Object[] points(GPUImageFilter filter, String channel) throws Exception {
        // The channel names are private fields of GPUImageToneCurveFilter read by reflection.
        // field.get throws for a filter that is not a GPUImageToneCurveFilter, so entry 0 must
        // also produce one.
        Field field = GPUImageToneCurveFilter.class.getDeclaredField(channel);
        field.setAccessible(true);
        PointF[] points = (PointF[]) field.get(filter);
        // Each point becomes two boxed floats, x then y, so three points give six values. A
        // difference in count or in any coordinate then fails at its index.
        Object[] values = new Object[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            values[2 * i] = points[i].x;
            values[2 * i + 1] = points[i].y;
        }
        return values;
    }
}
