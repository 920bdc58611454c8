// Stand-in for androidx.core's NotificationCompat.Builder, over the framework's Notification.Builder.
// Only the members the app calls (under their short names).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Content title. */
        public Builder k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Small icon. */
        public Builder u(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Auto cancel. */
        public Builder f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content text. */
        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public Builder i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
