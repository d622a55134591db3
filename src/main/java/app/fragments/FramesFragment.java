/*
 * Shows a grid of frames for one category or search query given in the fragment arguments.
 * onCreateView builds a request URL and logs tracking events. It then either shows cached JSON
 * from ObjectDatabase and refreshes it from the network, or fetches directly, or, with no cache
 * and no connection, shows a blocking retry dialog. The fetchFrames callback saves category
 * results to the cache and calls showFrames, which parses the JSON array into FrameItem2 objects
 * through parseFrames and attaches a new FrameAdapter. The inflated view is kept in rootView, so a
 * reused instance skips the load, while the ad banner and search box are set up on every
 * onCreateView call.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.deeplink.DeepLinkHandler;
import app.frame.adapter.FrameAdapter;
import app.frame.main.model.FrameItem2;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AnalyticsTracker;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.Libraries.PauseOnScrollListener;
import com.garrivia.lune.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FramesFragment extends Fragment {
    private RecyclerView recyclerView;
    private FrameAdapter adapter;
    /**
     * Replaced by each parseFrames call and null until the first parse starts.
     */
    private List<FrameItem2> frames;
    private RelativeLayout overlay;
    private View rootView;
    private AppUtils appUtils;
    private ObjectDatabase database;
    private TextView percentLoaded;
    ImageView animatedLogo;
    private AppSettings appSettings;
    /**
     * True when cached JSON was shown first; a later network failure then keeps the cached grid
     * instead of showing the error message.
     */
    private Boolean fromCache = false;
    /**
     * Starts as the search placeholder string and becomes the query text in search mode; it is
     * shown as the search box logo text.
     */
    private String searchHint;
    /**
     * Read from the Search argument; search results are never written to the cache.
     */
    private Boolean isSearch;

    /**
     * Fetches the JSON with a 10 second timeout. The client's URL encoding is off, so the URL is
     * sent as built, with the page value already encoded by onCreateView.
     */
    private void fetchFrames(String newURL, final String category) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10000);
        client.setURLEncodingEnabled(false);
        appSettings.log("Category Url", newURL);

        client.get(newURL, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody);
                // Because && binds tighter than ||, search results are shown directly without
                // being saved. Category results are shown only when saveObject returns true and,
                // when refreshing cached data, only while the fragment still has a view.
                if (isSearch || database
                        .saveObject(category, s) && (!fromCache || getView() != null)) {
                    showFrames(s);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With cached frames already on screen, a failed refresh changes nothing;
                // otherwise the error message is shown.
                if (!fromCache) {
                    showFrames(null);
                }
            }

            @Override
            public void onRetry(int progress) {
            }
        });
    }

    /**
     * Builds frames from a JSON array of objects; the lune-prefixed fields fill each FrameItem2,
     * and the whole JSONObject is stored on the item too. Any exception is printed and ends the
     * loop, leaving frames with the items parsed so far: if the third object has no keys array,
     * frames holds two items.
     */
    private void parseFrames(String result) {
        try {
            JSONArray jsonArray;
            jsonArray = new JSONArray(result);
            frames = new ArrayList<>();
            JSONObject json;
            FrameItem2 frame;

            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and the next call
                // on it throws into the catch below.
                json = jsonArray.optJSONObject(i);
                frame = new FrameItem2();
                frame.setJson(json);
                frame.setCategory(json.optString("luneCategory"));
                frame.setGeo(json.optString("luneGeo"));
                frame.setLang(json.optString("luneLang"));
                frame.setImg(json.optString("luneImg"));
                frame.setType(json.optString("luneType"));
                frame.setName(json.optString("luneName"));
                // Unlike the opt calls, getJSONArray throws when keys is missing or is not an
                // array, which ends parsing.
                frame.setKeys(json.getJSONArray("keys"));
                frame.setCode(json.optString("code"));
                frame.setWm(json.optString("wm"));
                frame.setPreview(json.optString("lunePreview"));
                frames.add(frame);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the banner in the current view. When banners are enabled it requests an ad and
     * makes the view visible only once onAdLoaded fires; otherwise it hides a visible banner.
     * Errors are printed and ignored.
     */
    public void loadAdBanner() {
        try {

            final AdView adView = (AdView) rootView.findViewById(R.id.adView);
            if (adView != null) {
                if (appSettings.bannerEnabled) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFrames(String response) {
        TextView errMessage = (TextView) rootView.findViewById(R.id.noFrames);
        // A null response, or one of five characters or fewer such as the empty array [], shows
        // the error message instead of the grid.
        if (response == null || response.length() <= 5) {
            recyclerView.setVisibility(View.GONE);
            errMessage.setVisibility(View.VISIBLE);
        } else {
            parseFrames(response);
            // If parsing yields no frames, the grid and the message keep their current visibility;
            // the loading logo is hidden in every case.
            if (frames != null && frames.size() > 0) {
                errMessage.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new FrameAdapter(getContext(), frames, overlay, recyclerView, this,
                        percentLoaded, animatedLogo);
                recyclerView.addOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

                recyclerView.setAdapter(adapter);
            }
        }


        animatedLogo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be MainActivity, whose getHelper supplies the AppSettings used here
        // for logging and the banner flag.
        appSettings = ((MainActivity) getContext()).getHelper();
        appUtils = new AppUtils();
        searchHint = getContext().getString(R.string.searchPlaceholder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        database = ObjectDatabase.getInstance(getContext());
        // Three columns by default, or two when the is_phone resource is true.
        int columnsPortrait = 3;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_frames, container, false);
            boolean isPhone = getResources().getBoolean(R.bool.is_phone);
            if (isPhone) columnsPortrait = 2;

            overlay = (RelativeLayout) rootView.findViewById(R.id.overlay);
            overlay.setAlpha(0.85f);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.frame_recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnsPortrait));

            Bundle args = getArguments();
            // getArguments must be non-null and carry luneCategory; luneCategoryName is used only
            // for tracking.
            final String catID = args.getString("luneCategory");
            String catName = args.getString("luneCategoryName");
            // Search mode needs both the Search key and a true value.
            isSearch = args.containsKey("Search") && args.getBoolean("Search");

            // Falls back to "us" when no country is known. Example: language "en", country "us"
            // and catID "42" give json_main + "?lang=en&country=us&type=category&page=42". catID
            // is appended URL-encoded.
            String country = appUtils.getCountryCode(getContext()) == null
                    ? "us" : appUtils.getCountryCode(getContext());
            String language = appUtils.getLanguage(getContext());
            String type = "category";
            if (isSearch) {
                type = "search";
            }
            String newURL = getString(R.string.json_main) + "?lang=" + language + "&country=" + country + "&type=" + type + "&page=" + Uri.encode(catID);

            appSettings.log("Category URL", newURL);
            // This tracking call gets the country code as returned, without the us fallback used
            // in the URL.
            appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, type, catID,
                    appUtils.getCountryCode(getContext()), true);

            AnalyticsTracker tracker = new AnalyticsTracker(getContext());
            tracker.addParam("FramesPage", "Opened");
            tracker.addParam("Language", language);
            tracker.addParam("Country", country);
            tracker.addParam("Category", catID);
            tracker.addParam("CategoryName", catName);
            tracker.addParam("Type", type);
            tracker.logEvent("view_item");

            animatedLogo = (ImageView) rootView.findViewById(R.id.animated_logo);
            // Glide loads the pulse drawable into the logo, which stays visible while a network
            // fetch runs and is hidden by showFrames.
            Glide.with(getContext()).load(R.drawable.animatedlogopulse).into(animatedLogo);
            percentLoaded = (TextView) rootView.findViewById(R.id.percentLoaded);

            //try to fetch from cache, then from internet
            if (isSearch) {
                // In search mode the cache is skipped and the query text becomes the search box
                // hint.
                animatedLogo.setVisibility(View.VISIBLE);
                fetchFrames(newURL, catID);
                searchHint = catID;
            } else {
                // Cached JSON is keyed by the category id; when present it is shown at once, and
                // fetchFrames then refreshes both the cache and the grid.
                String response = database.getObject(catID);
                if (response != null) {
                    fromCache = true;
                    showFrames(response);
                    fetchFrames(newURL, catID);
                } else if (!appUtils.isNetworkConnected(getContext())) {
                    // With no cache and no connection, a dialog that cannot be cancelled offers
                    // retry or a jump home.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.offlineModeTitle));
                    builder.setMessage(getString(R.string.offlineModeMessage));
                    builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing rootView makes the next onCreateView rebuild the layout and
                            // load again; detaching and attaching the fragment in fragment_switch
                            // triggers that call.
                            rootView = null;
                            Fragment fragment = ((MainActivity) getContext()).getSupportFragmentManager().
                                    findFragmentById(R.id.fragment_switch);
                            FragmentTransaction fragmentTransaction = ((MainActivity) getContext()).getSupportFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.detach(fragment);
                            fragmentTransaction.attach(fragment);
                            fragmentTransaction.commit();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel passes the home deep link to DeepLinkHandler.
                            new DeepLinkHandler(getContext(), getString(R.string.deeplinkPrefix) + "home");
                        }
                    });
                    Dialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();
                } else {
                    animatedLogo.setVisibility(View.VISIBLE);
                    fetchFrames(newURL, catID);
                }
            }
        }

        // Runs on every call, including when the kept view is returned, so the current
        // bannerEnabled value is applied each time.
        loadAdBanner();

        final SearchBox searchBox = (SearchBox) rootView.findViewById(R.id.searchbox);
        searchBox.setLogoTextColor(ContextCompat.getColor(getContext(), R.color.placeHolderTextGrey));
        searchBox.setLogoText(searchHint);
        // Only onSearch acts: it clears and closes the box, then passes a search deep link with
        // the raw term appended.
        searchBox.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchClosed() {

            }

            @Override
            public void onSearch(String searchTerm) {
                searchBox.setSearchString("");
                searchBox.clearFocus();
                searchBox.closeSearch();
                new DeepLinkHandler(getContext(), getContext().getString(R.string.deeplinkPrefix) + "search/" + searchTerm);
            }

            @Override
            public void onSearchOpened() {

            }

            @Override
            public void onResultClick(SearchResult option) {

            }

            @Override
            public void onSearchTermChanged(String searchTerm) {

            }

        });

        searchBox.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {
                // The menu button passes the about deep link to DeepLinkHandler.
                new DeepLinkHandler(getContext(), getContext().getString(R.string.deeplinkPrefix) + "about");
            }

        });

        return rootView;
    }
}
