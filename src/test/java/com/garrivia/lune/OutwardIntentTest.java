/*
 * Checks that deep links leading out of the app start the expected intents: the store page, a
 * support mail with device details, a share to an installed app carrying the referral id, and URL
 * views. The first link goes through MainActivity via LinkRun.open. Later links build a
 * DeepLinkHandler on that same activity, and each LinkRun.started call consumes one started
 * intent, so every link has to be checked before the next one is opened.
 */
package com.garrivia.lune;

import android.content.Intent;
import android.os.Build;

import com.garrivia.lune.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.deeplink.DeepLinkHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links that hand the user to other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OutwardIntentTest {
    private final Host host = new Host();

    @Test
    public void storeMailShareAndUrlLinksStartTheirIntents() {
        // The share text is expected to end with a link built from this referral id.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("referralId", "k123").commit();
        // Gives the share link an installed app to target; the share check below expects this
        // package.
        LinkRun.installShareApp("com.whatsapp");
        MainActivity main = LinkRun.open(host, "review");
        Intent store = LinkRun.started(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        new DeepLinkHandler(main, Host.PREFIX + "email");
        Intent mail = LinkRun.started(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the address alone.
        assertEquals("hello@app.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the app version and Build.MODEL, whatever Robolectric reports as the
        // model.
        assertTrue(body, body.contains("App Version: 1.0\n") && body.contains("Device Model : " + Build.MODEL));

        new DeepLinkHandler(main, Host.PREFIX + "share");
        Intent share = LinkRun.started(main);
        assertEquals("com.whatsapp", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttp://app.example/phase/k123"));

        // openurlexternally, an unknown action (the rest of the link is the URL) and a plain URL: a URL chooser.
        new DeepLinkHandler(main, Host.PREFIX + "openurlexternally/https://app.example/help");
        assertEquals("https://app.example/help", LinkRun.started(main).getDataString());
        new DeepLinkHandler(main, Host.PREFIX + "https://app.example/news");
        assertEquals("https://app.example/news", LinkRun.started(main).getDataString());
        new DeepLinkHandler(main, "http://app.example/plain");
        assertEquals("http://app.example/plain", LinkRun.started(main).getDataString());

        // Text that is no URL, and an unknown action whose rest no app opens, start nothing.
        new DeepLinkHandler(main, "not a link");
        new DeepLinkHandler(main, Host.PREFIX + "nosuchaction/page");
        // started has consumed every earlier intent, so one empty check covers both links above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
