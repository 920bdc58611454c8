// Plain stand-in for the push library's start-up (FirebaseApp.initializeApp): nothing to set up here.
package service;

import android.content.Context;

public final class ServiceInitializer {
    public static void initialize(Context context) {
    }
}
