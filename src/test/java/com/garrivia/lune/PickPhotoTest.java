/*
 * Drives the frame editor for frame n101 through the image picker twice: once picking a JPEG from
 * a folder on external storage, and once taking a camera picture. It checks the activity's image
 * URIs, where the photo view sits in the editor's layout, and the colour drawn through the mask.
 * The static helpers write test pictures, drive the picker's RecyclerView and sample the drawn
 * frame, and they are public or package-visible so that other tests can reuse them.
 */
package com.garrivia.lune;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrivia.imagepicker.ImagePickerActivity;
import com.garrivia.lune.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The editor's add-photo button, or a long press on the photo, opens the picker; the photo
 * picked from a folder, or taken with the camera, comes back and fills the mask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PickPhotoTest {

    /** Writes a real 300x200 image of one colour into a folder under a public directory of external storage. */
    public static File picture(String type, String folder, String name, int color, Bitmap.CompressFormat format) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), folder);
        // The result is ignored, since the folder may already exist from another call.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90, so colour checks on these files go through near rather than exact
            // equality.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** The picker's grid on screen: folders or photos. */
    public static RecyclerView grid(Host host) {
        // The grid is re-read on each call, because the picker's container can hold a different
        // grid (folders, then photos).
        return (RecyclerView) ((ViewGroup) host.current.findViewById(R.id.pickerContainer)).getChildAt(0);
    }

    /** Taps the item at the position of the picker's grid. */
    public static void tap(Host host, int position) {
        RecyclerView grid = grid(host);
        // RecyclerView creates view holders only once it has laid out, so this waits until the
        // position is bound before tapping.
        assertTrue(host.runUntil(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000));
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(300, 5000);
    }

    /** The colour at the middle of n101's one mask, as the editor draws its frame. */
    static int maskColour(Host host) {
        View frame = host.current.findViewById(R.id.referenceLayout);
        // The frame must already be laid out: createBitmap throws for a zero width or height.
        Bitmap drawn = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        return drawn.getPixel(frame.getWidth() / 2, (int) (frame.getHeight() * 0.43));
    }

    /** Colours alike but for JPEG's small losses. */
    static boolean near(int colour, int expected) {
        // The sum of the red, green and blue differences must be under 12, e.g. blue decoded as
        // (0, 2, 250) differs by 7 and passes; alpha is not compared.
        return Math.abs(Color.red(colour) - Color.red(expected)) + Math.abs(Color.green(colour) - Color.green(expected))
                + Math.abs(Color.blue(colour) - Color.blue(expected)) < 12;
    }

    @Test
    public void aPhotoFromAFolderOrTheCameraFillsTheMask() throws IOException {
        File sea = picture(Environment.DIRECTORY_PICTURES, "Holiday", "sea.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG);
        Host host = new Host();
        host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + "frame/n101"));

        // With no photo yet the editor opens the picker by itself; backing out of it leaves the
        // frame with its add-photo button, which opens the picker again.
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 30000));
        host.current.onBackPressed();
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity, 5000));
        // Id 201 is the picked-photo view and 301 the add-photo button, as the later checks use
        // them.
        assertNull(host.current.findViewById(201));
        host.current.findViewById(301).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 5000));

        host.settle(500, 5000);
        // The folder holds only sea.jpg, hence the count of one.
        assertEquals(List.of("Holiday", "1 photos"), host.texts().subList(0, 2));
        tap(host, 1);
        tap(host, 0);
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity && host.current.findViewById(201) != null, 20000));
        host.settle(500, 5000);
        MainActivity main = (MainActivity) host.current;
        // Image URIs are file URIs, kept in the order the photos were picked.
        assertEquals(Uri.fromFile(sea), main.getImageUris().get(0));
        // The photo sits in mask 1's holder, in place of the add-photo button, and shows in the hole.
        assertEquals(1, ((View) main.findViewById(201).getParent()).getId());
        assertNull(main.findViewById(301));
        assertTrue(near(maskColour(host), Color.BLUE));

        // A long press on the photo opens the picker again; the camera's grey picture replaces it.
        View photo = main.findViewById(201);
        // Only a DOWN is sent and no UP follows, so the press is still held while runUntil waits;
        // the test relies on that to count as a long press.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 5000));
        tap(host, 0);
        host.current.findViewById(R.id.take).performClick();
        // Requiring the same activity instance shows the editor was returned to, not recreated,
        // and a size of 2 shows the camera photo was added after the first one.
        assertTrue(host.runUntil(() -> host.current == main && main.getImageUris().size() == 2, 20000));
        host.settle(500, 5000);
        File shot = new File(main.getImageUris().get(1).getPath());
        // Camera pictures are saved in a LUNE folder under the public Pictures directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LUNE"), shot.getParentFile());
        // The new file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
        assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
        // The taken picture is mid-grey, so the mask now shows (128, 128, 128) instead of blue.
        assertTrue(near(maskColour(host), Color.rgb(128, 128, 128)));
    }
}
