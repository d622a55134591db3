/*
 * Asks the PackageManager for every activity that can take the share and drops those whose package
 * is in the given list. Each remaining activity gets its own copy of the share intent, pinned to
 * it. The copies become the chooser's target plus its initial intents.
 */
package com.garrivia.lune.Libraries;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a chooser for a share intent that leaves out the listed packages (the app's own), with
 * one targeted intent for every other app that can take the share.
 */
public class ChooserBuilder {

    public Intent buildChooserIntent(PackageManager packageManager, Intent shareIntent, String title, List<String> packages) {
        List<Intent> targets = new ArrayList<>();
        // Flags 0 lists every matching activity, not only the default ones. The order the
        // PackageManager returns is the order offered.
        for (ResolveInfo info : packageManager.queryIntentActivities(shareIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (packages.contains(packageName)) {
                continue;
            }
            // The copy keeps the share's action, type and extras, and setComponent pins it to one
            // activity. Example: apps A, B and C match and the list holds B's package. A becomes
            // the chooser's main intent and C goes into EXTRA_INITIAL_INTENTS.
            Intent target = new Intent(shareIntent);
            target.setComponent(new ComponentName(packageName, info.activityInfo.name));
            targets.add(target);
        }
        // The first app is the chooser's own target and the rest are offered beside it.
        Intent first = targets.isEmpty() ? new Intent() : targets.remove(0);
        // With no app left, the chooser wraps an empty Intent and gets an empty initial-intents
        // array.
        Intent chooser = Intent.createChooser(first, title);
        // EXTRA_INITIAL_INTENTS must be a Parcelable array, which is why the typed toArray is
        // used.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
        return chooser;
    }
}
