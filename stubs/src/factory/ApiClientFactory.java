// Stand-in for the request queue library's (Volley's) Volley.newRequestQueue.
package factory;

import android.content.Context;

import api.ApiClient;

public final class ApiClientFactory {
    public static ApiClient create(Context context) {
        return new ApiClient();
    }
}
