/*
 * Loads an image from a content Uri at reduced size to fit the heap, and can rotate it upright
 * from its EXIF orientation. The constructor does all the loading: it first sizes maxSize from the
 * heap space still free, then decodes with a power-of-two sample size. getBitmap returns the
 * result, which is null if decoding failed, and applyExifRotation replaces it with a rotated copy
 * when called afterwards.
 */
package com.garrivia.lune.Libraries;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import it.sephiroth.android.library.exif2.ExifTag;

public class SampledBitmapLoader {

    private Uri uri;
    private Bitmap bitmap = null;
    /**
     * Limit in pixels for the longest edge; adjustMaxSize replaces it with 512, 1024 or 2048
     * before decoding.
     */
    private int maxSize = 512;
    private Boolean downscaleEnabled = true;
    private Context context;

    public SampledBitmapLoader(Context context, Uri uri, String path) {
        this.uri = uri;

        File rawFile = new File(path);
        this.context = context;
        // Must run before decodeSampled, because decoding reads maxSize.
        adjustMaxSize();
        decodeSampled();
    }

    /**
     * Decodes twice. A bounds-only pass reads width and height without allocating pixels. The
     * stream is then reopened, since the first pass consumed it, for the real decode at
     * inSampleSize. An IOException, e.g. from an unreadable Uri, leaves bitmap null.
     */
    private void decodeSampled() {
        int inSampleSize = 1;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream ins = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(ins, null, options);
            if (ins != null)
                ins.close();

            if (downscaleEnabled && (options.outHeight > maxSize || options.outWidth > maxSize)) {
                double percentage = (double) maxSize / Math.max(options.outHeight, options.outWidth);

                // log(p)/log(0.5) equals log2(1/p); rounding it up and raising 2 to that power
                // brings the longest edge to about maxSize or below. For example, a 4000px edge
                // with maxSize 1024 gives p=0.256, log2(3.906)≈1.97, ceiling 2, inSampleSize 4,
                // about 1000px.
                inSampleSize = (int) Math.pow(2, (int) Math.ceil(Math.log(percentage) / Math.log(0.5)));
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            ins = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(ins, null, options);
            if (ins != null)
                ins.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Headroom is maxMemory minus used heap (totalMemory minus freeMemory), in MiB. For example,
     * 256 MiB max with 120 MiB used leaves 136, so maxSize becomes 1024. Under 80 gives 512, and
     * 160 or more gives 2048.
     */
    private void adjustMaxSize() {
        ActivityManager.MemoryInfo memInfo = getMemoryInfo();

        long devAvailable = memInfo.availMem / 1048576L;
        Runtime runtime = Runtime.getRuntime();
        long totalAvailable = ((runtime.totalMemory() - runtime.freeMemory())) / 1048576L;
        totalAvailable = (runtime.maxMemory() / 1048576L) - totalAvailable;

        //Assume critical conditions
        if (totalAvailable < 80) {
            maxSize = 512;
        } else if (totalAvailable < 160) {
            //Assume medium level conditions
            maxSize = 1024;
        } else {
            //Assume good normal conditions
            maxSize = 2048;
        }

        downscaleEnabled = true;
    }

    /**
     * Only EXIF orientations for 90, 180 and 270 degrees rotate; flipped or missing tags give
     * rotation 0, but bitmap is still replaced by the createBitmap result. The EXIF stream is
     * closed by try-with-resources before the tags are read. A decoded bitmap is needed: if bitmap
     * is null the call throws NullPointerException, which the IOException handler does not catch.
     */
    public void applyExifRotation() {
        it.sephiroth.android.library.exif2.ExifInterface exifReader = new it.sephiroth.android.library.exif2.ExifInterface();
        try {
            try (InputStream exifStream = context.getContentResolver().openInputStream(uri)) {
                exifReader.readExif(exifStream, it.sephiroth.android.library.exif2.ExifInterface.Options.OPTION_ALL);
            }
            int orientation = -1;
            ExifTag attr = exifReader.getTag(it.sephiroth.android.library.exif2.ExifInterface.TAG_ORIENTATION);
            if (attr != null)
                orientation = attr.getValueAsInt(-1);
            int rotation = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotation = 270;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    rotation = 180;
                else
                    rotation = 90;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Filtering is on, so rotated pixels are smoothed; for 90 and 270 degrees, width and
            // height swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

}
