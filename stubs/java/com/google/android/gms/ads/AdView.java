// Stand-in for Google Mobile Ads' AdView: no ad ever loads here, so it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A plain View here, whereas the library's AdView is a ViewGroup.
 */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request is only logged; no ad arrives, so the listener never hears of one.
     */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd: no ads are served here");
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }
}
