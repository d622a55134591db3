/*
 * Shows a grid of share targets for an image whose content URI arrives in the fragment arguments
 * under "uri", plus a banner ad. onCreateView builds one card for each package in a fixed list
 * that is installed, adds a final "Others" card, and lays the cards out in rows of four inside the
 * scroll container. A card for a specific app sends an explicit ACTION_SEND with the image and
 * promo text. The "Others" card goes through shareImage and the system chooser instead. The logger
 * is set up in onCreate and rootView in onCreateView, and both are read later by onResume.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.ChooserBuilder;
import com.garrivia.lune.R;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so the card grid is inflated and filled once per fragment
     * instance; later calls return the same view.
     */
    View rootView;
    /**
     * Assigned in onCreate, which the lifecycle runs before onCreateView and onResume, both of
     * which call it without a null check.
     */
    private AppSettings logger;

    /**
     * Generic image share used by the "Others" card: an ACTION_SEND JPEG intent with the URI as
     * EXTRA_STREAM is passed with a package list to ChooserBuilder, and its result is wrapped in a
     * system chooser; any failure is only printed.
     */
    public void shareImage(Uri imageUri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Lets whichever app receives the intent read the content URI without holding its own
            // permission to it.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ChooserBuilder chooserBuilder = new ChooserBuilder();
            List<String> targetApps = new ArrayList<>();
            // If the lookup below fails, the fixed package name is used here instead, so the list
            // still gets two entries.
            String launcherPackageName = "";
            try {
                launcherPackageName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                launcherPackageName = "com.garrivia.lune";
            }
            targetApps.add("com.garrivia.lune");
            targetApps.add(launcherPackageName);
            Intent chooser = chooserBuilder.buildChooserIntent(getContext().getPackageManager(), share, "Share Lune", targetApps);
            startActivity(Intent.createChooser(chooser, "Share Image"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when getPackageInfo finds the package; NameNotFoundException means it is
     * not installed. getActivity() must be non-null, so call this only while the fragment is
     * attached.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new AppSettings(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // no saved state, inflate view as usual
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.share_fragment, container, false);
            // Requires a "uri" string argument; this parse sits outside every try block, so a
            // missing argument fails view creation.
            Uri imageURLUri = Uri.parse(getArguments().getString("uri"));
            // Order here sets card order; packages that are not installed are skipped, so the grid
            // holds only installed apps.
            List<String> supportedApps = new ArrayList<String>();
            supportedApps.add("com.whatsapp");
            supportedApps.add("com.facebook.katana");
            supportedApps.add("com.instagram.android");
            supportedApps.add("com.facebook.orca");
            supportedApps.add("jp.naver.line.android");
            supportedApps.add("com.tencent.mm");
            supportedApps.add("org.telegram.messenger");
            supportedApps.add("com.viber.voip");
            supportedApps.add("com.imo.android.imoim");
            supportedApps.add("com.snapchat.android");
            supportedApps.add("com.google.android.talk");
            supportedApps.add("com.skype.raider");
            supportedApps.add("com.bbm");
            supportedApps.add("com.tumblr");
            supportedApps.add("com.twitter.android");
            supportedApps.add("kik.android");
            supportedApps.add("com.pinterest");
            supportedApps.add("com.vkontakte.android");
            supportedApps.add("com.yahoo.mobile.client.android.flickr");
            supportedApps.add("com.google.android.apps.plus");
            supportedApps.add("com.google.android.gm");
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.scrollView);

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Compound division truncates back to int, e.g. a 1080 px wide display gives 1080 /
            // 4.1 = 263.4, so 263 px per card, which leaves room for four cards plus row padding.
            width /= 4.1;

            List<View> cards = new ArrayList<>();
            try {
                for (int i = 0; i < supportedApps.size(); i++) {
                    final String packageName = supportedApps.get(i);
                    if (isAppInstalled(packageName)) {
                        // A failure inside this try, such as getApplicationInfo throwing
                        // NameNotFoundException, drops only this app's card; the loop moves on to
                        // the next package.
                        try {
                            View temp = View.inflate(getContext(),
                                    R.layout.share_button_cards, null);
                            CardView cardView = (CardView) temp.findViewById(R.id.cardview);
                            RelativeLayout cardContainer = (RelativeLayout) cardView.findViewById(R.id.cardviewContainer);
                            cardContainer.getLayoutParams().width = width;
                            // View.setForeground only exists from API 23, so older devices get
                            // cards without the ripple overlay.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                cardView.setForeground(getResources().getDrawable(R.drawable.ripple));
                            }
                            ImageView image = (ImageView) cardView.findViewById(R.id.shareIconImage);
                            TextView title = (TextView) cardView.findViewById(R.id.shareIconTitle);
                            image.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(supportedApps.get(i)));
                            title.setText(getActivity().getPackageManager()
                                    .getApplicationLabel(getActivity().getPackageManager()
                                            .getApplicationInfo(supportedApps.get(i),
                                                    PackageManager.GET_META_DATA)));
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent share = new Intent();
                                        share.setAction(Intent.ACTION_SEND);
                                        // setPackage makes the intent explicit, so it goes
                                        // straight to this app with no chooser; if that app cannot
                                        // take it, ActivityNotFoundException is caught and the tap
                                        // does nothing.
                                        share.setPackage(packageName);
                                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + " " +
                                                getString(R.string.luneTag) + " \n" + getString(R.string.shareUrl));
                                        share.putExtra(Intent.EXTRA_STREAM, imageURLUri);
                                        share.setType("image/jpeg");
                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            startActivity(share);
                                        } catch (ActivityNotFoundException ex) {
                                            ex.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cards.add(cardView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                View otherCard = View.inflate(getContext(),
                        R.layout.share_button_cards, null);
                // Unlike the per-app cards, the inflated root itself is cast to CardView here, so
                // the layout's root view must be that CardView.
                CardView cardView = (CardView) otherCard;
                RelativeLayout cardContainer = (RelativeLayout) cardView.findViewById(R.id.cardviewContainer);
                cardContainer.getLayoutParams().width = width;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cardView.setForeground(getResources().getDrawable(R.drawable.ripple));
                }
                ImageView image = (ImageView) cardView.findViewById(R.id.shareIconImage);
                TextView title = (TextView) cardView.findViewById(R.id.shareIconTitle);
                image.setImageDrawable(getResources().getDrawable(R.drawable.share));
                title.setText("Others");
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareImage(imageURLUri);
                    }
                });
                // The "Others" card is always the last entry, so cards.size() is at least one when
                // rows are computed.
                cards.add(cardView);
                logger.log("count", cards.size() + "");
                // Rows of four cards; the eighth slot always holds the last card
                int rows = cards.size() % 4 == 0 ? cards.size() / 4 : (cards.size() / 4) + 1;
                int count = 0;
                for (int i = 0; i < rows; i++) {
                    // Once count reaches 8, no more rows are added. With 11 cards, 3 rows are
                    // computed but only two are filled: slots 0 to 6 plus, in slot 7, card 10, the
                    // "Others" card.
                    if (count < 8) {
                        LinearLayout temp = new LinearLayout(getContext());
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        1.0f);
                        temp.setBackgroundColor(getResources().getColor(R.color.offwhite));
                        temp.setOrientation(LinearLayout.HORIZONTAL);
                        // Each row fills the parent's width, wraps its height and has weight 1.0,
                        // so rows share any spare height in the container.
                        temp.setLayoutParams(params);
                        temp.setPadding(8, 8, 8, 8);
                        linearLayout.addView(temp);
                        for (int j = 0; j < 4 && count < cards.size(); j++) {
                            // In slot 7 the last card is placed instead of card 7. When there are
                            // exactly 8 cards, these are the same card.
                            temp.addView(count == 7 ? cards.get((cards.size() - 1)) : cards.get(count));
                            count++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            // Reached when the retained view is reused; nothing is rebuilt, so the same grid and
            // click handlers stay in place.
            logger.log("homefragment", "retained state");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The ad view may be absent from the layout, hence the null check; rootView must
            // already exist, which onCreateView ensures.
            final AdView adView = (AdView) rootView.findViewById(R.id.adView);
            if (adView != null) {
                // When ads are enabled, the view is shown only from onAdLoaded. A request that
                // fails leaves its visibility as set in the layout.
                if (logger.interstitialEnabled) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // When ads are disabled, a visible banner is collapsed with GONE, so it takes
                    // no space in the layout.
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.GONE);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
