/*
 * Shows the app's home screen as a RecyclerView of frame cards built from a JSON feed, plus a
 * search box, a banner ad and storage-permission handling. onCreateView builds the feed URL from
 * the device language and SIM country. It then renders any cached copy at once, taken from the
 * static MainActivity.homeJson or from the "home_json" entry in ObjectDatabase, and always starts
 * fetchHomeJson for a fresh copy. parseHomeJson turns the feed's arrays into FrameItem lists,
 * interleaves them and computes the row layout for HomeCardsAdapter. It also copies ad frequency
 * settings into MainActivity statics and shared preferences. onRequestPermissionsResult repeats
 * the load once storage access is granted.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quinny898.library.persistentsearch.SearchBox;
import com.rey.material.widget.ProgressView;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AnalyticsTracker;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.Libraries.PauseOnScrollListener;
import com.garrivia.lune.Libraries.PermissionChecker;
import com.garrivia.lune.R;

import app.deeplink.DeepLinkHandler;
import app.frame.adapter.HomeCardsAdapter;
import app.frame.core.model.FrameItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class HomeFragment extends Fragment {

    /**
     * Built once per fragment instance; onCreateView reuses it when non-null, so inflation, feed
     * loading and analytics run only the first time.
     */
    View rootView;
    RecyclerView recyclerView;

    ImageView logoImage;

    /**
     * Created in onCreateView and read again in onRequestPermissionsResult, so permission results
     * must arrive after the first view creation.
     */
    private PermissionChecker permissionHelper;

    // we need a local storage where we store cache
    private ObjectDatabase database;

    private AppSettings appHelper;
    private AppUtils appUtils;

    /**
     * Names the folder under the public Pictures directory whose tmp subfolder onViewCreated
     * empties.
     */
    private String folderName = "LUNE";

    /**
     * Set once in onCreateView with language and country query parameters;
     * onRequestPermissionsResult reuses it to fetch after a grant.
     */
    private String jsonUrl = "";

    /**
     * While true, onCreateView neither renders the cache nor fetches the feed, even with storage
     * permission.
     */
    private Boolean skipNetwork = false;

    private ArrayList<String> tileTypes = new ArrayList<String>();
    /**
     * Becomes true once a cached copy has been rendered; fetchHomeJson then parses the fresh copy
     * only while the fragment still has a view.
     */
    private Boolean cacheLoaded = false;

    /**
     * Fills tileTypes with the five card type names, in the order hero, supertile, superbanner,
     * tile, banner.
     */
    public HomeFragment() {
        tileTypes.add("hero");
        tileTypes.add("supertile");
        tileTypes.add("superbanner");
        tileTypes.add("tile");
        tileTypes.add("banner");
    }

    /**
     * Fetches the feed asynchronously, with a 10 000 ms timeout. The callbacks run later, so this
     * method returns before any parsing happens.
     */
    private void fetchHomeJson(String jsonUrl) {
        appHelper.log("HomeFragment", "getting home page json");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10000);
        client.get(jsonUrl,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // Decodes the body with the platform default charset, which is UTF-8 on
                    // Android.
                    String homeJsonS = new String(bytes);
                    // The body is stored as the new cache first; the in-memory copy and the screen
                    // are updated from it only when that save reports success.
                    if (database.saveObject("home_json", homeJsonS)) {
                        MainActivity.homeJson = homeJsonS;
                        if (!cacheLoaded) {
                            parseHomeJson(homeJsonS);
                        } else {
                            // A cached render already happened, so a missing view means the
                            // fragment is gone and the fresh copy is only kept in storage, not
                            // drawn.
                            if (getView() == null) {
                                return;
                            }
                            parseHomeJson(homeJsonS);
                        }
                    } else {
                        // When the save failed and an in-memory copy exists, that copy stays and
                        // the fresh response is dropped. Only a first-ever response is kept in
                        // memory and parsed.
                        if (MainActivity.homeJson != null) {
                            return;
                        }
                        MainActivity.homeJson = homeJsonS;
                        parseHomeJson(homeJsonS);
                    }
                } catch (Exception ex) {
                    // Any failure in parsing or saving is only printed, so the screen keeps
                    // whatever it showed before.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request leaves the cached render, or the loading logo, on screen; it is
                // not retried here.
                appHelper.log("HomeFragment", "No Network");
            }

            @Override
            public void onRetry(int i) {

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * Each feed section is read inside its own try, so a missing or malformed array skips only
     * that section. The outer catch covers invalid JSON and the settings reads. If it fires, the
     * adapter is not replaced.
     */
    private void parseHomeJson(String json) {
        FrameItem heroFrame = new FrameItem();
        ArrayList<FrameItem> banners = new ArrayList<FrameItem>();
        ArrayList<FrameItem> tiles = new ArrayList<FrameItem>();
        ArrayList<FrameItem> homeItems = new ArrayList<FrameItem>();

        ArrayList<FrameItem> superBanners = new ArrayList<FrameItem>();
        ArrayList<FrameItem> superTiles = new ArrayList<FrameItem>();


        ArrayList<Integer> loadOrder = new ArrayList<Integer>();
        ArrayList<Integer> loadPosition = new ArrayList<Integer>();

        JSONObject jObject = null;
        try {
            jObject = new JSONObject(json);
            // Extract data from json and store into ArrayList as class objects
            // An entry that is not a JSON object ends the reading of its array
            try {
                // Only the first hero entry is used. If a field is missing, the setters before it
                // have already run, so the hero can be partly filled.
                JSONObject object = jObject.getJSONArray("hero").getJSONObject(0);
                heroFrame.setName(object.getString("name"));
                heroFrame.setCategory(object.getString("luneCategory"));
                heroFrame.setImage(object.getString("img"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {

                JSONArray bannersDS = jObject.getJSONArray("banners");
                for (int i = 0; i < bannersDS.length(); i++) {
                    JSONObject object = bannersDS.getJSONObject(i);
                    FrameItem homeItem = new FrameItem();
                    // name, luneCategory, img and frameCount are required. If any is missing, the
                    // item is skipped because add comes after every setter.
                    try {
                        homeItem.setName(object.getString("name"));
                        homeItem.setCategory(object.getString("luneCategory"));
                        homeItem.setImage(object.getString("img"));
                        homeItem.setFrameCount(object.getInt("frameCount"));
                        // optString yields an empty string for an absent key, so the has check
                        // alone decides whether a flag is set.
                        if (object.has("displayFlag") && object.optString("displayFlag") != null) {
                            homeItem.setDisplayFlag(object.optString("displayFlag"));

                        }
                        banners.add(homeItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {

                JSONArray tilesDS = jObject.getJSONArray("tiles");
                for (int i = 0; i < tilesDS.length(); i++) {
                    JSONObject object = tilesDS.getJSONObject(i);
                    FrameItem tile = new FrameItem();
                    try {
                        tile.setName(object.getString("name"));
                        tile.setCategory(object.getString("luneCategory"));
                        tile.setImage(object.getString("img"));
                        tile.setFrameCount(object.getInt("frameCount"));
                        if (object.has("displayFlag") && object.optString("displayFlag") != null) {
                            tile.setDisplayFlag(object.optString("displayFlag"));

                        }
                        tiles.add(tile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                JSONArray homeItemsDS = jObject.getJSONArray("openURL");
                for (int i = 0; i < homeItemsDS.length(); i++) {
                    JSONObject object = homeItemsDS.getJSONObject(i);
                    FrameItem homeOpenUrl = new FrameItem();
                    try {
                        homeOpenUrl.setName(object.getString("name"));
                        homeOpenUrl.setCategory(object.getString("luneCategory"));
                        homeOpenUrl.setImage(object.getString("img"));
                        homeOpenUrl.setFrameCount(object.getInt("frameCount"));
                        // These three fields are optional; an absent key leaves an empty string
                        // rather than failing the item.
                        homeOpenUrl.setHomeItem(object.optString("homeItem"));
                        homeOpenUrl.setPremiumImage(object.optString("premiumImage"));
                        homeOpenUrl.setUrl(object.optString("url"));
                        homeItems.add(homeOpenUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {
                JSONArray superbannersDS = jObject.getJSONArray("superbanners");
                for (int i = 0; i < superbannersDS.length(); i++) {
                    JSONObject object = superbannersDS.getJSONObject(i);
                    FrameItem superBanner = new FrameItem();
                    try {
                        superBanner.setName(object.getString("name"));
                        superBanner.setCategory(object.getString("luneCategory"));
                        superBanner.setImage(object.getString("img"));
                        superBanner.setFrameCount(object.getInt("frameCount"));
                        if (object.has("displayFlag") && object.optString("displayFlag") != null) {
                            superBanner.setDisplayFlag(object.optString("displayFlag"));
                        }
                        // A superbanner is kept unless its name is exactly "Refer friends" and the
                        // user is premium. Example: a premium user never sees the "Refer friends"
                        // card, but a free user does.
                        if (!superBanner.getName().equals("Refer friends") || !appHelper.getPremium()) {
                            superBanners.add(superBanner);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {

                JSONArray supertilesDS = jObject.getJSONArray("supertiles");
                for (int i = 0; i < supertilesDS.length(); i++) {
                    JSONObject object = supertilesDS.getJSONObject(i);
                    FrameItem supertile = new FrameItem();
                    try {
                        supertile.setName(object.getString("name"));
                        supertile.setCategory(object.getString("luneCategory"));
                        supertile.setImage(object.getString("img"));
                        supertile.setFrameCount(object.getInt("frameCount"));
                        if (object.has("displayFlag") && object.optString("displayFlag") != null) {
                            supertile.setDisplayFlag(object.optString("displayFlag"));
                        }
                        superTiles.add(supertile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // APP AD Settings
            MainActivity.mode = jObject.has("version") ? jObject.getInt("version") : 1;
            MainActivity.fullAdFrequency = jObject.has("fad") ? jObject.getInt("fad") : 4;
            MainActivity.dialogAdFrequency = jObject.has("dad") ? jObject.getInt("dad") : 3;
            // The banner ad type is set to "admob" regardless of the feed's content.
            appHelper.setBannerAdType(getContext(), "admob");


            // The three settings are persisted so they are available even before the next feed
            // arrives; apply writes them asynchronously.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putInt("version", MainActivity.mode);
            editor.putInt("fad", MainActivity.fullAdFrequency);
            editor.putInt("dad", MainActivity.dialogAdFrequency);
            editor.apply();

            ArrayList<FrameItem> bannerItems = new ArrayList<FrameItem>();
            ArrayList<FrameItem> tileItems = new ArrayList<FrameItem>();


            // Banner and super banner
            int bi, sbi, liti, ti, sti;
            sbi = bi = 0;
            // Alternates lists with the superbanner first, appending the longer list's remainder
            // at the end. Example: superbanners S1,S2 and banners B1,B2,B3 give S1,B1,S2,B2,B3.
            while (sbi < superBanners.size() || bi < banners.size()) {
                if (sbi < superBanners.size()) {
                    bannerItems.add(superBanners.get(sbi));
                    ++sbi;
                }
                if (bi < banners.size()) {
                    bannerItems.add(banners.get(bi));
                    ++bi;
                }
            }
            // Tiles and super tiles
            ti = sti = 0;
            // Same interleave for tiles with the supertile first. Example: supertile U1 and tiles
            // t1,t2,t3 give U1,t1,t2,t3.
            while (ti < tiles.size() || sti < superTiles.size()) {
                if (sti < superTiles.size()) {
                    tileItems.add(superTiles.get(sti));
                    ++sti;
                }
                if (ti < tiles.size()) {
                    tileItems.add(tiles.get(ti));
                    ++ti;
                }
            }

            liti = 0;
            bi = 0;
            // Row 0 is always the hero card, at position 0.
            loadOrder.add(0);
            loadPosition.add(0);
            // The adapter gets its row order here as a type code plus an index into one list. 0
            // comes first, then 1 and 2 alternate, then a 4 per openURL item, and 3 comes last.
            // tileItems is halved with integer division, so with 5 tiles, 3 banners and no
            // openURL item loadOrder is [0,1,2,1,2,2,3] and loadPosition is [0,0,0,1,1,2,0].
            while (liti < bannerItems.size() || bi < tileItems.size() / 2) {
                if (bi < tileItems.size() / 2) {
                    loadOrder.add(1);
                    loadPosition.add(bi);
                    ++bi;
                }
                if (liti < bannerItems.size()) {
                    loadOrder.add(2);
                    loadPosition.add(liti);
                    ++liti;
                }

            }
            // Each openURL item gets its own row of type 4, indexed by its position in homeItems.
            for (int wi = 0; wi < homeItems.size(); wi++) {
                loadOrder.add(4);
                loadPosition.add(wi);
            }

            // The last row is type 3 with position 0. loadOrder and loadPosition are always
            // appended in pairs, so both lists have the same length.
            loadOrder.add(3);
            loadPosition.add(0);
            appHelper.log("load Order", loadOrder.toString());
            appHelper.log("load Position", loadPosition.toString());
            // getActivity is passed as the adapter's context; the adapter reads both lists by row
            // index.
            RecyclerView.Adapter adapter = new HomeCardsAdapter(heroFrame, bannerItems, tileItems, homeItems, loadOrder, loadPosition, getActivity());
            recyclerView.addOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            recyclerView.setAdapter(adapter);
            // Hides the loading logo once cards are on screen; onCreateView shows it only when no
            // cache exists.
            logoImage.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on every onCreateView. It looks the ad view up again each time, because the layout may
     * not contain one.
     */
    public void loadAd() {
        try {
            final AdView adView = (AdView) rootView.findViewById(R.id.adView);
            if (adView != null) {
                // When banners are enabled, the view is made visible only after an ad actually
                // loads. Otherwise it is hidden, and only if currently visible.
                if (appHelper.bannerEnabled) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is MainActivity; the cast throws if the fragment is attached elsewhere.
        appHelper = ((MainActivity) getContext()).getHelper();
        appUtils = new AppUtils();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Refreshed on every view creation, before the cache lookup that needs it.
        database = ObjectDatabase.getInstance(getContext());

        // Stored image URIs are cleared unless MainActivity reports an image still pending.
        if(!((MainActivity)getContext()).getHasPendingImage()){
            ((MainActivity)getContext()).clearImageUris();
        }
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Falls back to "us" when no SIM country code is available; language and country are
            // appended to the URL unencoded.
            String country = appUtils.getSimCountryCode(getContext()) == null ? "us" : appUtils.getSimCountryCode(getContext());
            String language = appUtils.getLanguage(getContext());
            jsonUrl = getString(R.string.json_main) + "?type=home&lang=" + language + "&country=" + country;
            // Inflated without attaching, since the fragment manager adds the returned view
            // itself.
            rootView = inflater.inflate(R.layout.home_fragment, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.home_recycleView);
            ProgressView progressBar = (ProgressView) rootView.findViewById(R.id.progress_wheel);
            logoImage = (ImageView) rootView.findViewById(R.id.animated_logo);
            Glide.with(getContext())
                    .load(R.drawable.animatedlogopulse)
                    .into(logoImage);
// use this setting to improve performance if you know that changes
// in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

// use a linear layout manager
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);

            permissionHelper = new PermissionChecker(((MainActivity) getActivity()));

            // Resets the stored "filename" preference to an empty string on the first view
            // creation.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString("filename", "");
            editor.apply();

            // The feed is loaded here only when requestStoragePermissions returns true. Otherwise
            // loading waits for a grant in case 1 of onRequestPermissionsResult.
            if (permissionHelper.requestStoragePermissions()) {
                if (!skipNetwork) {
                    String requestUrl = jsonUrl;
                    // Prefers the in-memory copy, then the stored copy. With neither, the logo
                    // stays visible as a loading indicator until the fetch succeeds.
                    if (MainActivity.homeJson != null && !MainActivity.homeJson.isEmpty()) {
                        cacheLoaded = true;
                        parseHomeJson(MainActivity.homeJson);

                    } else {
                        String jsonString = database.getObject("home_json");
                        if (jsonString == null || jsonString.isEmpty()) {
                            logoImage.setVisibility(View.VISIBLE);
                        } else {
                            cacheLoaded = true;
                            parseHomeJson(jsonString);
                        }
                    }
                    // Always fetches, even after a cached render, so the screen is refreshed with
                    // the current feed.
                    fetchHomeJson(requestUrl);
                }

            }
            // Track the event

            AnalyticsTracker analyticsTracker = new AnalyticsTracker(getContext());
            // Logged only when the view is first built, not each time a cached rootView is reused.
            analyticsTracker.addParam("Homepage", "Opened");
            analyticsTracker.addParam("Language", appUtils.getLanguage(getContext()));
            analyticsTracker.addParam("Country", appUtils.getSimCountryCode(getContext()));
            analyticsTracker.logEvent("view_item");
        }

        loadAd();

        // Listeners are set on every onCreateView, replacing those from earlier calls on the
        // reused rootView.
        final SearchBox searchBox = (SearchBox) rootView.findViewById(R.id.searchbox);
        searchBox.setLogoTextColor(Color.GRAY);
        searchBox.setLogoText("Search for frames");
        searchBox.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchTermChanged(String searchTerm) {


            }

            @Override
            public void onSearch(final String searchTerm) {
                // The box is emptied and closed before navigation, so it is reset when the user
                // returns.
                searchBox.setSearchString("");
                searchBox.clearFocus();
                searchBox.closeSearch();
                // The raw search term is appended after the deep-link prefix and "search/";
                // navigation happens through DeepLinkHandler's constructor, and the instance is
                // not kept.
                String deepLinkUrl = getContext().getString(R.string.deeplinkPrefix) + "search/" + searchTerm;
                new DeepLinkHandler(getContext(), deepLinkUrl);
            }

            @Override
            public void onResultClick(com.quinny898.library.persistentsearch.SearchResult searchResult) {

            }

            @Override
            public void onSearchClosed() {

            }

            @Override
            public void onSearchOpened() {

            }
        });
        searchBox.setMenuListener(new SearchBox.MenuListener() {
            @Override
            public void onMenuClick() {
                // The menu button opens the "about" deep link the same way searches do.
                String deepLinkUrl = getContext().getString(R.string.deeplinkPrefix) + "about";
                new DeepLinkHandler(getContext(), deepLinkUrl);
            }
        });


        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs once per MainActivity.freshStart cycle; the flag is cleared afterwards, so later
        // view creations skip the cleanup.
        if (MainActivity.freshStart) {
            // Remove temp data
            File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + folderName + File.separator + "tmp");
            // mkdirs creates the tmp folder when it is absent, so the existence check below
            // normally passes.
            imagesFolder.mkdirs();
            if (imagesFolder.exists() && imagesFolder.isDirectory()) {
                if (imagesFolder.listFiles() != null && imagesFolder.listFiles().length > 0) {
                    File[] imageFiles = imagesFolder.listFiles();
                    // Only direct children are deleted, and File.delete does not remove a
                    // subdirectory that still has content.
                    for (File imageFile : imageFiles) {
                        imageFile.delete();
                    }
                }
            }
            MainActivity.freshStart = false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 1 is handled as the storage request and code 2 as the camera request; other
        // codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // After a grant, the camera check runs and both storage flags are reset to 0
                    // before the feed is loaded.
                    permissionHelper.isCameraAllowed();
                    permissionHelper.readStorageGranted = 0;
                    permissionHelper.writeStorageGranted = 0;
                    appHelper.log("Ext. Permission", "Granted");
                    // Draws the in-memory feed if present; otherwise it fetches, and with
                    // cacheLoaded false the response is parsed directly.
                    if(MainActivity.homeJson !=null){
                        parseHomeJson(MainActivity.homeJson);
                    }else {
                        String requestUrl = jsonUrl;
                        fetchHomeJson(requestUrl);
                    }


                } else {
                    // A denial or an empty result array shows a dialog that cannot be cancelled,
                    // so the user must either grant or exit.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.storagePermissionTitle));
                    builder.setMessage(getString(R.string.storagePermissionMessage));
                    builder.setPositiveButton(getString(R.string.grantPermission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean prev = shouldShowRequestPermissionRationale(PermissionChecker.storagePermissions[0]);
                            boolean cur = shouldShowRequestPermissionRationale(PermissionChecker.storagePermissions[0]);
                            // When the system still allows a rationale, the permission is
                            // requested again in-app. Otherwise the app's system settings page
                            // opens and the activity finishes.
                            if (prev && cur) {
                                permissionHelper.requestStoragePermissions();
                            } else {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(i);
                                ((MainActivity) getContext()).finish();

                            }

                        }
                    });
                    // Exit finishes the activity without further requests.
                    builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getContext()).finish();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted camera request resets cameraGranted to 0; a denial changes
                    // nothing.
                    permissionHelper.cameraGranted = 0;
                    appHelper.log("Camera Permission", "Granted");

                }
                return;
            }
            default:
                return;
        }


    }
}
