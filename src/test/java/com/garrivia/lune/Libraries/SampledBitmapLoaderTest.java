/*
 * Checks SampledBitmapLoader on JPEGs written into the app's files directory. A large photo is
 * reduced by a power of two until its long side fits maxSize, small photos load at full size, and
 * applyExifRotation turns a photo tagged ROTATE_90 so its sides swap. maxSize is private and
 * depends on the heap, so it is read by reflection rather than assumed.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SampledBitmapLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A blank bitmap at quality 80; only the pixel size and any EXIF tag written afterwards matter
     * to these checks.
     */
    private File jpeg(String name, int width, int height) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    private SampledBitmapLoader load(File file) {
        return new SampledBitmapLoader(context, Uri.fromFile(file), file.getPath());
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatBringsTheLongSideToMaxSize() throws Exception {
        SampledBitmapLoader large = load(jpeg("large.jpg", 4200, 1000));
        // maxSize is private, and the assertions need its actual value.
        Field field = SampledBitmapLoader.class.getDeclaredField("maxSize");
        field.setAccessible(true);
        int maxSize = field.getInt(large);
        // 512, 1024 or 2048 by the free heap: 4200 then comes down by 16, 8 or 4, to at most maxSize.
        int width = large.getBitmap().getWidth();
        // Taken together, these conditions mean the reduction was just enough: with maxSize 1024,
        // 4200 / 4 = 1050 is too big, and 4200 / 8 = 525 fits with 1050 > 1024.
        assertTrue(width + " for " + maxSize, width <= maxSize && width * 2 > maxSize);
        // The height shrinks by the same factor; the delta of 1 allows for integer rounding, e.g.
        // 4200 / 525 = 8 and 1000 / 125 = 8.
        assertEquals(4200 / width, 1000 / large.getBitmap().getHeight(), 1);
        // Small photos stay as they are.
        SampledBitmapLoader small = load(jpeg("small.jpg", 300, 200));
        assertEquals(300, small.getBitmap().getWidth());
        // EXIF orientation 6 turns the photo upright.
        File turned = jpeg("turned.jpg", 300, 200);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        SampledBitmapLoader upright = load(turned);
        // The rotation is applied explicitly here before the size is read.
        upright.applyExifRotation();
        // A 300x200 photo turned a quarter turn becomes 200x300.
        assertEquals(200, upright.getBitmap().getWidth());
        assertEquals(300, upright.getBitmap().getHeight());
    }
}
