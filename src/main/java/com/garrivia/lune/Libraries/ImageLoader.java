/*
 * Loads an image file off the main thread into an ImageView; constructing an ImageLoader starts
 * the load at once. The file is decoded with optional power-of-two subsampling toward a 2024 pixel
 * bound, and images of at most 100 by 100 are skipped. When a target size is given the bitmap is
 * redrawn to fit inside it, centred. Only a weak reference to the view is held, and the bitmap is
 * set only if the view still exists.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;

import drawcontroller.DrawControllerView;

import java.lang.ref.WeakReference;

public class ImageLoader {

    private int maxHeight = 2024;
    private int maxWidth = 2024;

    public ImageLoader(Context context, String imagePath, ImageView imageView, Boolean scaleDown, int width, int height) {
        new ImageLoadTask(imageView, scaleDown, width, height).execute(imagePath);
    }

    /**
     * Doubles the sample size while both halved dimensions stay above the request; 8000x6000
     * against 2024x2024 gives halves 4000 and 3000, one doubling to 2, then 1500 is not above
     * 2024, so it decodes at 4000x3000.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Draws bm centred into a new newWidth by newHeight ARGB bitmap: scaleDown takes the larger
     * ratio so the image covers and is cropped, otherwise the smaller so it fits with transparent
     * margins. 400x200 into 100x100 fits as 100x50 at top 25, or covers as 200x100 at left -50.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newHeight, int newWidth, Boolean scaleDown) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleRatioWidth = ((float) newWidth) / width;
        float scaleRatioHeight = ((float) newHeight) / height;
        float scaleRatio;
        if(scaleDown) {
            scaleRatio = Math.max(scaleRatioWidth, scaleRatioHeight);
        }else{
            scaleRatio = Math.min(scaleRatioWidth, scaleRatioHeight);
        }
        float newWidthf = width * scaleRatio;
        float newHeightf = height * scaleRatio;

        float left = (newWidth-newWidthf)/2;
        float top = (newHeight-newHeightf)/2;

        RectF targetRect = new RectF(left, top, left + newWidthf,top + newHeightf);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);

        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bm, null, targetRect, paint);

        return newBitmap;
    }

    public Bitmap decodeFile(String imagePath, Boolean scaleDown){

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions; a file of at most 100x100, or one that fails
        // to decode and so reports -1, returns null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
        if (options.outHeight <= 100 && options.outWidth <= 100) {
            return null;
        }
        if(scaleDown){
            // Sampling against maxWidth and maxHeight applies only when scaleDown is set;
            // otherwise the full-size image is decoded.
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = true;
        options.inMutable = true;
        bmp = BitmapFactory.decodeFile(imagePath, options);

        return bmp;
    }

    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private Boolean scaleDown = false;
        private int height = 0;
        private int width = 0;
        private float pivotX = 0;
        private float pivotY = 0;
        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<DrawControllerView> callbackRef;

        public ImageLoadTask(ImageView imageView, Boolean scaleDown, int width, int height) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.scaleDown = scaleDown;
            this.height = height;
            this.width = width;
            // callbackRef is always null from this constructor, so only the ImageView branch of
            // onPostExecute can run.
            callbackRef = null;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String imagePath = params[0];
            Bitmap bmp = decodeFile(imagePath, scaleDown);

            // Scaling needs both target sizes non-zero and always uses fit mode; scaleDown here
            // affects only the subsampling in decodeFile.
            if(width != 0 && height != 0) {
                if (bmp != null) {
                    bmp = scaleBitmap(bmp, height, width, false);
                }
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            if (callbackRef != null && bitmap != null) {
                final DrawControllerView callback = callbackRef.get();
                if (callback != null) {
                    callback.setBitmap(bitmap,pivotX,pivotY,false);
                }
            }
        }
    }

}
