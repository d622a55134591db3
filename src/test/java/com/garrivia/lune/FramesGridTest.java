/*
 * Tests the frames grid that a category or search link opens, with the cache in ObjectDatabase
 * keyed by category. Helpers read the grid's state from views: tiles counts adapter items, and
 * noFramesShown means the empty view is visible and the grid is gone. Tests open links with
 * LinkRun and wait with Host.runUntil for the server's answer. They also switch the network and
 * StubServer.down to reach the offline and failure paths.
 */
package com.garrivia.lune;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.quinny898.library.persistentsearch.SearchBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.deeplink.DeepLinkHandler;
import app.fragments.HomeFragment;
import standin.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The grid of a category or a search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FramesGridTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * The cache is shared by all tests, so each test uses its own keys.
     */
    private final ObjectDatabase cache = ObjectDatabase.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Gives -1 while the grid has no adapter, so "not loaded yet" differs from an empty grid.
     */
    private static int tiles(MainActivity main) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) main.findViewById(R.id.frame_recycler_view)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static boolean noFramesShown(MainActivity main) {
        return main.findViewById(R.id.noFrames).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.frame_recycler_view).getVisibility() == View.GONE;
    }

    @Test
    public void categoryShowsItsCachedFramesAtOnceThenTheServersAndKeepsThem() {
        // Two cached frames for "party" give a count of 2 before the server's answer replaces
        // them.
        cache.saveObject("party", "[{\"code\":\"old1\",\"keys\":[]},{\"code\":\"old2\",\"keys\":[]}]");
        MainActivity main = LinkRun.open(host, "home");
        // As a home card opens it; the cached frames show before the looper can deliver the refresh.
        new DeepLinkHandler(main, Host.PREFIX + "category/party/Party");
        // Runs the fragment transaction now, so the count is read from the cache before any looper
        // work.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, tiles(main));
        assertTrue(host.runUntil(() -> tiles(main) == 1, 10000));
        // The server's list, with p301, replaced the cached entry.
        assertTrue(cache.getObject("party").contains("\"code\":\"p301\""));
    }

    @Test
    public void searchShowsTheResultUncachedAndAnAnswerUnderSixCharactersShowsNoFrames() {
        MainActivity main = LinkRun.open(host, "search/heart");
        assertTrue(host.runUntil(() -> tiles(main) == 1, 10000));
        // Search results are never cached under the search term.
        assertNull(cache.getObject("heart"));
        // A second search from the grid's own box; the server answers "[]".
        EditText field = (EditText) ((SearchBox) main.findViewById(R.id.searchbox)).getChildAt(1);
        field.setText("nothing-like-this");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.runUntil(() -> noFramesShown(main), 10000));
    }

    @Test
    public void offlineWithoutCacheAsksToRetryOrCancel() {
        LinkRun.online(false);
        MainActivity main = LinkRun.open(host, "category/uncached-grid/None");
        host.settle(500, 5000);
        // Title lookup; LinkRun.alert gives null when no such dialog is found.
        AlertDialog offline = LinkRun.alert(main.getString(R.string.offlineModeTitle));
        assertNotNull(offline);
        // Retry while still offline asks again; once online it loads (this category has no frames).
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500, 5000);
        offline = LinkRun.alert(main.getString(R.string.offlineModeTitle));
        assertNotNull(offline);
        LinkRun.online(true);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> noFramesShown(main), 10000));
        // Cancel goes home.
        LinkRun.online(false);
        MainActivity again = LinkRun.open(host, "category/uncached-grid-2/None");
        host.settle(500, 5000);
        // main only supplies the title string; the dialog shown is again's.
        LinkRun.alert(main.getString(R.string.offlineModeTitle)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(500, 5000);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof HomeFragment);
    }

    /**
     * A failing server must end in the empty view with the logo hidden, not a loading state that
     * never ends.
     */
    @Test
    public void aLoadTheServerFailsShowsNoFramesInsteadOfLoadingOnAndOn() {
        StubServer.down = true;
        try {
            MainActivity main = LinkRun.open(host, "search/heart");
            assertTrue(host.runUntil(() -> noFramesShown(main), 10000));
            // INVISIBLE, not GONE, after the failed load.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.animated_logo).getVisibility());
        } finally {
            StubServer.down = false;
        }
    }

    /**
     * The term with "%" must reach the server and end in the empty view.
     */
    @Test
    public void searchForATermWithAPercentSignAsksTheServerForIt() {
        MainActivity main = LinkRun.open(host, "search/100%");
        assertTrue(host.runUntil(() -> noFramesShown(main), 10000));
    }
}
