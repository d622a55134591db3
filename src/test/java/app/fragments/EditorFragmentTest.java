/*
 * Runs the app end to end under Robolectric. Each test starts a fresh Host at SplashScreen with a
 * frame/<code> link, passes onboarding when it appears and lands in the editor, which opens
 * ImagePickerActivity at once. Photos come back through onPhotoSelected instead of taps. The tests
 * then find views by id (holders 1 and 2, add-photo buttons 301 and 302, photo view 201, cards 399
 * and 400) or draw the frame into a bitmap and check pixels. The @Config screen size fixes the 360
 * px frame width that the geometry checks depend on.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrivia.imagepicker.ImagePickerActivity;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Activities.SplashScreen;
import com.garrivia.lune.Host;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;
import com.garrivia.lune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The frame editor, and save and send, opened from the start with the stand-in server's frames. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorFragmentTest {

    /** Opens frame/<code> from the splash; with no photo yet the editor asks the picker for one at once. */
    private static Host openFrame(String code) {
        // A new Host per call, so the tests share no activity state.
        Host host = new Host();
        host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN).putExtra("link", Host.PREFIX + "frame/" + code));
        // Waits up to 30 s for either screen, because onboarding appears only on a first run.
        host.runUntil(() -> host.current instanceof MainActivity || host.current instanceof MainActivityOnboarding, 30000);
        if (host.current instanceof MainActivityOnboarding) {
            // The start button forwards the home_json and link extras, which is how the frame link
            // still reaches the editor.
            host.current.findViewById(R.id.onboardingStart).performClick();
        }
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 30000));
        return host;
    }

    private static void pick(Host host, File photo) {
        ((ImagePickerActivity) host.current).onPhotoSelected(photo.getPath());
        // onPhotoSelected returns a RESULT_OK file Uri just as a tap would. The wait ends once
        // MainActivity shows a photo view with id 201, and settle then gives the editor time to
        // finish.
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity && host.current.findViewById(201) != null, 10000));
        host.settle(500, 10000);
    }

    private static void cancelPicker(Host host) {
        // finish() without setResult returns RESULT_CANCELED, so the editor keeps every mask empty
        // with its add-photo buttons showing.
        host.current.finish();
        host.runUntil(() -> host.current instanceof MainActivity, 10000);
        host.settle(500, 10000);
    }

    /** A 400x300 red photo with a blue top-left quarter. */
    private static File photo() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Blue covers x 0 to 199 and y 0 to 149, so where blue and red land shows how the photo
        // was scaled and cropped.
        canvas.drawRect(0, 0, 200, 150, paint);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the colours lossless, so the pixel checks can use small tolerances.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap shown(View view) {
        // Works only for an ImageView showing a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static void assertNear(float expected, float actual) {
        // The 1.5 px tolerance absorbs rounding of fractional edges, such as 0.08 * 360 = 28.8.
        assertEquals(expected, actual, 1.5f);
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by less than 40, which allows for edge blending and resampling.
        // The actual colour in hex is the failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void editorBuildsTheFrameFillsAMaskAndRunsAFilter() throws IOException {
        // Frame l201 has two masks. Cancelling the picker lets the empty layout be checked first.
        Host host = openFrame("l201");
        cancelPicker(host);
        ViewGroup frame = host.current.findViewById(R.id.referenceLayout);
        // A 600x600 background in the 360x416 box: 360x360, a hole per mask key.
        Bitmap holes = shown(host.current.findViewById(R.id.i100));
        assertEquals(360, holes.getWidth());
        assertEquals(360, holes.getHeight());
        // (100, 151) lies inside mask 1, which spans x 28.8 to 172.8 and y 43.2 to 259.2. (259,
        // 151) lies inside mask 2, from x 187.2 to 331.2. (10, 10) is outside both and stays
        // opaque.
        assertEquals(0, Color.alpha(holes.getPixel(100, 151)));
        assertEquals(0, Color.alpha(holes.getPixel(259, 151)));
        assertEquals(255, Color.alpha(holes.getPixel(10, 10)));
        // Holders over the holes, add-photo buttons at their centres, the sticker in its box.
        float[][] masks = {{0.08f, 0.12f, 0.4f, 0.6f}, {0.52f, 0.12f, 0.4f, 0.6f}};
        // All four mask fractions are of the 360 px frame width. Mask 1's holder is 144 x 216 at
        // (28.8, 43.2), and its button is centred at (100.8, 151.2) and is 0.25 * 216 = 54 px
        // high.
        for (int n = 1; n <= 2; n++) {
            float[] m = masks[n - 1];
            View holder = frame.findViewById(n);
            assertNear(m[0] * 360, holder.getLeft());
            assertNear(m[1] * 360, holder.getTop());
            assertNear(m[2] * 360, holder.getWidth());
            assertNear(m[3] * 360, holder.getHeight());
            // Button ids are 300 plus the mask number.
            View button = frame.findViewById(300 + n);
            assertTrue(button instanceof ImageButton);
            assertNear((m[0] + m[2] / 2) * 360, button.getLeft() + button.getWidth() / 2f);
            assertNear((m[1] + m[3] / 2) * 360, button.getTop() + button.getHeight() / 2f);
            assertNear(m[3] * 0.25f * 360, button.getHeight());
        }
        ImageView sticker = null;
        // The sticker is the one child whose class is exactly ImageView and that has no id. The
        // exact-class test skips subclasses, and the holders and buttons carry ids.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child.getClass() == ImageView.class && child.getId() == View.NO_ID) {
                sticker = (ImageView) child;
            }
        }
        assertNotNull(sticker.getDrawable());
        // Left is 0.4 * 360 = 144 and top is 0.76 * 360 = 273.6.
        assertNear(0.4f * 360, sticker.getLeft());
        assertNear(0.76f * 360, sticker.getTop());
        assertEquals(26, ((ViewGroup) host.current.findViewById(R.id.cardHolder)).getChildCount());

        // The first button asks the picker; the photo fills mask 1 as a zoomable view.
        frame.findViewById(301).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 10000));
        pick(host, photo());
        frame = host.current.findViewById(R.id.referenceLayout);
        // Looking the photo view up inside holder 1 proves the pick went to mask 1.
        SubsamplingScaleImageView photoView = frame.findViewById(1).findViewById(201);
        Bitmap drawn = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        // The frame is drawn twice into the same bitmap, and the pixels are read after the second
        // pass.
        frame.draw(new Canvas(drawn));
        frame.draw(new Canvas(drawn));
        assertTrue(photoView.isReady());
        // (60, 100) falls in the photo's blue quarter and (130, 200) in its red part, both inside
        // mask 1.
        assertColour(Color.BLUE, drawn.getPixel(60, 100));
        assertColour(Color.RED, drawn.getPixel(130, 200));
        assertTrue(photoView.isZoomEnabled());
        assertEquals(5f, photoView.getMaxScale(), 0f);
        // getSWidth is the source width, so the view holds the full 400 px photo rather than a
        // copy scaled to the holder.
        assertEquals(400, photoView.getSWidth());
        // Mask 1's add button is gone once it has a photo; mask 2's button stays.
        assertNull(frame.findViewById(301));
        assertNotNull(frame.findViewById(302));

        // A filter card: the filter step runs up to GPUImage, which has no OpenGL here.
        host.current.findViewById(400).performClick();
        // The applying-filter text is present right after the click and gone after the settle.
        assertTrue(host.texts().contains(host.current.getString(R.string.applyingFilter)));
        host.settle(1000, 10000);
        assertFalse(host.texts().contains(host.current.getString(R.string.applyingFilter)));
        // Cyan text marks the selected card (400), and white marks the others, such as 399.
        assertEquals(Color.CYAN, ((TextView) host.current.findViewById(400).findViewById(R.id.filterName)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) host.current.findViewById(399).findViewById(R.id.filterName)).getCurrentTextColor());

        // The Photos tab: a card per picked photo, filled to the card's own 80x96.
        host.current.findViewById(R.id.photosText).performClick();
        // Card 399's image matches the card's 80 x 96, not the photo's 400 x 300 shape.
        Bitmap card = shown(host.current.findViewById(399).findViewById(R.id.photoImage));
        assertEquals(80, card.getWidth());
        assertEquals(96, card.getHeight());
    }

    @Test
    public void pipFrameGetsTheBlurredPhotoAsBackground() throws IOException {
        // Frame n102 uses the photo twice: sharp in its holder and blurred as background i100.
        Host host = openFrame("n102");
        pick(host, photo());
        // The background is checked only once i100 has turned visible.
        host.runUntil(() -> host.current.findViewById(R.id.i100).getVisibility() == View.VISIBLE, 10000);
        // The photo fills the 360x360 frame (blue up to 180, 180), blurred, with the hole left open
        // for the sharp photo in its holder.
        Bitmap background = shown(host.current.findViewById(R.id.i100));
        // Filling 360 x 360 scales the 400 x 300 photo by 360 / 300 = 1.2 to 480 x 360 and crops
        // 60 px from each side. The blue quarter therefore ends at 240 - 60 = 180 across and at
        // 150 * 1.2 = 180 down.
        assertEquals(360, background.getWidth());
        // The centre (180, 180) is inside the hole and stays transparent.
        assertEquals(0, Color.alpha(background.getPixel(180, 180)));
        assertColour(Color.BLUE, background.getPixel(20, 20));
        assertColour(Color.RED, background.getPixel(340, 340));
        int edge = background.getPixel(180, 20);
        // (180, 20) sits on the blue-red border, so the blur mixes both channels there.
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 40 && Color.blue(edge) > 40);
        assertEquals(View.INVISIBLE, host.current.findViewById(R.id.i10).getVisibility());
    }

    @Test
    public void saveWritesTheFrameWithItsPhotoAndSendOpensTheShareScreen() throws IOException {
        // Frame n101's picker is cancelled so that Download is first tried with an empty mask.
        Host host = openFrame("n101");
        cancelPicker(host);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LUNE");
        // Saving before a photo is in the mask only asks for one.
        host.current.findViewById(R.id.downloadCard).performClick();
        // idleMainLooper runs the posted work, so the message and any file write happen before the
        // checks.
        idleMainLooper();
        assertTrue(host.texts().contains(host.current.getString(R.string.addImage)));
        // No folder means nothing was written.
        assertFalse(folder.exists());

        host.current.findViewById(301).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 10000));
        pick(host, photo());
        host.current.findViewById(R.id.downloadCard).performClick();
        idleMainLooper();
        assertTrue(host.texts().contains(host.current.getString(R.string.imageSavedMessage)));
        File[] saved = folder.listFiles();
        // Exactly one file is saved, and it is a JPEG.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // The saved path went to MediaScannerConnection, so galleries can list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        // The 332x416 frame on screen: green around the hole, the photo's blue and red inside it.
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image has the on-screen frame size, 332 x 416, not a scaled render.
        assertEquals(332, image.getWidth());
        assertEquals(416, image.getHeight());
        assertColour(0xFF2E7D32, image.getPixel(10, 10));
        assertColour(0xFF2E7D32, image.getPixel(166, 400));
        // (126, 139) and (206, 219) fall inside the hole, on the photo's blue and red parts.
        assertColour(Color.BLUE, image.getPixel(126, 139));
        assertColour(Color.RED, image.getPixel(206, 219));

        // The off-screen render: width 720 times the scale, the background's ratio kept.
        EditorFragment editor = (EditorFragment) ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        // At scale 2 the width is 720 * 2 = 1440, and the background's 4:5 ratio gives 1800 high.
        Bitmap render = editor.renderAtScale(2);
        assertEquals(1440, render.getWidth());
        assertEquals(1800, render.getHeight());
        assertColour(0xFF2E7D32, render.getPixel(40, 40));
        assertColour(Color.RED, render.getPixel(900, 950));
        // Repeated renders give the same size, and scale 1 gives 720 x 900, so the size depends
        // only on the scale.
        assertEquals(1800, editor.renderAtScale(2).getHeight());
        assertEquals(900, editor.renderAtScale(1).getHeight());

        host.current.findViewById(R.id.sendCard).performClick();
        host.settle(500, 10000);
        Fragment share = ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        assertTrue(share instanceof ShareFragment);
        String uri = share.getArguments().getString("uri");
        // Send hands the share screen a MediaStore image Uri rather than a file path.
        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void backFromSendAfterThePhotosTabShowsTheFilterCardsAgain() throws IOException {
        Host host = openFrame("n101");
        pick(host, photo());
        // Being on the Photos tab before Send is the state that Back has to undo.
        host.current.findViewById(R.id.photosText).performClick();
        // Download on the Photos tab saves and the editor stays.
        host.current.findViewById(R.id.downloadCard).performClick();
        idleMainLooper();
        assertTrue(host.texts().contains(host.current.getString(R.string.imageSavedMessage)));
        host.current.findViewById(R.id.sendCard).performClick();
        host.settle(500, 10000);
        // Back from the share screen returns to the editor.
        host.current.onBackPressed();
        host.settle(500, 10000);
        ViewGroup cards = host.current.findViewById(R.id.cardHolder);
        // The filter cards come back, ORIGINAL first, and the Filters label is cyan, although
        // Photos was active before Send.
        assertEquals(26, cards.getChildCount());
        assertEquals("ORIGINAL", ((TextView) cards.getChildAt(0).findViewById(R.id.filterName)).getText().toString());
        assertEquals(Color.CYAN, ((TextView) host.current.findViewById(R.id.filtersText)).getCurrentTextColor());
        // The photo in holder 1 survived the trip to the share screen.
        assertNotNull(host.current.findViewById(R.id.referenceLayout).findViewById(1).findViewById(201));
        // After that Send, Download is a plain save again.
        host.current.findViewById(R.id.downloadCard).performClick();
        host.settle(500, 10000);
        // Download after returning from Send stays in the editor instead of opening the share
        // screen.
        assertTrue(((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof EditorFragment);
    }

    @Test
    public void fitBitmapFitsOrFillsHeightFirst() {
        // A 400 x 200 source is twice as wide as high, so fit and fill give different results in a
        // square target.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        EditorFragment editor = new EditorFragment();
        // Fitted, the source is scaled by 300 / 400 = 0.75 to 300 x 150 and centred, spanning y 75
        // to 224. Rows 70 and 230 stay transparent; rows 80 and 220 are red.
        Bitmap fitted = editor.fitBitmap(source, 300, 300, false);
        assertEquals(300, fitted.getWidth());
        assertEquals(300, fitted.getHeight());
        // Drawn 300x150 at y = 75; the bands above and below stay transparent.
        assertEquals(0, Color.alpha(fitted.getPixel(150, 70)));
        assertEquals(Color.RED, fitted.getPixel(150, 80));
        assertEquals(Color.RED, fitted.getPixel(150, 220));
        assertEquals(0, Color.alpha(fitted.getPixel(150, 230)));
        // Filled, it covers the target and crops the sides.
        Bitmap filled = editor.fitBitmap(source, 300, 300, true);
        assertEquals(Color.RED, filled.getPixel(0, 0));
        assertEquals(Color.RED, filled.getPixel(299, 299));
        // Height comes before width.
        Bitmap wide = editor.fitBitmap(source, 100, 250, false);
        assertEquals(250, wide.getWidth());
        assertEquals(100, wide.getHeight());
    }

    @Test
    public void eachMaskGetsItsOwnPickedPhotoNewestFirst() throws IOException {
        // The picker that opens at once fills mask 1 of the two-mask frame.
        Host host = openFrame("l201");
        File[] photos = new File[3];
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        // Three 40 x 40 solid photos, so each mask's colour shows which pick reached it.
        for (int n = 0; n < 3; n++) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[n]);
            photos[n] = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(photos[n])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Red goes to mask 1, then button 302 sends blue to mask 2.
        pick(host, photos[0]);
        host.current.findViewById(302).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 10000));
        pick(host, photos[1]);
        // Drawn, the photo is ready for a long press.
        ViewGroup frame = host.current.findViewById(R.id.referenceLayout);
        Bitmap drawn = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        // findViewById returns the first photo view found, the one in holder 1.
        View photo = frame.findViewById(201);
        // A down event with no up becomes a long press, which opens the picker to replace the
        // pressed photo.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 10000));
        pick(host, photos[2]);
        // The newest photo in mask 1, the one before it in mask 2.
        frame = host.current.findViewById(R.id.referenceLayout);
        frame.draw(new Canvas(drawn));
        frame.draw(new Canvas(drawn));
        // Mask 1 now shows the newest pick, green, in place of red, while mask 2 keeps blue.
        assertColour(Color.GREEN, drawn.getPixel(100, 151));
        assertColour(Color.BLUE, drawn.getPixel(259, 151));
    }
}
