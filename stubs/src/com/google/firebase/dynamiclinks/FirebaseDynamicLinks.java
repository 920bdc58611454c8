// Stand-in for Firebase Dynamic Links (a link service, not rebuilt): the link is the opening intent's
// data; the task hands it to success listeners on the main thread.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return new Task<>(intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()), null);
    }
}
