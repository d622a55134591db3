/*
 * Builds and runs a photo-frame editor. A JSON frame description (a background image plus a "keys"
 * list of masks and stickers, each placed by fractional left, top, width and height) becomes a
 * stack of views over the reference layout. The user's photos go into the mask holes, and a
 * palette below offers filters, saving and sharing. onCreateView parses the arguments and calls
 * buildEditorLayout once, caching the root in v; onViewCreated then calls reloadMaskImages, which
 * either fills the masks from the activity's picked URIs or opens the picker. addImageToMask, the
 * filter cards and the save flow share selectedMask, selectedFilterId, sourceBitmap,
 * compositeBitmap and the per-mask lists fileUris and appliedFilters. Frame assets are read from
 * the downloader's cache directory, so they must already be there when the layout is built.
 */
package app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garrivia.imagepicker.ImagePickerActivity;
import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AnalyticsTracker;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.FilterLibrary;
import com.garrivia.lune.Libraries.FrameDownloader;
import com.garrivia.lune.Libraries.ImageLoader;
import com.garrivia.lune.Libraries.PermissionChecker;
import com.garrivia.lune.Libraries.SampledBitmapLoader;
import com.garrivia.lune.OnBoarding.MainActivityOnboarding;
import com.garrivia.lune.R;

import drawcontroller.DrawControllerView;
import jp.wasabeef.blurry.Blurry;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// View ids: mask holders start at 1, mask image views are holder + 200, add-photo buttons
// are holder + 300, filter cards start at 399 and draw controllers start at 500.
public class EditorFragment extends Fragment {

    /**
     * Request code for the image picker; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int pickImageRequestCode = 3;
    private InterstitialAd interstitialAd;
    private TourGuide tourManager;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Frame description parsed from the "json" argument in onCreateView and null until then. It is
     * read for "bg", "keys", "wm", "code", "luneName" and "luneType", and for one object per key
     * holding that key's placement fractions.
     */
    private JSONObject json = null;
    /**
     * Display size in pixels, read once in onCreateView. It sizes the palette cards and stands in
     * for the reference layout's size when the layout has not been measured yet.
     */
    private int screenWidth =0;
    private int screenHeight =0;
    /**
     * On-screen frame size in pixels, set in buildEditorLayout. The fractional key positions are
     * multiplied by these values, and sizing only runs while either value is still zero, so the
     * first build fixes them for the fragment's life.
     */
    private int imageHeight =0, imageWidth=0;
    /**
     * Pixel size of the decoded background. renderAtScale overwrites both values with its 720-wide
     * output size, so every later call starts from the previous output rather than the original
     * decode.
     */
    private int bitmapWidth=0, bitmapHeight=0;
    /**
     * Replaced from a string resource in onCreateView and only used in a log line.
     */
    private String imageUrlPrefix = "http://assets.example/frames/";
    /**
     * The most recently loaded user photo, set as a side effect of loadMaskBitmap. addImageToMask
     * shows this bitmap, and the Pip background and the palette thumbnails are made from it.
     */
    private Bitmap sourceBitmap;
    /**
     * Frame bitmap at view size with its holes cut out. It is built once in buildEditorLayout and
     * then replaced by every applyMaskOverlay call, so each later mask is cut from the result of
     * the earlier ones.
     */
    private Bitmap compositeBitmap = null;
    private AppSettings objAnalytics;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private AppUtils appUtils;
    private PermissionChecker permissionHelper;
    /**
     * Next mask holder id. It counts up from 1 as holders are created, so after the build it
     * equals the number of masks plus one, and reloadMaskImages fills masks below it.
     */
    private int nextLayoutId = 1;
    /**
     * Mask that the next loaded photo goes into. It must be set before loadMaskBitmap or
     * addImageToMask runs, because both read it to find the URI slot, the holder and the photo
     * view.
     */
    private int selectedMask = 1;
    /**
     * Path passed to SampledBitmapLoader. It starts as the frame's luneName and becomes the path
     * of each URI that reloadMaskImages hands out.
     */
    private String currentImagePath = "";
    private String appFolderName = "LUNE";
    /**
     * "Pip" puts a blurred, frame-sized copy of the photo behind the frame; any other value keeps
     * the background image as the frame.
     */
    private String luneType = "Single";
    /**
     * File written by the last save; the VIEW snackbar actions check that it still exists before
     * opening it.
     */
    private File savedFile = null;
    /**
     * Root view, inflated and built only once in onCreateView, so a recreated view returns the
     * same tree with its masks and stickers.
     */
    private View v = null;
    /**
     * Id of the highlighted filter card, 399 being ORIGINAL. It is restored per mask from
     * appliedFilters when the user switches masks.
     */
    private int selectedFilterId = 399;
    /**
     * Set by the send card just before it clicks the download card, so the save goes to the share
     * screen instead of the snackbar. It is cleared at the end of every download click.
     */
    private Boolean sendRequested = false;
    private ArrayList<Uri> fileUris ;
    /**
     * Long presses, persisted in preferences; the guide tour is only offered while the count is
     * below 2.
     */
    private int longPressCount = 0;
    /**
     * Cleared after the guide tour is shown, so this instance shows it at most once.
     */
    private Boolean showTour = true;
    /**
     * Lets a click on the already highlighted filter card run the filter again; it is cleared
     * after every apply.
     */
    private Boolean forceFilterApply = false;
    /**
     * Tour overlay dismissals, persisted in preferences; the tour stops being offered after 5.
     */
    private int tourCancelCount = 0;
    /**
     * Downloads in this instance. Sends are not counted. It is compared against
     * MainActivity.dialogAdFrequency to space interstitials.
     */
    private int downloadCount = 0;
    private Boolean adPending = false;
    /**
     * Number of draw controllers with ids from 500 upward; the download click hides each one
     * before taking the snapshot.
     */
    private int drawControllerCount = 0;
    /**
     * Ten slots indexed by mask number. Masks are numbered from 1, so the lists cover masks 1 to
     * 9.
     */
    private ArrayList<String> fileNames = new ArrayList<>(Collections.<String>nCopies(10, ""));
    /**
     * Filter card id last applied to each mask, defaulting to 399 (ORIGINAL) so a mask that never
     * had a filter restores to the original.
     */
    private ArrayList<Integer> appliedFilters = new ArrayList<>(Collections.<Integer>nCopies(10,399));

    public EditorFragment() {
        // Filled with nulls rather than left empty, so set(i, uri) works for any mask number below
        // 10 without first growing the list.
        this.fileUris = new ArrayList<Uri>(Collections.<Uri>nCopies(10, null));
    }

