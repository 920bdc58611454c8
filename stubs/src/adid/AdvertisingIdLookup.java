// Stand-in for an advertising id lookup: the same ad service as AdvertisingIdClient, to which it hands on.
package adid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

public final class AdvertisingIdLookup {
    public static AdvertisingIdClient.Info getInfo(Context context) throws IOException {
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }
}
