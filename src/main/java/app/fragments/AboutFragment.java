/*
 * Builds the about screen once per fragment instance and keeps the inflated view in rootView, so
 * later onCreateView calls return that same view and only log. On the first build it shows the app
 * version, adds ripple foregrounds on API 21 and up, and hides the remove-ads card for premium
 * users. It then wires each card to an action: most cards pass a deep-link string to
 * DeepLinkHandler, the Instagram card calls openInstagram, remove-ads opens the onboarding
 * activity, and restore calls into the host MainActivity. onCreate must run before onCreateView,
 * because the premium check reads the AppSettings that onCreate creates.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.deeplink.DeepLinkHandler;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;
import com.garrivia.lune.R;

public class AboutFragment extends Fragment {

    /**
     * Holds the inflated layout across view recreations; a non-null value makes onCreateView skip
     * all setup and return it unchanged.
     */
    View rootView;
    SharedPreferences prefs;
    /**
     * Set to true when any of the three purchase flags in prefs.xml is true; within this instance
     * it is never set back to false.
     */
    Boolean isPremium = false;
    /**
     * Created in onCreate and used for the first premium check and for logging when the view is
     * reused.
     */
    private AppSettings analytics;

    /**
     * Tries the Instagram app first by limiting the intent to its package. If no activity handles
     * that, it falls back to the account's web address with no package set, so any app that views
     * that URI can open it. A failure of the fallback is printed and ignored.
     */
    public void openInstagram() {
        try {
            Uri uri = Uri.parse("http://instagram.com/_u/exampleaccount");
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

            instagramIntent.setPackage("com.instagram.android");

            try {
                startActivity(instagramIntent);
            } catch (ActivityNotFoundException anfe) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleaccount")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, which calls getPremium and log on it.
        analytics = new AppSettings(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.about_fragment, container, false);
            CardView shareLayout = (CardView) rootView.findViewById(R.id.tellFriendRelative);
            CardView instaLayout = (CardView) rootView.findViewById(R.id.InstagramRelative);
            CardView rateApp = (CardView) rootView.findViewById(R.id.RateApp);
            CardView helpLayout = (CardView) rootView.findViewById(R.id.NeedHelpRelative);
            CardView moreAppsLayout = (CardView) rootView.findViewById(R.id.moreappsRelative);
            CardView removeAdsLayout = (CardView) rootView.findViewById(R.id.removeAds);
            CardView restoreLayout = (CardView) rootView.findViewById(R.id.RestorePurchases);
            String versionString, versionName;
            try {
                // Reads this app's own package info; a NameNotFoundException leaves the version
                // text unset. Example: versionName 2.1 and versionCode 14 are shown as Version
                // 2.1.14.
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = "Version " + pInfo.versionName;
                versionString = String.valueOf(pInfo.versionCode);
                TextView versionText = (TextView) rootView.findViewById(R.id.version);
                versionText.setText(versionName + "." + versionString);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // getDrawable with a theme argument needs API 21, so on older devices the cards keep
            // no ripple foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    shareLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    instaLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    helpLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    moreAppsLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    rateApp.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    removeAdsLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    restoreLayout.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Premium is checked two ways, through AppSettings and through the flags in prefs.xml;
            // either one hides the remove-ads card.
            if (analytics.getPremium()) {
                removeAdsLayout.setVisibility(View.GONE);
            }

            try {
                prefs = getContext().getSharedPreferences("prefs.xml", this.getContext().MODE_PRIVATE);
                // Any of the one-time purchase, monthly or six-month flags counts as premium; a
                // missing key reads as false.
                if (prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false)) {
                    isPremium = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isPremium) {
                removeAdsLayout.setVisibility(View.GONE);
            }

            removeAdsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the onboarding activity with the fromOverlayPage extra, using
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent onboardingIntent = new Intent(getContext(), MainActivityOnboarding.class);
                    onboardingIntent.putExtra("fromOverlayPage", "fromOverlayPage");
                    onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(onboardingIntent);
                }
            });

            // The share, help, rate and more-apps cards each join the deeplinkPrefix string
            // resource with an action name and pass the result to a new DeepLinkHandler; the
            // handler object is not kept.
            shareLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "share");
                }
            });

            instaLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openInstagram();
                }
            });

            helpLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "email");
                }
            });

            rateApp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "review");
                }
            });


            moreAppsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The store address is joined after the openurlexternally action with a slash
                    // and is not encoded.
                    new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "openurlexternally" + "/" + "https://play.google.com/store/apps/developer?id=Example+Developer");
                }
            });

            restoreLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Requires the host context to be MainActivity; any other host makes this cast
                    // throw when the card is tapped.
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.restorePurchases();
                }
            });

        } else {
            // Reached when the fragment instance is reused and its view was already built, so no
            // views are looked up or rewired.
            analytics.log("homefragment", "retained state");
        }
        return rootView;
    }

}
