// Plain stand-in for Firebase Analytics (an analytics service, not rebuilt): it sends nothing, and keeps
// the names of the events it is asked to log, in order, where the host can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    public final List<String> loggedEvents = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name);
    }
}
