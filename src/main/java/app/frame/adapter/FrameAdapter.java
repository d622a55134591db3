/*
 * Lists frames in a RecyclerView, where each card shows a preview image and a click downloads the
 * frame's parts, opens the editor through a deep link, or opens a preview dialog. The constructor
 * builds one FrameDownloader and one component-URL list per frame, in frame order, and the click
 * and bind code look them up by adapter position. A static click counter on MainActivity, shared
 * with the ad settings, decides when an interstitial ad shows before the frame is handled. Debug
 * builds also show a delete button that sends a GET request after a confirmation dialog. The
 * preview dialog can save the full preview, share it as a JPEG, or open the editor.
 */
package app.frame.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.deeplink.DeepLinkHandler;
import app.fragments.FramesFragment;
import app.frame.main.model.FrameItem2;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.ChooserBuilder;
import com.garrivia.lune.Libraries.FrameDownloader;
import com.garrivia.lune.Libraries.ImageSaveTask;
import com.garrivia.lune.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds three lists that are read by the same adapter position: frames, frameLoaders and
 * frameUrls. The constructor fills the last two while it walks the frames in order.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    /**
     * This is the caller's list, assigned by reference, so rows reflect whatever that list holds
     * when a row is bound or clicked.
     */
    private List<FrameItem2> frames;
    private Context context;
    /**
     * Universal Image Loader's shared instance, used for the row previews; showPreviewDialog
     * fetches the same instance again.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private AppSettings appSettings;
    private AppUtils appUtils;
    /**
     * This default is kept only when the imageurlPrefix string resource cannot be read in the
     * constructor.
     */
    private String imageUrlPrefix = "http://cdn.example/frames/";
    /**
     * Entry i is the downloader for frame i. The click handler starts it when that frame still has
     * parts to fetch.
     */
    private List<FrameDownloader> frameLoaders;
    /**
     * Entry i is the list that downloader i reports back. An empty list means there is nothing
     * left to download for that frame.
     */
    private List<List<String>> frameUrls;

    /**
     * The context is cast to MainActivity here and in showPreviewDialog, so passing any other
     * Context throws ClassCastException.
     */
    public FrameAdapter(Context context, List<FrameItem2> data, RelativeLayout container, RecyclerView recyclerView, FramesFragment framesFragment, TextView framesText, ImageView logo) {
        this.frames = data;
        this.context = context;
        frameLoaders = new ArrayList<>();
        frameUrls = new ArrayList<>();
        appSettings = ((MainActivity) context).getHelper();
        appUtils = new AppUtils();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off inScaled makes decoded bitmaps keep their pixel size instead of being scaled
        // to the screen density.
        options.inScaled = false;

        // Images are cached in memory and on disk and fade in over 1000 ms whether they come from
        // network, disk or memory. The same square tile stands in while loading, for an empty URI,
        // and on failure.
        DisplayImageOptions.Builder builder =
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(1000, true, true, true))
                        .considerExifParams(true)
                        .decodingOptions(options)
                        .showImageOnLoading(R.drawable.tile_default_square).showImageForEmptyUri(R.drawable.tile_default_square)
                        .showImageOnFail(R.drawable.tile_default_square);
        imageOptions = builder.build();

        try {
            // getString throws when the resource is missing; the catch leaves the default prefix
            // in place.
            imageUrlPrefix = context.getString(R.string.imageurlPrefix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build the download URLs of every frame from its "keys" entries.
        for (FrameItem2 frame : data) {
            try {
                // When "keys" is missing or is not an array, getJSONArray throws JSONException,
                // and that frame adds no entry to frameLoaders or frameUrls.
                JSONArray keys = frame.getData().getJSONArray("keys");
                List<String> urls = new ArrayList<>();
                for (int i=0;i<keys.length();i++) {
                    String component = keys.get(i).toString();
                    // Spaces become underscores before toWebp, so the key "Blue Moon" enters
                    // it as "Blue_Moon", and the URL is imageUrlPrefix followed by its result.
                    component = appUtils.toWebp(component.replace(" ", "_"));
                    appSettings.log("URL/f", imageUrlPrefix + component);
                    urls.add(imageUrlPrefix + component);
                }
                FrameDownloader downloader = new FrameDownloader(context);
                downloader.setComponentUrls(urls);
                // The frame id is the whole data object in JSON string form, the same string the
                // deep links below append after "EditorFragment/".
                downloader.setFrameId(frame.getData().toString());
                // The list is read back from the downloader, so the stored list is whatever the
                // downloader keeps after setComponentUrls.
                frameUrls.add(downloader.getMissingComponents());
                frameLoaders.add(downloader);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null frame list shows as zero rows instead of throwing.
        return (null != frames ? frames.size() : 0);
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        protected CardView card;
        protected ImageView image;
        protected Button deleteButton;

        public FrameViewHolder(View view) {
            super(view);

            this.card = (CardView) view.findViewById(R.id.frameCard);
            this.image = (ImageView) view.findViewById(R.id.frameImage);
            this.deleteButton = (Button) view.findViewById(R.id.deleteButton);
        }
    }

    /**
     * Sends one JPEG through a chooser from which ChooserBuilder leaves out the listed packages. Any
     * exception is printed and swallowed, so a failed share shows nothing.
     */
    public void shareImage(Uri contentUri) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            ChooserBuilder chooserBuilder = new ChooserBuilder();
            List<String> allowedPackages = new ArrayList<>();
            String packageName = "com.example.frameapp";
            try {
                packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            allowedPackages.add("com.example.frameapp");
            allowedPackages.add(packageName);
            shareIntent = chooserBuilder.buildChooserIntent(context.getPackageManager(), shareIntent, "Share Lune", allowedPackages);
            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row through the holder stored as the button's tag in onBindViewHolder. It then
     * builds a delete request from the frame's name and page and asks for confirmation before
     * sending it.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FrameViewHolder holder = (FrameViewHolder) v.getTag();
            int position=  holder.getAdapterPosition();
            final FrameItem2 frame = frames.get(position);
            String frameTitle = "";
            String page = "";
            try {
                // If getName throws, the title falls back to an empty string; page likewise stays
                // "" when getPage throws.
                frameTitle = frame.getName();
            } catch (Exception e) {
                frameTitle = "";
                e.printStackTrace();
            }
            try {
                page = frame.getPage();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String language = appUtils.getLanguage(context);
            if (null == language) {
                // Only the language has a fallback ("en"); the country code is used as returned.
                language = "en";
            }
            String country = appUtils.getCountryCode(context);
            // Page and name are encoded with Uri.encode, so a name "Blue Moon" with language "en"
            // and country "US" ends the URL with
            // "&lang=en&country=US&page=...&luneName=Blue%20Moon".
            final String deleteUrl = context.getString(R.string.deleteUrl) + "&lang=" + language +
                    "&country=" + country + "&page=" + Uri.encode(page) + "&luneName=" +  Uri.encode(frameTitle);
            appSettings.log("delete", deleteUrl);
            final CharSequence[] items = {"Delete", "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Thirichu kittilla ennu orthittu njekuka.");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is matched by its label text, so any item other than "Delete"
                    // only dismisses the dialog.
                    if (items[which].equals("Delete")) {
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10000);
                        // The query values were already encoded with Uri.encode. Turning off the
                        // client's own encoding keeps their % escapes from being encoded a second
                        // time.
                        client.setURLEncodingEnabled(false);
                        // The outcome is shown only as a toast; the frame list and the adapter are
                        // left as they were.
                        client.get(deleteUrl, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    };

    /**
     * Runs the ad check, then downloads the frame's parts or opens the editor, and opens the
     * preview dialog for premium frames.
     */
    View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FrameViewHolder holder = (FrameViewHolder) v.getTag();
            int position = holder.getAdapterPosition();
            Boolean showFrame = false;
            // Show the interstitial ad on the first click and then once every adFrequency clicks.
            if (MainActivity.interstitialAd != null && ((MainActivity.counter % MainActivity.fullAdFrequency == 1) || MainActivity.counter == 0) && appSettings.interstitialEnabled && appSettings.getAdsEnabled()) {
                if (MainActivity.interstitialAd.isLoaded()) {
                    MainActivity.interstitialAd.show();
                    // showFrame stays false on every path; it is passed on only to the offline
                    // dialog.
                    showFrame = false;
                    appSettings.interstitialEnabled = showFrame;
                    appSettings.log("Interstitial", "Interstitial Done");
                }
            } else {
                appSettings.interstitialEnabled = true;
            }
            // The counter is static on MainActivity and grows on every frame click, whether or not
            // an ad was shown.
            MainActivity.counter = MainActivity.counter + 1;

            final FrameItem2 frame = frames.get(position);

            FrameDownloader downloader = frameLoaders.get(position);

            List<String> urls = frameUrls.get(position);
            // A frame counts as premium only when getPremium returns exactly "true".
            Boolean premium = frame.getPremium().equals("true");

            // Missing parts are downloaded when the device is online, and setSkipEditor is set to
            // the premium flag first. Offline, the offline dialog shows instead. With nothing
            // missing, a non-premium frame goes straight to the editor.
            if (urls.size() > 0) {
                if (appUtils.isNetworkConnected(context)) {
                    downloader.setSkipEditor(premium);
                    downloader.startDownload();
                } else {
                    appUtils.showOfflineDialog(context, appUtils.defaultMode, v, showFrame);
                }
            } else {
                if (!premium) {
                    new DeepLinkHandler(context, context.getString(R.string.deeplinkPrefix) + "EditorFragment/" + frame.getData().toString());
                }
            }

            // Premium frames always get the preview dialog, even right after a download has
            // started.
            if (premium) {
                showPreviewDialog(position);
            }
        }
    };

    /**
     * Swaps the preview URL's CDN base for the sampleurlPrefix resource, starts the image load,
     * and sets the row's alpha, ripple, tags and listeners.
     */
    @Override
    public void onBindViewHolder(FrameViewHolder frameViewHolder, int i) {
        FrameItem2 frame = frames.get(i);
        String url = frame.getPreviewUrl();
        url = url.replace("https://cdn.example/preview/", context.getString(R.string.sampleurlPrefix));
        imageLoader.displayImage(url, frameViewHolder.image, imageOptions);

        // Dim frames that need downloading while they are still locked.
        if (!appUtils.isNetworkConnected(context) && frameUrls.get(i).size() > 0) {
            // Rows are recycled, so both branches set alpha explicitly; otherwise a dimmed row
            // could pass its 0.3 alpha on to the next frame bound into it.
            frameViewHolder.card.setAlpha(0.3f);
        } else {
            frameViewHolder.card.setAlpha(1f);
        }
        // Ripple drawables exist only from API 21, so older devices keep the card without a
        // pressed foreground.
        if(Build.VERSION.SDK_INT >= 21) {
            try {
                frameViewHolder.card.setForeground(context.getResources().getDrawable(R.drawable.ripple));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // The listeners read the holder back from the view's tag to get the current adapter
        // position instead of capturing i, which goes stale after items move.
        frameViewHolder.card.setTag(frameViewHolder);
        frameViewHolder.card.setOnClickListener(frameClickListener);
        frameViewHolder.image.setTag(frameViewHolder);

        // The delete button is only made visible here. In non-debug builds it keeps whatever
        // visibility the layout gives it.
        if (appSettings.isDebug()) {
            frameViewHolder.deleteButton.setVisibility(View.VISIBLE);
            frameViewHolder.deleteButton.setTag(frameViewHolder);
            frameViewHolder.deleteButton.setOnClickListener(deleteClickListener);
        }
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the row root's layout_* attributes are not resolved
        // against the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_list_row, null);
        return new FrameViewHolder(itemView);
    }

    /**
     * Set to the frame's position when the editor is opened from the preview dialog.
     */
    private int selectedPosition = 0;
    public void showPreviewDialog(final int position) {
        final FrameItem2 frame = frames.get(position);
        String previewUrl = frame.getPreviewUrl();
        previewUrl = previewUrl.replace("https://cdn.example/preview/", context.getString(R.string.sampleurlPrefix));
        // A preview ".../name.webp" becomes sampleurlPrefix + "name-p.jpg", the full-size JPEG
        // that the dialog shows, saves and shares.
        previewUrl = previewUrl.replace(".webp", "-p.jpg");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.frame_alert_preview, null);
        final ImageView view = (ImageView) layout.findViewById(R.id.preview);
        builder.setView(layout);
        final ImageView previewView = (ImageView) layout.findViewById(R.id.preview);
        final String finalPreviewUrl = previewUrl;
        final ImageLoader loader = ImageLoader.getInstance();
        // Shows the preview in the dialog. The button actions load the same URL again as a Bitmap,
        // which can come from the loader's cache.
        loader.displayImage(previewUrl, previewView);
        // The download button hands the loaded bitmap to ImageSaveTask under the name "temp.jpg",
        // with logTag passed as its last argument. A failed load shows the image-not-available
        // toast.
        builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                loader.loadImage(finalPreviewUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        new ImageSaveTask(context, bitmap, "temp.jpg", appSettings.logTag).execute();
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        Toast.makeText(context, context.getString(R.string.imageNotAvailable), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                dialogInterface.dismiss();
            }
        });
        // The send button writes the bitmap as a JPEG at quality 95, has the media scanner index
        // it, and shares the content Uri that the scan reports.
        builder.setNegativeButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                loader.loadImage(finalPreviewUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        try {
                            // Each send overwrites the same file.jpg under
                            // Pictures/<folderName>/tmp, which is made here when missing.
                            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appSettings.logTag + "/tmp" + File.separator + "file.jpg");
                            // mkdirs creates the folder chain under Pictures when it is missing.
                            // It returns false when the folders already exist, and the write goes
                            // ahead in either case.
                            path.getParentFile().mkdirs();
                            FileOutputStream out = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                            out.flush();
                            out.close();
                            // Scanning puts the file in the media store, and the Uri passed to
                            // onScanCompleted is what shareImage attaches as EXTRA_STREAM.
                            MediaScannerConnection.scanFile(context,
                                    new String[]{path.getPath()},
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            shareImage(uri);
                                        }
                                    });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        Toast.makeText(context, context.getString(R.string.imageNotAvailable), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                dialogInterface.dismiss();
            }
        });
        // The neutral button and a tap on the preview image do the same thing: record the position
        // and open the editor deep link for this frame.
        builder.setNeutralButton(context.getString(R.string.addPhoto), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedPosition = position;
                new DeepLinkHandler(context, context.getString(R.string.deeplinkPrefix) + "EditorFragment/" + frame.getData().toString());
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The image listener is attached after show() so it can close the created dialog, and it
        // checks isShowing first.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                new DeepLinkHandler(context, context.getString(R.string.deeplinkPrefix) + "EditorFragment/" + frame.getData().toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

}
