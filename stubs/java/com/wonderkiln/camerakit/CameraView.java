// Stand-in for CameraKit's CameraView: a camera with nothing in front of it, whose pictures are plain grey frames.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private static final int FRAME_COLOR = Color.rgb(128, 128, 128);

    private final List<CameraKitEventListener> listeners = new ArrayList<>();
    private int jpegQuality = 100;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    // A plain frame looks the same whichever permissions, camera, capture method, focus or flash
    // is chosen, so these settings change nothing here.

    public void setPermissions(int permissions) {
    }

    public void setFacing(int facing) {
    }

    public void setMethod(int method) {
    }

    public void setFocus(int focus) {
    }

    public void setFlash(int flash) {
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    /**
     * The preview shows the plain frame the camera sees; stopped, it goes black.
     */
    public void start() {
        // Only the background colour changes here; CameraKit's start opens the device camera and
        // starts its live preview.
        setBackgroundColor(FRAME_COLOR);
    }

    public void stop() {
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Takes a picture of the view's size (640x480 while unmeasured) and hands it to every
     * listener's onImage on the main thread.
     */
    public void captureImage() {
        int width = getWidth() > 0 ? getWidth() : 640;
        int height = getHeight() > 0 ? getHeight() : 480;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
        frame.recycle();
        final CameraKitImage image = new CameraKitImage(jpeg.toByteArray());

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : new ArrayList<>(listeners)) {
                    listener.onImage(image);
                }
            }
        });
    }
}
