/*
 * App-wide helpers. They build the device query string from SIM, locale, device id, stored
 * referral id and package info, and show the offline dialog that retries or exits. They also send
 * Google Analytics hits, open share intents either through the system chooser or aimed at one
 * package, and check URLs and connectivity. The instance holds only the fallback country used when
 * no two-letter code is found, and restartApp and exitApp expect the context to be MainActivity.
 */
package com.garrivia.lune.Libraries;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.R;

import java.net.URL;
import java.util.Locale;

public class AppUtils {
    public int defaultMode = 1;
    /**
     * Fallback returned by both country lookups whenever the platform gives no two-letter code.
     */
    private String defaultCountry = "gb";

    /**
     * Joins eight key=value pairs with '&' and no leading '?', e.g.
     * "country=gb&lang=en&devid=...&devcountry=us". "&data=1" is appended only for premium users,
     * and the result is logged through AppSettings before it is returned.
     */
    public String buildQueryString(Context context) {
        String params = "";
        AppSettings settings = new AppSettings(context);
        String country = getSimCountryCode(context);
        String language = getLanguage(context);
        String deviceId = this.getDeviceId(context);
        String refKey = this.getReferralId(context);
        String devCountry = this.getCountryCode(context);
        PackageInfo pInfo = null;
        int versionCode = 0;
        String versionName = "";
        String packageName = "";
        // If the package lookup fails, appname and versionname go out empty and versioncode as 0,
        // instead of the method aborting.
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pInfo.packageName;
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params = "country=" + country +
                "&lang=" + language +
                "&devid=" + deviceId +
                "&refKey=" + refKey +
                "&appname=" + packageName +
                "&versioncode=" + versionCode +
                "&versionname=" + versionName +
                "&devcountry=" + devCountry;

        params += settings.getPremium() ? "&data=1" : "";
        settings.log("params", params);
        return params;
    }

    /**
     * Each replace hits every occurrence, so "icon_png" and "icon.png" both become "icon.webp",
     * and "_webp" becomes ".webp".
     */
    public String toWebp(String url) {
        url = url.replace(".png", ".webp");
        url = url.replace("_png", ".webp");
        url = url.replace("_webp", ".webp");
        return url;
    }

