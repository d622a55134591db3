/*
 * Runs the app's single activity. onCreate binds the Play billing service, restores premium from
 * stored purchase flags, subscribes to messaging topics once, prepares an interstitial ad, reads
 * any shared image or link from the launch intent, configures the image loader, fetches splash
 * content and then opens the first screen. Every screen change goes through DeepLinkHandler with a
 * URI built from the deeplinkPrefix string. Camera, gallery and shared images are queued in
 * imageUris, and EditorFragment is asked to reload them. Purchase results arrive in
 * onActivityResult and set premium through AppSettings, which the back button and the resume-time
 * referral check read.
 */
package com.garrivia.lune.Activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garrivia.lune.Libraries.AnalyticsApplication;
import com.garrivia.lune.Libraries.AnalyticsTracker;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.UriResolver;
import com.garrivia.lune.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rey.material.app.BottomSheetDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import app.deeplink.DeepLinkHandler;
import app.fragments.HomeFragment;
import app.fragments.EditorFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set when an image arrives through a share or view intent; fragments read and reset it
     * through the accessors below.
     */
    public Boolean hasPendingImage = false;
    /**
     * Filled in onCreate from the application's tracker and shared statically with other code.
     */
    public static Tracker analyticsTracker;
    /**
     * Created in onCreate only when AppSettings reports rewarded ads enabled, so it can stay null;
     * onBackPressed checks for that before showing it.
     */
    public static InterstitialAd interstitialAd;
    public static int counter;
    /**
     * Last resolved image path. onActivityResult clears it on entry and again whenever an image is
     * rejected, so a stale path never survives a failed pick.
     */
    public String imagePath = "";
    private AppSettings helper;
    private AppUtils deviceInfo;
    /**
     * The camera and gallery request codes are compared against requestCode in onActivityResult to
     * choose how a result is read.
     */
    private int cameraRequestCode = 1888;
    private int galleryRequestCode = 91;
    /**
     * Content URIs of the images waiting for the editor. New ones are always appended at the end.
     */
    public ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * Link taken from the launch intent. onCreate dispatches it only on a fresh start; onNewIntent
     * dispatches its link at once.
     */
    private String pendingLink;
    /**
     * Static so the anonymous HTTP handlers can reach it. Reassigned in onCreate and again on
     * every onResume.
     */
    public static SharedPreferences prefs;
    /**
     * Stays true until a non-premium user first presses back on the home screen. onAdClosed reads
     * it to tell that the ad just closed was the exit ad.
     */
    private Boolean exitAdPending = true;
    /**
     * Both frequencies are reloaded from the "fad" and "dad" preference keys in onCreate and
     * onResume, falling back to 4 and 3.
     */
    public static int fullAdFrequency = 4;
    public static int dialogAdFrequency = 3;
    public static int mode = 1;
    /**
     * onResume appends "check=" and the referral id directly, so this base must already end with
     * the query separator.
     */
    private String referralUrl = "http://app.example/referral.php?";
    /**
     * Set to true only when onCreate runs without saved state.
     */
    public static Boolean freshStart = false;
    /**
     * Null until the service connects and again after it disconnects; set only by
     * billingConnection.
     */
    IInAppBillingService billingService;
    ServiceConnection billingConnection;
    /**
     * Static. Replaced by the "home_json" extra when the launch intent carries one; onCreate uses
     * it only to choose which log line to write.
     */
    public static String homeJson = "";

    /**
     * The connection object is built here so that it exists before onCreate passes it to
     * bindService.
     */
    public MainActivity() {
        this.pendingLink = "";
        this.billingConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the AIDL proxy so the billing calls below can be made on
                // it.
                MainActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that a binder from a dead connection is not kept.
                MainActivity.this.billingService = null;
            }
        };
    }

    public void setHasPendingImage(Boolean img) {
        this.hasPendingImage = img;
    }

    public void setImageUris(ArrayList<Uri> uris) {
        this.imageUris = uris;
    }

    /**
     * Returns false for a null or missing file and for any file whose header BitmapFactory cannot
     * read. Exceptions are logged and count as invalid.
     */
    public boolean isValidImage(File file) {
        if (file != null && file.exists()) {
            try {
                // Decode only the bounds; a file that is not an image reports -1
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                return options.outWidth != -1 && options.outHeight != -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void clearImageUris() {
        this.imageUris.clear();
    }

    public AppSettings getHelper() {
        return this.helper;
    }

    public Boolean getHasPendingImage() {
        return this.hasPendingImage;
    }

    /**
     * Asks the billing service, at API version 3, for the user's owned in-app items. Response 0
     * means success. Any other code shows a failure toast. Expects billingService to have been
     * connected by the binding made in onCreate.
     */
    public void restorePurchases() {
        try {
            Bundle ownedItems = this.billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            this.helper.log("Response", "" + response);
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                this.helper.log("Purchase data list", purchaseDataList.toString());
                // The purchase data, signature and SKU lists are parallel, so index i refers to
                // the same purchase in each.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    this.helper.log("Purchase data", purchaseData);
                    // Only this SKU grants premium. Each matching entry sets the flag and shows
                    // its own restart dialog.
                    if (sku.equals("lune_watermarkremoval_iap")) {
                        helper.setPremium(this, true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.premium_restored_title));
                        builder.setMessage(getString(R.string.premium_restored_message));
                        builder.setPositiveButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Restarts through the "restartApp" deeplink so that the whole UI
                                // is rebuilt with premium applied.
                                new DeepLinkHandler(MainActivity.this, MainActivity.this.getString(R.string.deeplinkPrefix) + "restartApp");
                            }
                        });
                        Dialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                // Returning here keeps the failure toast below for non-zero response codes only.
                return;
            }
            Toast.makeText(this, getString(R.string.premium_check_failed), 0).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Uri> getImageUris() {
        return this.imageUris;
    }

    /**
     * Requests a buy intent at API version 3 for the single premium SKU; the last argument is the
     * developer payload. The intent is launched with request code 1001, so the result comes back
     * to the first branch of onActivityResult.
     */
    public void launchPurchase() {
        try {
            Bundle buyIntentBundle = this.billingService.getBuyIntent(3, getPackageName(), "lune_watermarkremoval_iap", "inapp", "bGoa-V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // When the bundle holds no BUY_INTENT, nothing is launched and the user sees no
            // feedback.
            if (pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Handles two kinds of result. Request code 1001 carries a purchase from launchPurchase. Every
     * other code is treated as a possible camera or gallery pick for an attached EditorFragment.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File imageFile;
        AlertDialog.Builder builder;
        this.helper.log("RESULT CODE", "" + requestCode);
        // Cleared first so that a path from an earlier result cannot carry over into this one.
        imagePath = "";
        if (requestCode == 1001) {
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // -1 is Activity.RESULT_OK. A cancelled or failed purchase flow falls through without
            // any message.
            if (resultCode == -1) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    this.helper.log("Purchase Data", jo.toString());
                    String sku = jo.optString("productId");
                    String orderId = jo.optString("orderId");
                    // In billing v3 purchase data, purchaseState 0 means purchased, 1 means
                    // cancelled and 2 means refunded. Other values are ignored.
                    switch (jo.optInt("purchaseState")) {
                        case 0:
                            helper.setPremium(this, true);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setTitle(getString(R.string.premium_title));
                            builder2.setMessage(getString(R.string.premium_messgae));
                            builder2.setPositiveButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeepLinkHandler(MainActivity.this, MainActivity.this.getString(R.string.deeplinkPrefix) + "restartApp");
                                }
                            });
                            Dialog alertDialog = builder2.create();
                            alertDialog.show();
                            break;
                        case 1:
                            Toast.makeText(this, getString(R.string.premium_cancelled), 0).show();
                            break;
                        case 2:
                            helper.setPremium(this, false);
                            // These three flags in "prefs.xml" are the ones onCreate reads to
                            // restore premium. Clearing them stops the next launch from granting
                            // premium again after a refund.
                            SharedPreferences settings = getSharedPreferences("prefs.xml", 0);
                            settings.edit().putBoolean("sixMonthSubscribed", false).apply();
                            settings.edit().putBoolean("monthlySubscribed", false).apply();
                            settings.edit().putBoolean("purchased", false).apply();
                            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                            builder3.setTitle(getString(R.string.premium_refunded));
                            builder3.setMessage(getString(R.string.premium_refunded_message));
                            builder3.setPositiveButton(getString(R.string.restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeepLinkHandler(MainActivity.this, MainActivity.this.getString(R.string.deeplinkPrefix) + "restartApp");
                                }
                            });
                            // The refund dialog also offers feedback through the "email" deeplink.
                            builder3.setNegativeButton(getString(R.string.feedback), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeepLinkHandler(MainActivity.this, MainActivity.this.getString(R.string.deeplinkPrefix) + "email");
                                }
                            });
                            Dialog refundDialog = builder3.create();
                            refundDialog.show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    // Purchase data that is not valid JSON is reported as a failed purchase.
                    Toast.makeText(this, getString(R.string.purchase_failed), 0).show();
                    e.printStackTrace();
                }
            }
        } else {
            // Camera and gallery results go to every attached EditorFragment, but only when
            // resultCode is RESULT_OK.
            Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
            while (it.hasNext()) {
                Fragment fragment = it.next();
                if (fragment != null && (fragment instanceof EditorFragment) && resultCode == RESULT_OK) {
                    imagePath = "";
                    if (requestCode == this.cameraRequestCode) {
                        // A camera result carries no path, so the file location is read from the
                        // "filename" preference instead.
                        imagePath = prefs.getString("filename", "");
                        imageFile = new File(imagePath);
                        // A missing or undecodable capture clears the path and shows the
                        // unsupported-camera dialog instead of queueing anything.
                        if (!imageFile.exists() || !isValidImage(imageFile)) {
                            imagePath = "";
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.unsupportedCameraTitle));
                            builder.setMessage(getString(R.string.unsupportedCameraMessage));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            Dialog dialogCameraUnsupported = builder.create();
                            dialogCameraUnsupported.setCancelable(true);
                            dialogCameraUnsupported.show();
                        } else {
                            try {
                                // Files are shared as content URIs through the FileProvider
                                // authority made of the package name plus ".provider".
                                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
                                this.imageUris.add(this.imageUris.size(), contentUri);
                                ((EditorFragment) fragment).reloadMaskImages();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (requestCode == this.galleryRequestCode && data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        imagePath = new UriResolver().resolvePath(this, uri);
                        // Remote images have no local path, so they are saved to a file first
                        if (imagePath == null || uri.getPath().contains("picasa") || uri.getPath().contains("googleusercontent")) {
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                if (bitmap != null) {
                                    // TempSaveTask is an AsyncTask, but get() waits on this thread
                                    // until the bitmap has been written, and the returned file's
                                    // path becomes imagePath.
                                    imagePath = ((EditorFragment) fragment).new TempSaveTask(bitmap).execute(new Void[0]).get().getPath();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                        // A null path would make the File constructor throw, so it is replaced
                        // here and then fails the existence check below.
                        File galleryFile = new File(imagePath == null ? "" : imagePath);
                        if (!galleryFile.exists() || !isValidImage(galleryFile)) {
                            imagePath = "";
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.unsupportedPhoto));
                            builder.setMessage(getString(R.string.unsupportedPhotoMessage));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            Dialog dialogImageUnsuported = builder.create();
                            dialogImageUnsuported.setCancelable(true);
                            dialogImageUnsuported.show();
                        } else {
                            try {
                                Uri contentUri2 = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", galleryFile);
                                this.imageUris.add(this.imageUris.size(), contentUri2);
                                ((EditorFragment) fragment).reloadMaskImages();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Passed on to the framework, which routes results of requests that fragments started
        // themselves.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back on the home screen leads to the exit dialog. A non-premium user first sees the exit
     * interstitial once, if it has loaded. Example: the first press sets exitAdPending to false
     * and shows the ad, and closing the ad opens the exit dialog through onAdClosed. A second
     * press goes straight to the dialog.
     */
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        if (currentFragment instanceof HomeFragment) {
            // The exit interstitial is shown once per session to non-premium users
            if (this.exitAdPending && !this.helper.getPremium()) {
                this.exitAdPending = false;
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    this.helper.log("Exit Interstitial", "Exit Interstitial Done");
                    return;
                }
                // If the ad has not loaded, the one-time ad chance is still used up and the exit
                // dialog opens directly.
                new DeepLinkHandler(this, getString(R.string.deeplinkPrefix) + "exitDialog");
                return;
            }
            new DeepLinkHandler(this, getString(R.string.deeplinkPrefix) + "exitDialog");
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
              super.onBackPressed();
        } else {
            this.helper.log("Deeplink Type:", "Back from push");
            new DeepLinkHandler(this, getString(R.string.deeplinkPrefix) + "home");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so that the first layout pass already
        // uses the full window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Must run before anything below, because later steps log through helper and read premium
        // from it.
        initHelper();
        deviceInfo = new AppUtils();
        Log.d("drfcgvjn", "Main" + homeJson);

        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        // setPackage makes the service intent explicit, which newer Android versions require.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, this.billingConnection, Context.BIND_AUTO_CREATE);
        prefs = getSharedPreferences("prefs", 0);
        fullAdFrequency = prefs.getInt("fad", 4);
        dialogAdFrequency = prefs.getInt("dad", 3);
        try {
            SharedPreferences purchaseSettings = getSharedPreferences("prefs.xml", 0);
            // Any one of the three stored purchase flags restores premium. The refund branch of
            // onActivityResult clears all three.
            if (purchaseSettings.getBoolean("purchased", false) || purchaseSettings.getBoolean("monthlySubscribed", false) || purchaseSettings.getBoolean("sixMonthSubscribed", false)) {
                Boolean.valueOf(true);
                this.helper.setPremium(MainActivity.this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The "subscribed" flag makes topic subscription run once per install: "all" plus
            // device and SIM country topics. For example, a country code of "fr" yields the topics
            // "dev_fr" and "sim_fr".
            if (!prefs.getBoolean("subscribed", false)) {
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                String country_sub = "dev_" + this.deviceInfo.getCountryCode(this);
                String simcountry = "sim_" + this.deviceInfo.getSimCountryCode(this);
                FirebaseMessaging.getInstance().subscribeToTopic(country_sub);
                FirebaseMessaging.getInstance().subscribeToTopic(simcountry);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("subscribed", true);
                edit.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The interstitial is created only when AppSettings reports rewarded ads enabled.
        // loadInterstitial must not run otherwise.
        if (this.helper.getRewardedEnabled()) {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId(getString(R.string.interstitialId));
            this.interstitialAd.setAdListener(new AdListener() {
                // Interstitials are single-use, so the next one is loaded as soon as one closes.
                // The exit dialog follows only when exitAdPending has already been cleared and the
                // home fragment is still showing, which means the closed ad was the exit ad.
                public void onAdClosed() {
                    MainActivity.this.loadInterstitial();
                    if (MainActivity.this.exitAdPending || !(MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof HomeFragment)) {
                        return;
                    }
                    new DeepLinkHandler(MainActivity.this, MainActivity.this.getString(R.string.deeplinkPrefix) + "exitDialog");
                }
            });
            loadInterstitial();
        }

        if (getIntent() != null) {
            Intent receivedIntent = getIntent();
            String action = receivedIntent.getAction();
            String type = receivedIntent.getType();
            Log.d("drfcgvjn", "getMain" + homeJson);
            // A "home_json" extra replaces the static value kept from earlier.
            if (receivedIntent.getStringExtra("home_json") != null) {
                homeJson = receivedIntent.getStringExtra("home_json");
                Log.d("drfcgvjn", "JrMain" + homeJson);
            }
            if (receivedIntent.hasExtra("link") && !receivedIntent.getStringExtra("link").equals("")) {
                this.pendingLink = receivedIntent.getStringExtra("link");
            }
            // SEND or VIEW intents without an image type are treated as links taken from their
            // data URI. Image intents take the URI from EXTRA_STREAM for SEND or from the data for
            // VIEW.
            if ("android.intent.action.SEND".equals(action) || "android.intent.action.VIEW".equals(action)) {
                if (type == null || !type.startsWith("image/")) {
                    String link = receivedIntent.getData().toString();
                    if (link != null && !link.isEmpty()) {
                        this.pendingLink = link;
                    }
                } else {
                    Uri imageUri;
                    if ("android.intent.action.SEND".equals(action)) {
                        imageUri = receivedIntent.getParcelableExtra("android.intent.extra.STREAM");
                    } else {
                        imageUri = receivedIntent.getData();
                    }
                    // A shared image is queued and flagged as pending, and the bottom sheet from
                    // view_bottomsheet is offered to the user.
                    if (imageUri != null) {
                        String _imagePath = new UriResolver().resolvePath(this, imageUri);
                        this.hasPendingImage = true;
                        this.imageUris.add(this.imageUris.size(), imageUri);
                        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.Material_App_BottomSheetDialog);
                        dialog.contentView(LayoutInflater.from(this).inflate(R.layout.view_bottomsheet, null));
                        dialog.show();
                    }
                }
            }
        } else {
            Log.d("drfcgvjn", "null");
        }
        // Records the home-page analytics event and an "app_open" event that carries app name,
        // language and SIM country.
        analyticsTracker = ((AnalyticsApplication) getApplication()).getTracker();
        this.deviceInfo.sendTrackingEvent(this, analyticsTracker, "Home", "Home Page Opened", this.deviceInfo.getSimCountryCode(this), true);
        AnalyticsTracker eventTracker = new AnalyticsTracker(this);
        eventTracker.addParam("App_Name", "Lune");
        eventTracker.addParam("Language", this.deviceInfo.getLanguage(this));
        eventTracker.addParam("Country", this.deviceInfo.getSimCountryCode(this));
        eventTracker.logEvent("app_open");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled set to false decodes bitmaps at their stored size with no density scaling.
            options.inScaled = false;
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            // Fades images in over 1000 ms, whether they load from the network, disk or memory.
            optionsBuilder.displayer(new FadeInBitmapDisplayer(1000, true, true, true));
            optionsBuilder.considerExifParams(true);
            optionsBuilder.decodingOptions(options);
            optionsBuilder.showImageOnLoading(R.drawable.tile_default);
            optionsBuilder.showImageForEmptyUri(R.drawable.tile_default);
            optionsBuilder.showImageOnFail(R.drawable.tile_default);
            DisplayImageOptions displayOptions = optionsBuilder.build();
            File cacheDir = StorageUtils.getCacheDirectory(this);
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
            builder.defaultDisplayImageOptions(displayOptions);
            // Uses one worker thread. LIFO order loads the most recently requested images first.
            // Downloads get a 5000 ms connect timeout and a 20000 ms read timeout, and the disk
            // cache holds up to 90,000,000 bytes.
            builder.threadPoolSize(1);
            builder.threadPriority(1);
            builder.imageDownloader(new BaseImageDownloader(this, 5000, 20000));
            builder.diskCache(new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 90000000L));
            builder.tasksProcessingOrder(QueueProcessingType.LIFO);
            // A weak-reference memory cache lets the garbage collector reclaim cached bitmaps
            // under memory pressure.
            builder.memoryCache(new WeakMemoryCache());
            ImageLoaderConfiguration config = builder.build();
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            e.printStackTrace();
            // An init failure is logged as a crash event, and the activity carries on.
            AnalyticsTracker.logCrash(Log.ERROR, "Image Loader Init Main Activity", e.toString());
        }
        if (this.deviceInfo.isNetworkConnected(this)) {
            // Until loadSplash gets its first successful response, "&pass=1" is added to the
            // query. For example, "a=1" becomes "a=1&pass=1".
            boolean isFirstPass = prefs.getBoolean("firstpass", true);
            String qString = this.deviceInfo.buildQueryString(this);
            if (isFirstPass) {
                qString = qString + "&pass=1";
            }

            loadSplash(this, getString(R.string.splashUrl) + "?" + qString);
        } else {
            // With no network the splash fetch is skipped, and only an offline notice is shown.
            Snackbar.make(findViewById(R.id.MainLayout), getString(R.string.offlineMode), Snackbar.LENGTH_LONG).show();
        }
        // The first screen is chosen only on a fresh create, not when the activity is recreated
        // from saved state. A pending link wins over everything else. The two home branches open
        // the same deeplink and differ only in the log line.
        if (savedInstanceState == null) {
            freshStart = true;
            try {
                if (this.pendingLink != null && !this.pendingLink.isEmpty()) {
                    this.helper.log("Deeplink Type:", "From external Link");
                    new DeepLinkHandler(this, this.pendingLink);
                } else if (homeJson == null || homeJson.isEmpty()) {
                    this.helper.log("Deeplink Type:", "Normal Home");
                    new DeepLinkHandler(this, getString(R.string.deeplinkPrefix) + "home");
                } else {
                    this.helper.log("Deeplink Type:", "Home from Splashscreen/Share");
                    new DeepLinkHandler(this, getString(R.string.deeplinkPrefix) + "home");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the binder reference and unbinds the connection made in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.billingService != null || this.billingConnection != null) {
            this.billingService = null;
            unbindService(this.billingConnection);
        }
    }

    /**
     * Handles intents delivered to the running activity. Shared images are queued, a link extra is
     * dispatched at once, and any other data URI is opened only if it contains the deeplink
     * prefix.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.helper.log("New Intent", "Detected");
        String action = intent.getAction();
        String type = intent.getType();
        String link;
        // SEND or VIEW intents without a MIME type skip the image branch and fall through to the
        // link checks.
        if (("android.intent.action.SEND".equals(action) || "android.intent.action.VIEW".equals(action)) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri;
                if ("android.intent.action.SEND".equals(action)) {
                    imageUri = intent.getParcelableExtra("android.intent.extra.STREAM");
                } else {
                    imageUri = intent.getData();
                }
                if (imageUri != null) {
                    imagePath = new UriResolver().resolvePath(this, imageUri);
                    this.hasPendingImage = true;
                    this.imageUris.add(this.imageUris.size(), imageUri);
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
                    // If the editor is showing, it reloads with the new image. Otherwise the
                    // bottom sheet is built from the current fragment's context.
                    if (currentFragment instanceof EditorFragment) {
                        ((EditorFragment) currentFragment).reloadMaskImages();
                    } else {
                        BottomSheetDialog dialog = new BottomSheetDialog(currentFragment.getContext(), R.style.Material_App_BottomSheetDialog);
                        dialog.contentView(LayoutInflater.from(currentFragment.getContext()).inflate(R.layout.view_bottomsheet, null));
                        dialog.show();
                    }
                }
            }
        } else if (intent.hasExtra("link") && !intent.getStringExtra("link").equals("")) {
            this.helper.log("Deeplink Type:", "New Intent with link param");
            this.pendingLink = intent.getStringExtra("link");
            new DeepLinkHandler(this, this.pendingLink);
        } else {
            // String.valueOf turns a missing data URI into "null", which then fails the prefix
            // check, so nothing opens.
            link = String.valueOf(intent.getData());
            if (link.contains(getString(R.string.deeplinkPrefix))) {
                new DeepLinkHandler(this, link);
            }

        }
    }

    /**
     * Forwards permission results to every attached fragment, so fragments whose requests went
     * through the activity still receive them.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Each resume checks Play services, reloads preferences and ad frequencies, and, for
     * non-premium users, asks the referral endpoint whether premium was earned.
     */
    protected void onResume() {
        this.helper.log("Main activity", "Resumed");
        super.onResume();
        checkPlayServices();
        prefs = getSharedPreferences("prefs", 0);
        fullAdFrequency = prefs.getInt("fad", 4);
        dialogAdFrequency = prefs.getInt("dad", 3);
        if (!this.helper.getPremium()) {
            // Asks the referral server whether this device has earned premium
            AsyncHttpClient hc = new AsyncHttpClient();
            hc.setTimeout(10000);
            String refId = this.deviceInfo.getReferralId(getApplicationContext());
            this.helper.log("Check URL", this.referralUrl + "check=" + refId);
            // The request is skipped when no referral id exists. For id "abc" the request URL is
            // the base followed by "check=abc".
            if (!refId.isEmpty()) {
                hc.get(this.referralUrl + "check=" + refId, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        if (!response.isEmpty()) {
                            try {
                                JSONObject jobString = new JSONObject(response);
                                // getString throws if the "premium" key is missing; that exception
                                // is caught below and ignored.
                                String purchased = jobString.getString("premium");
                                if (purchased.equals("true")) {
                                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                                    // A "true" answer is stored as the string "premium" in prefs,
                                    // and the user is offered a restart.
                                    editor.putString("premium", purchased);
                                    editor.commit();
                                    SimpleDialog.Builder dialogFragment = new SimpleDialog.Builder() {
                                        @Override
                                        public void onNegativeActionClicked(DialogFragment dialog) {
                                            super.onNegativeActionClicked(dialog);
                                        }

                                        @Override
                                        public void onPositiveActionClicked(DialogFragment dialog) {
                                            super.onPositiveActionClicked(dialog);
                                            // The restart relaunches the app's own launch intent
                                            // with CLEAR_TOP after this activity finishes.
                                            Intent i = MainActivity.this.getBaseContext().getPackageManager()
                                                    .getLaunchIntentForPackage(MainActivity.this.getBaseContext().getPackageName());
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            MainActivity.this.finish();
                                            MainActivity.this.startActivity(i);
                                        }
                                    };
                                    dialogFragment.message(MainActivity.this.getString(R.string.premiumDialogMessage));
                                    dialogFragment.title(MainActivity.this.getString(R.string.premiumDialogTitle));
                                    dialogFragment.positiveAction(MainActivity.this.getString(R.string.restart));
                                    dialogFragment.negativeAction(MainActivity.this.getString(R.string.cancel));
                                    DialogFragment.newInstance(dialogFragment).show(MainActivity.this.getSupportFragmentManager(), null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            }
        }

    }

    /**
     * Requests a fresh ad. It runs at setup and after every close. It relies on interstitialAd
     * having been created in onCreate.
     */
    public void loadInterstitial() {
        AdRequest request = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(request);
        this.helper.log("Interstitial", "Prefetch");
    }

    public void initHelper() {
        this.helper = new AppSettings(this);
    }

    /**
     * Result 0 is ConnectionResult.SUCCESS. A user-resolvable problem shows Google's own dialog,
     * with a toast if that dialog is cancelled. Any other problem shows a toast and finishes the
     * activity.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.updateGPS), Toast.LENGTH_LONG).show();
                    }
                }).show();
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.updateGPS), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Fetches splash content with a 10 s timeout. The first successful response clears
     * "firstpass". A body that differs from the stored "splash" value is opened as a splash
     * deeplink. For example, a body of "x1" against a stored "" opens the prefix followed by
     * "splash/x1", while equal values open nothing.
     */
    private void loadSplash(final Context context, String splashUrl) {
        this.helper.log("Splash URL", splashUrl);
        AsyncHttpClient hc = new AsyncHttpClient();
        hc.setTimeout(10000);
        hc.get(splashUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                String prevResponse = MainActivity.prefs.getString("splash", "");
                if (MainActivity.prefs.getBoolean("firstpass", true)) {
                    SharedPreferences.Editor editor = MainActivity.prefs.edit();
                    editor.putBoolean("firstpass", false);
                    editor.commit();
                }

                // A changed splash response is opened as a splash deeplink
                if (!prevResponse.equals(response)) {
                    MainActivity.this.helper.log("Deeplink Type:", "splash");
                    new DeepLinkHandler(context, MainActivity.this.getString(R.string.deeplinkPrefix) + "splash/" + response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
