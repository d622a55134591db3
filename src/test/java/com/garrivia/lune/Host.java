/*
 * Keeps a stack of ActivityControllers in start order, whose top is current. runUntil advances the
 * main looper in 100 ms steps and calls follow after each step. follow turns the starts recorded
 * for current into launches, new intents or entries in outward, pops finished Activities and
 * passes back results it tracks in requests. texts and screenshot read current and only the
 * dialogs attached to it. Tests make one Host, launch an Activity, then wait with runUntil or
 * settle.
 */
package com.garrivia.lune;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StubServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * Plays the host's part for the app under Robolectric, and no more: it starts the stand-in server,
 * grants the permissions the app asks for, binds the billing intent to the billing stand-in,
 * delivers the intents that the app's Activities start to the app's own Activities, and idles the
 * main looper. Intents for other apps are only recorded.
 */
public class Host {
    /**
     * Tests append a path to this to build the "link" extras they pass.
     */
    public static final String PREFIX = "http://app.example/link/";

    /**
     * Tests add owned items here for the app's restore to find.
     */
    public final BillingStandIn billing = new BillingStandIn();
    /** Intents the app started that no Activity of its own handles (store, mail, chooser, ...). */
    public final List<Intent> outward = new ArrayList<>();
    /**
     * The top of the stack; null until the first launch, and follow does nothing while it is null.
     */
    public Activity current;
    /**
     * The last element is current's controller; follow destroys and removes entries as Activities
     * finish.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Host() {
        // Called for every Host, so each test that builds one calls StubServer.start again.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Billing bind intent mapped to billing, so the app's bindService gets billing as its
        // binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Starts an Activity of the app as the launcher or another app would. */
    public Activity launch(Intent intent) {
        try {
            // The intent must name a component; asSubclass throws ClassCastException if the class
            // is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and visible, so the returned Activity is resumed
            // and its views exist.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            current = controller.get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setClass changes the caller's intent before it is launched.
     */
    public Activity launch(Class<? extends Activity> type, Intent intent) {
        return launch(intent.setClass(RuntimeEnvironment.getApplication(), type));
    }

    /** Idles the looper and follows started Activities until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        // Timed by the wall clock, while each pass advances the looper's own clock by 100 ms; with
        // millis of 0 or less the condition is never checked and false is returned.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            // Starts are followed before the check, so a condition about host.current sees the
            // newest Activity.
            follow();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A real pause lets background threads, such as server replies, run and post to
                // the looper.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs until the looper has stayed idle for the quiet time, the time is up. */
    public void settle(long quietMillis, long millis) {
        // A one-element array because the lambda cannot assign a local; it holds the last time the
        // looper was seen busy.
        long[] since = {System.currentTimeMillis()};
        runUntil(() -> {
            // Checked after runUntil's 100 ms idle, so pending work, even work posted later,
            // restarts the quiet time.
            if (!shadowMainLooper().isIdle()) {
                since[0] = System.currentTimeMillis();
            }
            // For settle(500, 10000): quiet passes are counted from the call, so an idle looper
            // returns after about 500 ms; runUntil's result is dropped, so a busy one just stops
            // at 10 s.
            return System.currentTimeMillis() - since[0] > quietMillis;
        }, millis);
    }

    private void follow() {
        if (current == null) {
            return;
        }
        ShadowActivity.IntentForResult started;
        // Drains every start recorded for current; a start made with startActivity has request
        // code -1.
        while ((started = shadowOf(current).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            ComponentName component = intent.getComponent();
            // Implicit intents, such as a chooser, and other packages' components are only
            // recorded.
            if (component == null || !component.getPackageName().equals(current.getPackageName())) {
                outward.add(intent);
            } else if (component.getClassName().equals(current.getClass().getName()) && !current.isFinishing()) {
                stack.get(stack.size() - 1).newIntent(intent);
            } else {
                Activity from = current;
                launch(intent);
                // Only starts made for a result (request code 0 or more) keep their intent; null
                // means no result on finish.
                requests.put(current, started.requestCode >= 0 ? intent : null);
                if (from.isFinishing()) {
                    // from is now second from the top; a finish-and-start, such as a restart,
                    // replaces it.
                    stack.remove(stack.size() - 2).pause().stop().destroy();
                }
                // Returns so the new current's starts are read on the next pass rather than with
                // from's.
                return;
            }
        }
        // The last Activity on the stack stays current even when finishing.
        if (current.isFinishing() && stack.size() > 1) {
            Activity finished = current;
            stack.remove(stack.size() - 1).pause().stop().destroy();
            current = stack.get(stack.size() - 1).get();
            Intent request = requests.remove(finished);
            if (request != null) {
                // receiveResult matches the stored intent to its request code and calls
                // onActivityResult with the finished Activity's result code and data.
                shadowOf(current).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            // The Activity below is resumed only after any result has reached it.
            stack.get(stack.size() - 1).resume();
        }
    }

    /**
     * Launched Activity to the intent that started it for a result, or to null.
     */
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();

    /** The texts on the screen: the Activity's views, then the open dialogs'. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        // Depth-first, so the texts come in view-tree order.
        collect(current.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (onScreen(dialog)) {
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return out;
    }

    /** A dialog is on the screen while it shows over the current Activity. */
    private boolean onScreen(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps wrapper contexts, such as a theme wrapper, to find the Activity the dialog
        // belongs to.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return dialog.isShowing() && context == current;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the Activity's window, and over it the open dialogs, into a PNG file. */
    public void screenshot(String path) throws IOException {
        View root = current.getWindow().getDecorView();
        // At least 1 × 1, because Bitmap.createBitmap rejects a zero width or height, as in a
        // window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (onScreen(dialog)) {
                View window = dialog.getWindow().getDecorView();
                // Shades everything drawn so far before each dialog, as the dim behind a dialog
                // does.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centres the dialog: a 1080-pixel bitmap and a 900-pixel window give an x offset
                // of (1080 - 900) / 2 = 90.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The system's media scanner as the host plays it (robolectric.properties installs it): records
     * the file in the media store and reports its Uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // The base shadow still records the scan.
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
                // One media-store row per path, named after the file; its Uri is what the callback
                // reports.
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (callback != null) {
                    // Posted to the main looper, so the callback runs only when the looper idles,
                    // after scanFile has returned.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
                }
            }
        }
    }
}
