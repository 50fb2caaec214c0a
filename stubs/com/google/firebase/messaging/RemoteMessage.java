// Stand-in for the push service's client library (Firebase Cloud Messaging, com.google.firebase.messaging); the push service cannot be had here.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push message as the app receives it: the key/value data its sender gave it. */
public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    /** The message whose data are the text values of {@code bundle}. */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
