/*
 * Runs MainActivity end to end under Robolectric: the splash campaign dialog, back handling on the
 * home screen, and deep links handled by DeepLinkHandler. It also covers images and links that
 * arrive by intent, a premium refund, and a gallery photo that cannot be decoded. Fragments are
 * found by polling the main container, and dialog buttons are pressed on the latest AlertDialog,
 * with the main looper idled after each press. The nested GalleryRead shadow replaces MediaStore's
 * bitmap read for the one test that needs real decoding.
 */
package com.garrivia.lune.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garrivia.imagepicker.ImagePickerActivity;
import com.garrivia.lune.Host;
import com.garrivia.lune.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import app.deeplink.DeepLinkHandler;
import app.fragments.AboutFragment;
import app.fragments.EditorFragment;
import app.fragments.FramesFragment;
import app.fragments.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Each test sets this from what launch returns; the helpers below rely on it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        host = new Host();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
    }

    private Fragment waitFor(Class<? extends Fragment> type) {
        // Polls for up to ten seconds and, on failure, reports the expected fragment's simple
        // name.
        assertTrue(type.getSimpleName(), host.runUntil(() -> type.isInstance(shown()), 10000));
        return shown();
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button's listener posted, so callers can assert on its effect
        // straight away.
        shadowMainLooper().idle();
    }

    @Test
    public void splashCampaignDialogOpensItsLink() {
        main = (MainActivity) host.launch(MainActivity.class, new Intent());
        // stubs/data/splash.json is a new campaign for this device.
        assertTrue(host.runUntil(() -> host.texts().contains("New party frames are here"), 10000));
        Dialog campaign = ShadowDialog.getLatestDialog();
        TextView button = (TextView) campaign.findViewById(R.id.splashButtonText);
        assertEquals("See them", button.getText().toString());

        button.performClick();
        // One tap both closes the campaign dialog and opens its category.
        assertFalse(campaign.isShowing());
        assertEquals("party", waitFor(FramesFragment.class).getArguments().getString("luneCategory"));
        // Remembered, so the same campaign is not shown again.
        assertTrue(app.getSharedPreferences("prefs", 0).getString("splash", "").contains("New party frames are here"));
    }

    @Test
    public void backLeadsHomeThenOffersExitAndLinksOfferPremiumAndRestart() {
        main = (MainActivity) host.launch(MainActivity.class, new Intent());
        // Building the handler is enough to act on the link; nothing else is called on it.
        new DeepLinkHandler(main, Host.PREFIX + "about");
        waitFor(AboutFragment.class);
        main.onBackPressed();
        waitFor(HomeFragment.class);

        // On the home screen back asks first (no interstitial ever loads here).
        main.onBackPressed();
        assertTrue(host.texts().contains("Exit Lune"));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the app running.
        assertFalse(main.isFinishing());

        // A removeAdsIAP link shows the premium offer, and its negative button closes it without
        // buying.
        new DeepLinkHandler(main, Host.PREFIX + "removeAdsIAP");
        assertTrue(host.texts().containsAll(Arrays.asList(app.getString(R.string.go_premium), app.getString(R.string.buy_now))));
        click(DialogInterface.BUTTON_NEGATIVE);

        main.onBackPressed();
        // The positive button of the exit dialog finishes the activity without starting any other.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Restart starts MainActivity again with its own intent.
        new DeepLinkHandler(main, Host.PREFIX + "restartApp");
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(shadowOf(main).getNextStartedActivity().filterEquals(main.getIntent()));
    }

    private Uri photo(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40x30 PNG, so the Uri points at an image that can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void sharedImagesJoinThePickedImagesAndSharedLinksOpen() throws IOException {
        Uri first = photo("first.png");
        main = (MainActivity) host.launch(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, first));
        waitFor(HomeFragment.class);
        // An image sent with ACTION_SEND at launch is kept as pending and announced with the
        // photoAdded text.
        assertTrue(main.getHasPendingImage());
        assertEquals(Arrays.asList(first), main.getImageUris());
        assertTrue(host.texts().contains(app.getString(R.string.photoAdded)));

        // Later intents reach the running MainActivity: a second image joins the first; a send
        // without an image adds nothing.
        Uri second = photo("second.png");
        // ACTION_VIEW carrying image data counts the same as a send with a stream.
        main.startActivity(new Intent(main, MainActivity.class).setAction(Intent.ACTION_VIEW).setDataAndType(second, "image/png"));
        main.startActivity(new Intent(main, MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/png"));
        // Only the second image is awaited; the exact list below then also proves the send without
        // a stream added nothing.
        host.runUntil(() -> main.getImageUris().size() > 1, 5000);
        assertEquals(Arrays.asList(first, second), main.getImageUris());

        // A link, as a `link` extra or as the intent's data, opens through the deep-link handler.
        main.startActivity(new Intent(main, MainActivity.class).putExtra("link", Host.PREFIX + "about"));
        waitFor(AboutFragment.class);
        main.startActivity(new Intent(main, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(Host.PREFIX + "search/party")));
        assertTrue(waitFor(FramesFragment.class).getArguments().getBoolean("Search"));
    }

    @Test
    public void backOnHomeAfterARefundOffersExit() {
        // Premium at the start (a fresh process, so no interstitial is made), then refunded.
        MainActivity.interstitialAd = null;
        // The purchased flag is written before launch, so the activity starts as premium.
        app.getSharedPreferences("prefs.xml", 0).edit().putBoolean("purchased", true).commit();
        main = (MainActivity) host.launch(MainActivity.class, new Intent());
        waitFor(HomeFragment.class);
        // Request code 1001 with purchaseState 2 in the purchase data is the result this test
        // treats as a refund.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":2}"));
        assertTrue(host.texts().contains(app.getString(R.string.premium_refunded)));
        // Cancelling the refund message lets the exit dialog be found by its text afterwards.
        ShadowDialog.getLatestDialog().cancel();

        main.onBackPressed();
        assertTrue(host.texts().contains("Exit Lune"));
    }

    /** The platform's read of a gallery photo: its bytes, decoded (Robolectric's answers any Uri with a blank picture). */
    @Implements(MediaStore.Images.Media.class)
    public static class GalleryRead {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // BitmapFactory.decodeStream returns null for bytes it cannot decode, so unreadable
            // content yields null instead of Robolectric's blank picture.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = GalleryRead.class)
    public void galleryPhotoThatCannotBeLoadedIsRefused() {
        main = (MainActivity) host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + "frame/n101"));
        // With no photo yet the editor opens the picker; the user backs out of it.
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 30000));
        host.current.onBackPressed();
        assertTrue(host.runUntil(() -> host.current == main, 5000));
        waitFor(EditorFragment.class);

        // A photo kept online, with no local file, whose content cannot be read as an image.
        Uri remote = Uri.parse("content://photos.example/remote/1");
        // Only this stream is registered for the Uri, so reading it gives bytes that are not an
        // image.
        shadowOf(main.getContentResolver()).registerInputStream(remote, new ByteArrayInputStream("offline".getBytes()));
        // Request code 91 is the gallery result the editor waits for.
        main.onActivityResult(91, Activity.RESULT_OK, new Intent().setData(remote));
        assertTrue(host.texts().contains(app.getString(R.string.unsupportedPhoto)));
        // The refused photo is not added to the image Uris.
        assertTrue(main.getImageUris().isEmpty());
    }
}
