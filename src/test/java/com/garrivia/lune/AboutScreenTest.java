/*
 * Opens the about screen through LinkRun, taps each card and reads the intent the tap started to
 * check where it leads. The first test installs a share app and expects the app-specific Instagram
 * intent. The second makes Robolectric require every started intent to resolve and registers only
 * a browser for the web profile, so the card must fall back to the plain web link.
 */
package com.garrivia.lune;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen and where its cards lead. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AboutScreenTest {
    private final Host host = new Host();

    /**
     * Returns the intent the click started, or null when it started nothing; the restore check
     * depends on that null.
     */
    private static Intent click(MainActivity main, int card) {
        main.findViewById(card).performClick();
        return LinkRun.started(main);
    }

    @Test
    public void aboutShowsTheVersionAndEachCardOpensItsTarget() {
        // Once this package is installed, the tell-friend card is expected to target its
        // component.
        LinkRun.installShareApp("com.whatsapp");
        MainActivity main = LinkRun.open(host, "about");
        assertEquals("Version 1.0.1", ((TextView) main.findViewById(R.id.version)).getText().toString());

        assertEquals("com.whatsapp", click(main, R.id.tellFriendRelative).getComponent().getPackageName());
        Intent instagram = click(main, R.id.InstagramRelative);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://instagram.com/_u/exampleaccount", instagram.getDataString());
        // Only the market scheme and path are checked, not the id that follows.
        assertTrue(click(main, R.id.RateApp).getDataString().startsWith("market://details?id="));
        assertEquals(Intent.ACTION_SENDTO, click(main, R.id.NeedHelpRelative).getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", click(main, R.id.moreappsRelative).getDataString());

        // Restoring with nothing bought asks the billing service and shows nothing.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.findViewById(R.id.RestorePurchases).performClick();
        assertNull(LinkRun.started(main));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        main.findViewById(R.id.removeAds).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof MainActivityOnboarding, 5000));
        assertTrue(host.current.getIntent().hasExtra("fromOverlayPage"));
    }

    @Test
    public void withoutInstagramInstalledItsCardOpensTheWebProfile() {
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // app-specific intent cannot open and the card must fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleaccount"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Only the plain web profile URL resolves, and only to this browser entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        MainActivity main = LinkRun.open(host, "about");
        Intent opened = click(main, R.id.InstagramRelative);
        assertNull(opened.getPackage());
        assertEquals("http://instagram.com/exampleaccount", opened.getDataString());
    }
}
