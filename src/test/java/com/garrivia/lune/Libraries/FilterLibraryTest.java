/*
 * Checks under Robolectric that every tone-curve file listed by FilterLibrary loads into
 * GPUImage's tone-curve filter, and that applying a filter fails without OpenGL. The curve test
 * reads the filter's four private control-point arrays by reflection. It compares them with those
 * of a fresh filter, so a file that loads but changes nothing fails, and then keeps every point
 * inside the unit square. The second test only checks the exception type and part of its message.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The tone-curve filter's four curves (composite, red, green, blue) as the library holds them. */
    private static PointF[][] curves(GPUImageToneCurveFilter filter) throws Exception {
        // The order here (composite, red, green, blue) is the order of the returned array; each
        // name must match a private field of GPUImageToneCurveFilter, or getDeclaredField throws
        // NoSuchFieldException.
        String[] names = {"rgbCompositeControlPoints", "redControlPoints", "greenControlPoints", "blueControlPoints"};
        PointF[][] curves = new PointF[4][];
        for (int i = 0; i < 4; i++) {
            Field field = GPUImageToneCurveFilter.class.getDeclaredField(names[i]);
            // The fields are private, so reading them without this throws IllegalAccessException.
            field.setAccessible(true);
            curves[i] = (PointF[]) field.get(filter);
        }
        return curves;
    }

    @Test
    public void everyCurveFileLoadsIntoTheToneCurveFilter() throws Exception {
        FilterLibrary library = new FilterLibrary();
        assertEquals(25, library.getCount());
        // The default curves of an unloaded filter, as text, so that each loaded filter can be
        // compared by content with deepToString rather than by array identity.
        String untouched = java.util.Arrays.deepToString(curves(new GPUImageToneCurveFilter()));
        for (int i = 0; i < library.getCount(); i++) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            filter.setFromCurveFileInputStream(context.getResources().openRawResource(library.getResourceId(i)));
            PointF[][] curves = curves(filter);
            String name = library.getName(i);
            // A file whose curves come out as the defaults would still pass the range checks
            // below, so this comparison is what catches it.
            assertTrue(name, !java.util.Arrays.deepToString(curves).equals(untouched));
            for (PointF[] curve : curves) {
                // Two points is the fewest that still make a curve.
                assertTrue(name, curve.length >= 2);
                for (PointF point : curve) {
                    assertTrue(name + " " + point, point.x >= 0 && point.x <= 1 && point.y >= 0 && point.y <= 1);
                }
            }
        }
    }

    @Test
    public void applyFilterGoesUpToGpuImageWhichNeedsOpenGl() {
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The test expects applyFilter to pass the bitmap on to GPUImage, which throws here
        // because OpenGL ES 2.0 is not available under Robolectric.
        IllegalStateException noOpenGl = assertThrows(IllegalStateException.class, () -> new FilterLibrary().applyFilter(context, photo, 0));
        assertTrue(noOpenGl.getMessage().contains("OpenGL ES 2.0"));
    }
}
