// Stand-in for Google Analytics' Tracker: logs each hit and keeps it in SENT_HITS for tests to read.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /**
     * Every hit sent by any tracker, oldest first, with the tracker's app and screen names merged in.
     */
    public static final List<Map<String, String>> SENT_HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final int configResId;
    private String appName;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Nothing leaves the process, unlike the library, which dispatches hits to the Analytics
     * servers.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        hit.put("config", String.valueOf(configResId));
        if (appName != null) {
            hit.put("appName", appName);
        }
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        hit.putAll(params);
        Log.d("Tracker", "send " + hit);
        SENT_HITS.add(hit);
    }
}
