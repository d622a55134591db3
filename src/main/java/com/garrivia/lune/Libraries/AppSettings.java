/*
 * Holds per-instance app flags: a premium state stored in the "prefs" SharedPreferences file as
 * the text "true" or "false", and ad-type switches derived from it. The constructor reads the
 * stored value and turns every ad type off for premium users and on for others. setPremium writes
 * the file and recomputes the same switches.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppSettings {

    private static Boolean debug = false;
    private Boolean logEnabled = false;
    public String logTag = "LUNE";

    private Boolean adsEnabled = false;
    public Boolean bannerEnabled = true;
    public Boolean interstitialEnabled = true;
    public Boolean rewardedEnabled = true;
    public Boolean nativeEnabled = true;

    private Boolean premium = false;

    public AppSettings(Context context){
        premium = checkPremium(context);
        setAdFlags(!getPremium());
    }

    public static Boolean isDebug() {
        return debug;
    }

    public Boolean getAdsEnabled() {
        return adsEnabled;
    }

    /**
     * A missing key defaults to "false"; any stored text other than exactly "false" counts as
     * premium.
     */
    public Boolean checkPremium(Context context){

        SharedPreferences mPrefs = context.getSharedPreferences("prefs", 0);

        String premium = mPrefs.getString("premium", "false");

        return !premium.equals("false");

    }

    /**
     * apply() writes asynchronously, so the field and ad switches change at once while the disk
     * write may still be pending.
     */
    public void setPremium(Context context, Boolean premium){

        try{
            SharedPreferences mPrefs = context.getSharedPreferences("prefs", 0);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            String prem = "false";
            if(premium){
                prem = "true";
            }
            mEditor.putString("premium", prem).apply();

            this.premium = premium;
            setAdFlags(!getPremium());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setBannerAdType(Context context, String adType){

        try{
            SharedPreferences mPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putString("bannerAdType", adType).apply();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sets the native, banner, interstitial and rewarded switches to one value; the parameter
     * shares its name with the adsEnabled field, which is not assigned here and keeps false.
     */
    public void setAdFlags(Boolean adsEnabled){

        this.nativeEnabled = adsEnabled;
        setBannerEnabled(adsEnabled);
        setInterstitialEnabled(adsEnabled);
        setRewardedEnabled(adsEnabled);
    }

    /**
     * logEnabled is private with no setter in this class, so it stays false and nothing is
     * written; when enabled, output goes at error level and a null message prints as "null".
     */
    public void log(String tag, String message){
        if(isLogEnabled()){
            Log.e(tag, ""+message);
        }
    }

    public Boolean isLogEnabled() {
        return logEnabled;
    }

    public void setBannerEnabled(Boolean bannerEnabled) {
        this.bannerEnabled = bannerEnabled;
    }

    public Boolean getPremium() {
        return premium;
    }

    public void setInterstitialEnabled(Boolean interstitialEnabled) {
        this.interstitialEnabled = interstitialEnabled;
    }

    public Boolean getRewardedEnabled() {
        return rewardedEnabled;
    }

    public void setRewardedEnabled(Boolean rewardedEnabled) {
        this.rewardedEnabled = rewardedEnabled;
    }
}
