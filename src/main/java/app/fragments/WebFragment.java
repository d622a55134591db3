/*
 * Loads a web page named by the "URL" argument in a WebView, adding a query string from AppUtils
 * and handling referral pages. onAttach checks connectivity first. If offline, it shows a dialog
 * that must be answered: retry pops the top back stack entry and re-dispatches the page as a deep
 * link, and cancel goes home. If online and the "referral" argument is set while no referral id is
 * stored, it fetches one asynchronously and saves it. onCreateView then builds currentUrl and
 * loads it with JavaScript enabled.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import app.deeplink.DeepLinkHandler;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.DeepLinkWebViewClient;
import com.garrivia.lune.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends Fragment {

    private WebView webView;
    private View rootView;
    private AppUtils networkUtils;
    private AppSettings logger;
    /**
     * Written by onCreateView and also by the async referral response, which may finish before or
     * after the WebView exists.
     */
    private String currentUrl = "";
    private String baseUrl = "http://app.example/invite?";

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        logger = new AppSettings(getContext());
        networkUtils = new AppUtils();
        // networkUtils and logger are created here, before onCreateView, which relies on both.
        if (!networkUtils.isNetworkConnected(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.noConnectionTitle));
            builder.setMessage(getString(R.string.noConnectionMessage));
            final Bundle bundle = getArguments();
            builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Pops up to and including the topmost back stack entry. An empty stack or
                        // a host that is not MainActivity throws, and the catch lets the deep link
                        // still be sent.
                        FragmentManager fragmentManager = ((MainActivity) getContext()).getSupportFragmentManager();
                        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The retry path repeats the original request: the "URL" argument goes under
                    // the "referral/" path when a "referral" key exists, and under "openurl/"
                    // otherwise.
                    if (bundle.containsKey("referral")) {
                        new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "referral/" + bundle.getString("URL"));
                    } else {
                        new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "openurl/" + bundle.getString("URL"));
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "home");
                }
            });
            Dialog dialog = builder.create();
            // The dialog cannot be dismissed with back or an outside tap, so the user must pick
            // retry or cancel.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            final Bundle bundle = getArguments();
            // Request a referral key when none is stored yet
            if (bundle.containsKey("referral") && bundle.getString("referral") != null
                    && networkUtils.getReferralId(getContext()).equals("")) {
                logger.log("Creating ", "referral id");
                // Runs only when the stored referral id is the empty string. The failure handler
                // does nothing, so a failed request leaves it empty and the next attach asks
                // again.
                AsyncHttpClient client = new AsyncHttpClient();
                // Timeout is in milliseconds, so 10 seconds.
                client.setTimeout(10000);
                client.get(baseUrl + "devid=" + networkUtils.getDeviceId(getContext()) + "&generate", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String result = new String(bytes);
                        try {
                            JSONObject json = new JSONObject(result);
                            String key = json.getString("refKey");
                            // commit writes synchronously, so the id is stored before the page
                            // reloads. getReferralId in AppUtils reads it back on later attaches.
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            editor.putString("referralId", key);
                            editor.commit();
                            currentUrl = baseUrl + "devid=" + networkUtils.getDeviceId(getContext()) + "&refKey=" + key + "&social=";
                            // If the response arrives before onCreateView has made the WebView,
                            // only currentUrl is updated here.
                            if(webView != null) {
                                webView.loadUrl(currentUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.web_fragment, container, false);
            ImageView loadingGif = (ImageView) rootView.findViewById(R.id.animated_logo);
            Glide.with(getContext()).load(R.drawable.animatedlogopulse).into(loadingGif);
            String urlLink;
            final Bundle bundle = getArguments();
            String url = bundle.getString("URL");
            String isReferral = "false";
            if (bundle.containsKey("referral") && bundle.getString("referral") != null) {
                isReferral = bundle.getString("referral");
            }
            if (url.contains("#noparams")) {
                urlLink = url;
            } else {
                // Appends with "&" when the URL already has a query, e.g. "page?a=1" becomes
                // "page?a=1&" plus the built query string. A URL containing "#noparams" is used as
                // given.
                urlLink = url + (url.contains("?") ? "&" : "?") + networkUtils.buildQueryString(getContext());
            }
            // Any "referral" value other than "false" adds an empty social parameter to the end.
            if (!isReferral.equals("false")) {
                currentUrl = urlLink + "&social=";
            } else {
                currentUrl = urlLink;
            }
            logger.log("Web URL", currentUrl);
            // When offline, no WebView is set up. The dialog shown in onAttach is then the only
            // route forward.
            if (networkUtils.isNetworkConnected(getContext())) {
                DeepLinkWebViewClient webViewClient = new DeepLinkWebViewClient(getContext(), currentUrl, loadingGif);
                webView = (WebView) rootView.findViewById(R.id.web);
                webView.setWebViewClient(webViewClient);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(currentUrl);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        return rootView;
    }

}
