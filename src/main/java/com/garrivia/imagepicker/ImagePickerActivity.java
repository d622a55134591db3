/*
 * Hosts the picker's fragments in R.id.pickerContainer and listens to all of them. The folder list
 * reports a tile, the photo list reports a path and the camera reports a Uri; the last two both
 * end in finishWithPhoto. Each new fragment replaces the previous one in the same container, and
 * the folder list is the root under the back stack.
 */
package com.garrivia.imagepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the folder grid first; a folder opens its photo grid and the camera tile opens the camera.
 * The chosen or captured photo comes back to the caller as the result's data, a file Uri.
 */
public class ImagePickerActivity extends AppCompatActivity implements FolderListFragment.OnFolderSelectedListener,
        PhotoListFragment.OnPhotoSelectedListener, CameraFragment.OnPhotoCapturedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        // On recreation the fragment manager restores the fragments itself. Adding the folder list
        // only on a fresh start avoids stacking a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.pickerContainer, new FolderListFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Position 0 (the camera tile, with a null list) opens the camera; any other opens that
     * folder's photos. Back returns to the folder grid.
     */
    @Override
    public void onFolderSelected(int position, List<String> list) {
        Fragment fragment;
        if (position == 0) {
            fragment = new CameraFragment();
        } else {
            Bundle bundle = new Bundle();
            // putStringArrayList needs an ArrayList, so the incoming List is copied into one under
            // the key "photos".
            bundle.putStringArrayList("photos", new ArrayList<>(list));
            fragment = new PhotoListFragment();
            fragment.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.pickerContainer, fragment);
        // The back stack entry lets Back undo this replace and show the folder grid again. Without
        // it, Back would leave the activity.
        fragmentTransaction.addToBackStack("FolderListFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onPhotoSelected(String photoPath) {
        finishWithPhoto(Uri.fromFile(new File(photoPath)));
    }

    @Override
    public void onPhotoCaptured(Uri photo) {
        finishWithPhoto(photo);
    }

    private void finishWithPhoto(Uri photo) {
        // Leaving by any other route, such as Back from the folder grid, gives the caller
        // RESULT_CANCELED with no data.
        setResult(RESULT_OK, new Intent().setData(photo));
        finish();
    }
}
