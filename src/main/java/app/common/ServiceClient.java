/*
 * Provides one shared helper object through getInstance. It makes HTTPS GET, POST and PUT calls to
 * the app's backend and also offers device, preference, analytics, badge, text-scaling and
 * display-formatting utilities. Every request method follows the same path: it checks
 * connectivity, derives a 16-character device identifier, and opens a connection that trusts only
 * a root certificate read from assets. It then adds identifier headers for one host, tries up to
 * three times, and passes the body to decryptResponse when responseEncrypted is set. Network and
 * TLS failures inside the request loop come back as JSON strings with result -1 instead of being
 * thrown. setSessionKey stamps lastUpdateTime, and isRecentlyUpdated compares that stamp against a
 * 15-minute window.
 */
package app.common;

import logging.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kankan.wheel.widget.WheelView;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Callers reach the object created in the static field through getInstance. Session key, user id
 * and the encryption flag are instance state, while the screen metrics used by scaleTextSizes are
 * static and shared by every instance.
 */
public final class ServiceClient {

    // Base endpoints
    private static final String BASE_URL_READONLY = "https://csapp.carrier.example/CSAPP/apis/";
    /**
     * getEndpointUrl returns this base for SSO_URL and returns the read-only base for NONE.
     */
    private static final String BASE_URL_SSO = "https://csapp.carrier.example/CSAPP/SSO/";

    // Returned by isNetworkAvailable when no network is detected
    public boolean allowOffline = false;

    // Request ids for getEndpointUrl
    private static final int NONE = 0;
    /**
     * The request ids are private below 100 and public from 100 up, so outside callers can only
     * ask for the three public URLs by constant.
     */
    private static final int ROUTE = 1;
    private static final int TAC_PHONE = 10;          // Device name from manufacturer and model
    private static final int CERT_DIGEST = 20;        // Hash of the package signature
    public static final int SSO_URL = 100;
    public static final int SERVICE_URL = 101;
    public static final int MY_SITE_URL = 102;

    /**
     * Replaced only through setSessionKey, which also refreshes lastUpdateTime.
     */
    private String sessionKey = "";
    private String userId = "";
    private String apiBaseUrl = "";
    /**
     * Maps a request id to a string. Despite the method name, TAC_PHONE yields a device name and
     * CERT_DIGEST yields a signature hash rather than a URL. Any unknown id returns the empty
     * string. The context is read only for CERT_DIGEST.
     */
    public String getEndpointUrl(int requestId, Context context) {
        String url;

        switch (requestId) {
            case NONE:
                url = BASE_URL_READONLY;
                break;
            case ROUTE:
                url = apiBaseUrl;
                break;
            case TAC_PHONE:
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                // Avoids repeating the maker when the model already starts with it, compared
                // without case. Model "ACME_X1" with maker "Acme" gives "ACME X1". Model "X1" with
                // maker "Acme" gives "ACME X1" as well.
                if (model.toUpperCase(Locale.US).startsWith(manufacturer.toUpperCase(Locale.US))) {
                    url = model.replace("_", " ");
                } else {
                    url = manufacturer.toUpperCase(Locale.US) + " " +
                            model;
                }
                break;
            case CERT_DIGEST:
                // Returns "" when the package info cannot be read, because getSignatureHash
                // swallows the exception.
                url = getSignatureHash(context);
                break;
            case SSO_URL:
                url = BASE_URL_SSO;
                break;
            case SERVICE_URL:
                url = "https://service.carrier.example/";
                break;
            case MY_SITE_URL:
                url = "https://my.carrier.example/";
                break;
            default:
                url = "";
                break;
        }

        return url;
    }
    public String getSessionKey() {
        return sessionKey;
    }
    /**
     * Created on first use by initAnalytics and reused after that.
     */
    private FirebaseAnalytics analytics;
    /**
     * Holds whatever context the most recent getRequestQueue call passed in.
     */
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ServiceClient instance = new ServiceClient();
    public float getBaseTextSize() {
        return baseTextSize;
    }
    public float getScreenHeight() {
        return screenHeight;
    }
    public float getScaleFactor() {
        return scaleFactor;
    }
    /**
     * Static so that metrics set once through setScreenMetrics apply to every scaleTextSizes call.
     * baseTextSize starts at 0, and scaleFactor starts at 1.
     */
    private static float baseTextSize = 0, screenWidth = 0, screenHeight = 0, scaleFactor = 1;
    /**
     * Starts as a fixed timestamp in the same pattern that minutesSince parses. With the device
     * clock past that stamp, isRecentlyUpdated reports false until setSessionKey records the
     * current time.
     */
    private String lastUpdateTime = "2020/01/16 00:00:00";
    /**
     * Gates both the ResponseEncryption request header and the decryptResponse step at the end of
     * each request method.
     */
    private boolean responseEncrypted = false;

