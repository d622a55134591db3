/*
 * Sends named events to Firebase Analytics with string parameters gathered beforehand through
 * addParam, and forwards crash log lines to Firebase Crash. Parameters stay in the two parallel
 * lists and go out with every later logEvent call on the same instance, since nothing clears them
 * after logging.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class AnalyticsTracker {

    private FirebaseAnalytics analytics;
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();

    public AnalyticsTracker(Context context) {
        this.analytics = FirebaseAnalytics.getInstance(context);

        if (keys != null && values != null) {
            keys.clear();
            values.clear();
        }
    }

    public static void logCrash(int level, String tag, String message) {
        FirebaseCrash.logcat(level, tag, message);
    }

    /**
     * Copies each key/value pair into a Bundle by index, so a repeated key keeps its last value.
     * Three names map to Firebase's predefined event constants, and any other name is logged as
     * given.
     */
    public void logEvent(String event) {
        Bundle params = new Bundle();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            params.putString(key, values.get(i));
        }

        switch (event) {
            case "view_item":
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                break;
            case "share":
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
                break;
            case "app_open":
                analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
                break;
            default:
                analytics.logEvent(event, params);
        }
    }

    /**
     * A null value becomes an empty string, while a null or empty key drops the whole pair, so the
     * key and value lists always stay the same length.
     */
    public void addParam(String key, String value) {
        if (value == null) {
            value = "";
        }
        if (key == null || key.equals("")) {
            return;
        }

        keys.add(key);
        values.add(value);
    }
}
