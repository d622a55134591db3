// Stand-in for Google Mobile Ads' InterstitialAd: no ad ever loads here, so isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * The listener is never called here, whereas the library reports each load's outcome to it.
     */
    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "loadAd " + adUnitId + ": no ads are served here");
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * With nothing loaded there is nothing to show.
     */
    public void show() {
        Log.d("InterstitialAd", "show: no ad is loaded");
    }
}
