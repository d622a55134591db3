/*
 * Reads the storage permission states once, when constructed, and asks the activity to request
 * both permissions if either is missing. The stored results are not refreshed after the user
 * answers, so a new instance is needed to see a grant.
 */
package com.garrivia.lune.Libraries;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionChecker {
    public int cameraGranted;
    public int writeStorageGranted;
    public int readStorageGranted;

    private AppCompatActivity activity;

    /**
     * Requested together so that one system dialog covers both reading and writing.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public PermissionChecker(AppCompatActivity activity) {
        this.activity = activity;
        ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA);
        writeStorageGranted = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        readStorageGranted = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public Boolean isCameraAllowed() {
        return true;

    }

    /**
     * Returns true when both storage permissions were granted at construction. Otherwise it starts
     * the system request with request code 1 and returns false at once; the answer arrives later
     * in the activity's onRequestPermissionsResult.
     */
    public Boolean requestStoragePermissions() {
        if (writeStorageGranted == PackageManager.PERMISSION_GRANTED && readStorageGranted == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            return false;
        }
    }

}
