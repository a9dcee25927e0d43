// Stand-in for a Firebase Cloud Messaging push message (the messaging service is not part of this
// build; only a test builds one). Its notification part: getTitle() title, getBody() body, getSound() sound,
// getChannelId() channel id.
package com.google.firebase.messaging;

public final class RemoteMessage {
    private final Notification notification;

    /**
     * Takes the notification part directly, while the real class is built from a Bundle and also
     * carries data and sender fields.
     */
    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;
        private final String sound;
        private final String channelId;

        public Notification(String title, String body, String sound, String channelId) {
            this.title = title;
            this.body = body;
            this.sound = sound;
            this.channelId = channelId;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getSound() {
            return sound;
        }

        public String getTitle() {
            return title;
        }
    }
}
