// Stand-in for Picasso: fetches an image on a worker thread and sets it into the view on the main thread.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public final class Picasso {
    private static final Picasso instance = new Picasso();

    public static Picasso get() {
        return instance;
    }

    public RequestCreator load(String url) {
        return new RequestCreator(url);
    }

    public static final class RequestCreator {
        private final String url;

        RequestCreator(String url) {
            this.url = url;
        }

        /**
         * Unlike Picasso, no image cache is kept here, and an earlier load into the same view is
         * not cancelled.
         */
        public void into(ImageView view) {
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bitmap));
                } catch (Exception ignored) {
                }
            }).start();
        }
    }
}
