/*
 * Turns push messages that carry a notification payload into local notifications by passing the
 * title, body, a beep flag and the channel id to NotificationHelper.show. Messages without that
 * payload are dropped, and onNewToken does nothing.
 */
package app.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.iudesk.android.photo.editos.R;

public class LFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();
            String sound = notification.getSound();
            String channel = notification.getChannelId();
            // Only the sound name "default" turns beeping on; a null or any other sound name
            // leaves it off.
            boolean beep = "default".equals(sound);
            NotificationHelper.show(
                this, (title != null ? title : getApplicationContext().getString(R.string.app_name)), body, beep, channel);
        }
    }

    @Override
    public void onNewToken(String value) {
    }
}
