// Stand-in for Google Analytics' GoogleAnalytics: makes trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId names the tracker's XML settings; the stand-in only keeps the number.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
