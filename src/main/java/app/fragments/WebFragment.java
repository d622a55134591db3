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
import b.d.a.a.a_2;
import b.d.a.a.c_2;
import c.a.a.a.e_2;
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
    private String currentUrl = "";
    private String baseUrl = "http://app.example/invite?";

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        logger = new AppSettings(getContext());
        networkUtils = new AppUtils();
        if (!networkUtils.isNetworkConnected(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.b(getString(R.string.noConnectionTitle));
            builder.a(getString(R.string.noConnectionMessage));
            final Bundle bundle = getArguments();
            builder.c(getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        FragmentManager fragmentManager = ((MainActivity) getContext()).b();
                        fragmentManager.a(fragmentManager.b(fragmentManager.b() - 1).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bundle.containsKey("referral")) {
                        new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "referral/" + bundle.getString("URL"));
                    } else {
                        new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "openweb/" + bundle.getString("URL"));
                    }
                }
            });
            builder.a(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "home");
                }
            });
            Dialog dialog = builder.a();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            final Bundle bundle = getArguments();
            // Request a referral key when none is stored yet
            if (bundle.containsKey("referral") && bundle.getString("referral") != null
                    && networkUtils.getReferralId(getContext()).equals("")) {
                logger.log("Creating ", "referral id");
                a_2 client = new a_2();
                client.c(10000);
                client.a(baseUrl + "devid=" + networkUtils.getDeviceId(getContext()) + "&generate", new c_2() {
                    @Override
                    public void a(int i, e_2[] headers, byte[] bytes) {
                        String result = new String(bytes);
                        try {
                            JSONObject json = new JSONObject(result);
                            String key = json.getString("refKey");
                            SharedPreferences.Editor editor = MainActivity.preferences.edit();
                            editor.putString("referralId", key);
                            editor.commit();
                            currentUrl = baseUrl + "devid=" + networkUtils.getDeviceId(getContext()) + "&refKey=" + key + "&social=";
                            if(webView != null) {
                                webView.loadUrl(currentUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void b(int i, e_2[] headers, byte[] bytes, Throwable throwable) {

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
            b.b.a.c_2.e(getContext()).a(Integer.valueOf(R.drawable.animatedlogopulse)).a(loadingGif);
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
                urlLink = url + (url.contains("?") ? "&" : "?") + networkUtils.buildQueryString(getContext());
            }
            if (!isReferral.equals("false")) {
                currentUrl = urlLink + "&social=";
            } else {
                currentUrl = urlLink;
            }
            logger.log("Web URL", currentUrl);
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
