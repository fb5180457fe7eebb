// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. There is no push
// server here; a message or a new token reaches a subclass when a caller hands it to these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
