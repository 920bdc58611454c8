/*
 * Drives WebFragment's progress dialog from WebView load progress. Each update shows the dialog
 * again unless the user cancelled it. Reaching 100 starts a short thread that closes the dialog
 * 150 ms later if progress is still 100.
 */
package app.push;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final WebFragment fragment;
    int progress = 0;

    ProgressChromeClient(WebFragment fragment) {
        this.fragment = fragment;
    }

    class DismissRunnable implements Runnable {

        final ProgressChromeClient chromeClient;

        DismissRunnable(ProgressChromeClient chromeClient) {
            this.chromeClient = chromeClient;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
            }
            // If a new load starts within those 150 ms, progress drops below 100 and the dialog
            // stays up.
            if (chromeClient.progress == 100) {
                chromeClient.fragment.progressDialog.dismiss();
            }
        }

    }

    @Override
    public void onProgressChanged(WebView view, int pProgress) {
        progress = pProgress;
        if (!fragment.cancelled) {
            fragment.progressDialog.show();
        }
        if (pProgress == 100) {
            Thread dismissThread = new Thread(new DismissRunnable(this));
            dismissThread.start();
        }
    }

}
