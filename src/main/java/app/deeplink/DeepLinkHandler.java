/*
 * Turns an incoming link string into an in-app action: the constructor strips the configured
 * prefix, takes the first path segment as an action and the rest as parameters, and sends them to
 * one of the handlers below. Handlers swap fragments in the MainActivity container, show dialogs
 * or launch external intents, and links not handled in-app fall through to openUrl. The frame path
 * fetches JSON, caches it in ObjectDatabase, and then either starts a download of missing images
 * or opens the editor. Most handlers cast the Context to MainActivity, so it must be that
 * activity.
 */
package app.deeplink;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.fragments.AboutFragment;
import app.fragments.EditorFragment;
import app.fragments.FramesFragment;
import app.fragments.HomeFragment;
import app.fragments.WebFragment;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.FrameDownloader;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work happens in the constructor, so creating an instance is how a link is handled. The
 * splash dialog re-enters the same way by constructing a new handler for its target link.
 */
public class DeepLinkHandler {
    /**
     * Set only by the constructor: action is the first segment after the prefix and params is the
     * remaining segments rejoined with slashes. Both stay empty strings when the link lacks the
     * prefix.
     */
    public String action, params;
    private AppUtils utils;
    private AppSettings appSettings;

    /**
     * Deeplink Handler
     */
    public DeepLinkHandler(final Context activity, String url) {
        Boolean valid = false;
        this.action = "";
        this.params = "";
        this.appSettings = new AppSettings(activity);
        this.utils = new AppUtils();
        this.appSettings.log("Deeplink Called : ", url);
        try {
            // The prefix comes from a string resource, and only links that start with it are
            // parsed as actions.
            String deepLinkPrefix = activity.getString(R.string.deeplinkPrefix);
            String urlWithoutDeepLink;
            if (url.startsWith(deepLinkPrefix)) {
                urlWithoutDeepLink = url.substring(deepLinkPrefix.length());
                // Worked example: the prefix followed by "category/12/Nature" gives action
                // "category" and params "12/Nature". String.split drops trailing empty pieces, so
                // a trailing slash is lost from params. A link equal to the prefix yields action
                // "", which goes to the default branch with an empty url.
                String[] pieces = urlWithoutDeepLink.split("/");
                this.action = pieces[0];
                this.params = TextUtils.join("/", Arrays.copyOfRange(pieces, 1, pieces.length));
                valid = true;

                // Every in-app case returns at once. Only openurlexternally and unknown actions
                // break out to reach openUrl below with a replaced url. The favourites case
                // returns without calling anything.
                switch (action) {
                    case "category":
                        this.openCategory(activity, this.params);
                        return;
                    case "frame":
                        this.loadFrame(activity, this.params);
                        return;
                    case "review":
                        this.rateApp(activity);
                        return;
                    case "email":
                        this.sendFeedbackEmail(activity);
                        return;
                    case "share":
                        this.shareApp(activity);
                        return;
                    case "referral":
                        this.openReferral(activity, this.params);
                        return;
                    case "favourites":
                        return;
                    case "search":
                        this.openSearch(activity, this.params);
                        return;
                    case "removeAdsIAP":
                        this.showPremiumDialog(activity, this.params);
                        return;
                    case "EditorFragment":
                        this.openEditor(activity, this.params);
                        return;
                    case "openurl":
                        this.openWebPage(activity, this.params);
                        return;
                    case "about":
                        this.openAbout(activity);
                        return;
                    case "home":
                        this.openHomeFragment(activity);
                        return;
                    case "splash":
                        this.showSplashDialog(activity, this.params);
                        return;
                    case "openurlexternally":
                        // The parameters become the whole URL. Split keeps the empty piece between
                        // the two slashes after a scheme, so rejoining with "/" restores them
                        // intact.
                        url = this.params;
                        break;
                    case "restartApp":
                        this.restartApp(activity);
                        return;
                    case "interstitial":
                        this.noOp(activity);
                        return;
                    case "exitDialog":
                        this.showExitDialog(activity);
                        return;
                    default:
                        // Unknown actions open the remainder of the link as a URL
                        url = urlWithoutDeepLink;
                        break;
                }
            } else if (!utils.isUrl(url)) {
                return;
            }
            openUrl(activity, url);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks for confirmation before closing. The exit button finishes the Context, which must be a
     * MainActivity for the cast to succeed, and cancel only dismisses.
     */
    private void showExitDialog(Context mContext) {
        final Context context = mContext;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Exit Lune");
        alertDialog.setMessage("Are you sure you want to exit the app.");
        alertDialog.setPositiveButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) context).finish();
            }
        });
        alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Checks for frame JSON cached under the page key first, so a repeated link opens without a
     * network call. On a miss it builds a query from language, country (falling back to "us" when
     * no country code is available), type=frame and the page, and requests it with a 10000 ms
     * timeout. A non-empty response is cached under the same key before it is opened, and an empty
     * one sends the user home.
     */
    private void loadFrame(final Context context, final String page) {
        final ObjectDatabase database = ObjectDatabase.getInstance(context);
        final String data = database.getObject(page);
        if (data != null) {
            openImageList(context, data);
        } else {
            String country;
            if (utils.getCountryCode(context) == null) {
                country = "us";
            } else {
                country = utils.getCountryCode(context);
            }
            String lang = utils.getLanguage(context);
            String jsonUrl = context.getString(R.string.json_main) +
                    "?lang=" + lang +
                    "&country=" + country +
                    "&type=frame&" +
                    "page=" + page;
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(10000);
            httpClient.get(jsonUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The response bytes are decoded with the platform default charset.
                    String jsonResponse = new String(responseBody);
                    if (!jsonResponse.isEmpty()) {
                        database.saveObject(page, jsonResponse);
                        openImageList(context, jsonResponse);
                    } else {
                        openHomeFragment(context);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }

    private Intent buildStoreIntent(Context activity, String installer) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", installer, activity.getPackageName())));
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return storeIntent;
    }

    /**
     * Offers the premium purchase. Buying delegates to MainActivity.launchPurchase, so the Context
     * must be that activity.
     */
    private void showPremiumDialog(Context mContext, String callback) {
        final Context context = mContext;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(context.getString(R.string.go_premium));
        alertDialog.setMessage(context.getString(R.string.premium_message));
        alertDialog.setPositiveButton(context.getString(R.string.buy_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) context).launchPurchase();
            }
        });
        alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Expects params to be a JSON object whose "splash" member holds image, button, message, type,
     * url and priority strings. optString yields "" for missing keys and "null" for JSON null,
     * which is why both are checked, and with no usable type nothing is shown. A malformed payload
     * ends in the JSONException catch without a dialog.
     */
    private void showSplashDialog(Context mContext, String callback) {
        try {
            final Context context = mContext;
            final String url, message, image, button, type;
            final String json = callback;
            JSONObject splObj = new JSONObject(callback).getJSONObject("splash");
            image = splObj.optString("image");
            button = splObj.optString("button");
            message = splObj.optString("message");
            type = splObj.optString("type");
            url = splObj.optString("url");
            String priority = splObj.optString("priority");
            if (type != null && !type.equals("null") && !type.isEmpty()) {
                final Dialog dialog = new Dialog(context);
                // Only priority "HIGH" makes the dialog non-cancelable, so back and outside taps
                // cannot close it. Any other value, including a missing one, keeps it cancelable.
                Boolean cancel = ((priority == null) || !priority.equals("HIGH")) ? true : false;
                dialog.setCancelable(cancel);
                try {
                    // Has to run before setContentView, because window features cannot be
                    // requested once content is set.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.setContentView(R.layout.image_dialog);
                RequestOptions options = new RequestOptions();
                options.centerCrop();
                options.placeholder(R.drawable.tile_default_square_gray);
                options.fitCenter();
                // IMAGE
                ImageView image1 = (ImageView) dialog.findViewById(R.id.splashImage);
                // Glide loads the image URL into the splash view and shows the gray placeholder
                // until it arrives.
                RequestBuilder<Drawable> builder = Glide.with(context).load(image);
                builder.apply(options);
                builder.into(image1);
                // MESSAGE
                TextView message1 = (TextView) dialog.findViewById(R.id.splashMessage);
                message1.setText(message);
                // BUTTON
                final TextView button1 = (TextView) dialog.findViewById(R.id.splashButtonText);
                button1.setText(button);
                image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image and the button behave the same way. With a usable url, the
                        // full splash JSON is stored under "splash" in the "prefs" preferences and
                        // written synchronously by commit before the dialog closes. The url is
                        // then handled as a new deep link, which may itself be another in-app
                        // action. Without a url a tap only dismisses.
                        if (url != null && !url.equals("null") && !url.equals("")) {
                            SharedPreferences myPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putString("splash", json);
                            editor.commit();
                            dialog.dismiss();
                            new DeepLinkHandler(context, url);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (url != null && !url.equals("null") && !url.equals("")) {
                            SharedPreferences myPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putString("splash", json);
                            editor.commit();
                            dialog.dismiss();
                            new DeepLinkHandler(context, url);
                        } else {
                            dialog.dismiss();
                        }

                    }
                });
                dialog.show();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Opens an email composer. A mailto SENDTO intent is answered only by apps that handle that
     * scheme, and the chooser lets the user pick one. The body is prefilled with app version and
     * device details above a feedback marker. If the package lookup fails, the version fields stay
     * empty strings rather than aborting.
     */
    public void sendFeedbackEmail(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "hello@app.example", null));
            i.putExtra(Intent.EXTRA_SUBJECT, "LUNE Feedback");
            String androidVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
            String device = Build.DEVICE;
            String model = Build.MODEL;
            String product = Build.PRODUCT;

            String versionName = "";
            String versionCode = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = String.valueOf(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String userInfo = "\nDo not delete the below information. \n\n";
            userInfo += "App Version: " + versionName + "\n";
            userInfo += "App VersionCode: " + versionCode + "\n";
            userInfo += "Device : " + device + "\n";
            userInfo += "Device Model : " + model + "\n";
            userInfo += "Android Version : " + androidVersion + "\n";
            userInfo += "Product : " + product + "\n\n\n";
            userInfo += "Feedback :- \n\n\n";

            i.putExtra(Intent.EXTRA_TEXT, userInfo);
            context.startActivity(Intent.createChooser(i, "Send Email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes frame JSON, an array whose first element is an object with a "keys" array, turns each
     * key into a full image URL and hands the list to FrameDownloader. If getMissingComponents
     * reports anything, a download starts and the editor is not opened here; otherwise the editor
     * opens at once with the object's JSON. An empty array or a non-object first element sends the
     * user home.
     */
    public void openImageList(Context context, String data) {
        try {
            JSONObject object = new JSONArray(data).optJSONObject(0);
            if (object == null) {
                openHomeFragment(context);
                return;
            }
            JSONArray array = object.getJSONArray("keys");
            List<String> components = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each key has its spaces replaced by underscores, is passed through utils.toWebp,
                // and is then prefixed with the image URL base resource, e.g. "gold leaf" becomes
                // "gold_leaf" before the last two steps.
                String item = array.get(i).toString().replace(" ", "_");
                item = utils.toWebp(item);
                item = context.getString(R.string.imageurlPrefix) + item;
                components.add(item);
            }

            FrameDownloader frameDownloader = new FrameDownloader(context);
            frameDownloader.setComponentUrls(components);
            // The frame id is the object's JSON text, the same string openEditor receives in the
            // other branch.
            frameDownloader.setFrameId(object.toString());

            if (frameDownloader.getMissingComponents().size() > 0) {
                frameDownloader.startDownload();
            }
            else {
                this.openEditor(context, object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No operation.
     */
    public void noOp(Context context) {

    }

    /**
     * Puts the frame JSON under "json" in the arguments and replaces whatever is in the
     * fragment_switch container, pushing the old state onto the back stack.
     * commitAllowingStateLoss lets the commit succeed even after the activity has saved its state,
     * but the change is lost if the activity is later restored. The other navigation methods use
     * commit and rely on their catch instead.
     */
    public void openEditor(Context context, String json) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("json", json);
            Fragment fragment = new EditorFragment();
            FragmentTransaction fragmentTransaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment, "EditorFragment fragment");
            fragmentTransaction.addToBackStack("FramesFragment");
            fragment.setArguments(bundle);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows AboutFragment in the same container and records the change on the back stack, so back
     * returns to the previous screen.
     */
    public void openAbout(Context context) {
        try {
            appSettings.log("Opening", "About Page");
            Fragment fragment = new AboutFragment();
            FragmentTransaction fragmentTransaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment);
            fragmentTransaction.addToBackStack("home");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web links always go to an "Open in" chooser. Any other scheme is launched only when some
     * installed activity resolves it, so an unhandled scheme is silently ignored.
     */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(url));
        if (url.startsWith("https://") || url.startsWith("http://")
                || intent.resolveActivity(context.getPackageManager()) != null) {
            Intent activityIntent = Intent.createChooser(intent, "Open in");

            context.startActivity(activityIntent);
        }

    }

    /**
     * Replaces the container with a fresh HomeFragment without touching the back stack, so earlier
     * entries stay beneath it. It is the fallback when frame data is empty or has no object.
     */
    public void openHomeFragment(Context context) {
        try {
            Fragment fragment = new HomeFragment();
            FragmentTransaction fragmentTransaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment, "Home Fragment");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Params are "id/name": "12/Nature" passes luneCategory "12" and luneCategoryName "Nature",
     * and a bare "12" passes an empty name. The frames grid replaces the container and is added to
     * the back stack.
     */
    public void openCategory(Context context, String params) {
        try {
            String[] components = params.split("/");
            String id = components[0];
            String category = components.length > 1 && components[1] != null ? components[1] : "";
            appSettings.log("Opening", "Category : " + id);
            Bundle tranBundle = new Bundle();
            tranBundle.putString("luneCategory", id);
            tranBundle.putString("luneCategoryName", category);
            Fragment fragment = new FramesFragment();
            fragment.setArguments(tranBundle);
            FragmentTransaction fragmentTransaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment, "Grid Frames");
            fragmentTransaction.addToBackStack("home");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts by finishing the activity and then starting the same intent it was launched with,
     * so the original launch data is replayed.
     */
    public void restartApp(Context context) {
        try {
            Intent restartApp = ((MainActivity)context).getIntent();
            ((MainActivity)context).finish();
            context.startActivity(restartApp);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the first segment of params is used as the keyword. It goes in luneCategory with Search
     * set to true, so FramesFragment gets the same keys as openCategory plus the flag. Unlike
     * openCategory, this change is not added to the back stack.
     */
    public void openSearch(Context context, String params) {
        try {
            String[] components = params.split("/");
            String category = components[0];
            appSettings.log("Searching", "Keyword : " + category);
            Bundle tranBundle = new Bundle();
            tranBundle.putString("luneCategory", category);
            tranBundle.putString("luneCategoryName", "");
            tranBundle.putBoolean("Search", true);
            Fragment fragment = new FramesFragment();
            fragment.setArguments(tranBundle);
            FragmentTransaction fragmentTransaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment, "Grid Frames");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the store app's scheme first. When no activity handles it, the
     * ActivityNotFoundException triggers the web store page instead. A failure of that fallback is
     * not caught here and reaches the constructor's catch.
     */
    public void rateApp(Context context) {
        try {
            context.startActivity(buildStoreIntent(context, "market://details"));
        } catch (ActivityNotFoundException e) {
            context.startActivity(buildStoreIntent(context, "http://play.google.com/store/apps/details"));
        }
    }

    /**
     * Passes params as the "URL" argument of an in-app WebFragment added to the back stack. Params
     * still contain the link's inner slashes because the constructor rejoins them.
     */
    public void openWebPage(Context context, String params) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("URL", params);
            Fragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment);
            fragmentTransaction.addToBackStack("home");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a custom share chooser. The text is a fixed title plus a base link, extended with
     * "/phase/" and the referral id when one is set. Each ACTION_SEND plain-text handler becomes a
     * LabeledIntent aimed at that exact activity. Email clients get a subject and the
     * message/rfc822 type, and every other handler gets plain text.
     */
    public void shareApp(Context context) {
        String referrel = utils.getReferralId(context);

        try {
            Resources resources = context.getResources();

            String refStr = "";
            if(referrel != null && !referrel.equals(""))
                refStr += "/phase/" + referrel;
            String shareBody = "http://app.example" + refStr;
            String title = "Make awesome photo FramesFragment with Lune App!";
            String shareMessage = title + "\n" + shareBody;
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            List<LabeledIntent> intentList = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);

            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                // Packages matching these substrings are skipped before any intent is built, while
                // bluetooth packages are skipped further down, after logging.
                if (packageName.contains("garrivia") || packageName.contains("translate") || packageName.contains("nfc")) {
                    continue;
                }

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                if (packageName.contains("facebook") || packageName.contains("twitter")) {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                } else if (packageName.contains("android.apps.inbox") || packageName.contains("android.gm")) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "LUNE Photo Frames");
                    intent.setType("message/rfc822");
                } else {
                    try {
                        intent.setType("text/plain");
                    } catch(Exception e) {
                        intent.setType("text/plain");
                        e.printStackTrace();
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                }
                appSettings.log("share labels", packageName);
                if(packageName.contains("bluetooth")) continue;
                // Move chat apps to 2nd location
                if( intentList.size() > 0 && (packageName.contains("messaging") ||
                        packageName.contains("whatsapp") ||
                        packageName.contains("android.talk") ||
                        packageName.contains("com.facebook.orca") ||
                        packageName.contains("telegram.messenger") ||
                        packageName.contains("com.bsb.hike") ||
                        packageName.contains("viber.voip") ||
                        packageName.contains("com.tencent.mm") ||
                        packageName.contains("line.android") ||
                        packageName.contains(".android.talk"))) {
                    // Inserting at index 1 needs at least one entry already, hence the size check.
                    // With [A, B], a chat app C gives [A, C, B]; a chat app seen first is appended
                    // as the first entry, and each later chat app pushes earlier ones back.
                    intentList.add(1,new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                } else {
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }

            }

            // The first entry becomes the chooser's target and the rest are passed as
            // EXTRA_INITIAL_INTENTS. If every handler was skipped the list is empty, get(0)
            // throws, and the catch below leaves the share unshown.
            Intent chooserIntent = Intent.createChooser(intentList.get(0), resources.getString(R.string.share_Lune));
            intentList.remove(0);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

            context.startActivity(chooserIntent);

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openWebPage, plus a "referral" argument set to the string "true" rather than a
     * boolean.
     */
    public void openReferral(Context context, String params) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("URL", params);
            bundle.putString("referral", "true");
            Fragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_switch, fragment);
            fragmentTransaction.addToBackStack("home");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
