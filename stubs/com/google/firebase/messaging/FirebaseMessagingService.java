/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: receives data messages the way
 * the real service receives pushes, as a started service.
 *
 * Delivery contract (what the sender, e.g. the server replacement in the same JVM, does):
 *   context.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
 *           .setPackage(context.getPackageName())
 *           .putExtra(key, value) ...);       // one String extra per data key/value
 * The app's manifest declares its subclass with an intent filter for that action. Extras "from",
 * "message_type", "collapse_key" and keys starting with "google." or "gcm." are metadata, not
 * data. onStartCommand builds a RemoteMessage from the extras, calls onMessageReceived on the
 * thread that runs the service (the main thread), then stopSelf(startId). No token is ever made,
 * so onNewToken is never called.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
