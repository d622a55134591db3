/*
 * Checks the screen that follows Send in the editor by installing fake apps into Robolectric's
 * shadow package manager, each able to take an image sent with ACTION_SEND. The first test reaches
 * the editor through a frame link and the image picker, taps Send and reads the ShareFragment's
 * grid with cards. It then taps cards with tapCard and inspects the newest intent in host.outward,
 * which is the one that tap sent. The second test replaces the fragment directly with share and
 * checks how cards fill rows as more apps are installed. Each screen is opened after its apps are
 * installed, and cards are read only once its view exists.
 */
package com.garrivia.lune;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.imagepicker.ImagePickerActivity;
import com.garrivia.lune.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.fragments.ShareFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send in the editor saves the frame and opens the share screen: a card per installed app of its list, and Others. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareScreenTest {

    /** The file name that the media store keeps for a scanned image. */
    static String displayName(Uri image) {
        // The URI must name an existing row, because moveToFirst's result is ignored and column 0
        // is read straight away. The cursor is closed when the try block ends.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(image, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Installs an app whose one activity takes shared images. */
    static void install(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // Red comes from the low eight bits of the label's hash and green and blue are fixed, so
        // the icon's colour depends only on the label.
        pm.setApplicationIcon(packageName, new ColorDrawable(Color.rgb(label.hashCode() & 0xff, 120, 200)));
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents sent with startActivity, or resolved with MATCH_DEFAULT_ONLY, only
        // match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(share, filter);
    }

    /** The share screen's cards, by the titles on them, row by row. */
    static List<List<String>> cards(View screen) {
        List<List<String>> rows = new ArrayList<>();
        ViewGroup grid = screen.findViewById(R.id.scrollView);
        // Each child of scrollView is taken as a row and each child of a row as a card, titled by
        // its shareIconTitle text. For example, two rows give [[a, b, c, d], [e, f, g, Others]].
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            List<String> titles = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                titles.add(((TextView) row.getChildAt(j).findViewById(R.id.shareIconTitle)).getText().toString());
            }
            rows.add(titles);
        }
        return rows;
    }

    /**
     * Walks every touchable view under scrollView, so every touchable view there must hold a
     * shareIconTitle. Clicks the first card whose title matches exactly and fails the test if none
     * does.
     */
    static void tapCard(View screen, String title) {
        for (View card : screen.findViewById(R.id.scrollView).getTouchables()) {
            if (((TextView) card.findViewById(R.id.shareIconTitle)).getText().toString().equals(title)) {
                card.performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void sendOpensTheShareScreenWhoseCardsShareTheSavedFrame() throws IOException {
        // PickPhotoTest.picture sets up the photo the picker will list, from these arguments:
        // Pictures, Holiday, sea.jpg, blue and JPEG.
        PickPhotoTest.picture(Environment.DIRECTORY_PICTURES, "Holiday", "sea.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG);
        install("org.telegram.messenger", "Telegram");
        install("com.whatsapp", "WhatsApp");
        // Notes takes images like the other two, so it checks that only the app's list decides who
        // gets a card, while Others still offers Notes.
        install("com.example.notes", "Notes");
        Host host = new Host();
        host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + "frame/n101"));
        assertTrue(host.runUntil(() -> host.current instanceof ImagePickerActivity, 30000));
        // Two taps in the picker through PickPhotoTest.tap choose the photo. The wait that follows
        // expects MainActivity to be current again.
        PickPhotoTest.tap(host, 1);
        PickPhotoTest.tap(host, 0);
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity && host.current.findViewById(201) != null, 20000));

        host.current.findViewById(R.id.sendCard).performClick();
        MainActivity main = (MainActivity) host.current;
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof ShareFragment, 20000));
        // Lets the share screen finish filling its grid before the cards are read.
        host.settle(500, 5000);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch).getView();
        // Cards in the order of the app's list; Notes is not on it and gets none.
        assertEquals(List.of(List.of("WhatsApp", "Telegram", "Others")), cards(screen));

        tapCard(screen, "Telegram");
        host.settle(300, 5000);
        // Only the last outward intent counts, so intents sent earlier in this test do not disturb
        // the check.
        Intent sent = host.outward.get(host.outward.size() - 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.telegram.messenger", sent.getPackage());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Rebuilds the saved file's path from the media store's display name under Pictures/LUNE.
        // A non-empty file there shows the frame was written before it was shared.
        File saved = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LUNE"), displayName(image));
        assertTrue(saved.getParentFile().equals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LUNE")) && saved.length() > 0);
        // Expected text: shareText, a space, luneTag, a space, a newline, then shareUrl. With
        // strings A, B and C it reads "A B \nC".
        assertEquals(main.getString(R.string.shareText) + " " + main.getString(R.string.luneTag) + " \n" + main.getString(R.string.shareUrl),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Others: a chooser of every app that takes the image, without the app itself.
        tapCard(screen, "Others");
        host.settle(300, 5000);
        Intent outer = host.outward.get(host.outward.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, outer.getAction());
        // Two levels are read: outer's EXTRA_INTENT carries one target in its own EXTRA_INTENT and
        // the others in EXTRA_INITIAL_INTENTS. All of them are gathered into all.
        Intent chooser = outer.getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> targets = new ArrayList<>();
        List<Intent> all = new ArrayList<>();
        all.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            all.add((Intent) p);
        }
        // Every target must name an explicit component and carry the same image URI the Telegram
        // card sent, so Others shares the same saved file.
        for (Intent target : all) {
            targets.add(target.getComponent().getPackageName());
            assertEquals(image, target.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        assertTrue(targets.containsAll(List.of("org.telegram.messenger", "com.whatsapp", "com.example.notes")));
        assertFalse(targets.contains(main.getPackageName()));
    }

    /** Opens the share screen for an image the way the editor does. */
    static View share(Host host, MainActivity main, String uri) {
        ShareFragment screen = new ShareFragment();
        Bundle arguments = new Bundle();
        arguments.putString("uri", uri);
        screen.setArguments(arguments);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_switch, screen).addToBackStack("EditorFragment").commit();
        host.settle(300, 5000);
        return screen.getView();
    }

    @Test
    public void cardsComeInRowsOfFourAndOthersAlwaysShows() {
        Host host = new Host();
        // The intent has no extras, so unlike the first test no link is opened before the share
        // screen is shown.
        MainActivity main = (MainActivity) host.launch(MainActivity.class, new Intent());
        host.settle(300, 10000);
        // None of the list's apps installed: only Others.
        assertEquals(List.of(List.of("Others")), cards(share(host, main, "file:///sdcard/Pictures/LUNE/a.jpg")));

        String[] listed = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.facebook.orca",
                "jp.naver.line.android", "com.tencent.mm", "org.telegram.messenger", "com.viber.voip", "com.imo.android.imoim"};
        // Installs the nine packages in array order as App 0 to App 8. Two rows of four give 8
        // places, and one of them is Others, so App 7 and App 8 get no card.
        for (int i = 0; i < listed.length; i++) {
            install(listed[i], "App " + i);
        }
        // Two rows at most: the first seven apps, and Others in the eighth place.
        assertEquals(List.of(List.of("App 0", "App 1", "App 2", "App 3"), List.of("App 4", "App 5", "App 6", "Others")),
                cards(share(host, main, "file:///sdcard/Pictures/LUNE/a.jpg")));
    }
}