    /**
     * The dialog is not cancelable, so the user must pick a button. Retry restarts the app when
     * mode is 0, replays a click on view when mode is 1, and does nothing for other modes. The
     * negative button either exits the app or just dismisses, depending on cleanExit, which is
     * unboxed and so must not be null.
     */
    public void showOfflineDialog(final Context context, int mode, final View view, Boolean cleanExit) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.offlineModeTitle));
        dialog.setMessage(context.getString(R.string.offlineModeMessage));

        dialog.setPositiveButton(context.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                if (mode == 0)
                    restartApp(context);
                else if (mode == 1) {
                    view.performClick();
                }
            }
        });
        if (cleanExit) {
            dialog.setNegativeButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int id) {
                    di.dismiss();
                    exitApp(context);
                }
            });
        } else {
            dialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int id) {
                    di.dismiss();
                }
            });
        }
        Dialog dl = dialog.create();
        dl.setCancelable(false);
        dl.show();
    }

    /**
     * With screen tracking on, a screen view named after the category is sent before the event
     * hit. Failures are printed and swallowed, and a null tracker sends nothing.
     */
    public void sendTrackingEvent(Context context, Tracker tracker, String category, String action, String label, boolean addScreenTracking) {
        if (tracker != null) {
            try {
                tracker.setAppName(context.getString(R.string.app_name));
                if (addScreenTracking) {
                    try {
                        tracker.setScreenName(category);
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * "share" opens the system chooser. Any other value is treated as a package name and the
     * intent goes straight to that app; if the app is not installed, the ActivityNotFoundException
     * is printed and ignored.
     */
    public void shareToApp(Context context, String whoIs, String message) {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            sharingIntent.setType("text/plain");
            try {
                if (whoIs.equals("share"))
                    context.startActivity(Intent.createChooser(sharingIntent, "Share Lune"));
                else {
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.setPackage(whoIs);
                    context.startActivity(sharingIntent);
                }
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts text matching Android's WEB_URL pattern. Failing that, an http or https string still
     * counts if java.net.URL can parse it. Empty or null input gives false.
     */
    public boolean isUrl(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            boolean matched = Patterns.WEB_URL.matcher(target).matches();
            String temp = target + "";
            if (!matched && URLUtil.isNetworkUrl(temp)) {
                try {
                    URL url = new URL(temp);
                    matched = true;
                } catch (Exception ex) {
                }

            }
            return matched;
        }
    }

    /**
     * The context must be a MainActivity, otherwise the cast throws ClassCastException. The
     * process is killed after the activity is finished.
     */
    public void exitApp(Context context) {
        ((MainActivity) context).finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Maps a short app key to the target package for shareToApp. The switch is case-sensitive, so
     * unknown keys, including other capitalizations, fall back to "share", which opens the
     * chooser.
     */
    public void shareVia(Context context, String app, String url) {
        String appName = "";
        switch (app) {
            case "whatsapp":
                appName = "com.whatsapp";
                break;
            case "facebook":
                appName = "com.facebook.katana";
                break;
            case "instagram":
                appName = "com.instagram.android";
                break;
            case "messenger":
                appName = "com.facebook.orca";
                break;
            case "line":
                appName = "jp.naver.line.android";
                break;
            case "wechat":
                appName = "com.tencent.mm";
                break;
            case "telegram":
                appName = "org.telegram.messenger";
                break;
            case "viber":
                appName = "com.viber.voip";
                break;
            case "imo":
                appName = "com.imo.android.imoim";
                break;
            case "snapchat":
                appName = "com.snapchat.android";
                break;
            case "hangout":
                appName = "com.google.android.talk";
                break;
            case "skype":
                appName = "com.skype.raider";
                break;
            case "BBM":
                appName = "com.bbm";
                break;
            case "tumbler":
                appName = "com.tumblr";
                break;
            case "twitter":
                appName = "com.twitter.android";
                break;
            case "kick":
                appName = "kik.android";
                break;
            case "pinterest":
                appName = "com.pinterest";
                break;
            case "vk":
                appName = "com.vkontakte.android";
                break;
            case "flicker":
                appName = "com.yahoo.mobile.client.android.flickr";
                break;
            case "plus":
                appName = "com.google.android.apps.plus";
                break;
            case "gmail":
                appName = "com.google.android.gm";
                break;
            default:
                appName = "share";
                break;
        }

        shareToApp(context, appName, url);
    }

    /**
     * Sent as devid in the query string.
     */
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Country from the app's current locale, e.g. "US" becomes "us". Anything not exactly two
     * characters, such as an empty string, becomes "gb".
     */
    public String getCountryCode(Context context) {
        String code = context.getResources().getConfiguration().locale.getCountry();
        if (code == null || code.length() != 2) {
            code = this.defaultCountry;
        }
        return code.toLowerCase(Locale.US);
    }

    /**
     * Reads "referralId" from the "prefs" shared preferences; the result is empty when it was
     * never stored.
     */
    public String getReferralId(Context context) {
        String hash = "";
        SharedPreferences settings = context.getSharedPreferences("prefs", 0);
        hash = settings.getString("referralId", "");
        return hash;
    }

    /**
     * Tries the SIM country first, then the network country on non-CDMA phones, then "gb". For
     * example, a SIM code "DE" gives "de", and no SIM code on a CDMA phone gives "gb". Any
     * exception from the telephony calls also yields "gb".
     */
    public String getSimCountryCode(Context context) {
        String code = this.defaultCountry;
        try {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            code = manager.getSimCountryIso();
            if (code == null || code.length() != 2) {
                int phoneType = manager.getPhoneType();
                if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    code = manager.getNetworkCountryIso();
                    if (code == null || code.length() != 2) {
                        code = this.defaultCountry;
                    }
                } else {
                    code = this.defaultCountry;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            code = this.defaultCountry;
        }
        return code.toLowerCase(Locale.US);
    }

    /**
     * True only when an active network exists and reports itself connected; errors count as
     * offline.
     */
    public boolean isNetworkConnected(Context context) {
        Boolean result = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork != null &&
                    activeNetwork.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Ignores the context: returns "test" when AppSettings.isDebug() is true, otherwise "en".
     */
    public String getLanguage(Context context) {
        return AppSettings.isDebug() ? "test" : "en";
    }

    /**
     * Finishes the current MainActivity and starts a fresh one; the cast needs context to be a
     * MainActivity.
     */
    public void restartApp(Context context) {
        ((MainActivity) context).finish();
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

}
