// Stand-in for the push service's client library (Firebase Cloud Messaging, com.google.firebase.messaging); the push service cannot be had here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The service an app declares in its manifest for the action {@link #ACTION} to be handed its push
 * messages. The push client starts it once for each message, with the message's data as the
 * intent's extras; here {@link #onMessageReceived} runs on the thread that delivers the start, and
 * the service stops itself once no start is left.
 */
public abstract class FirebaseMessagingService extends Service {

    /** The action of the intent filter that marks the app's push service. */
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    /** One push message, delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
