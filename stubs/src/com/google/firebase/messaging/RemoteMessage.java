// Stand-in for Firebase's RemoteMessage: a data payload, a notification, or both.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** The data payload, or null when there is none. */
    public Map<String, String> getData() {
        return data == null || data.isEmpty() ? null : data;
    }

    /** The notification payload, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
