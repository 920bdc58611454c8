// Stand-in for an androidx.core helper that makes a notification builder on a channel.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public final class j_2 {
    public static Notification.Builder a(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
