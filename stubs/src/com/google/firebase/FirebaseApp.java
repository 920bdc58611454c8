// Plain stand-in for the push library's start-up (FirebaseApp.initializeApp): nothing to set up here.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    public static void initializeApp(Context context) {
    }
}
