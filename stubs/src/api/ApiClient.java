// Stand-in for the request queue library's (Volley's) RequestQueue: each GET runs on a worker thread
// and its answer or error is handed to the request's listener on the main thread.
package api;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import Q.t_2;
import R.k_2;

public class ApiClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Adds a request to the queue. */
    public void a(final k_2 request) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    mainHandler.post(() -> request.listener.a(body));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                mainHandler.post(() -> request.errorListener.a(new t_2(e)));
            }
        }).start();
    }
}
