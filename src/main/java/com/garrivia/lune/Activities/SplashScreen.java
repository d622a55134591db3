/*
 * Launch screen that picks the next activity and passes it the home data. onCreate reads the
 * purchase and onboarding flags from "prefs.xml", shows the logo, and reads an optional "link"
 * extra. Without a link, it uses the cached "home_json" or, if that is absent and the device is
 * online, downloads it. With a link, no home data is loaded. Onboarding opens when the user is
 * neither onboarded nor purchased, and the "onBoard" flag is set at that moment so later launches
 * skip it.
 */
package com.garrivia.lune.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;
import com.garrivia.lune.R;

public class SplashScreen extends AppCompatActivity {
    private ObjectDatabase homeJsonCache;
    private AppUtils appUtils;
    /**
     * An empty string means no link extra was given, and it selects the home-data path in
     * onCreate.
     */
    private String link = "";
    SharedPreferences prefs;
    Boolean purchased = false;
    Boolean onBoarded = false;
    AppSettings purchaseManager;
    /**
     * Runs the delayed MainActivity start in the link branch. onDestroy clears it.
     */
    final Handler handler = new Handler();

    /**
     * The next screen opens only from the callback that receives a body, and only if storing it
     * under "home_json" succeeds. A failed request shows the no-connection dialog.
     */
    private void loadHomeJson(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so the limit is 10 seconds.
        client.setTimeout(10000);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String homeJson = new String(responseBody);
                if (homeJsonCache.saveObject("home_json", homeJson)) {
                    openNextScreen(homeJson);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Skips the dialog when the activity is already finishing, since there is no
                // longer a window to show it on.
                if (!isFinishing()) {
                    showNoConnectionDialog();
                }
            }

            @Override
            public void onRetry(int statusCode) {

            }

            @Override
            public void onStart() {
            }
        });
    }

    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.noConnectionTitle));
        builder.setMessage(getString(R.string.noConnectionMessage));

        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry ends this instance and starts the splash again with the same intent,
                // including any link extra.
                finish();
                startActivity(getIntent());
            }
        });

        builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit closes the activity and then ends the whole process.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });

        Dialog dialog = builder.create();
        // Not cancelable, so the user must pick Retry or Exit.
        dialog.setCancelable(false);
        dialog.show();
    }


    public void openNextScreen(String homeJson) {
        Log.d("drfcgvjn", "Json");

        // Onboarding opens only when both flags are false. The flag is written before the launch,
        // so onboarding is shown once.
        if (!onBoarded && !purchased) {
            prefs.edit().putBoolean("onBoard", true).apply();
            final Intent mainIntent = new Intent(this, MainActivityOnboarding.class);
            mainIntent.putExtra("home_json", homeJson);
            mainIntent.putExtra("link", link);

            startActivity(mainIntent);
            finish();
        } else {
            // This branch doesn't call finish. onPause finishes the splash once the new activity
            // covers it.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("home_json", homeJson);
            mainIntent.putExtra("link", link);
            startActivity(mainIntent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        appUtils = new AppUtils();
        purchaseManager = new AppSettings(this);


        prefs = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
        try {
            // Any one of the three stored flags counts as purchased.
            if (prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false)) {
                purchased = true;
                // Also records premium status through AppSettings whenever a stored flag is true.
                purchaseManager.setPremium(this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onBoarded = prefs.getBoolean("onBoard", false);

        try {
            RequestOptions options = new RequestOptions();
            // Uses the logo itself as the placeholder, so the slot shows the logo while the load
            // runs.
            options.placeholder(R.drawable.logo);

            ImageView imageView = (ImageView) findViewById(R.id.imageView4);
            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(R.drawable.logo);
            requestBuilder.apply(options);
            requestBuilder.transition(new DrawableTransitionOptions().crossFade());
            requestBuilder.into(imageView);

        } catch (Exception e) {
            e.printStackTrace();

        }

        if (getIntent() != null) {
            Intent intentFromDeepLink = getIntent();
            if (intentFromDeepLink.hasExtra("link")) {
                link = intentFromDeepLink.getStringExtra("link");
            }
        }

        if (link.equals("")) {
            // Falls back to "us" when no SIM country code is available.
            String country = appUtils.getSimCountryCode(this) == null ?
                    "us"
                    : appUtils.getSimCountryCode(this);
            String language = appUtils.getLanguage(this);


            // For example, language "en" and country "us" give json_main followed by
            // "?type=home&lang=en&country=us".
            String jsonUrl = getString(R.string.json_main) + "?type=home&lang=" + language +
                    "&country=" + country;

            homeJsonCache = ObjectDatabase.getInstance(this);
            String homeJson = homeJsonCache.getObject("home_json");
            // Once "home_json" is stored, every later launch opens the next screen from the cache
            // without sending a request.
            if (homeJson == null) {
                if (appUtils.isNetworkConnected(this)) {
                    loadHomeJson(jsonUrl);
                } else {
                    showNoConnectionDialog();
                }
            } else {
                openNextScreen(homeJson);
            }

        } else {

            Log.d("drfcgvjn", "else");
            // Makes the same choice as openNextScreen but sends no home data, and starts
            // MainActivity only after a delay of 1000 ms.
            if (!onBoarded && !purchased) {
                prefs.edit().putBoolean("onBoard", true).apply();
                final Intent mainIntent = new Intent(this, MainActivityOnboarding.class);
                mainIntent.putExtra("link", link);
                startActivity(mainIntent);
                finish();
            } else {
                final Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("link", link);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(mainIntent);
                        finish();
                    }
                }, 1000);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed start so it can't run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash closes it, so returning to the app starts over. A pause during the
        // one-second wait leads to onDestroy, which removes the pending start.
        finish();
    }


}
