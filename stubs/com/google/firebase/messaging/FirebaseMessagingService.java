// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
// A plain Service: an intent with action "com.google.firebase.MESSAGING_EVENT" and a push message
// in its extras (keys as in RemoteMessage) calls onMessageReceived on the thread that runs
// onStartCommand (the main thread), then the service stops itself. E.g. from a shell (the service
// must then be exported in the manifest):
//   am startservice -n <pkg>/<service> -a com.google.firebase.MESSAGING_EVENT
//       --es from 123 --es gcm.notification.title Chat --es gcm.notification.body Hola
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras));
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
