/*
 * Static helpers for tests that drive MainActivity through deep links under Robolectric. They open
 * a link, switch the network on or off, register an app that takes shared text, read the next
 * started intent with choosers unwrapped, and find a showing AlertDialog by any text in its view
 * tree. All of them work through Robolectric's shadows of the application, so a change made by one
 * call lasts for the rest of the test.
 */
package com.garrivia.lune;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.lune.Activities.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** What the grid, frame, about, web and outward-intent tests share: a deep link into MainActivity, the network switch, dialogs. */
class LinkRun {

    /** Starts MainActivity with a `link` extra, as SplashScreen hands a deep link on. */
    static MainActivity open(Host host, String link) {
        // Callers pass only the part after Host.PREFIX, such as "review" or "frame/n101".
        return (MainActivity) host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + link));
    }

    static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active, connected Wi-Fi network; disconnected means no active network
        // at all, the null that ConnectivityManager returns when offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Puts an app on the device that takes shared text, as the share links and the share chooser expect. */
    static void installShareApp(String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        // The component's class name is derived from the package, e.g. "com.whatsapp.Share".
        app.activityInfo.name = packageName + ".Share";
        // A plain label, so choosers and lists can show the app without any resources.
        app.nonLocalizedLabel = packageName;
        // Registered only for ACTION_SEND with type text/plain, so an intent of any other type
        // will not resolve to this app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    /** The next intent the activity started, or the one inside it when that is a chooser. */
    static Intent started(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call moves one step on and
        // returns null once none are left.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // For a chooser, the intent the user would choose for is returned.
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** The showing alert that has a title, message or button with this text, or null. */
    static AlertDialog alert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that have since been dismissed, hence the
            // isShowing check.
            if (dialog instanceof AlertDialog && dialog.isShowing() && has(dialog.getWindow().getDecorView(), text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static boolean has(View view, String text) {
        // The whole text must be equal; a partial match does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Depth-first search; for a view that is not a ViewGroup the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
