/*
 * Camera screen fragment: it shows a CameraView preview, takes one JPEG at a time, turns it
 * upright from the device orientation and the EXIF rotation, mirrors front-camera shots, and
 * passes the bitmap to ImageFolderScanner's PhotoSaveTask along with the host listener and the
 * open progress dialog. A take click snaps the sensor orientation into rotation, shows a
 * non-cancelable dialog, sets processing and calls captureImage, after which onImage or onError
 * handles the result. The host context must implement OnPhotoCapturedListener, or onAttach throws.
 * The camera runs only between onResume and onPause, and the switch and flash buttons push their
 * state fields to the CameraView.
 */
package com.garrivia.imagepicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

public class CameraFragment extends Fragment {
    private ImageButton takeButton;
    private ImageButton switchCameraButton;
    private ImageButton flashButton;

    private CameraView cameraView;

    /**
     * Cast from the host in onAttach and cleared in onDetach; each PhotoSaveTask gets whatever
     * value it holds when the image arrives.
     */
    private CameraFragment.OnPhotoCapturedListener listener;
    /**
     * A new dialog is made for each accepted take click; that same instance goes to PhotoSaveTask,
     * and onError dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;

    private Vibrator vibrator;
    /**
     * Left null when the device cannot detect orientation, so every lifecycle use checks for null
     * first.
     */
    private OrientationEventListener orientationListener;

    /**
     * Set by the first take click, so that later clicks start no second capture and open no second
     * dialog. A camera error clears it.
     */
    private Boolean processing = false;
    private int deviceOrientation;
    /**
     * Quarter turns to apply to the next image: deviceOrientation at click time plus the EXIF
     * quarter turns added in onImage, so it can reach 6 (540 degrees, the same as 180).
     */
    private int rotation = 0;
    // 0 = back camera, 1 = front camera
    private int facing = 0;
    // 0 = off, 1 = on, 2 = auto
    private int flashMode = 0;

    public Bitmap flipHorizontally(Bitmap source){
        Matrix imageFlipMatrix = new Matrix();
        imageFlipMatrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), imageFlipMatrix, true);
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds, so 90
     * degrees turns a 4000x3000 image into 3000x4000.
     */
    public Bitmap rotate(Bitmap source, float angle)
    {
        Matrix rotatedImageMatrix = new Matrix();
        rotatedImageMatrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotatedImageMatrix, true);
    }

    /**
     * Goes through the take button's click listener, so it gets the same processing guard,
     * vibration and dialog; onCreateView and onViewCreated must have run first.
     */
    public void takePicture(){
        takeButton.performClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraFragment.OnPhotoCapturedListener) {
            listener = (CameraFragment.OnPhotoCapturedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            // Example: 44 gives 89/90 = 0, 46 gives 1, and 350 gives 395/90 = 4, wrapped to 0; the
            // unknown reading -1 (device lying flat) gives 0.
            @Override
            public void onOrientationChanged(int orientation) {
                // Snap the orientation in degrees to the nearest quarter turn (0..3)
                deviceOrientation = ((orientation + 45) / 90) % 4;
            }
        };

        if (orientationListener.canDetectOrientation()){
            orientationListener.enable();
        } else {
            orientationListener = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(LayoutIds.fragment_camera, container, false);

        cameraView = view.findViewById(ViewIds.camera);

        // setFacing(0) and setFlash(0) must agree with the starting values of facing and
        // flashMode, because the switch and flash clicks toggle from those fields, not from the
        // view.
        cameraView.setPermissions(0);
        cameraView.setFacing(0);
        cameraView.setMethod(0);
        cameraView.setFocus(3);
        cameraView.setFlash(0);
        cameraView.setJpegQuality(100);


        takeButton = view.findViewById(ViewIds.take);
        switchCameraButton = view.findViewById(ViewIds.switchCamera);
        flashButton = view.findViewById(ViewIds.flash);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (orientationListener != null){
            orientationListener.disable();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // The camera stops before super.onPause and starts after super.onResume, so it runs only
        // while the fragment is resumed.
        cameraView.stop();
        if (orientationListener != null){
            orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.start();
        if (orientationListener != null){
            orientationListener.enable();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent event) {

            }

            @Override
            public void onError(CameraKitError error) {
                // No image will arrive, so the dialog closes and the next take click captures again.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                processing = false;
            }

            @Override
            public void onImage(CameraKitImage image) {
                byte[] imageData = image.getJpeg();

                // Example: a click with deviceOrientation 1 and an EXIF rotation of 90 gives
                // rotation 1 + 1 = 2, so the bitmap turns 180 degrees.
                int exifRotation = ExifHelper.getRotation(imageData);

                // Combine the device orientation at capture time with the EXIF rotation, in quarter turns
                rotation = rotation + ((exifRotation / 90) % 4);

                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                // Mirroring comes before rotating; for a quarter turn, mirroring afterwards would
                // leave the picture upside down compared with this order.
                if (facing == 1){
                    imageBitmap = flipHorizontally(imageBitmap);
                }

                if (rotation != 0){
                    imageBitmap = rotate(imageBitmap, rotation * 90);
                }

                ImageFolderScanner scanner = new ImageFolderScanner();
                scanner.new PhotoSaveTask(getContext(), listener, progressDialog).execute(imageBitmap);
            }

            @Override
            public void onVideo(CameraKitVideo video) {

            }
        });

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken at click time, before the processing check, so onImage uses the
                // orientation at the moment of the press.
                rotation = deviceOrientation;

                if (!processing){
                    vibrator.vibrate(50);

                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Processing Photo");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    processing = true;
                    cameraView.captureImage();
                }
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(50);

                facing = (facing == 0) ? 1 : 0;

                // The front camera hides and disables the flash button, while flashMode keeps its
                // value across the switch.
                if (facing == 1){
                    flashButton.setEnabled(false);
                    flashButton.setVisibility(View.INVISIBLE);
                } else {
                    flashButton.setEnabled(true);
                    flashButton.setVisibility(View.VISIBLE);
                }

                cameraView.setFacing(facing);
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(50);

                // Cycle off -> on -> auto -> off
                switch (flashMode){
                    // Any value other than 0 or 1 falls to default and resets to off, so the cycle
                    // recovers from an unexpected value.
                    case 0:
                        flashMode = 1;
                        flashButton.setImageResource(DrawableIds.ic_flash_on_white_36dp);
                        break;
                    case 1:
                        flashMode = 2;
                        flashButton.setImageResource(DrawableIds.ic_flash_auto_white_36dp);
                        break;
                    default:
                        flashMode = 0;
                        flashButton.setImageResource(DrawableIds.ic_flash_off_white_36dp);
                        break;
                }

                cameraView.setFlash(flashMode);
            }
        });
    }

    /**
     * Host activities must implement this, since onAttach casts the context to it.
     */
    public interface OnPhotoCapturedListener {
        void onPhotoCaptured(Uri photo);
    }
}
