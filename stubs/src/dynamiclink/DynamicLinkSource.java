// Stand-in for the dynamic links service (Firebase Dynamic Links, not rebuilt): the link is the
// opening intent's data; success is handed to the listener on the main thread.
package dynamiclink;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import tasks.FailureListener;
import tasks.SuccessListener;

public final class DynamicLinkSource {
    private static final DynamicLinkSource instance = new DynamicLinkSource();

    public static DynamicLinkSource getInstance() {
        return instance;
    }

    public PendingLink resolveLink(Intent intent) {
        return new PendingLink(intent.getData() == null ? null : new LinkData(intent.getData()));
    }

    public static final class PendingLink {
        private final LinkData data;

        PendingLink(LinkData data) {
            this.data = data;
        }

        public PendingLink addSuccessListener(Activity activity, SuccessListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(data));
            return this;
        }

        public PendingLink addFailureListener(Activity activity, FailureListener listener) {
            return this;
        }
    }
}
