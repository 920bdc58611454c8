// Stand-in for a notification helper library: makes a framework notification channel.
package common;

import android.app.NotificationChannel;

public final class NotificationHelper {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
