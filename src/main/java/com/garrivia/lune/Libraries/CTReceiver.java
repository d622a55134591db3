/*
 * Broadcast receiver for the install referrer. When the "referrer" extra carries a utm_source
 * value, it reports that value with the device id to a referral endpoint, then forwards the same
 * intent to the analytics CampaignTrackingReceiver. The HTTP request is asynchronous and its
 * response is ignored.
 */
package com.garrivia.lune.Libraries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class CTReceiver extends BroadcastReceiver {

    private AppSettings settings;
    private AppUtils utils;
    private String referralUrl = "http://app.example/referral.php?";

    @Override
    public void onReceive(Context context, Intent intent) {

        settings = new AppSettings(context);
        utils = new AppUtils();
        settings.log("ReferralReceiver"," " + intent.getAction());
        settings. log("ReferralReceiver"," " + intent.getDataString());
        settings. log("ReferralReceiver"," " + intent.toString());
        settings. log("ReferralReceiver"," " + intent.getStringExtra("referrer"));

        String referrerString = intent.getStringExtra("referrer");
        // Accepts both the plain and URL-encoded forms; replace drops every occurrence of either
        // prefix and keeps the rest, so "utm_source=promo" becomes "promo" and
        // "utm_source%3Dpromo%26utm_medium%3Dx" becomes "promo%26utm_medium%3Dx", appended
        // unchanged as src.
        if(referrerString != null && (referrerString.contains("utm_source=") || referrerString.contains("utm_source%3D")) ){
            referrerString = referrerString.replace("utm_source=", "").replace("utm_source%3D", "");
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10000);
            settings. log("Intent URl",referralUrl+"devid="+utils.getDeviceId(context)+"&src="+referrerString);
            client.get(referralUrl+"devid="+utils.getDeviceId(context)+"&src="+referrerString, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }
            });
        }
        // Runs whether or not a referral was sent, so campaign tracking sees every intent.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
