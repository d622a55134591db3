// Stand-in for Google Analytics' CampaignTrackingReceiver: logs each referrer broadcast and keeps it in RECEIVED.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    public static final List<Intent> RECEIVED = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * The library's receiver hands the referrer on to Analytics; this one only records it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "referrer " + intent.getStringExtra("referrer"));
        RECEIVED.add(intent);
    }
}
