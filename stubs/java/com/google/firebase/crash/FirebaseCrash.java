// Stand-in for Firebase Crash Reporting: writes each line to the log and keeps it in LOGGED for tests to read.
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrash {

    /** Each logged line as "tag: message", oldest first. */
    public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Nothing here reaches a crash report.
     */
    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
        LOGGED.add(tag + ": " + message);
    }
}
