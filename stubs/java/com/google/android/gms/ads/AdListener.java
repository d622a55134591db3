// Stand-in for Google Mobile Ads' AdListener: since no ad ever loads here, no callback is ever made.
package com.google.android.gms.ads;

/**
 * Only two callbacks exist here; the library's AdListener has more.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
