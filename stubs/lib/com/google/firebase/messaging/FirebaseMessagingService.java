// Stand-in for Firebase Cloud Messaging's service base (com.google.firebase.messaging.FirebaseMessagingService):
// the push service delivers a push to the app's manifest service for com.google.firebase.MESSAGING_EVENT as an
// Intent with the push's data in its extras (stubs/phone's `push` does that here); this base hands each one to
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops the intent's extras; the real message carries them.
        onMessageReceived(new RemoteMessage());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
