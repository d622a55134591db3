// Stand-in for Play services' GoogleApiAvailability: here Play services always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    /** The code isGooglePlayServicesAvailable gives when nothing stands in the way. */
    public static final int SUCCESS = 0;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /**
     * Any code other than SUCCESS is taken as one the user can mend through the error dialog.
     */
    public boolean isUserResolvableError(int errorCode) {
        // The library counts only some codes as resolvable, such as Play services being missing or
        // outdated.
        return errorCode != SUCCESS;
    }

    /**
     * A plain dialog naming the code; cancelling it reaches cancelListener. requestCode is unused
     * here, as the dialog starts nothing.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (code " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