    /**
     * Draws the source at full size into a new ARGB bitmap, then draws the mask over it with
     * DST_OUT (flag 0) or DST_IN (any other flag), makes the result the new compositeBitmap and
     * shows it in the given view. The Pip blur calls pass the blurred photo as source and
     * compositeBitmap as mask with flag 1, so the blurred photo survives only where the frame is
     * opaque. That result then replaces compositeBitmap.
     */
    private void applyMaskOverlay(Bitmap sourceBitMap, Bitmap maskBitMap, ImageView sourceImageView, float multX, float multY, int flag) {
        Bitmap dest = Bitmap.createBitmap(sourceBitMap.getWidth(), sourceBitMap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas objCanvas = new Canvas(dest);
        Paint objPaint = new Paint();

        objPaint.setFilterBitmap(true);
        objPaint.setAntiAlias(true);
        objPaint.setDither(true);
        objPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        objCanvas.drawBitmap(sourceBitMap, 0, 0, objPaint);

        objPaint = new Paint();
        objPaint.setFilterBitmap(true);
        objPaint.setAntiAlias(true);
        objPaint.setDither(true);
        objPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // flag 0 cuts the mask out of the source, any other value keeps only the masked part
        if(flag==0) objPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        else objPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The offset multiplies the fractions by the on-screen frame size, not by the source size,
        // so it lands correctly only when the source is view-sized. For example, left 0.1 with
        // imageWidth 1000 places the mask at x = 100.
        objCanvas.drawBitmap(maskBitMap, multX * imageWidth, multY * imageHeight, objPaint);

        this.compositeBitmap = dest;
        sourceImageView.setImageBitmap(this.compositeBitmap);
    }

    /**
     * Decodes the URI stored for selectedMask, applies EXIF rotation and stores the result in
     * sourceBitmap before returning it. Any exception, including a null URI in an unfilled slot,
     * is logged and turns into a null return.
     */
    private Bitmap loadMaskBitmap() {
        Bitmap returnMaskBitmap;
        try {
            Uri uri = this.fileUris.get(selectedMask);
            SampledBitmapLoader bitmapLoader = new SampledBitmapLoader(getContext(), uri, currentImagePath);
            bitmapLoader.applyExifRotation();
            sourceBitmap = bitmapLoader.getBitmap();
            returnMaskBitmap = sourceBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            returnMaskBitmap = null;
        }
        return returnMaskBitmap;
    }//END LOAD MASK BITMAP


    /**
     * Records the mask before anything else, because a camera permission grant later reopens the
     * picker via onRequestPermissionsResult using selectedMask. The picker result arrives in
     * onActivityResult with pickImageRequestCode.
     */
    private void pickImageForMask(int maskId){
        if(getContext()!=null) {
            this.selectedMask = maskId;
            if (permissionHelper.isCameraAllowed()) {
                Intent pickerIntent = new Intent(getContext(), ImagePickerActivity.class);
                startActivityForResult(pickerIntent, pickImageRequestCode);
                // When no photo has been loaded yet, the palette is set up with default thumbnails
                // so its controls work while the picker is open.
                if (this.sourceBitmap == null) this.setupPaletteControls(null);
            }
        }
    }//END PICK IMAGE FOR MASK

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Only the three plain rotations are
     * handled; the normal tag, mirrored variants and unreadable files all give 0.
     */
    public int getExifRotation(String path)
    {
        int imgRotation = 0;

        try {
                ExifInterface exif = new ExifInterface(new File(path).getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        imgRotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        imgRotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        imgRotation = 270;
                        break;
                }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgRotation;
    }

    /**
     * Renders the frame off screen at a fixed 720-pixel width times scaleFactor. The background,
     * or the Pip image, is drawn into bm and each mask hole is cut out of it. Each mask's photo is
     * copied from its on-screen view into fullImageBitmap, the stickers and watermark go onto bm,
     * and bm is finally drawn over the photos. bitmapWidth must be nonzero, that is,
     * buildEditorLayout must have decoded a background.
     */
    public Bitmap renderAtScale(int scaleFactor)
    {
        //renders the current frame at the given scale factor
       int calcHeight = 720 * this.bitmapHeight/this.bitmapWidth ;

        // The height keeps the background's aspect ratio at 720 wide; for a 1080x1920 background,
        // 720*1920/1080 = 1280. A scale factor of 2 then gives a 1440x2560 output.
        this.bitmapWidth = 720;
        this.bitmapHeight =  calcHeight ;

        this.bitmapHeight *=scaleFactor;
        this.bitmapWidth *=scaleFactor;

        Bitmap bm = Bitmap.createBitmap(this.bitmapWidth , this.bitmapHeight , Bitmap.Config.ARGB_8888);
        Canvas objCanvas = new Canvas(bm);
        // A second canvas of the same size receives the user photos. The frame in bm goes on top
        // of them last, so the photos show only through the holes.
        Bitmap fullImageBitmap = Bitmap.createBitmap(this.bitmapWidth , this.bitmapHeight , Bitmap.Config.ARGB_8888);
        Canvas finalcanvas = new Canvas(fullImageBitmap);
        Paint objPaint = new Paint();

        objPaint.setFilterBitmap(true);
        objPaint.setAntiAlias(true);
        objPaint.setDither(true);
        objPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


        File cacheDir = new FrameDownloader(getContext()).getCacheDirectory();
        // In Pip mode the frame is the bitmap currently shown in the frame image view, the blurred
        // result produced by applyMaskOverlay, rather than the background file.
        if(this.luneType.equals("Pip"))
        {
            ImageView mapImageView = (ImageView) getActivity().findViewById(R.id.i100);
            Bitmap mapImage = ((BitmapDrawable) mapImageView.getDrawable()).getBitmap();

            // fitBitmap takes height before width. With fit false, the image is scaled to fit
            // inside the output and centered.
            Bitmap adjMapImage = fitBitmap(mapImage, this.bitmapHeight, this.bitmapWidth, false);
            objCanvas.drawBitmap(adjMapImage, 0, 0, objPaint);
        }else{
            try {

                // The background file name is "bg" converted by toWebp and looked up in the
                // download cache. A missing or unreadable file is logged and leaves bm
                // transparent.
                String sFileName = this.appUtils.toWebp(this.json.opt("bg").toString());
                String imagepath = new File(cacheDir, sFileName).getPath();
                objCanvas.drawBitmap(fitBitmap(loadRotatedBitmap(imagepath), this.bitmapHeight, this.bitmapWidth, false), 0, 0, objPaint);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

            JSONArray jsonkeys = null;
            try {
                // Key 0 is skipped by every loop below, so only keys from index 1 on are treated
                // as masks or stickers.
                jsonkeys = this.json.getJSONArray("keys");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //the first key is the background image
            for (int i = 1; i < jsonkeys.length(); i++) {
                String keyname = null;
                try {
                    keyname = jsonkeys.get(i).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Key names are split at "**" and only the first part decides the role: a key such
                // as mask**a is a hole and anything else is a sticker.
                String[] keywords = keyname.split("\\*\\*");
                String name = keywords[0];
                if (name.equals("mask")) {
                    JSONObject maskval =  json.optJSONObject(keyname);
                    float height =0 , width=0, top=0, bottom=0, left =0, right=0;
                    int rotation=0;
                    try {

                        width = BigDecimal.valueOf(maskval.getDouble("width")).floatValue();
                        height = BigDecimal.valueOf(maskval.getDouble("height")).floatValue();
                        top = BigDecimal.valueOf(maskval.getDouble("top")).floatValue();
                        bottom = BigDecimal.valueOf(maskval.getDouble("bottom")).floatValue();
                        left = BigDecimal.valueOf(maskval.getDouble("left")).floatValue();
                        right = BigDecimal.valueOf(maskval.getDouble("right")).floatValue();
                        // Rotation is read but not applied to masks; only the four box fractions
                        // are used.
                        rotation = (int) maskval.getDouble("rotate");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String sWebPFileName = appUtils.toWebp(keyname);
                    // Each mask image is scaled into its fractional box of the output. For
                    // example, width 0.5 of a 1440-pixel output gives 720 pixels.
                    Bitmap maskImage = fitBitmap(loadRotatedBitmap(new File(cacheDir, sWebPFileName).getPath()), (int) (this.bitmapHeight * height), (int)(this.bitmapWidth * width), false);

                    Paint maskPaint = new Paint();
                    maskPaint.setFilterBitmap(true);
                    maskPaint.setAntiAlias(true);
                    maskPaint.setDither(true);
                    maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // DST_OUT erases frame pixels wherever the mask is opaque, which creates the
                    // hole the photo shows through.
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                    objCanvas.drawBitmap(maskImage, this.bitmapWidth * left, this.bitmapHeight * top, maskPaint);

                    //the user's image shown in this mask is drawn underneath the frame
                    SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) ((PercentRelativeLayout) getActivity().findViewById(i)).findViewById(200 + i);

                    // The photo box is computed with the same output size and fractions as the
                    // hole, so photo and hole line up.
                    int primaryWidth = this.bitmapWidth;
                    int primaryHeight = this.bitmapHeight;

                    // The view's drawing cache provides what is on screen, so the saved photo
                    // keeps the user's current zoom and pan.
                    imageView.setDrawingCacheEnabled(true);
                    imageView.setDrawingCacheQuality(100);
                    imageView.buildDrawingCache();


                    // The cache bitmap is copied before the cache is switched off, because turning
                    // the cache off can release the bitmap it returned.
                    Bitmap bmscaled = Bitmap.createBitmap(imageView.getDrawingCache());

                    // The screen capture is fitted inside the hole's box and centered. A capture
                    // with a different aspect ratio leaves transparent bands in the box.
                    bmscaled = fitBitmap(bmscaled, (int)(primaryHeight * height), (int)(primaryWidth * width), false);
                    finalcanvas.drawBitmap(bmscaled, primaryWidth * left, primaryHeight * top, objPaint);


                    imageView.setDrawingCacheEnabled(false);

                }
            }

            // Stickers go in a second pass after every hole is cut, so a later mask can never
            // erase part of a sticker.
            for (int i = 1; i < jsonkeys.length(); i++) {
                String keyname = null;
                try {
                    keyname = jsonkeys.get(i).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String[] keywords = keyname.split("\\*\\*");
                String name = keywords[0];
                if (!name.equals("mask")) {
                    JSONObject maskval = json.optJSONObject(keyname);
                    float height =0 , width=0, top=0, bottom=0, left =0, right=0;
                    double degrees =0;

                    try {

                        width = BigDecimal.valueOf(maskval.getDouble("width")).floatValue();
                        height = BigDecimal.valueOf(maskval.getDouble("height")).floatValue();
                        top = BigDecimal.valueOf(maskval.getDouble("top")).floatValue();
                        bottom = BigDecimal.valueOf(maskval.getDouble("bottom")).floatValue();
                        left = BigDecimal.valueOf(maskval.getDouble("left")).floatValue();
                        right = BigDecimal.valueOf(maskval.getDouble("right")).floatValue();

                        // The sticker's rotation is read but not used in this render.
                        degrees = maskval.getDouble("rotate");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String sWebPFileName = appUtils.toWebp(keyname);
                    Bitmap overlayImage = fitBitmap(loadRotatedBitmap(new File(cacheDir, sWebPFileName).getPath()), (int) (this.bitmapHeight * height), (int) (this.bitmapWidth * width), false);

                    Paint overlayPaint = new Paint();
                    overlayPaint.setFilterBitmap(true);
                    overlayPaint.setAntiAlias(true);
                    overlayPaint.setDither(true);
                    overlayPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                    objCanvas.drawBitmap(overlayImage, this.bitmapWidth * left, this.bitmapHeight * top, overlayPaint);

                }

            }//END LOOP TO ADD OVERLAYS

            // The watermark is added only when "wm" is exactly "true" and the user is not premium.
            // It is a square of 100 dp converted to pixels (300 px at density 3.0) placed in the
            // bottom-right corner.
            if (this.json.optString("wm").equals("true") && !objAnalytics.getPremium()) {
                int watermarkSize = (int) (getContext().getResources().getDisplayMetrics().density * 100.0f + 0.5f);
                objCanvas.drawBitmap(fitBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.watermark), watermarkSize, watermarkSize, false), this.bitmapWidth - watermarkSize, this.bitmapHeight - watermarkSize, objPaint);
            }

            // The frame with its holes is drawn last, over the photos already on finalcanvas.
            finalcanvas.drawBitmap(bm , 0, 0, objPaint);

        return fullImageBitmap;
    }//END RENDER AT ACTUAL SIZE

    /**
     * Returns a new ARGB bitmap of exactly the target size, with the source scaled uniformly and
     * centered. With a 400x200 source and a 100x100 target, the scales are 0.25 and 0.5. fitFlag
     * false uses 0.25, giving 100x50 at y=25 with transparent bands; true uses 0.5, giving 200x100
     * at x=-50 with the sides cropped. Note the height-before-width parameter order.
     */
    public Bitmap fitBitmap(Bitmap source, int bitmapHeight, int bitmapWidth, Boolean fitFlag) {
        //fitFlag true scales to fill the target (max), false scales to fit inside it (min)
        float s_width = source.getWidth();
        float s_height = source.getHeight();
        float t_width = bitmapWidth;
        float t_height = bitmapHeight;

        //calculate scale factor
        float scaleH = t_width / s_width;
        float scaleV = t_height / s_height;
        float scaleFactor;

        if (fitFlag) {
            scaleFactor = Math.max(scaleH, scaleV);
        } else {
            scaleFactor = Math.min(scaleH, scaleV);
        }

        // The scaled size can exceed the target when filling; the overflow falls outside the
        // canvas and is cropped.
        float scaledwidth = s_width * scaleFactor;
        float scaledheight = s_height * scaleFactor;

        // Half the leftover space on each axis centers the image; a negative value means the image
        // is cropped equally on both sides.
        float scale_translateX = (t_width - scaledwidth) / 2;
        float scale_translateY = (t_height - scaledheight) / 2;


        RectF targetRect = new RectF(
                scale_translateX,
                scale_translateY,
                scale_translateX + scaledwidth,
                scale_translateY + scaledheight
        );

        Paint output_paint = new Paint();

        // set high quality filters
        output_paint.setFilterBitmap(true);
        output_paint.setAntiAlias(true);
        output_paint.setDither(true);
        output_paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // A zero target dimension makes Bitmap.createBitmap throw, so callers must pass sizes of
        // at least one pixel.
        Bitmap output_image = Bitmap.createBitmap((int) t_width, (int) t_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output_image);
        canvas.drawBitmap(source, null, targetRect, output_paint);
        return output_image;

    }//END SCALE BITMAP

    /**
     * Builds the editor on the reference layout in a fixed order: decode the background, size the
     * layout to its aspect ratio, add the hidden Pip view if needed, and create compositeBitmap.
     * Then come the mask holders and holes, then the frame view, then the stickers, and last the
     * add-photo buttons. Views added later draw on top. Nothing is built when the context or
     * background is missing. Any exception after that stops the remaining steps but still returns
     * rootView.
     */
    public View buildEditorLayout(View rootView)  {
        /***** START BACKGROUND IMAGE LOADER ********/
        Bitmap bm = null;
        File cacheDir = null;
        BitmapFactory.Options options = null;
        try {
        objAnalytics.log("Checkpoint", "Inside Processing Function");
        objAnalytics.log("Checkpoint", "Background : " + this.imageUrlPrefix + this.json.opt("bg").toString());

        // Spaces become underscores before the WebP name is derived; mask and sticker keys get the
        // same treatment below, so all cached names follow one rule.
        String sFileName = this.json.opt("bg").toString().replace(" ","_");
        String sWebPFileName = appUtils.toWebp(sFileName);
        FrameDownloader frameTools = new FrameDownloader(getContext());
        cacheDir = frameTools.getCacheDirectory();
        File imageWithBg = new File(cacheDir, sWebPFileName );

        // These decode options are reused later for every mask and sticker file, so all of them
        // decode as mutable ARGB_8888.
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled =true;
        options.inMutable = true;
        bm = BitmapFactory.decodeFile(imageWithBg.getPath(), options);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

            // If the background could not be decoded, the layout is returned empty and the fields
            // stay at zero.
            if(getContext()!=null && bm != null) {

                try {

                  objAnalytics.log("Checkpoint","UIL Background Image Loaded");

                /***** END BACKGROUND IMAGE LOADER ********/
                PercentRelativeLayout rellay = (PercentRelativeLayout) rootView.findViewById(R.id.referenceLayout);
                PercentRelativeLayout.LayoutParams rellayParams = (PercentRelativeLayout.LayoutParams) rellay.getLayoutParams() ;

                // During onCreateView the layout has not been measured yet, so height and width
                // are zero. The fallbacks are 65% of the screen height and the full screen width.
                int layoutHeight = rellay.getHeight();
                if (layoutHeight == 0) {
                    layoutHeight = (int) (this.screenHeight * 0.65);
                }

                    int layoutWidth = rellay.getWidth();
                    if (layoutWidth == 0) layoutWidth = this.screenWidth;

                    // The chained assignment also records the background's size in bitmapHeight
                    // and bitmapWidth, which renderAtScale uses later.
                    int bmHeight = bitmapHeight = bm.getHeight();
                    int bmWidth =bitmapWidth = bm.getWidth();

                    int modHeight = 0, modWidth = 0;


                    //size the frame to the background's aspect ratio within the available space
                    if(this.imageHeight ==0 || this.imageWidth ==0) {

                        // Portrait backgrounds fill the available height first, then fall back to
                        // the available width if they would be too wide. For example, a 1080x1920
                        // image in 1000x1200 space gets width 1200*1080/1920 = 675, which fits, so
                        // the frame is 675x1200.
                        if (bmHeight > bmWidth) {
                            modWidth = rellayParams.width = (int) ((float) layoutHeight * (((float) bmWidth / (float) bmHeight)));
                            modHeight = rellayParams.height = layoutHeight;
                            imageHeight = layoutHeight;
                            imageWidth = rellayParams.width;
                            if(modWidth > layoutWidth)
                            {
                                imageWidth = rellayParams.width = layoutWidth;
                                imageHeight = rellayParams.height = (int) ((float) layoutWidth * (((float) bmHeight / (float) bmWidth)));

                            }

                        } else {
                            // Landscape and square backgrounds fill the width first; if the
                            // resulting height exceeds the space, they are refitted to the height
                            // instead.
                            modHeight = rellayParams.height = (int) ((float) layoutWidth * (((float) bmHeight / (float) bmWidth)));
                            modWidth = rellayParams.width = layoutWidth;

                            imageHeight = rellayParams.height;
                            imageWidth = layoutWidth;

                            if(modHeight > layoutHeight)
                            {
                                imageHeight = rellayParams.height = layoutHeight;
                                imageWidth = rellayParams.width = (int) ((float) layoutHeight * (((float) bmWidth / (float) bmHeight)));
                            }
                        }
                    }



                    // Both branches have written the frame size into the layout params; applying
                    // them makes the reference layout exactly frame-sized, so percent positions
                    // inside it match the image fractions.
                    rellay.setLayoutParams(rellayParams);
                    rellay.requestLayout();


                    // Pip mode adds a hidden, frame-sized image view before any holder.
                    // addImageToMask fills it with the photo, which is then blurred and clipped to
                    // the frame.
                    if (this.luneType.equals("Pip")) {

                        ImageView mapImage = new ImageView(getContext());
                        int imageHolderId = R.id.i10;
                        mapImage.setId(imageHolderId);
                        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ivParams.width = imageWidth;
                        ivParams.height = imageHeight;
                        mapImage.setLayoutParams(ivParams);
                        mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mapImage.setVisibility(View.INVISIBLE);
                        rellay.addView(mapImage);
                        rellay.invalidate();
                        rellay.requestLayout();

                    }

                JSONArray jsonkeys = null;
                try {
                    jsonkeys = json.getJSONArray("keys");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                    // compositeBitmap is created only once and only after the frame size is known;
                    // a rebuild with an existing composite keeps it.
                    if (this.compositeBitmap == null && imageHeight!=0 && imageWidth!=0) {


                        if (this.luneType.equals("Pip")) {

                            BitmapFactory.Options squareOptions = new BitmapFactory.Options();
                            squareOptions.inScaled = true;
                            squareOptions.inPurgeable = true;
                            squareOptions.inInputShareable = true;
                            squareOptions.inMutable = true;
                            // Pip frames start from a white square stretched to cover the frame
                            // size, so the holes are cut from a blank sheet that the blur replaces
                            // later.
                            this.compositeBitmap = fitBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.squarewhite, squareOptions), imageHeight, imageWidth, true);
                            this.compositeBitmap = Bitmap.createBitmap(compositeBitmap);

                        } else {
                            // The background is scaled to cover the frame. Because the frame has
                            // the background's aspect ratio, little or nothing is cropped. The
                            // copy is made before bm is recycled.
                            this.compositeBitmap = fitBitmap(bm, imageHeight, imageWidth, true);
                            this.compositeBitmap = Bitmap.createBitmap(this.compositeBitmap);
                            bm.recycle();
                        }
                    }


                // This holder takes the frame image view and is added to the layout only after
                // every mask holder, which places it above them.
                final PercentRelativeLayout frameHolder = new PercentRelativeLayout(getContext());
                final PercentRelativeLayout.LayoutParams mainlayoutparams = new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.WRAP_CONTENT, PercentRelativeLayout.LayoutParams.WRAP_CONTENT);
                frameHolder.setLayoutParams(mainlayoutparams);


                    final ImageView adjustedimage = new ImageView(getContext());

                    // The frame view's id is how renderAtScale, addImageToMask and the Pip blur
                    // find it later.
                    adjustedimage.setId(R.id.i100);

                    PercentRelativeLayout.LayoutParams frameImageParams = new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.FILL_PARENT, PercentRelativeLayout.LayoutParams.FILL_PARENT);

                    adjustedimage.setLayoutParams(frameImageParams);

                    // Button ids use their own counter, but it advances once per mask key exactly
                    // like nextLayoutId, so button 300 + n sits over holder n.
                    int nextMaskHolderId = 1;


                    for (int i = 1; i < jsonkeys.length(); i++) {

                        String keyname = null;
                        try {
                            keyname = jsonkeys.get(i).toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String[] keywords = keyname.split("\\*\\*");
                        String name = keywords[0];

                        // Only mask keys are handled in this pass; stickers wait until the frame
                        // view is in place.
                        if (name.equals("mask")) {

                            JSONObject maskval = json.optJSONObject(keyname);
                            float height =0, width=0, top=0, bottom=0, left=0, right=0;
                            try {

                                width = BigDecimal.valueOf(maskval.getDouble("width")).floatValue();
                                height = BigDecimal.valueOf(maskval.getDouble("height")).floatValue();
                                top = BigDecimal.valueOf(maskval.getDouble("top")).floatValue();
                                bottom = BigDecimal.valueOf(maskval.getDouble("bottom")).floatValue();
                                left = BigDecimal.valueOf(maskval.getDouble("left")).floatValue();
                                right = BigDecimal.valueOf(maskval.getDouble("right")).floatValue();
                                // The rotation is parsed but not used by the holders.
                                int rotation = (int) maskval.getDouble("rotate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            String replaced = keyname.replace(" ", "_");
                            String sWebPFileName = appUtils.toWebp(replaced);


                            File imageWithBg = new File(cacheDir, sWebPFileName);
                            String imagePath = imageWithBg.getPath();

                            // The copy leaves the decoded mask untouched. A mask file missing from
                            // the cache makes decodeFile return null, and the resulting exception
                            // ends the build at this mask.
                            Bitmap imageBitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath, options));
                            // The mask is scaled to its box in on-screen pixels, and the next
                            // statement cuts it out of compositeBitmap at its fractional offset.
                            Bitmap adjustedBitmap = fitBitmap(imageBitmap, (int) (imageHeight * height), (int) (imageWidth * width), false);

                            /***** NEW MASK HOLDER CODE ****/

                            this.applyMaskOverlay(this.compositeBitmap, adjustedBitmap, adjustedimage, left, top, 0);
                            PercentRelativeLayout nextMaskHolder = new PercentRelativeLayout(getContext());
                            // The holder's id is the mask number; the photo view added later gets
                            // 200 plus this id.
                            nextMaskHolder.setId(this.nextLayoutId);


                            PercentRelativeLayout.LayoutParams nextMaskHolderLayout = new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.WRAP_CONTENT, PercentRelativeLayout.LayoutParams.WRAP_CONTENT);
                            PercentLayoutHelper.PercentLayoutInfo percentNextHolderParams = nextMaskHolderLayout.getPercentLayoutInfo();


                            this.nextLayoutId++;
                            // Holders are added before the frame view, so the photos they will
                            // hold sit under the frame and show only through the holes.
                            rellay.addView(nextMaskHolder);


                            float pipLeft = left;
                            float pipTop = top;
                            float pipWidth = width;
                            float pipHeight = height;

                            // Pip holders are enlarged slightly so the photo overlaps the hole's
                            // edge. Left 0.1 becomes 0.098 and width 0.5 becomes 0.52.
                            if (this.luneType.equals("Pip")) {
                                pipLeft = (float) (left * 0.98);
                                pipTop = (float) (top * 0.98);
                                pipWidth = (float) (width * 1.04);
                                pipHeight = (float) (height * 1.04);
                            }

                            // Percent layout values are fractions of the parent, so the holder
                            // keeps its place whatever pixel size the layout ends up with.
                            percentNextHolderParams.leftMarginPercent = pipLeft;
                            percentNextHolderParams.topMarginPercent = pipTop;
                            percentNextHolderParams.widthPercent = pipWidth;
                            percentNextHolderParams.heightPercent = pipHeight;


                            nextMaskHolder.setLayoutParams(nextMaskHolderLayout);
                            rellay.invalidate();
                            rellay.requestLayout();

                }
            }//END LOOP- CREATE PLACEHOLDERS

                // Adding frameHolder only now, after all mask holders, puts the frame with its holes
                // above the photos; stickers and buttons added later sit above the frame.
                frameHolder.addView(adjustedimage);
                rellay.addView(frameHolder);

                rellay.invalidate();
                rellay.requestLayout();

                // Stickers are added after the frame view, so they draw above it.
                for (int i = 1; i < jsonkeys.length(); i++) {

                    String keyname = null;
                    try {
                        keyname = jsonkeys.get(i).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String[] keywords = keyname.split("\\*\\*");

                    String name = keywords[0];

                    if (!name.equals("mask")) {


                        JSONObject maskval = json.optJSONObject(keyname);
                        float height =0 , width=0, top=0, bottom=0, left =0, right=0;
                        float rotation = 0;
                        try {

                            width = BigDecimal.valueOf(maskval.getDouble("width")).floatValue();
                            height = BigDecimal.valueOf(maskval.getDouble("height")).floatValue();

                            top = BigDecimal.valueOf(maskval.getDouble("top")).floatValue();
                            bottom = BigDecimal.valueOf(maskval.getDouble("bottom")).floatValue();
                            left = BigDecimal.valueOf(maskval.getDouble("left")).floatValue();
                            right = BigDecimal.valueOf(maskval.getDouble("right")).floatValue();
                            // A missing placement field is logged and the rotation falls back to
                            // 0. Fields parsed before the failure keep their values and the rest
                            // stay 0.
                            rotation = (float) maskval.getDouble("rotate");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            rotation = 0;
                        }
                            String thisSample = "lune-watermark_png";

                        //premium users do not get the watermark sticker
                        if(!objAnalytics.getPremium() || !keyname.equals(thisSample))
                            {

                            // The sticker file name follows the same space-to-underscore and WebP
                            // rule as the background and masks.
                            String replaced = keyname.replace(" ", "_");
                            String sWebPFileName = appUtils.toWebp(replaced);


                            File imageWithBg = new File(cacheDir, sWebPFileName);
                            String imagePath = imageWithBg.getPath();

                            fitBitmap(Bitmap.createBitmap(BitmapFactory.decodeFile(imagePath, options)), (int) (imageHeight * height), (int) (imageWidth * width), false);

                            // Target pixel size handed to ImageLoader together with the file path
                            // and the sticker view.
                            int keywidth = (int) (imageWidth * width);
                            int keyheight = (int) (imageHeight * height);

                            ImageView lunesticker = new ImageView(getContext());

                            PercentRelativeLayout.LayoutParams stickerLayoutParam = new PercentRelativeLayout.LayoutParams(
                                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT, PercentRelativeLayout.LayoutParams.WRAP_CONTENT);
                            PercentLayoutHelper.PercentLayoutInfo percentparams = stickerLayoutParam.getPercentLayoutInfo();

                            // Rotation comes from "rotate" in degrees and is applied around the
                            // view's center.
                            lunesticker.setRotation(rotation);

                            new ImageLoader(getContext(), imagePath, lunesticker, false, keywidth, keyheight );

                            // left, top, right, bottom
                            stickerLayoutParam.setMargins((int) (imageWidth * left), (int) (top * imageHeight), (int) (imageWidth * right), (int) (imageHeight * bottom));

                            // The sticker gets both pixel margins from all four fractions and a
                            // percent width and height of the frame.
                            percentparams.widthPercent = width;
                            percentparams.heightPercent = height;

                            lunesticker.setAdjustViewBounds(true);
                            // MATRIX scale type draws the image without fitting it to the view
                            // bounds.
                            lunesticker.setScaleType(ImageView.ScaleType.MATRIX);
                            lunesticker.setLayoutParams(stickerLayoutParam);

                            rellay.addView(lunesticker);

                            }//end premium feature
                        }

                }//END LOOP TO ADD STICKERS
                           // The add-photo buttons are added last, so they stay above the frame
                           // and the stickers until a photo replaces them.
                           for (int i = 1; i < jsonkeys.length(); i++) {

                               String keyname = null;
                               try {
                                   keyname = jsonkeys.get(i).toString();
                               } catch (JSONException e) {
                                   e.printStackTrace();
                               }

                               String[] keywords = keyname.split("\\*\\*");

                               String name = keywords[0];

                               if (name.equals("mask")) {


                                   JSONObject maskval = json.optJSONObject(keyname);
                                   float height =0 , width=0, top=0, bottom=0, left =0, right=0;
                                   int rotation = 0;
                                   try {

                                       width = BigDecimal.valueOf(maskval.getDouble("width")).floatValue();
                                       height = BigDecimal.valueOf(maskval.getDouble("height")).floatValue();
                                       top = BigDecimal.valueOf(maskval.getDouble("top")).floatValue();
                                       bottom = BigDecimal.valueOf(maskval.getDouble("bottom")).floatValue();
                                       left = BigDecimal.valueOf(maskval.getDouble("left")).floatValue();
                                       right = BigDecimal.valueOf(maskval.getDouble("right")).floatValue();
                                       rotation = (int) maskval.getDouble("rotate");
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }

                                   ImageButton newmaskButton = new ImageButton(getContext());

                                   newmaskButton.setId(nextMaskHolderId + 300);
                                   newmaskButton.setImageResource(R.drawable.addphoto);
                                   newmaskButton.setBackgroundColor(Color.TRANSPARENT);


                                   PercentRelativeLayout.LayoutParams buttonLayoutParams = new PercentRelativeLayout.LayoutParams(
                                           PercentRelativeLayout.LayoutParams.WRAP_CONTENT, PercentRelativeLayout.LayoutParams.WRAP_CONTENT);

                                   PercentLayoutHelper.PercentLayoutInfo buttonpercentparams = buttonLayoutParams.getPercentLayoutInfo();

                                  //center of the mask
                                  double keyLeft = left + width/2;
                                  double keyTop = top + height /2;

                                  //the button is a square a quarter of the mask's height
                                  double buttonSize = height * 0.25;
                                  // widthPercent is a fraction of the layout width and
                                  // heightPercent of its height, so the button box is square in
                                  // pixels only on a square frame; FIT_CENTER keeps the icon's own
                                  // proportions inside it.
                                  double halfSize = buttonSize / 2.0;


                                  // Worked example: left 0.1, width 0.4, top 0.2 and height 0.6
                                  // give the center (0.3, 0.5), size 0.15 and half-size 0.075, so
                                  // the button starts at 0.225 from the left and 0.425 from the
                                  // top.
                                  float adjustedLeft = (float)(keyLeft - halfSize);
                                  float adjustedTop = (float)(keyTop - halfSize);

                                   newmaskButton.setLayoutParams(buttonLayoutParams);
                                   newmaskButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                   newmaskButton.setAdjustViewBounds(true);


                                   buttonpercentparams.leftMarginPercent = adjustedLeft;
                                   buttonpercentparams.topMarginPercent = adjustedTop;
                                   buttonpercentparams.widthPercent = (float) buttonSize;
                                   buttonpercentparams.heightPercent = (float) buttonSize;


                                   newmaskButton.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           // Subtracting 300 turns the button id back into the
                                           // mask number it covers.
                                           pickImageForMask(v.getId() - 300);
                                       }
                                   });

                                   nextMaskHolderId++;
                                   rellay.addView(newmaskButton);
                                   rellay.invalidate();
                                   rellay.requestLayout();
                               }

                           }//END LOOP TO INITIALIZE CONTROLS

                } catch (Exception e) {
                // Any failure while building views is logged here, leaving whatever views were
                // already added in place.
                e.printStackTrace();

                }

        }

        return rootView;
    }//END BUILD EDITOR FUNCTION

    /**
     * Writes the bitmap as a JPEG at quality 99 into a tmp folder under the public Pictures
     * directory, named by a timestamp to the second. The File is returned even when the write
     * failed, so callers must check that it exists.
     */
    public class TempSaveTask extends AsyncTask<Void, Void, File> {
        private Bitmap scaledBitmap ;
        @Override
        protected File doInBackground(Void... params) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "tmp_"+ timeStamp + ".jpg";
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appFolderName + File.separator + "tmp"+ File.separator);

            // mkdirs is harmless when the folders already exist; its result is not checked.
            root.mkdirs();
            File sdImageMainDirectory = new File(root, imageFileName);
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(sdImageMainDirectory);
                this.scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 99, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null)
                    {
                        outputStream.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return sdImageMainDirectory;
        }//END DO IN BACKGROUND

        public TempSaveTask(Bitmap bitmap) {
            this.scaledBitmap = bitmap;
        }
    }//END SAVE TASK

