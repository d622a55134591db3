/*
 * Application subclass that hands out one shared analytics Tracker, built lazily from the
 * global_tracker XML configuration.
 */
package com.garrivia.lune.Libraries;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garrivia.lune.R;

public class AnalyticsApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so that racing first calls build only one Tracker; later calls reuse the cached
     * one.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

}
