/*
 * Drives MainActivity through links opened by LinkRun.open and checks what the WebView loaded,
 * using Robolectric's shadow. One test checks the query string added to an openurl page and how
 * its WebViewClient sends link/<app>/<text> URLs on as a share. Another checks that a referral
 * page gets a key from StubServer, stores it under referralId and reuses it on the next open. The
 * last toggles LinkRun.online to check the retry and cancel buttons of the no-connection dialog.
 * JUnit makes a new instance per test, so each test gets its own host, while prefs reads the app's
 * "prefs" file directly.
 */
package com.garrivia.lune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.garrivia.lune.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.deeplink.DeepLinkHandler;
import app.fragments.HomeFragment;
import standin.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages inside the app and the referral page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebPageTest {
    private final Host host = new Host();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);

    /**
     * Gives null while no view with id web exists, so waits can poll it until a page has been
     * loaded.
     */
    private static String loaded(MainActivity main) {
        WebView web = main.findViewById(R.id.web);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void pageLoadsWithTheQueryStringAndItsShareLinksOpenTheNamedApp() {
        MainActivity main = LinkRun.open(host, "openurl/http://app.example/help");
        String url = loaded(main);
        // Only the order is checked: country comes first after the question mark and appname
        // carries the package. The country value itself is not checked.
        assertTrue(url, url.startsWith("http://app.example/help?country=") && url.contains("&appname=" + main.getPackageName()));
        WebView web = main.findViewById(R.id.web);

        // The page's links: link/<app>/<text> shares the text with that app, other links load in the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/link/whatsapp/http://app.example/share"));
        Intent shared = LinkRun.started(main);
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("http://app.example/share", shared.getStringExtra(Intent.EXTRA_TEXT));
        // False leaves an ordinary link for the WebView to load.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/share"));
    }

    @Test
    public void referralFetchesAKeyOnceAndKeepsIt() {
        MainActivity main = LinkRun.open(host, "referral/http://app.example/invite");
        // Polls for up to 10 s until referralId is non-empty, the sign that a key was fetched and
        // stored.
        assertTrue(host.runUntil(() -> !prefs.getString("referralId", "").isEmpty(), 10000));
        String devid = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null ANDROID_ID into the string "null", so the map lookup never
        // receives null.
        String key = StubServer.refKeys.get(String.valueOf(devid));
        assertEquals(key, prefs.getString("referralId", ""));
        assertEquals("http://app.example/invite?devid=" + devid + "&refKey=" + key + "&social=", loaded(main));

        // With a key stored, the page opens with it and no new key is asked for.
        prefs.edit().putString("referralId", "kept").commit();
        // Runs the referral link again on the same activity, this time with referralId already
        // set.
        new DeepLinkHandler(main, Host.PREFIX + "referral/http://app.example/invite");
        host.settle(1000, 5000);
        assertEquals("kept", prefs.getString("referralId", ""));
        // The stored value appears unchanged in the URL and in prefs, which shows no new key
        // replaced it.
        assertTrue(loaded(main), loaded(main).contains("&refKey=kept&") && loaded(main).endsWith("&social="));
    }

    @Test
    public void offlineAsksToRetryOrCancel() {
        // Offline before the link opens, so the no-connection dialog appears instead of the page.
        LinkRun.online(false);
        MainActivity main = LinkRun.open(host, "openurl/http://app.example/help");
        AlertDialog dialog = LinkRun.alert(main.getString(R.string.noConnectionTitle));
        assertNotNull(dialog);
        // Back online before Retry is pressed, so the retry can load the page.
        LinkRun.online(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> loaded(main) != null, 5000));
        assertTrue(loaded(main).startsWith("http://app.example/help?"));

        LinkRun.online(false);
        new DeepLinkHandler(main, Host.PREFIX + "openurl/http://app.example/help");
        host.settle(300, 5000);
        // This time Cancel is pressed, so nothing loads and the home screen takes fragment_switch.
        LinkRun.alert(main.getString(R.string.noConnectionTitle)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(300, 5000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof HomeFragment);
    }
}
