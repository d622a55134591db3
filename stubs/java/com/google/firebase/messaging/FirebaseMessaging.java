// Stand-in for Firebase Cloud Messaging's topic calls: keeps the subscribed topics in TOPICS.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    public static final Set<String> TOPICS = Collections.synchronizedSet(new LinkedHashSet<String>());

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Names go unchecked here; Firebase rejects malformed topic names.
     */
    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribe " + topic);
        TOPICS.add(topic);
    }
}
