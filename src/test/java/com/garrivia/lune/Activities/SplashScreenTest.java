/*
 * Tests SplashScreen's first run: it fetches the home JSON, stores it in ObjectDatabase under
 * "home_json", hands it to MainActivityOnboarding, and passes any "link" extra on to MainActivity.
 * A retry dialog covers a missing connection or a failing server. Tests follow the app's own
 * Activity starts through Host.runUntil. setUp also empties the static MainActivity.homeJson,
 * which persists across tests like the database does.
 */
package com.garrivia.lune.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.garrivia.lune.Host;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;
import com.garrivia.lune.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SplashScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    private ObjectDatabase db;

    @Before
    public void setUp() {
        host = new Host();
        // The database outlives a test; each test starts without a cached home JSON.
        db = ObjectDatabase.getInstance(app);
        db.getWritableDatabase().delete("objects", "code = ?", new String[]{"home_json"});
        // A static field, so it keeps the value from an earlier test in the same JVM unless it is
        // reset here.
        MainActivity.homeJson = "";
    }

    /**
     * Sets the active network to a disconnected Wi-Fi NetworkInfo, so the app's connectivity check
     * finds no connection.
     */
    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * The first run with no link must store the home JSON and open onboarding with it.
     */
    @Test
    public void splashStoresTheHomeJsonAndOpensOnboardingOnTheFirstRun() {
        host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> host.current instanceof MainActivityOnboarding, 20000));

        String stored = db.getObject("home_json");
        // The assertion message is the stored text, so a failure shows what the server answered.
        assertTrue(stored, stored.contains("\"hero\""));
        // Onboarding gets the same string in its intent that was stored.
        assertEquals(stored, host.current.getIntent().getStringExtra("home_json"));
        // Without a link the splash passes an empty string, not null.
        assertEquals("", host.current.getIntent().getStringExtra("link"));
        // The flag is read from the preferences file named prefs.xml.
        assertTrue(app.getSharedPreferences("prefs.xml", 0).getBoolean("onBoard", false));
    }

    @Test
    public void onboardingHandsTheLinkOnToMainOrReturnsToItsCard() {
        // From the start with a link: the splash skips the home JSON, onboarding passes the link on.
        host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN).putExtra("link", Host.PREFIX + "about"));
        assertTrue(host.runUntil(() -> host.current instanceof MainActivityOnboarding, 20000));
        // The start button must launch MainActivity, which Host follows.
        host.current.findViewById(R.id.onboardingStart).performClick();
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity, 20000));
        assertEquals(Host.PREFIX + "about", host.current.getIntent().getStringExtra("link"));
        // The link reaches MainActivity, which shows AboutFragment in fragment_switch.
        assertTrue(host.runUntil(() -> fragmentName().equals("AboutFragment"), 10000));

        // Opened from a remove-ads card, its button only returns.
        Activity card = host.launch(MainActivityOnboarding.class, new Intent().putExtra("fromOverlayPage", true));
        while (shadowOf(card).getNextStartedActivity() != null) {
            // The started Activities are recorded for the whole app; this drops the earlier ones.
        }
        card.findViewById(R.id.onboardingStart).performClick();
        // From a card, the button only finishes and starts nothing.
        assertTrue(card.isFinishing());
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    /**
     * Simple class name of the fragment in fragment_switch, or "" if none; valid only while
     * host.current is a MainActivity.
     */
    private String fragmentName() {
        android.support.v4.app.Fragment f = ((MainActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        return f == null ? "" : f.getClass().getSimpleName();
    }

    /**
     * Offline with no cache, the splash shows a dialog that cannot be dismissed; Retry restarts
     * the splash, which then uses the cache.
     */
    @Test
    public void offlineWithoutCacheAsksToRetryAndWithCacheGoesOn() {
        goOffline();
        // The dialog is shown while the Activity starts, so getLatestDialog finds it without
        // running the looper.
        Activity splash = host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.texts().contains(app.getString(R.string.noConnectionTitle)));
        assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse("the user must choose", shadowOf(dialog).isCancelable());

        // Retry starts the splash again with the same intent; by now a cached copy exists.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the finish and the restart posted by Retry happen.
        shadowMainLooper().idle();
        assertTrue(splash.isFinishing());
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), again.getComponent().getClassName());
        // Seeds the cache before the relaunch; the network stays disconnected.
        db.saveObject("home_json", "{\"hero\":[]}");
        host.launch(again);
        assertTrue(host.runUntil(() -> host.current instanceof MainActivityOnboarding, 10000));
        assertEquals("{\"hero\":[]}", host.current.getIntent().getStringExtra("home_json"));
    }

    /**
     * A failing home request must show the no-connection dialog and store nothing.
     */
    @Test
    public void homeRequestFailingWithoutCacheAsksToRetry() {
        // StubServer.down is static, so finally resets it even when the wait fails.
        StubServer.down = true;
        try {
            host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> host.texts().contains(app.getString(R.string.noConnectionTitle)), 15000));
        } finally {
            StubServer.down = false;
        }
        // getObject gives null once the entry is gone.
        assertNull(db.getObject("home_json"));
    }
}
