// Plain stand-in for Play services' advertising id (an ad service, not rebuilt): it answers as a
// device without Play services does, by throwing, so callers take their ANDROID_ID fallback.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
