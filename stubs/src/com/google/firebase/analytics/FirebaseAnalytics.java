// Plain stand-in for Firebase Analytics (an analytics service, not rebuilt): it takes what it is told and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
