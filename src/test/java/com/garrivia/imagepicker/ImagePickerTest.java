/*
 * Writes real image files into the shared storage folders, launches ImagePickerActivity through
 * Host and checks the folder tiles and the photo the picker returns. ExifHelper.getRotation is
 * checked on JPEG bytes carrying each orientation tag. The last test checks that the picker
 * recovers when the camera reports an error mid-capture; to cause this, it takes the app's
 * listener off CameraView by reflection.
 */
package com.garrivia.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.garrivia.lune.Host;
import com.garrivia.lune.PickPhotoTest;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the photo picker: the folder grid the picker builds from the scanned images, and the camera's EXIF rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImagePickerTest {

    /**
     * Writes a green picture through PickPhotoTest and sets its modification time, which alone
     * decides which image counts as newest.
     */
    static File picture(String type, String folder, String name, long modified, Bitmap.CompressFormat format) throws IOException {
        File file = PickPhotoTest.picture(type, folder, name, Color.GREEN, format);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void foldersListTheirImagesNewestFirstAndAPhotoIsTheResult() throws IOException {
        String pictures = Environment.DIRECTORY_PICTURES;
        picture(pictures, "LUNE", "frame.jpg", 100000, Bitmap.CompressFormat.JPEG);
        picture(pictures, "Holiday", "a.jpg", 200000, Bitmap.CompressFormat.JPEG);
        File newest = picture(pictures, "Holiday", "b.png", 500000, Bitmap.CompressFormat.PNG);
        // This .txt file is the newest of all, so if it were counted Holiday would move to the
        // front.
        picture(pictures, "Holiday", "notes.txt", 900000, Bitmap.CompressFormat.PNG);
        picture(pictures, "Camera", "d.webp", 300000, Bitmap.CompressFormat.WEBP);
        // DCIM/Camera has the same name as Pictures/Camera, so the two must merge into one tile.
        picture(Environment.DIRECTORY_DCIM, "Camera", "c.jpg", 400000, Bitmap.CompressFormat.JPEG);
        picture(Environment.DIRECTORY_DCIM, "Camera/Trip", "f.jpg", 50000, Bitmap.CompressFormat.JPEG);
        // An empty folder name puts the file straight into Downloads, and the upper-case .JPEG
        // extension must still count.
        picture(Environment.DIRECTORY_DOWNLOADS, "", "E.JPEG", 600000, Bitmap.CompressFormat.JPEG);
        Host host = new Host();
        Activity picker = host.launch(ImagePickerActivity.class, new Intent());
        host.settle(500, 5000);

        // After the camera tile, a tile per folder name in the order of its newest image: both
        // Camera folders share one tile, nested folders count, other files don't.
        assertEquals(List.of("Download", "1 photos", "Holiday", "2 photos", "Camera", "2 photos", "LUNE", "1 photos", "Trip", "1 photos"),
                host.texts());
        // Index 0 is the camera tile and index 1 is Download, so index 2 opens Holiday.
        PickPhotoTest.tap(host, 2);
        // Back on the folders, which are scanned again, Holiday still lists each photo once.
        picker.onBackPressed();
        host.settle(300, 5000);
        PickPhotoTest.tap(host, 2);
        // Two photos rather than four shows that the second scan did not add its images to the
        // list the first scan built.
        assertEquals(2, PickPhotoTest.grid(host).getAdapter().getItemCount());
        // Images are listed newest first, so position 0 is b.png, the file held in newest.
        PickPhotoTest.tap(host, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(newest), shadowOf(picker).getResultIntent().getData());
    }

    static byte[] jpeg(String orientation) throws IOException {
        // The file name includes the orientation ("shotnull.jpg" when it is null), so each call
        // writes its own file.
        File file = PickPhotoTest.picture(Environment.DIRECTORY_DCIM, "Exif", "shot" + orientation + ".jpg", Color.GRAY, Bitmap.CompressFormat.JPEG);
        // A null orientation writes no tag, which stands for a shot whose EXIF has no orientation
        // at all.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        // getRotation takes raw bytes, as a camera capture delivers them, not a file path.
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void cameraShotsTurnByTheirExifOrientation() throws IOException {
        assertEquals(0, ExifHelper.getRotation(jpeg(null)));
        assertEquals(0, ExifHelper.getRotation(jpeg("1")));
        // In EXIF, orientation 3 is upside down, 6 needs a quarter turn clockwise and 8 a quarter
        // turn anticlockwise, hence 180, 90 and 270.
        assertEquals(180, ExifHelper.getRotation(jpeg("3")));
        assertEquals(90, ExifHelper.getRotation(jpeg("6")));
        assertEquals(270, ExifHelper.getRotation(jpeg("8")));
        // Mirrored orientations, and data that is no JPEG, turn nothing.
        assertEquals(0, ExifHelper.getRotation(jpeg("2")));
        assertEquals(0, ExifHelper.getRotation("not a picture".getBytes()));
    }

    @Test
    public void aCameraErrorDuringCaptureClosesTheDialogAndTheShotCanBeTakenAgain() throws Exception {
        Host host = new Host();
        Activity picker = host.launch(ImagePickerActivity.class, new Intent());
        host.settle(500, 5000);
        // Tile 0 opens the camera.
        PickPhotoTest.tap(host, 0);
        // The camera fails this capture: its picture reaches no listener, and the app's hears of an error.
        Field field = CameraView.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<CameraKitEventListener> listeners = (List<CameraKitEventListener>) field.get(picker.findViewById(R.id.camera));
        CameraKitEventListener app = listeners.remove(0);
        picker.findViewById(R.id.take).performClick();
        host.settle(300, 5000);
        // Calling onError directly stands in for the camera reporting its failure to the listener
        // removed above.
        app.onError(new CameraKitError());
        host.settle(300, 5000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With its listener back, the second capture reaches the app and ends the picker with
        // RESULT_OK.
        listeners.add(app);
        picker.findViewById(R.id.take).performClick();
        host.runUntil(() -> picker.isFinishing(), 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
