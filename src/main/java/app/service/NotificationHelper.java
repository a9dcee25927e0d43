/*
 * Posts one notification per call, creating its channel on API 26 and later when it does not exist
 * yet. It falls back to the platform info icon when the app has none, and links to the app's
 * launch activity when there is one.
 */
package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts a local notification that opens the app. A message without a channel goes to the channel
 * "default", which is created on first use.
 */
public abstract class NotificationHelper {
    private static final String DEFAULT_CHANNEL = "default";

    public static void show(Context context, String title, String body, boolean beep, String channel) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // An empty channel string falls back to the default channel just as null does.
        String channelId = channel != null && !channel.isEmpty() ? channel : DEFAULT_CHANNEL;
        // Channels exist only from API 26; the new channel uses its id as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        if (beep) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            // Without a beep the notification is made silent, so even the channel's sound does not
            // play.
            builder.setSilent(true);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent,
            // which each call refreshes; FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The id comes from the clock, masked to a non-negative int, so each call normally adds a
        // new notification instead of replacing the last one; two calls in the same millisecond
        // share an id.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }
}
