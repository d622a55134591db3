// Stand-in for Google Mobile Ads' AdRequest: a request that no ad server ever answers here.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * Has only build here, with no targeting or test-device settings.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
