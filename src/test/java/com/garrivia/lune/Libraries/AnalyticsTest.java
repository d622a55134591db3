/*
 * Tests the analytics the home and category screens send, then AnalyticsTracker's parameter rules
 * and AppSettings' premium flag with the ad flags it controls. Tracker.SENT_HITS and
 * FirebaseAnalytics.LOGGED_EVENTS are static lists that grow across tests, so each test first
 * notes their sizes and reads only what was added after that. hit matches a hit on alternating key
 * and value pairs, and event returns the first event with a given name and parameter.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Host;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.deeplink.DeepLinkHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Analytics from the screens, and the rules under it: AnalyticsTracker's parameters, AppSettings' premium and ad flags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AnalyticsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Copies the tail from index from while holding the list's monitor, so writers that lock the
     * same list cannot add during the copy.
     */
    private static <T> List<T> since(List<T> list, int from) {
        synchronized (list) {
            return new ArrayList<>(list.subList(from, list.size()));
        }
    }

    /**
     * pairs alternates keys and values; for example "hitType", "event", "action", "2" needs both
     * entries in one hit, and a missing key gives null, which never matches.
     */
    private static boolean hit(List<Map<String, String>> hits, String... pairs) {
        return hits.stream().anyMatch(h -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(h.get(pairs[i]))) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Returns the first match's parameters, or fails with the number of events searched.
     */
    private static Bundle event(List<FirebaseAnalytics.LoggedEvent> events, String name, String key, String value) {
        for (FirebaseAnalytics.LoggedEvent e : events) {
            if (e.name.equals(name) && value.equals(e.params.getString(key))) {
                return e.params;
            }
        }
        throw new AssertionError("no " + name + " with " + key + "=" + value + " in " + events.size() + " events");
    }

    @Test
    public void screensSendHitsAndEvents() {
        // Sizes taken before the Host and screen exist, so their hits and events are counted.
        int hits = Tracker.SENT_HITS.size();
        int events = FirebaseAnalytics.LOGGED_EVENTS.size();
        Host host = new Host();
        // An intent with no link extra opens the home screen.
        MainActivity main = (MainActivity) host.launch(MainActivity.class, new Intent());
        host.settle(500, 10000);

        List<Map<String, String>> sent = since(Tracker.SENT_HITS, hits);
        assertTrue(hit(sent, "hitType", "screenview", "screenName", "Home", "appName", "Lune"));
        assertTrue(hit(sent, "hitType", "event", "category", "Home", "action", "Home Page Opened"));
        assertEquals("Lune", event(since(FirebaseAnalytics.LOGGED_EVENTS, events), "app_open", "App_Name", "Lune").getString("App_Name"));
        event(since(FirebaseAnalytics.LOGGED_EVENTS, events), "view_item", "Homepage", "Opened");

        // Constructing the handler opens category 2, named Birthday, in the running activity.
        new DeepLinkHandler(main, Host.PREFIX + "category/2/Birthday");
        host.settle(500, 10000);
        // Read again from the same start, so this list holds the home hits as well.
        sent = since(Tracker.SENT_HITS, hits);
        assertTrue(hit(sent, "hitType", "screenview", "screenName", "category"));
        assertTrue(hit(sent, "hitType", "event", "category", "category", "action", "2"));
        Bundle frames = event(since(FirebaseAnalytics.LOGGED_EVENTS, events), "view_item", "FramesPage", "Opened");
        assertEquals("Birthday", frames.getString("CategoryName"));
        assertEquals("2", frames.getString("Category"));
    }

    /**
     * addParam keeps an empty string for a null value and drops null or empty keys; params stay
     * across logEvent calls.
     */
    @Test
    public void trackerParamsAccumulateAndNamesMapToEvents() {
        int events = FirebaseAnalytics.LOGGED_EVENTS.size();
        AnalyticsTracker tracker = new AnalyticsTracker(app);
        tracker.addParam("a", "1");
        tracker.addParam("b", null);
        tracker.addParam(null, "x");
        // Dropped like the null key; the first event then has exactly two params, a and b.
        tracker.addParam("", "y");
        tracker.logEvent("share");
        tracker.addParam("a", "2");
        tracker.logEvent("Custom Event");

        List<FirebaseAnalytics.LoggedEvent> logged = since(FirebaseAnalytics.LOGGED_EVENTS, events);
        assertEquals(2, logged.size());
        // The name "share" maps to Firebase's SHARE event; unknown names are logged as given.
        assertEquals(FirebaseAnalytics.Event.SHARE, logged.get(0).name);
        assertEquals(2, logged.get(0).params.size());
        assertEquals("1", logged.get(0).params.getString("a"));
        assertEquals("", logged.get(0).params.getString("b"));
        assertEquals("Custom Event", logged.get(1).name);
        assertEquals("the last value of a key wins", "2", logged.get(1).params.getString("a"));
        assertEquals("earlier params are sent again", "", logged.get(1).params.getString("b"));

        // logCrash logs "tag: message" to FirebaseCrash.LOGGED.
        AnalyticsTracker.logCrash(Log.ERROR, "Where", "what");
        assertEquals("Where: what", FirebaseCrash.LOGGED.get(FirebaseCrash.LOGGED.size() - 1));
    }

    /**
     * setPremium persists the flag and switches all four ad flags together on the same object; a
     * new AppSettings reads both back.
     */
    @Test
    public void premiumIsStoredAndTurnsTheAdFlagsOff() {
        AppSettings settings = new AppSettings(app);
        assertFalse("nothing stored", settings.getPremium());
        assertTrue(settings.bannerEnabled && settings.interstitialEnabled && settings.nativeEnabled && settings.getRewardedEnabled());

        settings.setPremium(app, true);
        assertTrue(settings.getPremium());
        assertFalse(settings.bannerEnabled || settings.interstitialEnabled || settings.nativeEnabled || settings.getRewardedEnabled());
        AppSettings later = new AppSettings(app);
        assertTrue("read back", later.getPremium());
        assertFalse(later.bannerEnabled || later.interstitialEnabled || later.nativeEnabled || later.getRewardedEnabled());

        settings.setPremium(app, false);
        assertFalse(new AppSettings(app).getPremium());
        // Setting premium false turns the ad flags of the same object back on.
        assertTrue(settings.bannerEnabled && settings.interstitialEnabled && settings.nativeEnabled && settings.getRewardedEnabled());

        // Written as a string under "premium" in "prefs"; any value other than false reads as
        // premium.
        app.getSharedPreferences("prefs", 0).edit().putString("premium", "yes").commit();
        assertTrue("any value but false counts", new AppSettings(app).getPremium());
    }
}
