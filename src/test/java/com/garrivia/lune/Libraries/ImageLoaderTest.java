/*
 * Tests ImageLoader's sample-size arithmetic, its fit and fill scaling and its refusal of small
 * images, without loading anything into a view. The loader is built once with an empty path, a
 * fresh ImageView and zero sizes, only so that calculateInSampleSize, scaleBitmap and decodeFile
 * can be called directly.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageLoader loader = new ImageLoader(context, "", new ImageView(context), false, 0, 0);

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would fill them; every case
     * asks for 2024 by 2024.
     */
    private int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return loader.calculateInSampleSize(options, 2024, 2024);
    }

    @Test
    public void sampleSizeKeepsBothHalvedSidesAboveTheRequest() {
        // 1000x800 is already below the request on both sides, so nothing is halved.
        assertEquals(1, sampleSize(1000, 800));
        // 8000x6000 halves to 4000x3000, both still at least 2024, so the size becomes 2; a
        // further halving gives 2000x1500, which is below, so it stops at 2.
        assertEquals(2, sampleSize(8000, 6000));
        // 10000x9000 halves to 5000x4500 and then to 2500x2250, both times above 2024, giving 4;
        // the next step, 1250x1125, falls below.
        assertEquals(4, sampleSize(10000, 9000));
        // Halving 8000x1000 gives 500 on the short side, below 2024, so the long side alone never
        // raises the size past 1.
        assertEquals(1, sampleSize(8000, 1000));
    }

    @Test
    public void scaleBitmapFitsOrFillsCentredHeightFirst() throws IOException {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // Fitted: 200x100 at top 50, the bands above and below transparent.
        Bitmap fitted = loader.scaleBitmap(source, 200, 200, false);
        // Fit scale is min(200/400, 200/200) = 0.5, so the image is 200x100 and sits at (200 -
        // 100) / 2 = 50 from the top.
        assertEquals(200, fitted.getWidth());
        // Row 45 lies in the top band 0..49, row 55 in the image at 50..149, and row 155 in the
        // bottom band 150..199.
        assertEquals(0, Color.alpha(fitted.getPixel(100, 45)));
        assertEquals(Color.RED, fitted.getPixel(100, 55));
        assertEquals(0, Color.alpha(fitted.getPixel(100, 155)));
        // Filled: the whole target is covered.
        Bitmap filled = loader.scaleBitmap(source, 200, 200, true);
        // Fill uses the larger scale, 1, so the 400x200 image covers the full 200 height and is
        // cropped at the sides, which reaches every corner.
        assertEquals(Color.RED, filled.getPixel(0, 0));
        assertEquals(Color.RED, filled.getPixel(199, 199));
        // The result is 120 wide and 50 tall, so scaleBitmap takes the height before the width.
        Bitmap wide = loader.scaleBitmap(source, 50, 120, false);
        assertEquals(120, wide.getWidth());
        assertEquals(50, wide.getHeight());
        // Images of 100 pixels or less on both sides are not loaded.
        File tiny = new File(context.getFilesDir(), "tiny.png");
        try (FileOutputStream out = new FileOutputStream(tiny)) {
            // A real, decodable PNG, so the null result comes from its size and not from a bad
            // file.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNull(loader.decodeFile(tiny.getPath(), true));
    }
}
