/*
 * Parses EXIF from a byte array with the exif2 library and turns the orientation tag into a
 * rotation in degrees.
 */
package com.garrivia.imagepicker;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.ExifTag;

/**
 * Reads the EXIF orientation of a JPEG held in memory, such as a camera capture.
 */
public class ExifHelper {

    /**
     * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Every other value gives 0,
     * including the mirrored orientations, data without the tag and any read error.
     */
    public static int getRotation(byte[] jpeg) {
        // Stays 0 unless the switch matches, which is also the value returned on the error path.
        int rotation = 0;
        ExifInterface exifReader = new ExifInterface();
        try {
            exifReader.readExif(new ByteArrayInputStream(jpeg), ExifInterface.Options.OPTION_ALL);
            ExifTag attr = exifReader.getTag(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as 1, the upright value. The argument to getValueAsInt is the
            // fallback used when the tag holds no readable int. Both cases end at rotation 0.
            int orientation = attr != null ? attr.getValueAsInt(1) : 1;
            switch (orientation) {
                case 3:
                    rotation = 180;
                    break;
                case 6:
                    rotation = 90;
                    break;
                case 8:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }
}