    /**
     * Saves a snapshot as a JPEG under Pictures/appFolderName, registers it with the media
     * scanner, and then shows a snackbar or opens the share screen.
     */
    class SaveImageTask extends AsyncTask<Void, Void, File> {

        private String fileName;
        private Bitmap scaledBitmap ;
        private Boolean openEditorAfterSave;
        public SaveImageTask(Bitmap bitmap, String imgName, int scaleFactor, Boolean openAfterSave) {
            this.fileName = imgName;
            // The downscale runs on the calling thread. A scale factor of 1 makes a same-size
            // copy, and 2 halves each side, turning 1440x2560 into 720x1280.
            this.scaledBitmap = fitBitmap(bitmap, bitmap.getHeight() / scaleFactor, bitmap.getWidth() / scaleFactor, false);
            this.openEditorAfterSave = openAfterSave;
        }

        @Override
        protected File doInBackground(Void... params) {

            File sdImageMainDirectory = null;
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appFolderName + File.separator);
            root.mkdirs();
            // The file name comes from the caller. An existing file with that name is overwritten,
            // because FileOutputStream truncates it.
            sdImageMainDirectory = new File(root, fileName);
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(sdImageMainDirectory);
                // Quality 100 keeps the saved image as close to the snapshot as JPEG allows.
                this.scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sdImageMainDirectory;


        }//END DO IN BACKGROUND

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(getContext(),
                        new String[]{file.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                // The scanner reports the content URI of the new file; both
                                // branches below use that URI instead of the raw path.
                                objAnalytics.log("ExternalStorage", "Scanned " + path + ":");
                                objAnalytics.log("ExternalStorage", "-> uri=" + uri);

                                // openEditorAfterSave is true for plain downloads, which get a
                                // VIEW snackbar, and false for sends, which go to the share screen
                                // with the URI as a string argument.
                                if(openEditorAfterSave) {

                                    Snackbar snackbar = Snackbar.make(getView(), getString(R.string.imageSavedMessage), Snackbar.LENGTH_LONG);
                                    snackbar.setAction("VIEW", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent viewIntent = new Intent();
                                            viewIntent.setAction(Intent.ACTION_VIEW);
                                            viewIntent.setDataAndType(uri, "image/*");
                                            startActivity(viewIntent);
                                        }
                                    });
                                    snackbar.show();
                                }else{

                                    Fragment shareFragment = new ShareFragment();
                                    Bundle bundleForShare = new Bundle();
                                    bundleForShare.putString("uri", uri.toString());
                                    FragmentTransaction reshareTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    shareFragment.setArguments(bundleForShare);

                                    reshareTransaction.replace(R.id.fragment_switch, shareFragment);
                                    // The back stack entry makes Back return from the share screen
                                    // to this editor.
                                    reshareTransaction.addToBackStack("EditorFragment");
                                    reshareTransaction.commit();
                                }
                            }
                        });

            // destroy bitmap when complete
            this.scaledBitmap.recycle();


        }//END POST EXECUTE

    }//END SAVE IMAGE TASK

    /**
     * Fills masks 1 up to nextLayoutId - 1 from the activity's picked URIs, newest first. Masks
     * beyond the number of picked images keep what they had. With no picked images, the picker
     * opens for the current mask instead.
     */
    public void reloadMaskImages(){
        // The null check covers a root view that does not contain the reference layout.
        PercentRelativeLayout rellay = (PercentRelativeLayout) this.v.findViewById(R.id.referenceLayout);
        if(rellay!=null) {
            ArrayList<Uri> imageURIs = ((MainActivity) getContext()).getImageUris();
            if (imageURIs.size() == 0){
                this.pickImageForMask(this.selectedMask);
            }
            else {
                //the most recently picked images fill the masks in order
                for(int i = 1;i<this.nextLayoutId; i++) {
                    if ((i-1) < imageURIs.size()){
                        // Mask i takes the i-th newest URI. With picks [a, b, c] and two masks,
                        // mask 1 gets c and mask 2 gets b.
                        Uri thisImage = imageURIs.get(imageURIs.size() - i);
                        this.currentImagePath = thisImage.getPath();
                        this.fileUris.set(i, thisImage);
                        // selectedMask is set before loading because loadMaskBitmap reads the URI
                        // slot through it and addImageToMask places the photo through it.
                        this.selectedMask = i;
                        // A failed decode gives null, and addImageToMask ignores null, so that
                        // mask keeps its previous state.
                        Bitmap thisBitmap = loadMaskBitmap();

                        addImageToMask(thisBitmap, rellay);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the storage request and code 2 the camera request. A camera grant reopens the
        // picker for selectedMask, which pickImageForMask stored before permission was asked. Only
        // grantResults[0] is checked.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    objAnalytics.log("Ext. Permission", "Granted");
                    this.permissionHelper.readStorageGranted = 0;
                    this.permissionHelper.writeStorageGranted = 0;

                }
            }
            // the storage request continues with the camera step
            case 2:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    objAnalytics.log("Camera Permission", "Granted");
                    this.permissionHelper.cameraGranted = 0;
                    this.pickImageForMask(selectedMask);

                }
                break;
            }

        }
    }

    /**
     * Called after each photo load and whenever the user touches a different mask. It adds the
     * on-screen watermark once, refreshes the filter cards from sBm, and rewires the tabs and the
     * download and send cards. setOnClickListener replaces the previous listener on each call, so
     * repeated calls do not stack handlers. A null sBm gives default thumbnails.
     */
    public void setupPaletteControls(Bitmap sBm)
    {

        final PercentRelativeLayout rellay = (PercentRelativeLayout) v.findViewById(R.id.referenceLayout);

        // The id check makes the watermark view a single instance however often the palette is set
        // up.
        if(this.objAnalytics.getPremium()==false && json.optString("wm").equals("true") && getActivity().findViewById(R.id.i1000)==null) {
            ImageView watermarkImage = new ImageView(getContext());
            int watermarkId = R.id.i1000;
            int densityDpi = getResources().getDisplayMetrics().densityDpi;

            // The size is 75 dp, or 50 dp on low, medium and high density screens. At density 2.0
            // that is 75*2+0.5 = 150 px; at 1.5 it is 50*1.5+0.5 = 75 px after truncation.
            int calculatedScale = 75;


            if ((densityDpi == DisplayMetrics.DENSITY_LOW) || ((densityDpi == DisplayMetrics.DENSITY_MEDIUM) || (densityDpi == DisplayMetrics.DENSITY_HIGH))) {
               calculatedScale = 50;
            }


            float scale = getContext().getResources().getDisplayMetrics().density;
            int pixels = (int) ((float)calculatedScale * scale + 0.5f);
            objAnalytics.log("dp/px/dpi", scale+"/"+pixels+"/"+getResources().getDisplayMetrics().densityDpi);
            watermarkImage.setId(watermarkId);
            PercentRelativeLayout.LayoutParams markParam = new PercentRelativeLayout.LayoutParams(
                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT, PercentRelativeLayout.LayoutParams.WRAP_CONTENT);
            markParam.getPercentLayoutInfo();
            watermarkImage.setImageResource(R.drawable.watermark);
             markParam.height = pixels;
             markParam.width = pixels;

            // The watermark is pinned to the bottom-right corner of the frame layout, so it
            // appears in on-screen snapshots.
            markParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            markParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            watermarkImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            watermarkImage.setAdjustViewBounds(true);
           watermarkImage.setLayoutParams(markParam);


            rellay.addView(watermarkImage);
        }


        final PercentRelativeLayout palette = (PercentRelativeLayout) this.v.findViewById(R.id.palette);
        // false keeps existing filter cards and only refreshes their thumbnails and highlight.
        populateFilterCards(sBm, false);
        final android.widget.TextView lunePremium = (TextView) palette.findViewById(R.id.removeAds);
        if(this.objAnalytics.getPremium())
        {
            // Premium users never see the remove-ads entry; for everyone else it opens onboarding
            // with a marker extra.
            lunePremium.setVisibility(View.GONE);
        }

        lunePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), MainActivityOnboarding.class);
                intent.putExtra("fromOverlayPage", "fromOverlayPage");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });



        TextView filtersTab =  (TextView) palette.findViewById(R.id.filtersText);
        // The filters tab is highlighted each time the palette is set up, because
        // populateFilterCards has just filled the strip with filter cards.
        filtersTab.setTextColor(Color.CYAN);

        TextView framesTab =  (TextView) palette.findViewById(R.id.framesText);
        // The frames tab only changes the tab colors; the card strip is left as it is.
        framesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView thisView = (TextView) v;
                thisView.setTextColor(Color.CYAN);
                //change text colors for all tv's
                TextView filtersTab = (TextView) palette.findViewById(R.id.filtersText);
                filtersTab.setTextColor(Color.WHITE);

                TextView photoTab = (TextView) palette.findViewById(R.id.photosText);
                photoTab.setTextColor(Color.WHITE);
            }
        });


        TextView photoTab =  (TextView) palette.findViewById(R.id.photosText);
        // The photos tab clears the strip and shows photo cards. Those cards reuse the filter card
        // ids, and because they have no filterName, the next populateFilterCards rebuilds the
        // strip.
        photoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView thisView = (TextView) v;
                thisView.setTextColor(Color.CYAN);
                //change text colors for all tv's
                TextView filtersTab = (TextView) palette.findViewById(R.id.filtersText);
                filtersTab.setTextColor(Color.WHITE);

                populatePhotoCards(true);
            }
        });


        final CardView dlButton =  (CardView) palette.findViewById(R.id.downloadCard);

        // The ripple foreground is only set on API 21 and above; a missing drawable is logged and
        // the card works without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                dlButton.setForeground(getResources().getDrawable(R.drawable.ripple));
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Download flow: hide the draw controllers, snapshot the frame layout, save it
        // synchronously, then show the saved snackbar or log a send. Ads are counted and events
        // are tracked along the way.
        dlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean assignFlag = true;
                    // Saving requires a photo view in the selected mask; otherwise the user is
                    // asked to add an image.
                    if (getActivity().findViewById(200 + selectedMask) != null) {

                        //turn off all the image controls
                        for(int i =0;i<drawControllerCount;i++)
                        {

                            // Each controller from id 500 up to drawControllerCount - 1 is hidden
                            // so its handles stay out of the snapshot; a missing id throws, which
                            // is logged and skipped.
                            try {
                                ((DrawControllerView) getActivity().findViewById(500 + i)).setShowDrawController(false);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }


                        }


                        int densityDpi = getResources().getDisplayMetrics().densityDpi;

                        if((densityDpi == DisplayMetrics.DENSITY_LOW) || (densityDpi == DisplayMetrics.DENSITY_MEDIUM) || (densityDpi == DisplayMetrics.DENSITY_HIGH)) {
                            assignFlag = false;
                        }

                        //the density check is overridden: the on-screen snapshot is always saved
                        assignFlag = true;

                        Bitmap snapshot = null;
                        int bscalefactor = 1;
                        if(assignFlag)
                        {
                            bscalefactor=1;

                            // The snapshot is the reference layout's drawing cache at on-screen
                            // size, so the scale factor stays 1 and SaveImageTask keeps that size.
                            rellay.setDrawingCacheEnabled(true);
                            rellay.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                            rellay.buildDrawingCache();

                            // The bitmap is copied before the cache is disabled, because disabling
                            // can release the cached bitmap.
                            snapshot = Bitmap.createBitmap(rellay.getDrawingCache());
                            rellay.setDrawingCacheEnabled(false);


                        }else{
                             bscalefactor =2;

                            snapshot = renderAtScale(2);
                        }
                        // The default name is a timestamp to the second, such as
                        // lune-2000-01-01-00-00-00.jpg.
                        String defaultName = "lune-"+ new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date())+".jpg";

                        // With ads enabled the file is named after the frame instead: "code" when
                        // present, otherwise "luneName". For example, code ABC gives ABC.jpg, so
                        // repeated saves of one frame reuse the same name.
                        if(objAnalytics.getAdsEnabled())
                        {
                            String luneName = "";
                            String luneCode = "";

                            try {
                                luneName = json.optString("luneName");
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            try {
                                luneCode = json.optString("code");
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(luneCode.equals("") || luneCode==null) {defaultName = luneName+".jpg";}
                            else defaultName = luneCode+".jpg";


                        }



                        try {
                            Boolean openAfter = !sendRequested;
                            // get() blocks the UI thread until the file is written and returns it.
                            // If it is interrupted or fails, savedFile keeps its previous value.
                            savedFile = new SaveImageTask(snapshot, defaultName, bscalefactor, openAfter).execute().get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }



                            // Plain downloads show the snackbar, handle ads and log download
                            // events. The send branch only logs, because SaveImageTask already
                            // opens the share screen.
                            if (!sendRequested) {

                                try {
                                    if(getView()!=null) {
                                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.imageSavedMessage), Snackbar.LENGTH_LONG);
                                        snackbar.setAction("VIEW", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (getActivity() != null) {
                                                    Fragment fragmentToCheck = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_switch);

                                                        // The action opens the file only while the activity
                                                        // and the current fragment are still live and the
                                                        // saved file still exists.
                                                        if (savedFile != null &&
                                                                getActivity() != null &&
                                                                !getActivity().isFinishing() &&
                                                                !fragmentToCheck.isRemoving() &&
                                                                !fragmentToCheck.isDetached() &&
                                                                fragmentToCheck.isAdded() &&
                                                                savedFile.exists()) {
                                                            //used as a statement to stop if activity stopped;

                                                            Uri uri = Uri.fromFile(savedFile);
                                                            Intent viewIntent = new Intent();
                                                            viewIntent.setAction(Intent.ACTION_VIEW);
                                                            viewIntent.setDataAndType(uri, "image/*");
                                                            startActivity(viewIntent);
                                                        }
                                                }
                                            }
                                        });
                                            snackbar.show();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }



                                // The first download in an instance with nativeEnabled marks an ad
                                // as owed.
                                if(downloadCount ==0 && objAnalytics.nativeEnabled) adPending = true;

                                // The interstitial needs a loaded ad, rewardedEnabled, a pending
                                // ad, and downloadCount % dialogAdFrequency == 1. With a frequency
                                // of 3, the eligible counts are 1, 4, 7 and so on, and the count
                                // checked is the one before this download is added. Any download
                                // that does not show an ad marks one as pending.
                                if(interstitialAd.isLoaded()  && objAnalytics.rewardedEnabled && downloadCount % MainActivity.dialogAdFrequency == 1 && adPending) {
                                    interstitialAd.show();
                                    // Showing the interstitial also switches nativeEnabled off, so
                                    // a later first-download check in this process does not owe
                                    // another ad.
                                    objAnalytics.nativeEnabled = false;
                                    adPending = false;
                                } else{
                                    adPending = true;
                                }
                                // Only downloads are counted; sends take the other branch and
                                // leave the ad spacing unchanged.
                                downloadCount++;
                                // The filter name in the events comes from the highlighted card
                                // and stays empty when that card is missing or has no filterName
                                // (a photo card, which shares the filter ids, on the Photos tab).
                                View lastClickedCard = getActivity().findViewById(selectedFilterId);
                                String filterName = "";

                                if(lastClickedCard!=null && lastClickedCard.findViewById(R.id.filterName)!=null) {

                                         filterName = ((TextView) lastClickedCard.findViewById(R.id.filterName)).getText().toString();

                                }

                                    appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, "Filter download", "Filter - " + filterName, appUtils.getSimCountryCode(getContext()), false);
                                    // Two events are sent: one keyed by filter name and one by
                                    // frame type and code. The AnalyticsTracker event repeats both
                                    // with language and country.
                                    appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, "Download", luneType + " - " + json.optString("code"), appUtils.getSimCountryCode(getContext()), false);
                                    AnalyticsTracker enhancedTracker = new AnalyticsTracker(getContext());
                                    enhancedTracker.addParam("LuneType", luneType);
                                    enhancedTracker.addParam("LuneCode", json.optString("code"));
                                    enhancedTracker.addParam("Language", appUtils.getLanguage(getContext()));
                                    enhancedTracker.addParam("Country", appUtils.getSimCountryCode(getContext()));
                                    enhancedTracker.addParam("Download", "true");
                                    enhancedTracker.addParam("Filter", filterName);
                                    enhancedTracker.logEvent("view_item");

                            } else{
                                View lastClickedCard = getActivity().findViewById(selectedFilterId);
                                String filterName = "";

                                if(lastClickedCard!=null && lastClickedCard.findViewById(R.id.filterName)!=null) { filterName = ((TextView) lastClickedCard.findViewById(R.id.filterName)).getText().toString(); }
                                    appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, "Filter Send", "Filter - " + filterName, appUtils.getSimCountryCode(getContext()), false);
                                    appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, "Send", luneType + " - " + json.optString("code"), appUtils.getSimCountryCode(getContext()), false);

                                    AnalyticsTracker enhancedTracker = new AnalyticsTracker(getContext());
                                    enhancedTracker.addParam("LuneType", luneType);
                                    enhancedTracker.addParam("LuneCode", json.optString("code"));
                                    enhancedTracker.addParam("Language", appUtils.getLanguage(getContext()));
                                    enhancedTracker.addParam("Country", appUtils.getSimCountryCode(getContext()));
                                    enhancedTracker.addParam("Filter", filterName);
                                    enhancedTracker.logEvent("share");
                            }


                            // The flag is cleared after every click, so only the click triggered
                            // by the send card counts as a send.
                            sendRequested = false;


                    } else {
                        Snackbar snackbar = Snackbar.make(v, getString(R.string.addImage), Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }

                }
            });


        final CardView sendCard =  (CardView) palette.findViewById(R.id.sendCard);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {

                    sendCard.setForeground(getResources().getDrawable(R.drawable.ripple));

                }catch(Exception e)
                {
                    e.printStackTrace();
                }}

            sendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // performClick runs the download listener synchronously, so sendRequested is
                // already true while that save runs.
                if (getActivity().findViewById(selectedMask + 200) != null) {
                    try {
                        sendRequested = true;
                        dlButton.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    Snackbar snackbar = Snackbar.make(v, getString(R.string.addImage), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }

            }
        });
        }//END SETUP PALETTE CONTROLS
    /**
     * Puts the photo into the selected mask's holder, creating the zoomable view the first time
     * and replacing its image after that. newBitmap is only null-checked; the image shown is
     * sourceBitmap, which loadMaskBitmap has just set to the same bitmap. After that it updates
     * the Pip background, refreshes the palette and reapplies the mask's saved filter.
     */
    public void addImageToMask(Bitmap newBitmap, PercentRelativeLayout MainLayout)

        {
            objAnalytics.log("Function", "addImagetoMask");
            if (newBitmap != null) {
                // The holder is found by its id, which is the mask number; the activity-wide
                // lookups below use the same derived ids.
                final PercentRelativeLayout target = (PercentRelativeLayout) MainLayout.findViewById(this.selectedMask);


                    // Once a mask has a photo, its add-photo button is removed from the layout for
                    // good.
                    if (getActivity().findViewById(selectedMask+300)!=null) {

                    ImageView addPhotoButton = (ImageView) getActivity().findViewById(selectedMask+300);
                    ViewGroup parent = (ViewGroup) addPhotoButton.getParent();
                     parent.removeView(addPhotoButton);


                }

                //Create New Subsampling Image I/O Else Toggle Image
                if (getActivity().findViewById(200 + selectedMask) != null) {
                    SubsamplingScaleImageView oldImageView = (SubsamplingScaleImageView) target.findViewById(200 + selectedMask);
                    // An existing photo view just swaps its image; its listeners and layout stay.
                    oldImageView.setImage(ImageSource.bitmap(sourceBitmap));

                } else {
                    final SubsamplingScaleImageView photoView = new SubsamplingScaleImageView(getContext());

                    photoView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                        @Override
                        public void onReady() {
                            objAnalytics.log("ImageReady", "Main Image Loaded");
                            // The tour runs only while the user has long-pressed fewer than 2
                            // times, this instance has not shown it, and it was dismissed fewer
                            // than 5 times.
                            if (longPressCount < 2 && showTour && tourCancelCount <5) {
                               //first stop the current tour
                                if(tourManager!=null) {
                                    // Any earlier tour is cleaned up first so two overlays never
                                    // stack.
                                    tourManager.cleanUp();
                                }
                                    tourManager = TourGuide.init(getActivity());
                                    tourManager.with(TourGuide.Technique.CLICK);
                                    tourManager.setPointer(new Pointer());

                                    ToolTip firstTourItem = new ToolTip();
                                    firstTourItem.setTitle(getString(R.string.changeImage));
                                    firstTourItem.setDescription(getString(R.string.changeImageMessage));
                                    tourManager.setToolTip(firstTourItem);

                                    Overlay tourOverlay =  new Overlay();
                                    // Tapping the overlay counts as a dismissal and persists the
                                    // new count, which after 5 stops the tour for good.
                                    tourOverlay.setOnClickListener(new View.OnClickListener(){

                                        @Override
                                        public void onClick(View v) {
                                            tourCancelCount = tourCancelCount+1;
                                            prefsEditor = MainActivity.prefs.edit();
                                            prefsEditor.putInt("tourCancelCounter", tourCancelCount);
                                            prefsEditor.apply();
                                            tourManager.cleanUp();
                                        }});
                                    tourManager.setOverlay(tourOverlay);

                                    // The tour points at the holder, hinting that a long press
                                    // changes the image.
                                    tourManager.playOn(target);

                                showTour = false;
                            }
                        }

                        @Override
                        public void onImageLoaded() {
                        }

                        @Override
                        public void onPreviewLoadError(Exception e) {
                        }

                        @Override
                        public void onImageLoadError(Exception e) {
                        }

                        @Override
                        public void onTileLoadError(Exception e) {
                        }

                        @Override
                        public void onPreviewReleased() {
                        }
                    });
                    photoView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Touching another mask's photo makes it the selected mask, restores
                            // that mask's filter highlight and refreshes the palette. Returning
                            // false lets the view still handle the zoom and pan gesture.
                            if(selectedMask!=v.getId()-200) {
                                selectedMask =v.getId() - 200;
                                selectedFilterId = (appliedFilters.get(selectedMask) !=null)? appliedFilters.get(selectedMask): 399;
                                setupPaletteControls(sourceBitmap);
                            }
                            return false;
                        }
                    });

                    // A long press counts toward the tour limit, clears the activity's
                    // pending-image flag, cleans up the tour, vibrates for 100 ms and opens the
                    // picker for this mask.
                    photoView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                                    longPressCount += 1;
                                    ((MainActivity) getContext()).setHasPendingImage(false);
                                    prefsEditor = MainActivity.prefs.edit();
                                    prefsEditor.putInt("LongPressCount", longPressCount);
                                    prefsEditor.apply();
                                    if(tourManager!=null) tourManager.cleanUp();
                                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(100);
                                     pickImageForMask(v.getId()-200);
                            return false;
                        }
                    });
                    photoView.setImage(ImageSource.bitmap(sourceBitmap));
                    // CENTER_CROP as the minimum scale means the photo always fills its holder.
                    // Zoom is limited to five times that.
                    photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

                    photoView.setZoomEnabled(true);
                    photoView.setMaxScale(5f);

                    // The id 200 + mask number is what every "mask has a photo" check and the save
                    // and filter code look for.
                    photoView.setId(200 + selectedMask);
                    PercentRelativeLayout.LayoutParams adjImageParams = new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.FILL_PARENT, PercentRelativeLayout.LayoutParams.FILL_PARENT);
                    photoView.setLayoutParams(adjImageParams);

                    // The photo view fills its holder, which sits under the frame view.
                    target.addView(photoView);
              }

                    //END SET IMAGE FOR MASK


                objAnalytics.log("LuneType", this.luneType);
                // Pip: the frame view is hidden and the photo, scaled to cover the composite's
                // size, goes into the background view. The blur runs only when there are no
                // holders or this is the last mask. With 2 masks (nextLayoutId 3) that is only
                // when mask 2 is filled.
                if (this.luneType.equals("Pip")) {

                    ImageView maskImage = (ImageView) MainLayout.findViewById(R.id.i100);
                    final ImageView mapImageView = (ImageView) getActivity().findViewById(R.id.i10);
                    Bitmap pipBackground = Bitmap.createBitmap(fitBitmap(sourceBitmap, this.compositeBitmap.getHeight(), this.compositeBitmap.getWidth(), true));

                    maskImage.setVisibility(View.INVISIBLE);

                    mapImageView.setImageBitmap(pipBackground);
                    if(this.nextLayoutId<=1 || ( this.selectedMask == this.nextLayoutId -1)) applyBlurPreview(mapImageView, maskImage, null);

                }
                setupPaletteControls(sourceBitmap);

                // Reads the filter stored for this mask (399 when none) and, unless it is
                // ORIGINAL, performs a click on that card.
                this.selectedFilterId = (this.appliedFilters.get(selectedMask) !=null)? this.appliedFilters.get(selectedMask): 399;
                objAnalytics.log("applied filter", this.selectedFilterId+"");
                if(this.getActivity().findViewById(this.selectedFilterId)!=null && this.selectedFilterId!=399 ){
                    objAnalytics.log("applying filter", this.selectedFilterId+"");
                   this.getActivity().findViewById(this.selectedFilterId).performClick();
                }
                ((MainActivity) getActivity()).imagePath = "";

            }
        }


        /**
         * Filter card ids are 399 + index: index 0 is ORIGINAL (399), and card 400 + k applies
         * filter k. Thumbnails come from sourceBitmap filled to 200x200, or from the default
         * drawable when it is null. Existing cards are reused: only their thumbnail and highlight
         * change, and filters run on them only while the selected mask has a photo. showLoadAfter
         * true, or photo cards in the holder, clear it first, so every card is rebuilt.
         */
        public void populateFilterCards(Bitmap sourceBitmap, Boolean showLoadAfter){

          // A null bitmap gives the default thumbnail drawable at its own size; otherwise the
          // photo is scaled to cover 200x200, so each filter runs on a small copy.
          if(sourceBitmap==null) sourceBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.filterdefault);
          else sourceBitmap = fitBitmap(Bitmap.createBitmap(sourceBitmap), 200, 200, true);

            FilterLibrary filterLibrary = new FilterLibrary();

            PercentRelativeLayout palette = (PercentRelativeLayout) this.v.findViewById(R.id.palette);
            final LinearLayout cardHolder = (LinearLayout) palette.findViewById(R.id.cardHolder);


            int densityDpi = getResources().getDisplayMetrics().densityDpi;

            float scale = getContext().getResources().getDisplayMetrics().density;
            // The label is 22 dp high and the cards are square, one fifth of the screen width less
            // a little. At width 1080 that is 1080/4.8 = 225 px.
            int labelheight = (int) (22 * scale + 0.5f);
            int cardheight= (int) (this.screenWidth/4.8f);
            int cardwidth = cardheight;
            objAnalytics.log("card", cardwidth+"/"+(cardheight+labelheight));

            if (cardHolder.getChildCount() > 0 ) {
                if(showLoadAfter || cardHolder.getChildAt(0).findViewById(R.id.filterName) == null) cardHolder.removeAllViews();
            }

            //card 399 is the original image, 400 onwards are the filters
            for (int index = 0; index < filterLibrary.getCount() + 1; index++) {


                // Each card, and the FilterTask it may start, gets its own copy of the thumbnail.
                Bitmap sourceBitmapCopy = Bitmap.createBitmap(sourceBitmap);

        // The card for index n has id 399 + n: index 0 is 399 (ORIGINAL), and index 3 is 402,
        // which applies filter 2.
        if(getActivity().findViewById(400 + index-1) == null){

                final View imageView = View.inflate(getContext(), R.layout.filter_cardview, null);

                int viewId = 400 + index - 1;
                imageView.setId(viewId);

                CardView imageCardView = (CardView) imageView.findViewById(R.id.card_view);
                LinearLayout.LayoutParams imageCardViewParams = (LinearLayout.LayoutParams) imageCardView.getLayoutParams();
                imageCardViewParams.width = ( cardwidth);
                imageCardView.setLayoutParams(imageCardViewParams);

                PercentRelativeLayout cardParams = (PercentRelativeLayout) imageView.findViewById(R.id.cardContainer);
                FrameLayout.LayoutParams cardsParams = (FrameLayout.LayoutParams) cardParams.getLayoutParams();
                cardsParams.width = ( cardwidth);
                cardParams.setLayoutParams(cardsParams);

                final ImageView filterImage = (ImageView) imageView.findViewById(R.id.filterImage);
                PercentRelativeLayout.LayoutParams imageViewParams = (PercentRelativeLayout.LayoutParams) filterImage.getLayoutParams();
                imageViewParams.width = ( cardwidth);
                // The image is 8 pixels shorter than the card.
                imageViewParams.height = ( cardheight-8);
                filterImage.setLayoutParams(imageViewParams);
                filterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);


               // Thumbnail filters run on AsyncTask's default serial executor, so the cards fill
               // in one at a time; the ORIGINAL card shows the copy directly.
               if(index>0) {
                   FilterTask asyncfilter = new FilterTask(filterImage, sourceBitmapCopy, index-1);
                   asyncfilter.execute();
               }
               else{
                   filterImage.setImageBitmap(sourceBitmapCopy);
               }



                    TextView filterNameView = (TextView) imageView.findViewById(R.id.filterName);
                    PercentRelativeLayout.LayoutParams textViewParams = (PercentRelativeLayout.LayoutParams) filterNameView.getLayoutParams();
                    textViewParams.width = ( cardwidth);
                    filterNameView.setLayoutParams(textViewParams);
                if(index>0) filterNameView.setText(filterLibrary.getName(index-1));
                else{ filterNameView.setText("ORIGINAL"); filterNameView.setTextColor(Color.CYAN);}


                 // Smaller label text on low and medium (10) and high (12) density screens; other
                 // densities keep the layout's size.
                 if ((densityDpi == DisplayMetrics.DENSITY_LOW) || (densityDpi == DisplayMetrics.DENSITY_MEDIUM)) {
                           filterNameView.setTextSize(10f);
                            }else if(densityDpi == DisplayMetrics.DENSITY_HIGH){
                             filterNameView.setTextSize(12f);
                           }


                   cardHolder.addView(imageView);

                    // The card ripple foreground is only set on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                        imageView.setForeground(getActivity().getResources().getDrawable(R.drawable.ripple));
                        }catch (Resources.NotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The strip is marked not clickable while the handler runs and
                            // clickable again at its end.
                            cardHolder.setClickable(false);


                            //the same filter is only applied again when forced
                            if(selectedFilterId!= v.getId() || forceFilterApply)
                            {

                                objAnalytics.log("Applied Filter", selectedFilterId+"");

                                // Filters only apply when the selected mask has a photo; otherwise
                                // the user is asked to add one.
                                if (getActivity().findViewById(200 + selectedMask) != null) {

                                    Bitmap targetBitmap;

                                    objAnalytics.log("filenames", fileNames.toString());
                                    objAnalytics.log("filenamemask", selectedMask+"");
                                    objAnalytics.log("filenameuris", fileUris.toString());

                                    // When sourceBitmap is set, the else branch runs and the photo
                                    // is re-read from the mask's URI, so filters start from the
                                    // unfiltered image instead of stacking.
                                    if(EditorFragment.this.sourceBitmap == null && EditorFragment.this.sourceBitmap.isRecycled()==false) { targetBitmap = EditorFragment.this.sourceBitmap; }
                                    else { targetBitmap = loadMaskBitmap(); }

                                    // The photo view is looked up inside the selected mask's
                                    // holder.
                                    SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) ((PercentRelativeLayout) getActivity().findViewById(selectedMask)).findViewById(200 + selectedMask);

                                    //keep the current zoom and position
                                    Float currentScale = imageView.getScale();
                                    PointF currentPosition = imageView.getCenter();

                                    // Ids from 400 apply filter id - 400 on the thread pool, with
                                    // a progress dialog. Card 399 restores the original photo
                                    // directly, and in Pip mode also redoes the blurred
                                    // background.
                                    if (v.getId() - 400 >= 0) {
                                        FilterTask asyncfilter = new FilterTask(imageView, targetBitmap, v.getId() - 400);
                                        asyncfilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }else {
                                        imageView.setImage(ImageSource.bitmap(targetBitmap));


                                        if (luneType.equals("Pip")) {
                                            final ImageView maskImage = (ImageView) getActivity().findViewById(R.id.i100);
                                            final ImageView mapImageView = (ImageView) getActivity().findViewById(R.id.i10);
                                            mapImageView.setImageBitmap(Bitmap.createBitmap(fitBitmap(targetBitmap, compositeBitmap.getHeight(), compositeBitmap.getWidth(), true)));
                                            Blurry.Composer blurComposer = Blurry.with(getContext());
                                            blurComposer.radius(10);
                                            blurComposer.sampling(8);
                                            blurComposer.async().capture(mapImageView).getAsync(blurred -> {
                                                    // The blurred capture is clipped to the frame's
                                                    // opaque area, shown in the frame view, and becomes
                                                    // the new compositeBitmap.
                                                    applyMaskOverlay(blurred, compositeBitmap, maskImage, 0, 0.0f, 1);
                                                    mapImageView.setVisibility(View.INVISIBLE);
                                            });
                                        }


                                    }

                                    // This restores the view right away; for filters, FilterTask
                                    // restores zoom and center again after swapping in its result.
                                    imageView.setScaleAndCenter(currentScale, currentPosition);
                                    ((TextView) getActivity().findViewById(selectedFilterId).findViewById(R.id.filterName)).setTextColor(Color.WHITE);
                                    ((TextView) v.findViewById(R.id.filterName)).setTextColor(Color.CYAN);

                                    // The highlight and the per-mask record change immediately,
                                    // before an asynchronous filter has finished.
                                    selectedFilterId = v.getId();
                                    forceFilterApply = false;
                                    appliedFilters.set(selectedMask, selectedFilterId);

                                } else {
                                    Snackbar snackbar = Snackbar.make(v, getString(R.string.addImage), Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            }
                            cardHolder.setClickable(true);
                        }
                    });



}else{


            // Reused card: only the highlight and thumbnail change, and its click listener stays.
            View imageView = getActivity().findViewById(400+index-1);
            final ImageView filterImage = (ImageView) imageView.findViewById(R.id.filterImage);
            TextView filterNameView = (TextView) imageView.findViewById(R.id.filterName);
            if((index+399) == this.selectedFilterId) { filterNameView.setTextColor(Color.CYAN);}
            else{ filterNameView.setTextColor(Color.WHITE);}

            // Existing cards are re-filtered only while the selected mask has a photo; otherwise
            // every card shows the plain thumbnail.
            if(getActivity().findViewById(this.selectedMask+200)!=null && index>0) {
                FilterTask asyncfilter = new FilterTask(filterImage, sourceBitmapCopy, index - 1);
                asyncfilter.execute();
            }else{ filterImage.setImageBitmap(sourceBitmapCopy);}

            filterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

}//end card already added


            }//end filter loop

        }//END POPULATE FILTER CARDS
    /**
     * Acts only when sourceBitmap is null. It blurs a capture of the Pip background view with
     * radius 10 and sampling 8 off the UI thread, clips the result to the frame's opaque area,
     * shows it in the frame view and hides the background view. A null blur result starts another
     * attempt with no limit on retries.
     */
    public void applyBlurPreview(final ImageView mapImageView, final ImageView maskImage, Bitmap sourceBitmap){
        if(sourceBitmap==null) {
            try {
                Blurry.Composer blurComposer = Blurry.with(getContext());
                blurComposer.radius(10);

                blurComposer.sampling(8);
                blurComposer.async().capture(mapImageView).getAsync(bitmap -> {

                        if(bitmap!=null) {

                            // The frame with holes acts as a DST_IN mask, so the blurred photo
                            // keeps the frame's outline and leaves the holes transparent. The
                            // result also replaces compositeBitmap.
                            applyMaskOverlay(bitmap, compositeBitmap, maskImage, 0, 0.0f, 1);
                            mapImageView.setVisibility(View.INVISIBLE);
                            maskImage.setVisibility(View.VISIBLE);
                        }else{
                            //retry until the blur produces a bitmap
                            applyBlurPreview(mapImageView, maskImage, null);

                        }

                });
            }catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }
    /**
     * Fills the strip with one card per picked image, each decoded from its URI at full size and
     * scaled to cover the card. isReset clears the strip first. Cards take the same ids as filter
     * cards and are only created when that id is absent, so without a reset, existing filter cards
     * block photo cards.
     */
    public void populatePhotoCards(Boolean isReset)
    {

        final PercentRelativeLayout palette = (PercentRelativeLayout) this.getActivity().findViewById(R.id.palette);


        ArrayList<Uri> imageURIs = ((MainActivity)getContext()).getImageUris();

         LinearLayout cardHolder = (LinearLayout) this.getActivity().findViewById(R.id.cardHolder);

        // The cards are 1/4.5 of the screen width and 1.2 times as tall. At width 1080 that is
        // 240x288 px.
        int cardwidth = (int) (this.screenWidth / 4.5);


        if (cardHolder.getChildCount() > 0 && isReset) {
                cardHolder.removeAllViews();
         }

        for(int i = 0; i<imageURIs.size();i++)
        {

            Bitmap targetBitmap = null;

            try {

                Uri fullimageuri = imageURIs.get(i);
                InputStream is = getContext().getContentResolver().openInputStream(fullimageuri);
                // An image that cannot be read or decoded gets no card; the loop moves on to the
                // next URI.
                targetBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(targetBitmap!=null) {
                int displaySize = (int) (cardwidth*1.2);
                Bitmap sourceBitmapCopy =fitBitmap(targetBitmap, displaySize, cardwidth, true);

                if (getActivity().findViewById(400+i -1) == null) {

                    final View imgphoto = View.inflate(getContext(), R.layout.photos_cardview, null);

                    // Photo card i takes id 399 + i, the same id as filter card i.
                    imgphoto.setId(400 + i - 1);

                    CardView cardView = (CardView) imgphoto.findViewById(R.id.card_view);


                    LinearLayout.LayoutParams cardViewParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
                    cardViewParams.width = cardwidth;
                    cardViewParams.height = displaySize;
                    cardView.setLayoutParams(cardViewParams);

                    PercentRelativeLayout cardParams = (PercentRelativeLayout) imgphoto.findViewById(R.id.cardContainer);
                    FrameLayout.LayoutParams cardsParams = (FrameLayout.LayoutParams) cardParams.getLayoutParams();
                    cardsParams.width = cardwidth;
                    cardsParams.height = displaySize;
                    cardParams.setLayoutParams(cardsParams);


                    ImageView photoImage = (ImageView) imgphoto.findViewById(R.id.photoImage);

                    PercentRelativeLayout.LayoutParams imageViewParams = (PercentRelativeLayout.LayoutParams) photoImage.getLayoutParams();

                    imageViewParams.width = cardwidth;
                    imageViewParams.height = displaySize;
                    photoImage.setLayoutParams(imageViewParams);


                    photoImage.setImageBitmap(sourceBitmapCopy);
                    photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);


                    cardHolder.addView(imgphoto);

                    // Tapping a photo card only shows a short toast.
                    imgphoto.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Toast.makeText(getContext(), "WTD?",

                                    Toast.LENGTH_SHORT).show();

                        }
                    });
                }

            }
        }

    }
    /**
     * Applies one FilterLibrary filter off the UI thread. It targets either a thumbnail ImageView
     * or the zoomable main photo, depending on the constructor. Exactly one of the two references
     * is set. viewId is used before and after filtering to check that the view is still in the
     * activity. Only the main-photo variant shows a progress dialog, and onPostExecute keeps its
     * zoom and runs the Pip blur.
     */
    class FilterTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Weak references let a removed view be collected while its filter is still running.
         */
        private WeakReference<ImageView> viewRef = null;
        private WeakReference<SubsamplingScaleImageView> scaleViewRef = null;

        private int filterIndex = 0;
        private int viewId;
        private Bitmap sourceBitmap;
        ProgressDialog progressDialog;

        public FilterTask(ImageView view, Bitmap sBm, int filterId) {
            try {
                this.viewRef = new WeakReference<ImageView>(view);
                this.viewId = view.getId();
                this.sourceBitmap = sBm;
                this.filterIndex = filterId;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        public FilterTask(SubsamplingScaleImageView view, Bitmap sBm, int filterId) {

            try {
                this.scaleViewRef = new WeakReference<SubsamplingScaleImageView>(view);
                this.viewId = view.getId();
                this.sourceBitmap = sBm;
                this.filterIndex = filterId;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the activity is gone or the view was removed, and onPostExecute then
         * changes nothing.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            try {
                if( getActivity()!=null && getActivity().findViewById(this.viewId) != null) {
                    FilterLibrary lib = new FilterLibrary();

                    // filterIndex is the library's own index, that is, the card id minus 400.
                    return lib.applyFilter(getContext(), this.sourceBitmap, filterIndex);
                }
            }catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            try {
                if( getActivity()!=null && getActivity().findViewById(this.viewId) != null && result !=null) {
                    if (this.viewRef != null) {
                        ImageView imageView = viewRef.get();
                        if (imageView != null) {
                            imageView.setImageBitmap(result);

                        }
                    } else {
                        SubsamplingScaleImageView imageView = scaleViewRef.get();
                        if (imageView != null) {
                            //keep the current zoom and position
                            Float scale = imageView.getScale();
                            PointF center = imageView.getCenter();
                            // The filtered result replaces the image, and the zoom and center
                            // captured just before are reapplied so the filter does not reset the
                            // view.
                            imageView.setImage(ImageSource.bitmap(result));
                            imageView.setScaleAndCenter(scale, center);


                            // In Pip mode the background is redrawn from the filtered photo and
                            // blurred again, so it matches the filter.
                            if (luneType.equals("Pip")) {
                                final ImageView maskImage = (ImageView) getActivity().findViewById(R.id.i100);
                                final ImageView mapImageView = (ImageView) getActivity().findViewById(R.id.i10);

                                mapImageView.setImageBitmap(Bitmap.createBitmap(fitBitmap(result, compositeBitmap.getHeight(), compositeBitmap.getWidth(), true)));
                                Blurry.Composer blurComposer = Blurry.with(getContext());
                                blurComposer.radius(10);
                                blurComposer.sampling(8);
                                blurComposer.async().capture(mapImageView).getAsync(blurred -> {
                                        applyMaskOverlay(blurred, compositeBitmap, maskImage, 0, 0.0f, 1);
                                        mapImageView.setVisibility(View.INVISIBLE);
                                });

                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }


            // dismiss the progress dialog once it is showing
            final Handler handlerDismissProgress = new Handler();
            // Polls every 100 ms, starting 300 ms after the result, until the dialog is showing
            // and then dismisses it. A cancelled dialog sets the field to null, which ends the
            // polling.
            handlerDismissProgress.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        handlerDismissProgress.removeCallbacks(this);
                    } else if (progressDialog != null) {
                        handlerDismissProgress.postDelayed(this, 100);
                        objAnalytics.log("Runnable", " : Running");
                    }

                }
            }, 300);

        }
        //END POST EXECUTE method

        @Override
        protected void onPreExecute() {
                super.onPreExecute();

                // Only the main-photo variant blocks the user with a cancellable spinner;
                // thumbnails update silently.
                if (scaleViewRef != null) {

                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getString(R.string.applyingFilter));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(dialog -> progressDialog = null);
                    progressDialog.show();
                }
            }
        //END ON PRE EXECUTE

    }//END FILTER TASK


    /**
     * Decodes the file at full size without density scaling and rotates it by its EXIF angle, so a
     * 90-degree image swaps width and height. A missing or undecodable file makes decodeFile
     * return null, which is caught, and the method returns null.
     */
    public Bitmap loadRotatedBitmap(String sourcePath) {
        Bitmap output = null;
        objAnalytics.log("ImagePath", sourcePath);
        Matrix m = new Matrix();
        int value = getExifRotation(sourcePath);
        m.postRotate(value);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;

        try {
            Bitmap sourceImage = BitmapFactory.decodeFile(sourcePath, options);
            output = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), m, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Loads a fresh interstitial; it is called after each one closes so the next download has one
     * ready.
     */
    public void requestAd()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // When an Image is picked
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && data.getData() != null) {
            // The picked URI is appended to the activity's list, and reloadMaskImages then hands
            // out the whole list again, newest first.
            try {
                Uri thisImage = data.getData();
                ArrayList<Uri> imageURIs = ((MainActivity)getContext()).getImageUris();

                imageURIs.add(thisImage);
                ((MainActivity)getContext()).setImageUris(imageURIs);
                // With two masks and picks a then b, mask 1 shows b and mask 2 shows a, whichever
                // mask was tapped.
                reloadMaskImages();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings and utilities are created here so they exist before onCreateView and every
        // callback that logs.
        this.objAnalytics = new AppSettings(this.getContext());
        this.appUtils =  new AppUtils();

    }
    /**
     * Restores the per-mask state from "savedValues", then sets up the interstitial on every call.
     * The view is built only on the first call, when v is null. That first build reads the screen
     * size, the persisted tour counters and the frame JSON from the arguments, then inflates the
     * layout and builds it. Later calls return the cached v, and any exception returns null.
     */
    @Override
     public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

           try{ this.imageUrlPrefix = getContext().getString(R.string.imageurlPrefix);
           }catch(Exception e)
           {
               e.printStackTrace();
           }

            if (savedInstanceState != null && savedInstanceState.containsKey("savedValues")) {
                Bundle restorestate = savedInstanceState.getBundle("savedValues");
                this.selectedMask = restorestate.getInt("selectedMask", 1);

                // Each list falls back to its default when the saved bundle lacks it, so indexing
                // by mask number still works.
                this.appliedFilters = restorestate.getIntegerArrayList("appliedfilters") != null? restorestate.getIntegerArrayList("appliedfilters"):  new ArrayList<Integer>(Collections.<Integer>nCopies(10,399));
                this.fileNames = restorestate.getStringArrayList("filenames")!=null? restorestate.getStringArrayList("filenames"): new ArrayList<String>(Collections.<String>nCopies(10, ""));
                this.fileUris = restorestate.getParcelableArrayList("filenameuris")!=null?  restorestate.<Uri>getParcelableArrayList("filenameuris"): new ArrayList<Uri>(Collections.<Uri>nCopies(10, null));

            }
            this.interstitialAd = new InterstitialAd(getContext());
            this.interstitialAd.setAdUnitId(this.getString(R.string.interstitialId));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            this.interstitialAd.loadAd(adRequest);

            // After an interstitial closes, the saved-image snackbar is shown if a file was saved,
            // and the next ad is requested.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                        try {
                         if (getView() != null && savedFile != null) {
                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.imageSavedMessage), Snackbar.LENGTH_LONG);
                             snackbar.setAction("VIEW", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getActivity() != null) {
                                        // The same liveness and existence checks as the download
                                        // snackbar guard opening the file.
                                        Fragment fragmentToCheck = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_switch);


                                            if (savedFile != null &&
                                                    getActivity() != null &&
                                                    !getActivity().isFinishing() &&
                                                    !fragmentToCheck.isRemoving() &&
                                                    !fragmentToCheck.isDetached() &&
                                                    fragmentToCheck.isAdded() &&
                                                    savedFile.exists()) {
                                                //used as a statement to stop if activity stopped;

                                                Uri uri = Uri.fromFile(savedFile);
                                                Intent viewIntent = new Intent();
                                                viewIntent.setAction(Intent.ACTION_VIEW);
                                                viewIntent.setDataAndType(uri, "image/*");
                                                startActivity(viewIntent);
                                            }
                                    }
                                }
                            });
                                 snackbar.show();
                            }
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                    requestAd();
                }
            });

            if (v == null) {

                    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    this.screenWidth = size.x;
                    this.screenHeight = size.y;

                    this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                    this.permissionHelper = new PermissionChecker((MainActivity) getActivity());
                    // Both tour counters come from preferences, so the limits hold across
                    // launches.
                    this.longPressCount = MainActivity.prefs.getInt("LongPressCount", 0);
                    this.tourCancelCount = MainActivity.prefs.getInt("tourCancelCounter", 0);


                    Bundle bundle = this.getArguments();
                    if (bundle != null) {
                        String jsonString = bundle.getString("json", null);
                        try {
                            this.json = new JSONObject(jsonString);
                            this.currentImagePath = this.json.optString("luneName");
                            // "luneType" must be present: opt returns null for a missing key and
                            // toString then throws, which the outer catch turns into a null view.
                            this.luneType = this.json.opt("luneType").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AnalyticsTracker sessTracker = new AnalyticsTracker(this.getContext());
                        sessTracker.addParam("FramesPage", "Opened");
                        sessTracker.addParam("Language", appUtils.getLanguage(getContext()));
                        sessTracker.addParam("Country", appUtils.getSimCountryCode(getContext()));
                        sessTracker.addParam("LuneType", this.luneType);
                        sessTracker.addParam("LuneCode", this.json.optString("code"));
                        sessTracker.logEvent("view_item");
                        // The build runs before the view is attached, which is why
                        // buildEditorLayout falls back to screen-based sizes.
                        v = inflater.inflate(R.layout.editor, container, false);

                        v = buildEditorLayout(v);
                    }

                    appUtils.sendTrackingEvent(getContext(), MainActivity.analyticsTracker, "Frame", this.luneType + " - " + this.json.optString("code"), appUtils.getSimCountryCode(getContext()), true);


            }//END BUILD


            return v;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }//END ON CREATE VIEW METHOD
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The activity's current image path is written to preferences with commit, so it is stored
        // before the state is saved.
        if(!((MainActivity)getActivity()).imagePath.isEmpty()) {
            prefsEditor = MainActivity.prefs.edit();
            prefsEditor.putString("filename", ((MainActivity) getActivity()).imagePath);
            prefsEditor.commit();
        }
        objAnalytics.log("EditorFragment Instance", "Saved");
        // The selected mask and the per-mask lists go into one nested bundle, which onCreateView
        // reads back under the same keys.
        Bundle savedvalues = new Bundle();
        savedvalues.putInt("selectedMask", this.selectedMask);
          savedvalues.putIntegerArrayList("appliedfilters", this.appliedFilters);
          savedvalues.putStringArrayList("filenames", this.fileNames);
           savedvalues.putParcelableArrayList("filenameuris", this.fileUris);

        outState.putBundle("savedValues", savedvalues);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The masks are refilled every time the view is created, but only once the editor has been
        // built.
        if (this.v != null) {
            reloadMaskImages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any open tour overlay is cleaned up when the fragment stops.
        if(this.tourManager!=null)
        {
            this.tourManager.cleanUp();
        }

    }//END ON STOP METHOD
}//END CLASS
