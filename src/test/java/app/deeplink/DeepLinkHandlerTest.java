/*
 * Robolectric tests of DeepLinkHandler, each handler built directly from a link string and the
 * application Context. The first test checks the split of a link after PREFIX. The first path
 * segment becomes action, and everything after the next slash, slashes included, becomes params.
 * The second test feeds in two splash campaigns that must not open a dialog: one with an empty
 * type and one cut off mid-JSON.
 */
package app.deeplink;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    /**
     * Each link is this prefix followed by action and then params.
     */
    private static final String PREFIX = "http://app.example/link/";

    @Test
    public void linkSplitsIntoActionAndParams() {
        Context app = RuntimeEnvironment.getApplication();
        // "favourites" and "interstitial" do nothing, so only the split is seen here.
        DeepLinkHandler link = new DeepLinkHandler(app, PREFIX + "favourites/2/Birth day");
        assertEquals("favourites", link.action);
        assertEquals("2/Birth day", link.params);

        // The params keep the slashes of a URL or JSON inside them.
        link = new DeepLinkHandler(app, PREFIX + "favourites/{\"url\":\"http://app.example/link/about\"}");
        assertEquals("{\"url\":\"http://app.example/link/about\"}", link.params);

        link = new DeepLinkHandler(app, PREFIX + "interstitial");
        assertEquals("interstitial", link.action);
        // With no slash after the action, params is the empty string, not null.
        assertEquals("", link.params);

        // Text that is neither a deep link nor a URL is ignored.
        link = new DeepLinkHandler(app, "interstitial");
        // Without the prefix, action is the empty string rather than null.
        assertEquals("", link.action);
    }

    @Test
    public void splashCampaignWithoutTypeOrWithBrokenJsonShowsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        new DeepLinkHandler(app, PREFIX + "splash/{\"splash\":{\"type\":\"\",\"message\":\"Hi\"}}");
        new DeepLinkHandler(app, PREFIX + "splash/{\"splash\":");
        // No dialog was shown. The truncated JSON also must not throw, or the constructor call
        // itself would fail the test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
