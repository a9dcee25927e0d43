// Stand-in for Firebase Cloud Messaging's service base class (the messaging service is not part
// of this build, so no message or token ever arrives; a test may call the methods directly).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each push message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with a new registration token. */
    public void onNewToken(String token) {
    }

    /** Service's abstract onBind, which the app's concrete subclass needs to compile; nothing binds. */
    @Override
    public IBinder onBind(Intent intent) {
        // Null here, while the real base class binds its own service.
        return null;
    }
}
