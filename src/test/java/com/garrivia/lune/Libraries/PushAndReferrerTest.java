/*
 * Feeds the app's FirebaseMessagingService, FirebaseInstanceIDService and CTReceiver intents
 * shaped as the system sends them. It then checks what they leave behind: notifications in the
 * shadow NotificationManager, a log line, campaign-tracking broadcasts, and the referral posts
 * recorded by StubServer. A Host is created before the services run, and its runUntil and settle
 * wait for the work that follows. Static lists such as StubServer.referrals and
 * CampaignTrackingReceiver.RECEIVED last across tests, so the tests compare counts or use unique
 * tags instead of absolute contents.
 */
package com.garrivia.lune.Libraries;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Activities.SplashScreen;
import com.garrivia.lune.Host;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import standin.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, the token refresh and the install referrer, as the system hands them over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushAndReferrerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push message as FCM does: its data entries as the start intent's extras. */
    private Notification push(String... data) {
        // The action the messaging service is started with.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come as key, value pairs, so the count must be even.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Runs onStartCommand at once with flags 0 and start id 1, so any notification is posted
        // before the lookup below.
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications pile up across pushes within a test, so the last one belongs to this push
        // only if it posted one; when it did not, the previous notification comes back, which the
        // assertSame checks rely on.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensSplashWithTheLink() {
        Host host = new Host();
        // Marks onboarding as done, so tapping the notification leads to MainActivity and not to
        // the onboarding screen.
        app.getSharedPreferences("prefs.xml", 0).edit().putBoolean("onBoard", true).commit();
        Notification n = push("title", "New frames", "body", "Birthday frames are in", "link", Host.PREFIX + "about");

        assertNotNull(n);
        assertEquals("New frames", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Birthday frames are in", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals(Host.PREFIX + "about", tap.getStringExtra("link"));

        host.launch(tap);
        // The "Restore purchases" text is taken as the sign that MainActivity followed the link;
        // the wait is bounded at 15 seconds.
        assertTrue(host.runUntil(() -> host.current instanceof MainActivity && host.texts().contains("Restore purchases"), 15000));
    }

    @Test
    public void notificationPictureIsOptionalAndMessagesWithoutLinkOrTextAreDropped() {
        new Host();
        // An empty image value leaves the notification without a picture.
        Notification plain = push("title", "t", "body", "b", "link", "x", "image", "");
        assertNull(plain.extras.get(Notification.EXTRA_PICTURE));

        Notification picture = push("title", "t", "body", "b", "link", "x", "image", "http://cdn.example/images/splash.png");
        // An image that loads gives the big-picture style, which sets both the picture and the
        // template extras.
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(picture.extras.getString(Notification.EXTRA_TEMPLATE));

        Notification unreachable = push("title", "t2", "body", "b", "link", "x", "image", "http://cdn.example/images/none.png");
        // An image that fails to load still yields the notification, only without a picture.
        assertEquals("t2", unreachable.extras.getString(Notification.EXTRA_TITLE));
        assertNull(unreachable.extras.get(Notification.EXTRA_PICTURE));

        // A missing link or title posts nothing, so the latest notification is still the same
        // object.
        assertSame("no link: nothing new", unreachable, push("title", "t3", "body", "b"));
        assertSame("no title: nothing new", unreachable, push("body", "b", "link", "x"));
    }

    @Test
    public void tokenRefreshIsLogged() {
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Token");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        // The expected message is built from the same token call, so the check does not depend on
        // the token's value.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(), logs.get(0).msg);
    }

    @Test
    public void referrerWithUtmSourceReachesReferralPhpAndCampaignTrackingGetsEveryBroadcast() {
        Host host = new Host();
        // Fixes the device id, so the devid that referral.php receives is known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A unique source per run, because StubServer.referrals is static and keeps posts from
        // earlier tests.
        String src = "friend" + System.nanoTime();
        int tracked = CampaignTrackingReceiver.RECEIVED.size();
        // Four broadcasts: one with no utm_source, one with no referrer, one plain, and one
        // URL-encoded with a "b" suffix on the source. Only the last two carry a source, so only
        // they should be posted, the encoded one decoded.
        String[] referrers = {"utm_campaign=" + src, null, "utm_source=" + src + "&utm_medium=cpc", "utm_source%3D" + src + "b%26utm_medium%3Dcpc"};
        for (String referrer : referrers) {
            new CTReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        }

        assertEquals("campaign tracking gets every broadcast", tracked + 4, CampaignTrackingReceiver.RECEIVED.size());
        // Waits for the two expected posts; settle then gives a stray third post time to arrive
        // before the exact comparison.
        assertTrue(host.runUntil(() -> sent(src).size() >= 2, 10000));
        host.settle(300, 2000);
        // The list is sorted, so src comes before src + "b".
        assertEquals(List.of("a1b2c3 " + src, "a1b2c3 " + src + "b"), sent(src));
    }

    /** What referral.php received as "devid src" for the src values that hold the tag, sorted. */
    private static List<String> sent(String tag) {
        // Reads under the list's own lock, so the stream sees a consistent list while requests may
        // still be landing.
        synchronized (StubServer.referrals) {
            // Each record is {devid, src}; contains rather than equals lets the tag match the "b"
            // variant as well.
            return StubServer.referrals.stream().filter(r -> r[1].contains(tag)).map(r -> r[0] + " " + r[1]).sorted().collect(Collectors.toList());
        }
    }
}