    public static ServiceClient getInstance() {
        return instance;
    }
    /**
     * Logs one analytics event whose name joins the three strings with underscores. For example,
     * "Main", "Login" and "ok" give the event "Main_Login_ok".
     */
    public void initialize(Application application, String className, String serviceName, String authValue) {
        logEvent(application, className + "_" + serviceName + "_" + authValue);
    }
    public void setSessionKey(String value) {
        sessionKey = value;
        // Stamps the current time with the same pattern that minutesSince parses, so
        // isRecentlyUpdated measures the time since this call.
        lastUpdateTime = currentTimestamp();
    }
    public void setUserId(String value) {
        userId = value;
    }
    /**
     * Sets up analytics only once. Later calls return early because the analytics field is already
     * set. The user property carries the device language, and the user id comes from
     * PushRegistrar.
     */
    private void initAnalytics(Context context) {
        if (analytics != null)
            return;

        // Configure Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty("Language", Locale.getDefault().getLanguage());

        PushRegistrar pushRegistrarInstance = PushRegistrar.getInstance();
        analytics.setUserId(pushRegistrarInstance.custNo);
    }
    /**
     * Sends the event with an empty parameter bundle. Any exception, including one raised during
     * setup, is logged and not rethrown, so analytics problems never reach the caller.
     */
    public void logEvent(Context context, String eventName) {
        try {
            initAnalytics(context);

            Bundle b = new Bundle();

            analytics.logEvent(eventName, b);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
    /**
     * Caps the count at 99, so 150 is shown as 99. The ShortcutBadger call and the broadcast are
     * tried independently, and a failure in the first one does not stop the second.
     */
    public void updateBadgeCount(Context context, int count) {
        if (count > 99) {
            count = 99;
        }
        try {
            ShortcutBadger.applyCount(context.getApplicationContext(), count);
        } catch (Exception ex) {
        }
        try {
            // Without a launcher activity for this package there is no class name to put in the
            // broadcast, so the method stops here.
            String launcherClassName = getLauncherClassName(context);
            if (launcherClassName == null) {
                return;
            }
            // Broadcast the badge count to launchers that support it
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent, "permission.ALLOW_INCOMING");
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    /**
     * Queries every activity that handles MAIN with the LAUNCHER category and returns the name of
     * the first one whose package matches this app, compared without case. Returns null when none
     * matches.
     */
    private static String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }
        return null;
    }
    /**
     * apply queues an asynchronous write, and commit then writes the same edit synchronously, so
     * the value is persisted by the time this method returns.
     */
    public void savePreference(Context context, String key, String value) {
        // Save preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
        edit.commit();
    }
    /**
     * Returns "" both for a missing key and for any failure while reading, so callers cannot tell
     * an empty stored value from an absent one.
     */
    public String getPreference(Context context, String key) {
        String result = "";
        try {
            // load preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            result = prefs.getString(key, "");
        } catch (Exception ex) {
            result = "";
            String message = "ex:" + ex.getMessage();
        }
        return result;
    }
    /**
     * Walks the direct children of the layout and resets the text size of views whose class is
     * exactly TextView, EditText or Button. Subclasses fall through untouched because getClass is
     * compared for equality. It recurses into nested LinearLayouts and into a ScrollView's first
     * child. A null child or a WheelView ends the loop for the rest of that layout.
     */
    public void scaleTextSizes(LinearLayout layout) {
        if (layout == null)
            return;

        for (int i = 0; i < layout.getChildCount(); i++) {
            View component = layout.getChildAt(i);
            if (component == null)
                break;

            if (component.getClass() == TextView.class) {
                TextView textView = (TextView)component;
                // Example: with baseTextSize 16, scaleFactor 2 and a current size of 48 px, the
                // ratio is 3 and the new size is 3 / 2 / 2 = 0.75, passed to setTextSize in sp.
                // Before setScreenMetrics runs, baseTextSize is 0, so the ratio is Infinity or NaN
                // and the 100 guard leaves the view unchanged.
                float ratio = textView.getTextSize() / baseTextSize;
                float size = ratio / scaleFactor / scaleFactor;
                if (size <= 100) {
                    textView.setTextSize(size);
                }
            } else if (component.getClass() == EditText.class) {
                EditText editText = (EditText)component;
                float ratio = editText.getTextSize() / baseTextSize;
                float size = ratio / scaleFactor / scaleFactor;
                if (size <= 100) {
                    editText.setTextSize(size);
                }
            } else if (component.getClass() == Button.class) {
                Button button = (Button)component;
                float ratio = button.getTextSize() / baseTextSize;
                float size = ratio / scaleFactor / scaleFactor;
                if (size <= 100) {
                    button.setTextSize(size);
                }
            } else if (component.getClass() == WheelView.class) {
                break;
            } else if (component.getClass() == LinearLayout.class) {
                LinearLayout componentInside = (LinearLayout)component;
                scaleTextSizes(componentInside);
            } else if (component.getClass() == ScrollView.class) {
                ScrollView scrollView = (ScrollView)component;
                View linearView = scrollView.getChildAt(0);
                // Only a ScrollView whose first child is exactly a LinearLayout is descended into.
                // Any other content inside the ScrollView is left as it is.
                if (linearView.getClass() == LinearLayout.class) {
                    LinearLayout linearIntoScrollView = (LinearLayout)linearView;
                    scrollView.getChildAt(0);
                    scaleTextSizes(linearIntoScrollView);
                }
            }
        }
    }
    /**
     * Stores the values in the static fields. Of these, baseTextSize and scaleFactor feed
     * scaleTextSizes, screenHeight is exposed through getScreenHeight, and screenWidth is only
     * stored.
     */
    public void setScreenMetrics(float textSize, float screenWidth, float screenHeight, float density) {
        baseTextSize = textSize;
        ServiceClient.screenWidth = screenWidth;
        ServiceClient.screenHeight = screenHeight;
        scaleFactor = density;
    }
    /**
     * The first call creates the Volley queue with the context it receives, and later calls return
     * that same queue whatever context they pass.
     */
    public RequestQueue getRequestQueue(Context context) {
        this.context = context;
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }
    /**
     * Performs a GET and returns the body as a string. Offline, it returns a JSON error carrying
     * the localized Internet_error1 text. After three failed attempts, it returns a JSON error
     * with the System_busy text.
     */
    public String requestGetJson(String url, Map<String, String> headers, Context context) {

        if (!isNetworkAvailable(context)) {
            return "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.Internet_error1) + "...\"}";
        }

        String identifier = "";
        if (context != null) {
            // ANDROID_ID is the preferred identifier. When it is empty, a value built from two
            // copies of deviceFingerprint is used instead.
            identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (identifier.equals("")) {
            identifier = deviceFingerprint() + deviceFingerprint();
        }
        // Forces the identifier to 16 characters because decryptResponse derives the same value
        // and uses it as the 16-byte AES IV. A fingerprint of "57" becomes "5757", six copies make
        // 24 characters, and the cut keeps "5757575757575757".
        if (identifier.length() > 16) {
            identifier = identifier.substring(0, 16);
        }

        if (identifier.length() < 16) {
            // Padding
            identifier += identifier + identifier  + identifier + identifier + identifier;
            identifier = identifier.substring(0, 16);
        }

        HttpsURLConnection connection = null;
        BufferedInputStream inputStream = null;
        String result = "";
        // Counts attempts from 1. Each failed pass before the third clears nothing but sets
        // needToTry again, so the loop opens a fresh connection and rebuilds the trust store on
        // every retry.
        int tryConnectTime = 1;
        boolean needToTry = true;

        while (needToTry) {
            String temp = "" + tryConnectTime;
            needToTry = false;
            try {
                // Connection
                URL localUrl = new URL(url);
                connection = (HttpsURLConnection) localUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(30000);

                ////////////// Amazon SSL Certificate /////////////////////////
                InputStream caInput = context.getAssets().open("amazon_root.cer");
                BufferedInputStream bis = new BufferedInputStream(caInput);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate ca = cf.generateCertificate(bis);

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                ////////////// Amazon SSL Certificate Ends /////////////////////////

                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                // The identifier headers go only to URLs containing the service host.
                // ResponseEncryption is added only while responseEncrypted is set, which matches
                // the condition for decrypting afterwards.
                if (url.contains("service.carrier.example/")) {
                    // Add ResponseEncryption and Identifier headers
                    if (responseEncrypted && !identifier.equals("")) {
                        // Add ResponseEncryption header if enabled
                        connection.addRequestProperty("ResponseEncryption", "1");
                    }

                    // Always add identifier
                    connection.addRequestProperty("Identifier", identifier);
                }

                // Add header
                if (headers != null) {
                    // Caller headers are added after the built-in ones with addRequestProperty,
                    // which appends rather than replaces, so a caller-supplied Identifier is sent
                    // alongside the computed one.
                    Set<String> keys = headers.keySet();
                    Iterator<String> iterator = keys.iterator();
                    if (iterator != null) {
                        for (String key : keys) {
                            String value = headers.get(key);
                            connection.addRequestProperty(key, value);
                        }
                    }
                }

                // Read data
                inputStream = new BufferedInputStream(connection.getInputStream());
                // Reads the whole body and decodes it with the platform default charset.
                result = new String(ServiceClient.readAllBytes(inputStream));
                StreamUtils.closeQuietly(inputStream);

                connection.disconnect();
            } catch (Exception ex) {
                ex.getMessage();
                // Example: attempts 1 and 2 fail, so tryConnectTime reaches 3 and the loop runs
                // again. If the third attempt also fails, the busy JSON is returned directly and
                // decryption is skipped.
                if (tryConnectTime >= 3) {
                    if (context != null) {
                        result = "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.System_busy) +
                                "\"}";

                    } else {
                        result = "{\"result\":-1, \"msg\":\"SystemBusy\"}";
                    }
                    return result;
                }

                tryConnectTime++;
                needToTry = true;
            } finally {
                // Runs after every pass, whether it succeeded or will be retried, so each attempt
                // releases its stream and connection before the next one opens.
                StreamUtils.closeQuietly(inputStream);

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Decryption happens once, after a successful read, and only for the service host.
        // decryptResponse leaves the body unchanged unless it carries Encrypted set to "true" and
        // a Data field.
        if (responseEncrypted && url.contains("service.carrier.example/")) {
            if (!identifier.equals("")) {
                result = decryptResponse(result, context);
            }
        }

        return result;
    }
    /**
     * Same flow as requestGetJson, but it sends the body form-encoded by POST. Retries are limited
     * to failures before the body has been written out.
     */
    public String requestPostJson(String url, Map<String, String> headers, Map<String, String> body, Context context) {

        if (!isNetworkAvailable(context)) {
            return "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.Internet_error1) + "...\"}";
        }

        /*
        when device id is empty device fingerprint is to generate the hash as device id.
        */
        String identifier = "";
        // Built exactly as in requestGetJson and decryptResponse. The three copies must stay
        // identical, or the IV used to decrypt will not match the identifier sent in the header.
        if (context != null) {
            identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (identifier.equals("")) {
            identifier = deviceFingerprint() + deviceFingerprint();
        }
        if (identifier.length() > 16) {
            identifier = identifier.substring(0, 16);
        }

        if (identifier.length() < 16) {
            // Padding
            identifier += identifier + identifier  + identifier + identifier + identifier;
            identifier = identifier.substring(0, 16);
        }

        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        String result = "";
        int tryConnectTime = 1;
        boolean needToTry = true;
        // Set once the body has been handed over: the server may then have acted on it, so a
        // failure from there on is answered as busy and not sent again.
        boolean bodySent = false;

        while (needToTry) {
            String temp = "" + tryConnectTime;
            needToTry = false;
            try {
                // Connection
                URL localUrl = new URL(url);
                connection = (HttpsURLConnection) localUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(30000);
                // The method and output mode must be set before the connection is used.
                // Content-Type declares the form-encoded body that buildQueryString produces.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "UTF-8");

                ////////////// Amazon SSL Certificate /////////////////////////
                InputStream caInput = context.getAssets().open("amazon_root.cer");
                BufferedInputStream bis = new BufferedInputStream(caInput);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate ca = cf.generateCertificate(bis);

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                ////////////// Amazon SSL Certificate Ends /////////////////////////

                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                if (url.contains("service.carrier.example/")) {
                    // Add ResponseEncryption and Identifier headers
                    if (responseEncrypted && !identifier.equals("")) {
                        // Add ResponseEncryption header if enabled
                        connection.addRequestProperty("ResponseEncryption", "1");
                    }

                    // Always add identifier
                    connection.addRequestProperty("Identifier", identifier);
                }

                // Add header
                if (headers != null) {
                    Set<String> keys = headers.keySet();
                    Iterator<String> iterator = keys.iterator();
                    if (iterator != null) {
                        for (String key : keys) {
                            String value = headers.get(key);
                            connection.addRequestProperty(key, value);
                        }
                    }
                }

                // Build post data
                byte[] postData = null;
                if (body != null) {
                    // Content-Length counts the UTF-8 bytes rather than the characters. For
                    // example, "a=x y" encodes to "a=x+y", which is 5 bytes.
                    String urlParameters = buildQueryString(body);
                    postData = urlParameters.getBytes("UTF-8");
                    connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                }

                // Post
                outputStream = connection.getOutputStream();
                if (body != null) {
                    outputStream.write(postData);
                }

                // The body counts as sent only after the stream has closed without error. A
                // failure while connecting or writing still allows a retry.
                StreamUtils.closeOutputQuietly(outputStream);
                bodySent = true;

                // Read data
                inputStream = new BufferedInputStream(connection.getInputStream());
                result = new String(ServiceClient.readAllBytes(inputStream));
                StreamUtils.closeQuietly(inputStream);
            } catch (Exception ex) {
                ex.getMessage();
                // Example: if the TLS handshake fails on attempt 1, the loop retries. If the read
                // times out after the body was sent, the busy JSON is returned at once, even on
                // attempt 1.
                if (tryConnectTime >= 3 || bodySent) {
                    if (context != null) {
                        result = "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.System_busy) +
                                "\"}";

                    } else {
                        result = "{\"result\":-1, \"msg\":\"SystemBusy\"}";
                    }
                    return result;
                }

                tryConnectTime++;
                needToTry = true;
            } finally {
                StreamUtils.closeQuietly(inputStream);
                StreamUtils.closeOutputQuietly(outputStream);

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (responseEncrypted && url.contains("service.carrier.example/")) {
            if (!identifier.equals("")) {
                result = decryptResponse(result, context);
            }
        }

        return result;
    }
    /**
     * Identical to requestPostJson except that it uses the PUT method. The same bodySent rule
     * stops a retry once the body has been sent.
     */
    public String requestPutJson(String url, Map<String, String> headers, Map<String, String> body, Context context) {

        if (!isNetworkAvailable(context)) {
            return "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.Internet_error1) + "...\"}";
        }

        String identifier = "";
        if (context != null) {
            identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (identifier.equals("")) {
            identifier = deviceFingerprint() + deviceFingerprint();
        }
        if (identifier.length() > 16) {
            identifier = identifier.substring(0, 16);
        }

        if (identifier.length() < 16) {
            // Padding
            identifier += identifier + identifier  + identifier + identifier + identifier;
            identifier = identifier.substring(0, 16);
        }

        HttpsURLConnection connection = null;
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        String result = "";
        int tryConnectTime = 1;
        boolean needToTry = true;
        // Set once the body has been handed over: the server may then have acted on it, so a
        // failure from there on is answered as busy and not sent again.
        boolean bodySent = false;

        while (needToTry) {
            String temp = "" + tryConnectTime;
            needToTry = false;
            try {
                // Connection
                URL localUrl = new URL(url);
                connection = (HttpsURLConnection) localUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(30000);
                // The method is set before getOutputStream, as HttpURLConnection requires.
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "UTF-8");

                ////////////// Amazon SSL Certificate /////////////////////////
                InputStream caInput = context.getAssets().open("amazon_root.cer");
                BufferedInputStream bis = new BufferedInputStream(caInput);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate ca = cf.generateCertificate(bis);

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                ////////////// Amazon SSL Certificate Ends /////////////////////////

                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                if (url.contains("service.carrier.example/")) {
                    // Add ResponseEncryption and Identifier headers
                    if (responseEncrypted && !identifier.equals("")) {
                        // Add ResponseEncryption header if enabled
                        connection.addRequestProperty("ResponseEncryption", "1");
                    }

                    // Always add identifier
                    connection.addRequestProperty("Identifier", identifier);
                }

                // Add header
                if (headers != null) {
                    Set<String> keys = headers.keySet();
                    Iterator<String> iterator = keys.iterator();
                    if (iterator != null) {
                        for (String key : keys) {
                            String value = headers.get(key);
                            connection.addRequestProperty(key, value);
                        }
                    }
                }

                // Build post data
                byte[] postData = null;
                if (body != null) {
                    String urlParameters = buildQueryString(body);
                    postData = urlParameters.getBytes("UTF-8");
                    connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                }

                // Post
                outputStream = connection.getOutputStream();
                if (body != null) {
                    outputStream.write(postData);
                }
                StreamUtils.closeOutputQuietly(outputStream);
                // From here on, any failure returns the busy result instead of sending the PUT
                // body again.
                bodySent = true;

                // Read data
                inputStream = new BufferedInputStream(connection.getInputStream());
                result = new String(ServiceClient.readAllBytes(inputStream));
                StreamUtils.closeQuietly(inputStream);
            } catch (Exception ex) {
                ex.getMessage();
                if (tryConnectTime >= 3 || bodySent) {
                    if (context != null) {
                        result = "{\"result\":-1, \"msg\":\"" + context.getResources().getString(R.string.System_busy) +
                                "\"}";
                    } else {
                        result = "{\"result\":-1, \"msg\":\"SystemBusy\"}";
                    }
                    return result;
                }

                tryConnectTime++;
                needToTry = true;
            } finally {
                StreamUtils.closeOutputQuietly(outputStream);
                StreamUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (responseEncrypted && url.contains("service.carrier.example/")) {
            if (!identifier.equals("")) {
                result = decryptResponse(result, context);
            }
        }

        return result;
    }
    /**
     * Copies in 8 KiB chunks until read returns -1 and returns the total number of bytes copied.
     * Neither stream is closed, so the caller keeps ownership of both.
     */
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0L;
        for (int n = 0; (-1 != (n = input.read(buffer))); ) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    public static byte[] readAllBytes(InputStream input) throws IOException {
        // Uses available() only as a capacity hint, with a floor of 32 bytes. The buffer grows as
        // needed, so the full stream is returned whatever the hint was.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(32, input.available()));
        copyStream(input, output);
        return output.toByteArray();
    }
    /**
     * True when minutesSince(lastUpdateTime) is 15 or less. A stamp at 10:00:00 checked at
     * 10:16:00 gives 16 and so false. A stamp that fails to parse yields 0 minutes and counts as
     * recent.
     */
    public boolean isRecentlyUpdated() {
        boolean result = false;
        int minutesDiff = minutesSince(lastUpdateTime);
        if (minutesDiff > 15) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }
    /**
     * Reports true if the active network, the mobile network or the wifi network is connected or
     * connecting. Otherwise, and when any exception occurs (for example a null context), it
     * returns allowOffline.
     */
    public boolean isNetworkAvailable(Context context){
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            NetworkInfo.State network_3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState(): null;
            NetworkInfo.State network_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : null;
    
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
    
            if (network_3G != null && (network_3G == NetworkInfo.State.CONNECTED || network_3G == NetworkInfo.State.CONNECTING)) {
                return true;
            }
    
            if (network_wifi != null && (network_wifi == NetworkInfo.State.CONNECTED || network_wifi == NetworkInfo.State.CONNECTING)) {
                return true;
            }
    
            return allowOffline;
        }
        catch (Exception ex) {
            String message = "detect internet: " + ex.getMessage();
            return allowOffline;
        }
    }
    /**
     * Runs three checks in order and stops at the first one that reports true, so the su command
     * is launched only when the first two checks find nothing.
     */
    public static boolean isDeviceCompromised() {
        // check if evil test-keys present
        if (hasTestKeys()) {
            return true;
        }

        // check if su binary can be found somewhere
        if (hasSuBinary()) {
            return true;
        }

        // check if su command can be located with which
        return hasSuCommand();
    }

    ////////////////////////////// Methods for checking rooted devices /////////////////////////////////

    private static boolean hasTestKeys() {
        // TAGS may be null, so it is checked before contains is called.
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        // Returns true as soon as any one of these fixed paths exists.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasSuCommand() {
        Process process = null;
        try {
            // Asks which to locate su. Any line of output counts as found. Every exit path
            // destroys the process, and any Throwable, such as a missing which binary, counts as
            // not found.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                process.destroy();
                return true;
            } else {
                process.destroy();
                return false;
            }
        } catch (Throwable t) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
    }

    /**
     * Returns the decimal text of Signature.hashCode. With several signatures, the loop keeps the
     * last one. Any failure returns "".
     */
    private String getSignatureHash(Context context) {

        String signatureHash = "";

        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                signatureHash = String.valueOf(signature.hashCode());
            }
        } catch (Exception e) {
        }

        return signatureHash;
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in the map's iteration order and skips entries
     * whose value is null. For example, {a: "x y", b: null} gives "a=x+y". A null or empty map
     * gives "".
     */
    private static String buildQueryString (Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        if (params != null && params.size() > 0) {
            boolean first  = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                if (value != null) {
                    if (first)
                        first = false;
                    else
                        result.append("&");
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        }
        return result.toString();
    }

    /**
     * Adds up the length modulo 10 of each of 13 Build strings and returns the sum as decimal
     * text. The result is 0 to 117 and stays the same on a given build. For example, a BOARD of 12
     * characters contributes 2.
     */
    public String deviceFingerprint() {
        return "" + (Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10
        );
    }

    public void showHtmlDialog(String message, Activity activity) {
        // Newlines become <br /> because Html.fromHtml treats a bare newline as ordinary
        // whitespace.
        message = message.replace("\n", "<br />");

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

        // The dialog has no buttons set, and it is shown immediately with the given activity as
        // its owner.
        Spanned spanned = Html.fromHtml(message);
        dlg.setMessage(spanned);
        dlg.show();
    }
    /**
     * Returns the first time minus the second in whole days, truncated toward zero: 47 hours gives
     * 1, and minus 47 hours gives -1. If either string fails to parse, it returns 0. The fixed
     * locale keeps parsing the same on every device, while the time zone is the device default.
     */
    public int daysBetween(String todayString, String dateString) {
        // "yyyy/MM/dd HH:mm:ss"
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TRADITIONAL_CHINESE);

        int result = 0;
        try {
            Date date1 = dateFormat.parse(todayString);
            Date date2 = dateFormat.parse(dateString);

            long diff = date1.getTime() - date2.getTime();
            result = (int)(diff / (1000 * 60 * 60 * 24));
        } catch (ParseException ex) {

        }

        return result;
    }
    public int daysSince(String todayString) {
        // "yyyy/MM/dd HH:mm:ss"
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TRADITIONAL_CHINESE);
        // Formats now through the same pattern and parses it back, which drops milliseconds so
        // both sides are compared at one-second precision.
        String today = dateFormat.format(new java.util.Date());

        int result = 0;
        try {
            Date date1 = dateFormat.parse(today);
            Date date2 = dateFormat.parse(todayString);

            long diff = date1.getTime() - date2.getTime();
            result = (int)(diff / (1000 * 60 * 60 * 24));
        } catch (ParseException ex) {

        }

        return result;
    }
    /**
     * Returns the whole minutes from dateString to now, truncated toward zero. A future stamp
     * gives a negative value, and a parse failure gives 0.
     */
    public int minutesSince(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TRADITIONAL_CHINESE);
        String now = dateFormat.format(new Date());
        int result = 0;
        try {
            Date date1 = dateFormat.parse(now);
            Date date2 = dateFormat.parse(dateString);
            result = (int)((date1.getTime() - date2.getTime()) / 60000L);
        } catch (ParseException ex) {
        }
        return result;
    }
    /**
     * Replaces the 2nd and 4th characters from the end, and the 6th from the end only when the
     * string is longer than 6. For example, "ABCDEFGH" becomes "AB*D*F*H", while "ABCDEF" becomes
     * "AB*D*F".
     */
    public String maskString(String value) {
        String masked = "";
        for (int i = 0; i < value.length(); i++) {
            int remaining = value.length() - i;
            String ch = value.substring(i, i + 1);
            if ((remaining == 2) || (remaining == 4)) {
                ch = "*";
            } else if ((remaining == 6) && (value.length() > 6)) {
                ch = "*";
            }
            masked = masked + ch;
        }
        return masked;
    }
    /**
     * A NumberFormatException from a non-numeric addValue reaches the caller. A sum past
     * Long.MAX_VALUE wraps around.
     */
    public long addToTotal(long base, String addValue) {
        long temp = Long.parseLong(addValue);
        long total = base + temp;
        return total;
    }
    /**
     * Expects result to parse to a JSON object. Only when Encrypted reads "true" and Data is
     * present does it decrypt. The key is the package name with "prepaidcard" replaced by
     * "customerService", cut to 32 characters, and the IV is the identifier. It returns the
     * plaintext, which is null when decryption fails. In every other case it returns the input
     * unchanged.
     */
    public String decryptResponse(String result, Context context) {
        JSONObject object = (JSONObject) JSONValue.parse(result);
        if (object.containsKey("Encrypted")) {
            String encryptString = object.get("Encrypted").toString();
            if (encryptString.equals("true") && object.containsKey("Data")) {
                String dataString = object.get("Data").toString();

                String key = context.getPackageName();
                key = key.replace("prepaidcard", "customerService");
                if (key.length() > 32) {
                    key = key.substring(0, 32);
                }

                // Must be derived exactly as in the request methods, because the server encrypts
                // with the identifier that was sent as the header value.
                String identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (identifier.equals("")) {
                    identifier = deviceFingerprint() + deviceFingerprint();
                }
                if (identifier.length() > 16) {
                    identifier = identifier.substring(0, 16);
                }

                if (identifier.length() < 16) {
                    // Padding
                    identifier += identifier + identifier  + identifier + identifier + identifier;
                    identifier = identifier.substring(0, 16);
                }

                // The Data field is handed over as Base64 text, and AesDecryptor decodes it
                // itself.
                AesDecryptor decryptor = new AesDecryptor();
                String decryptedString = decryptor.decrypt(dataString, key, identifier);

                result = decryptedString;
            }
        }

        return result;
    }
    /**
     * Divides by 100, truncates to a whole number, then divides by 10000 and prints four decimals
     * with trailing zeros removed. Examples: 1234567 gives "1.2345", 250000 gives "0.25", and
     * 3000000 gives "3". A null or empty value shows "0". The number is wrapped in markup followed
     * by the GB string resource.
     */
    public String formatQuotaText(Object quotaText, Context context) {

        String result = "";

        if (quotaText != null && !TextUtils.isEmpty(quotaText.toString())) {

            double quotaDouble = Double.parseDouble(quotaText.toString());

            double showClick = 0d;
            showClick = quotaDouble / 100d;
            Double quotaDecimal = Double.valueOf(showClick).intValue() / 10000d;
            result = String.format(Locale.US, "%.4f", quotaDecimal);
            result = result.replace(".0000", "");
            // Each step strips one size of trailing zeros by appending a "*" marker and then
            // removing zeros together with that marker. The marker makes sure only zeros at the
            // very end are removed. For example, "0.2500" becomes "0.25" at the two-zero step.
            if (result.indexOf(".") > 0 && result.endsWith("000")) {
                result += "*";
                result = result.replace("000*", "");
            }
            if (result.indexOf(".") > 0 && result.endsWith("00")) {
                result += "*";
                result = result.replace("00*", "");
            }
            if (result.indexOf(".") > 0 && result.endsWith("0")) {
                result += "*";
                result = result.replace("0*", "");
            }

            result = "<big1><bold><font color=\"#QuotaColor\">" + result + "</font></bold></big1> <small>" + context.getResources().getString(R.string.GB) + "</small>";
        } else {
            result = "<big1><bold><font color=\"#QuotaColor\">0</font></bold></big1> <small>" + context.getResources().getString(R.string.GB) + "</small>";
        }

        return result;
    }
    /**
     * Inserts the value as text without parsing it, so any non-empty string is shown. An empty or
     * null value shows "0".
     */
    public String formatCountText(Object countText, Context context) {

        String result = "";

        if (countText != null && !TextUtils.isEmpty(countText.toString())) {
            result = "<big1><bold><font color=\"#QuotaColor\">" + countText.toString() + "</font></bold></big1> <small>" + context.getResources().getString(R.string.Times) + "</small>";
        } else {
            result = "<big1><bold><font color=\"#QuotaColor\">0</font></bold></big1> <small>" + context.getResources().getString(R.string.Times) + "</small>";
        }

        return result;
    }
    /**
     * Divides by 1024 twice for the MB figure and three times for the GB figure, truncating each
     * to two decimals. GB is used only when that figure is above 1. For example, 3221225472 gives
     * "3" GB and 524288000 gives "500" MB, while exactly 1073741824 gives "1024" MB.
     */
    public String formatDataSize(Object dataSizeText) {

        String result = "";

        if (dataSizeText != null && !TextUtils.isEmpty(dataSizeText.toString())) {

            double sizeDouble = Double.parseDouble(dataSizeText.toString());
            double sizeDou = sizeDouble / 1024d;

            Double sizeMod = sizeDou / 1024d;
            sizeMod = sizeMod * 100;
            sizeMod = Double.valueOf(sizeMod).intValue() / 100d;

            Double sizeGBDecimal = (sizeDou / (1024d * 1024d)) * 100;
            Double sizeGB = Double.valueOf(sizeGBDecimal).intValue() / 100d;

            if (sizeGB > 1) {
                result = String.format(Locale.US, "%.2f", sizeGB);
                result = result.replace(".00", "");
                result = "<big1><bold><font color=\"#QuotaColor\">" + result + "</font></bold></big1> <small>GB</small>";
            } else {
                result = String.format(Locale.US, "%.2f", sizeMod);
                result = result.replace(".00", "");
                result = "<big1><bold><font color=\"#QuotaColor\">" + result + "</font></bold></big1> <small>MB</small>";
            }
        } else {
            result = "<big1><bold><font color=\"#QuotaColor\">0</font></bold></big1> <small>MB</small>";
        }

        return result;
    }
    /**
     * Uses the same pattern and locale that the date helpers parse with, so a stamp made here can
     * always be read back by minutesSince.
     */
    public String currentTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TRADITIONAL_CHINESE);
        return df.format(new Date());
    }
    /**
     * True only when the text parses to a JSON object. Unparsable text makes parse return null,
     * and a JSON array fails the cast and is caught, so both give false.
     */
    public boolean isValidJson(String json) {
        boolean result = false;
        try {
            JSONObject object = (JSONObject) JSONValue.parse(json);
            result = object != null;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Static nested class, so it can be created without an outer instance, as decryptResponse
     * does.
     */
    public static class AesDecryptor {

        public AesDecryptor() {
        }

        /**
         * Base64-decodes the message and decrypts it with AES/CBC/PKCS5Padding. The key text is
         * zero-padded to 32 bytes, and the IV is the UTF-8 bytes of the vector, which must be 16
         * bytes long. Any decode, key, IV or padding failure is printed and gives null.
         */
        public String decrypt(String encryptedMessage, String aesencryptionKey, String initializationVector) {

            String decrypedValue;
            Cipher c;
            String result = null;
            byte[] decrypedByte = null;

            // Key is zero-padded to 32 bytes
            byte[] key = new byte[32];
            // The key bytes come from the default charset and are copied into the start of the
            // 32-byte array. For example, "abc" becomes 3 bytes followed by 29 zero bytes.
            // decryptResponse cuts its key text to 32 characters before calling this.
            byte[] tempKey = aesencryptionKey.getBytes();
            System.arraycopy(tempKey, 0, key, 0, tempKey.length);

            try {
                byte[] encrypedPwdBytes = Base64.decode(encryptedMessage, Base64.DEFAULT);

                SecretKeySpec skc = new SecretKeySpec(key, "AES");
                c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec iv = new IvParameterSpec(initializationVector.getBytes("UTF-8"));
                c.init(Cipher.DECRYPT_MODE, skc, iv);
                decrypedByte = c.doFinal(encrypedPwdBytes);
            } catch (Exception ex) {
                decrypedValue = null;
                ex.printStackTrace();
            }

            // A failed decryption leaves the byte array null, so null is returned before any
            // string conversion.
            if (decrypedByte == null) {
                return null;
            }

            try {
                // The plaintext bytes are turned into a string with the platform default charset.
                decrypedValue = new String(decrypedByte);
                result = decrypedValue;
            } catch (Exception ex) {
                decrypedValue = null;
                ex.printStackTrace();
            }

            return result;
        }

    }
}
