/*
 * Shows a web page in an embedded WebView, taking its URL and title from the fragment arguments,
 * which onCreate reads once. Each onStart opens a new cancelable progress dialog and sets up the
 * WebView again, clearing session cookies, cache and history before loading the page.
 * ProgressChromeClient then shows and closes that dialog as the load advances, and onStop closes
 * it.
 */
package app.push;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;

public class WebFragment extends BaseFragment {

    ProgressDialog progressDialog;
    private String pageUrl = "";
    private String pageTitle = "";

    /**
     * Set when the user cancels the dialog. Once true, progress updates no longer show it again,
     * and nothing here sets it back.
     */
    boolean cancelled = false;
    private boolean pageLoaded = false;

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog){
                cancelled = true;
            }
        });
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog_with_text);
        TextView loadingMessage = (TextView) progressDialog.findViewById(R.id.textViewLoadingMessage);
        loadingMessage.setText(getResources().getString(R.string.progress_text_loading));
    }

    private void setupWebView() {
        WebView web = (WebView) getActivity().findViewById(R.id.canvasWebView);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        web.setWebChromeClient(new ProgressChromeClient(this));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                // A link with any scheme other than http or https, such as tel:, returns false and
                // is left to the WebView. Web links are loaded into the same view.
                if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
                    return false;
                }
                view.loadUrl(uri);
                return true;
            }
        });
        CookieManager cm = CookieManager.getInstance();
        // Session cookies, cache and history are cleared before each load, so every start begins
        // without the last visit's state.
        cm.removeSessionCookie();
        web.clearCache(true);
        web.clearHistory();
        web.getSettings().setSupportZoom(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(true);
        web.getSettings().setUseWideViewPort(true);
        // Starts at 100 percent scale, with a wide viewport and zoom controls enabled.
        web.setInitialScale(100);
        web.loadUrl(pageUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // cache extra params
        pageUrl = getArguments().getString("FragmentURL");
        pageTitle = getArguments().getString("FragmentTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_canvas, null);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        mainActivity.setTitle(pageTitle);
        MainActivity.currentPage = 901;
        showProgressDialog();
        setupWebView();
    }

    // onStart shows a new dialog each time, so the one still showing goes with the stop.
    @Override
    public void onStop() {
        if (progressDialog != null) progressDialog.dismiss();
        super.onStop();
    }

}
