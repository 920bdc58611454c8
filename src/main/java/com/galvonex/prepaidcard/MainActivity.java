/*
 * Hosts a navigation drawer and swaps fragments into a single container according to the numeric
 * page codes handled by navigateToPage. On create it chooses a stored account (through a dialog
 * when more than one exists), copies login state from PushRegistrar, builds the drawer and starts
 * SubscriberOfferTask, which fetches subscriber data and rebuilds the drawer rows with balance
 * totals. On each start it measures the screen, reloads the home page on the first start, runs any
 * route passed in the launching intent, starts a poller that sets ServiceClient.allowOffline,
 * checks for app updates and may prompt for notifications. The static fields currentPage,
 * currentUrl, fragmentTitle and serviceName hold the navigation state that navigateToPage reads
 * when it builds fragment arguments. Drawer list changes made across threads are guarded by
 * locking the activity instance.
 */
package com.galvonex.prepaidcard;



import app.push.AboutFragment;
import app.push.AccountFragment;
import app.push.PrepaidCardFragment;
import app.push.PushMessageFragment;
import app.push.ServiceFragment;
import app.push.WebFragment;

import app.common.MenuAdapter;
import app.common.MenuItem2;
import app.common.PushRegistrar;
import app.common.ServiceClient;
import app.common.StringResolver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ikimuhendis.ldrawer.ActionBarDrawerToggle;
import com.ikimuhendis.ldrawer.DrawerArrowDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MainActivity extends FragmentActivity {
    private String logTag = "App-" + getClass().getSimpleName();
    private CharSequence title;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Drawer rows: index 0 is the account row and index 1 the refresh row, both built by
     * initDrawerItems, and any later rows are balance rows added by loadSubscriberInfo. The whole
     * list is replaced on a worker thread, so code that touches it across threads locks the
     * activity.
     */
    public ArrayList<MenuItem2> drawerItems;
    MenuAdapter drawerAdapter;
    /**
     * Screen width, height and density in dp, filled by updateScreenMetrics and passed to the home
     * fragment as arguments.
     */
    public float screenWidth;
    public float screenHeight;
    public float density;
    /**
     * Copied from PushRegistrar after an account is loaded; used as the account row title when
     * logged in and passed to the account page.
     */
    public String custNo = "";
    public String accountName = "";
    public boolean isLogin = false;
    private DrawerArrowDrawable drawerArrow;

    /**
     * Recomputed by initDrawerItems as 14 divided by the font scale, so that drawer text stays
     * near the same size when the user enlarges system fonts.
     */
    private float textSize = 16f;
    /**
     * Static, so it outlives the activity instance. navigateToPage resets it to 0 and
     * onBackPressed uses it both as a press counter and as a timestamp for the exit sequence.
     */
    private static long lastBackPressTime;
    /**
     * Cleared in onRestart and never set back here, so onStart loads the home page only on the
     * start that follows creation.
     */
    private boolean shouldReloadHome = true;
    /**
     * Spinner position in the account dialog; stays 0 when only one account exists or the user
     * does not change the selection.
     */
    private int selectedAccountIndex = 0;
    /**
     * Set when the refresh row starts a SubscriberOfferTask and cleared in its onPostExecute, so a
     * second tap during a refresh is ignored.
     */
    private boolean isRefreshing = false;
    private Handler handler = new Handler();
    public ListView drawerList;
    public static String currentUrl = "";
    public static String fragmentTitle = "";
    public static String serviceName = "";
    /**
     * Page code of the page on screen. Codes 100 and 900 count as top level: the drawer indicator
     * shows and back presses follow the exit sequence instead of popping.
     */
    public static int currentPage = 0;
    public boolean hasPendingAction = false;
    public String pendingAction = "";
    public boolean isRedirect = false;
    /**
     * Route code from the launching intent's "redirCMD" extra. While it is non-empty,
     * navigateToPage skips its same-page shortcut and page 1013 builds a fresh fragment;
     * handlePendingRoute clears it.
     */
    public String pendingRoute = "";
    public int lastSelectedItem = -1;
    public FirebaseAnalytics analytics;
    private Context context;
    /**
     * The current polling thread started by RobotsCheckTask; onStop and the next RobotsCheckTask
     * interrupt it while it is alive.
     */
    private Thread robotsThread = null;
    public boolean loginPending = false;
    public String pendingUrl = "";
    public String pendingMessage = "";
    /**
     * Set as soon as the notification prompt runs and never cleared, so onStart shows the prompt
     * at most once per activity instance.
     */
    private boolean dialogShown = false;
    public Menu optionsMenu = null;

    /**
     * Loop condition for the polling thread: set true in onStart before the poller is created and
     * false in onStop.
     */
    private boolean threadRunning = true;
    /**
     * Fetches a cache version number from the service and stores it in preferences. The stored
     * value is used when the request or its parsing fails.
     */
    private class SpaVersionTask extends AsyncTask<String, Integer, String> {

        @Override

        protected void onPreExecute() {

            // Seeds spaVersion from the stored preference before the request, so a value is
            // available while the network call runs.
            spaVersion = ServiceClient.getInstance().getPreference(MainActivity.this,"SPAVERSION");

        }

        @Override
        protected String doInBackground(String... strings) {
            String strJson;
            // The URL is the service base returned by ServiceClient plus a fixed settings path.
            String request = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, context) + "Settings/SpaCacheVersion";
            strJson = ServiceClient.getInstance().requestGetJson(request,null, context);
            return strJson;
        }

        @Override

        protected void onPostExecute(String response) {
            try {
                // A null or non-object response, a missing "data" object or a missing "ver" key
                // each throw here, and the catch below reloads the stored value.
                JSONObject rawResult = (JSONObject) JSONValue.parse(response);
                JSONObject result = (JSONObject) rawResult.get("data");
                spaVersion = result.get("ver").toString();
                ServiceClient.getInstance().savePreference(MainActivity.this, "SPAVERSION", spaVersion);
            } catch (Exception e) {
                spaVersion = ServiceClient.getInstance().getPreference(MainActivity.this,"SPAVERSION");
            }
        }
    }
    /**
     * Default until SpaVersionTask's onPreExecute replaces it with the stored preference.
     */
    public String spaVersion = "0";
    /**
     * Starts the polling thread; doInBackground only creates and starts that thread and returns at
     * once.
     */
    private class RobotsCheckTask extends AsyncTask<Object, Integer, Void> {

        /**
         * Queues one GET for robots.txt on the site base URL. allowOffline becomes true when the
         * body contains "User-agent" and false otherwise or on a request error.
         */
        private void checkRobotsTxt() {
            final String requestUrl = ServiceClient.getInstance().getEndpointUrl(ServiceClient.MY_SITE_URL, context) + "robots.txt";

            StringRequest request;

            // A raw Listener is used, so the response arrives as Object and is cast to String
            // below.
            request = new StringRequest(Request.Method.GET, requestUrl,

                    new Response.Listener() {
                        @Override

                        public void onResponse(Object response) {
                            String text = (String) response;
                            try {

                                // For example, a body of "User-agent: *" sets the flag true, while
                                // an empty body or an error page without that text sets it false.
                                if (text.contains("User-agent")) {
                                    ServiceClient.getInstance().allowOffline = true;
                                } else
                                    ServiceClient.getInstance().allowOffline = false;

                            } catch (Exception e) {
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override

                        public void onErrorResponse(VolleyError error) {
                            ServiceClient.getInstance().allowOffline = false;
                        }
                    })
            {
            };

            // Send the request through the shared request queue.
            ServiceClient.getInstance().getRequestQueue(MainActivity.this).add(request);
        }

        @Override
        protected Void doInBackground(Object... objects) {

            // Stops a previous poller that is still running before creating the next one, so
            // repeated starts do not leave two loops polling.
            if (robotsThread != null) {
                if (robotsThread.isAlive()) {
                    robotsThread.interrupt();
                    robotsThread = null;
                }
            }
            robotsThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Each pass queues one request and then sleeps for 60 seconds when
                        // allowOffline is true or 10 seconds when it is false. The request is only
                        // queued here, so the flag read just after it still holds the result of an
                        // earlier pass.
                        while (threadRunning) {
                            checkRobotsTxt();

                            if (ServiceClient.getInstance().allowOffline) {
                                Thread.sleep(60000);
                            } else
                                Thread.sleep(10000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during sleep, from onStop or a newer RobotsCheckTask, lands
                        // here and ends the loop.
                        System.out.println("InterruptedException");
                    }catch (Exception e) {

                    }

                }
            });
            robotsThread.start();
            return null;
        }
    }

    /**
     * Compares the installed version code with the version reported by the service and may show an
     * update dialog. The defaults hold when the response cannot be read.
     */
    private class VersionCheckTask extends AsyncTask<Void, String, String> {
        String localVersion = "0";
        String enforceUpdate = "1";
        String latestVersion = "0";
        boolean enforceHint = false;

        @Override
        protected String doInBackground(Void... params) {
            String strJson;
            try {
                // Reads the installed versionCode through the package manager.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                localVersion = String.valueOf(pInfo.versionCode);
            } catch (Exception e) {

                // On failure the local version becomes 9999, so the comparison below prompts only
                // when the server reports a higher number.
                localVersion = "9999";
            }


            String request = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, context) + "Settings/VersionInfo/AndroidPrepaid";

            strJson = ServiceClient.getInstance().requestGetJson(request,null, context);

            return strJson;
        }

        @Override
        protected void onPostExecute(String response) {
            try {

                // Each early return leaves the dialog unshown: invalid JSON, no "result", a result
                // other than "1", or no "data" object.
                if (!ServiceClient.getInstance().isValidJson(response)) return;

                JSONObject rawResult = (JSONObject) JSONValue.parse(response);

                if (!rawResult.containsKey("result")) return;
                if (!rawResult.get("result").toString().equals("1")) return;

                JSONObject result = (JSONObject) rawResult.get("data");
                if (result == null) return;

                // A missing VERSION, ENFORCEUPDATE or ENFORCEHINT key throws a
                // NullPointerException here, and the outer catch swallows it, so no dialog
                // appears.
                latestVersion = result.get("VERSION").toString();
                enforceUpdate = result.get("ENFORCEUPDATE").toString();
                enforceHint = Boolean.valueOf(result.get("ENFORCEHINT").toString());

                // Both values must parse as integers. For example, latest "42" against local "40"
                // proceeds, while "40" against "40" does nothing.
                if (Integer.parseInt(latestVersion) > Integer.parseInt(localVersion)) {
                    // The dialog is cancelable only when ENFORCEUPDATE is not "1".
                    boolean cancelable = !enforceUpdate.equals("1");

                    // An optional update is shown only when ENFORCEHINT is true. For example,
                    // ENFORCEUPDATE "0" with ENFORCEHINT false shows nothing, while ENFORCEUPDATE
                    // "1" shows a non-cancelable dialog whatever the hint says.
                    if (cancelable && !enforceHint) return;
                    new AlertDialog.Builder(context)
                            .setMessage("有新的版本，按確定前往更新。")
                            .setCancelable(cancelable)
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try {
                                        // Tries the store app's scheme first; when no activity
                                        // handles it, the catch opens the web page instead.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galvonex.prepaidcard"));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galvonex.prepaidcard"));
                                        startActivity(intent);
                                    }

                                }
                            })
                            .show();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Refreshes the subscriber rows in three phases. On the main thread it trims the drawer and
     * marks the refresh row; on a worker it fetches data and rebuilds the list; back on the main
     * thread it rebinds the adapter and clears the mark.
     */
    private class SubscriberOfferTask extends AsyncTask<Boolean, Integer, Void> {

        @Override
        protected void onPreExecute() {

            // Returns before the first drawer build; refreshSubscriberData builds the list
            // synchronously before its first-time task, so this case is not reached from there.
            if (drawerItems == null) {
                return;
            }

            // An earlier task's worker may be rebuilding the list; the lock keeps them apart.
            synchronized (MainActivity.this) {
                // Removes from the end down to index 2 so that the indices still to be removed
                // stay valid. For example, six rows lose indices 5, 4, 3 and 2, leaving the
                // account and refresh rows.
                for (int i = drawerItems.size() - 1; i >= 2; i--) {
                    drawerItems.remove(i);
                }
                // Index 1 is the refresh row; its title shows a refreshing label until
                // onPostExecute clears it.
                MenuItem2 refreshItem = drawerItems.get(1);
                refreshItem.setTitle(getResources().getString(R.string.s_refresh));
            }
            // Called outside the lock but still on the main thread, where the adapter is bound.
            drawerAdapter.notifyDataSetChanged();

        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Both callers pass exactly one boolean; true marks the refresh made at creation or
            // after an account choice.
            boolean isFirstTime = params[0];

            // When not logged in, the worker neither fetches nor rebuilds, so onPostExecute
            // rebinds the trimmed two-row list.
            if (!PushRegistrar.getInstance().loggedIn) return null;

            if (ServiceClient.getInstance().isNetworkAvailable(context)) {

                // A manual refresh (false) always fetches. A first-time refresh fetches only when
                // ServiceClient does not report a recent update, otherwise it reuses the stored
                // response.
                if (!isFirstTime || !ServiceClient.getInstance().isRecentlyUpdated()) {
                    String strResult = "";
                    String requestUrl = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, context) + "Prepaid/GetSubscriberOfferAndBonus";
                    strResult = ServiceClient.getInstance().requestGetJson(requestUrl, PushRegistrar.getInstance().deviceParams, context);

                    if (ServiceClient.getInstance().isValidJson(strResult)) {
                        JSONObject rawResult = (JSONObject) JSONValue.parse(strResult);
                        if (rawResult.containsKey("result") && rawResult.get("result").toString().equals("1")) {
                            // The whole response string is stored through setSessionKey, and
                            // loadSubscriberInfo parses the same string back from getSessionKey. A
                            // response whose result is not "1" leaves the earlier stored one in
                            // place.
                            ServiceClient.getInstance().setSessionKey(strResult);
                        }
                    }
                }
            }
            // Runs on the worker thread and replaces drawerItems with a new list. The bound
            // adapter keeps the old list until setupDrawer in onPostExecute creates a new
            // MenuAdapter. The lock keeps the main thread's trim and rebind, and other tasks'
            // workers, off the list while it is built.
            synchronized (MainActivity.this) {
                initDrawerItems();
                loadSubscriberInfo();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            synchronized (MainActivity.this) {
                // setupDrawer creates a new MenuAdapter over the list the worker just built; until
                // then the list view still shows the old list.
                setupDrawer();
                MenuItem2 refreshItem = drawerItems.get(1);
                // Clears the refreshing label set in onPreExecute on the new refresh row.
                refreshItem.setTitle("");
            }

            // Lets the refresh row (page code 1) start another refresh.
            isRefreshing = false;
        }
    }

    /**
     * On the first call the drawer is built synchronously, so that rows 0 and 1 and the toggle
     * exist before the task's onPreExecute reads index 1 and before onPostCreate syncs the toggle.
     * Both branches then run the same task on the thread pool, which differs only by the flag
     * passed in.
     */
    private void refreshSubscriberData(boolean isFirstTime) {

        if (isFirstTime) {
            initDrawerItems();
            setupDrawer();

            SubscriberOfferTask subscriberOffers = new SubscriberOfferTask();
            subscriberOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isFirstTime);
        } else {
            SubscriberOfferTask subscriberOffers = new SubscriberOfferTask();
            subscriberOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isFirstTime);
        }
    }

    /**
     * Shows a settings dialog when notifications are disabled and, separately, requests the
     * runtime permission when it is not granted, so both can appear together.
     */
    private void showNotificationPrompt(){
        dialogShown = true;

        ArrayList<String> permissions = new ArrayList<>();
        // Only the notification permission is checked, so the array passed below has at most one
        // entry.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS);

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            final String message = "您尚未啟用推播通知功能，請在設定中開啟通知功能。";
            AlertDialog al_dialog = new AlertDialog.Builder(this)
                    .setTitle("啟用推播通知")
                    .setMessage(message)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("開啟設定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent intent = new Intent();

                            // API 26 and later use the platform action and package extra; older
                            // versions use the string action with package and uid extras.
                            if (Build.VERSION.SDK_INT >= 26) {
                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            } else {
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("app_package", getPackageName());
                                intent.putExtra("app_uid", getApplicationInfo().uid);
                            }
                            startActivity(intent);
                        }
                    })
                    .create();
            al_dialog.show();
        }


        if (permissions.size() > 0) {

            String[] permissionArray = new String[permissions.size()];
            permissionArray = permissions.toArray(permissionArray);

            // Request code 0 is the only code onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissionArray, 0);
        }
    }

    private void addBackStackListener() {
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
    }

    /**
     * Parses the stored subscriber response and appends rows to drawerItems. Up to three detail
     * rows appear when their keys exist, followed by three total rows. It must run after
     * initDrawerItems and under the activity lock, as SubscriberOfferTask does.
     */
    private void loadSubscriberInfo() {

        if (!TextUtils.isEmpty(ServiceClient.getInstance().getSessionKey())) {

            // The stored string must be a JSON object; cast and parse failures are not caught in
            // this method and propagate to the caller.
            JSONObject rawSubscriber = (JSONObject) JSONValue.parse(ServiceClient.getInstance().getSessionKey());


            if (rawSubscriber.containsKey("預付卡用戶服務種類")) {
                // The service type value is passed through StringResolver.resolveMessage before it
                // is shown.
                drawerItems.add(new MenuItem2(

                        getResources().getString(R.string.s_menu_service),
                        StringResolver.resolveMessage(rawSubscriber.get("預付卡用戶服務種類").toString(),this), "titlevalue", R.drawable.i_info, textSize));
            }

            if (rawSubscriber.containsKey("預付卡用戶帳號有效截止日期")) {
                drawerItems.add(new MenuItem2(

                        getResources().getString(R.string.s_menu_validity),
                        rawSubscriber.get("預付卡用戶帳號有效截止日期").toString(), "titlevalue", R.drawable.i_info, textSize));
            }

            if (rawSubscriber.containsKey("預付卡用戶帳號之主帳餘額")) {
                // The main balance is formatted with formatQuotaText, the same formatter used for
                // the first total below.
                drawerItems.add(new MenuItem2(

                        getResources().getString(R.string.s_menu_mainaccount6),
                        ServiceClient.getInstance().formatQuotaText(rawSubscriber.get("預付卡用戶帳號之主帳餘額"),this), "titlevalue", R.drawable.i_info, textSize));
            }

            // Three running totals, shown as the quota, count and flow rows at the end. Two
            // sources feed them: DA entries inside each offer's code list, and the top-level DA
            // list.
            long daBalance = 0;
            long daBalance2 = 0;
            long daBalance3 = 0;
            if (rawSubscriber.containsKey("OfferInfo")) {
                JSONArray offerInfo = (JSONArray) rawSubscriber.get("OfferInfo");
                // Each offer may carry a code list, and for each code only the first entry of its
                // DA list is read.
                for (int i = 0; i < offerInfo.size(); i++) {

                    JSONObject offer = (JSONObject) offerInfo.get(i);
                    if (offer.containsKey("代碼資訊清單")) {
                        JSONArray codeArray = (JSONArray) offer.get("代碼資訊清單");

                        for (int j = 0; j < codeArray.size(); j++) {
                            JSONObject code = (JSONObject) codeArray.get(j);
                            if (code.containsKey("DA資訊清單")) {
                                if (((JSONArray) code.get("DA資訊清單")).size() > 0) {

                                    JSONObject da = (JSONObject) ((JSONArray) code.get("DA資訊清單")).get(0);

                                    if (da.containsKey("DA識別碼")) {
                                        // The id must be numeric; parseInt throws on any other
                                        // text and nothing here catches it.
                                        int daId = Integer.parseInt(da.get("DA識別碼").toString());

                                        // Ids 11 to 19, 70, 71, 86 and 60 to 65 add to the first
                                        // total, 20 to 32 to the second, and 40, 41, 44, 45, 87
                                        // and 66 to 68 to the third; ids 50 to 58 add nothing. For
                                        // example, id 15 with a remaining amount of "300" adds 300
                                        // through addToTotal.
                                        if ((daId >= 11 && daId <= 19) || (daId >= 70 && daId <= 71) || daId == 86) {

                                            // The remaining amount is added only when it is
                                            // present and non-empty; the same guard precedes every
                                            // addition below.
                                            if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                daBalance = ServiceClient.getInstance().addToTotal(daBalance, da.get("DA剩餘量").toString());
                                            }
                                        } else if (daId >= 20 && daId <= 32) {
                                            if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                daBalance2 = ServiceClient.getInstance().addToTotal(daBalance2, da.get("DA剩餘量").toString());
                                            }
                                        } else if ((daId >= 40 && daId <= 41) || (daId >= 44 && daId <= 45) || daId == 87) {
                                            if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, da.get("DA剩餘量").toString());
                                            }
                                        } else if (daId >= 50 && daId <= 58) {
                                            // ids 50-58 are not counted
                                        } else if (daId >= 60 && daId <= 65) {
                                            if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                daBalance = ServiceClient.getInstance().addToTotal(daBalance, da.get("DA剩餘量").toString());
                                            }
                                        } else if (daId >= 66 && daId <= 68) {
                                            if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, da.get("DA剩餘量").toString());
                                            }
                                        } else if (code.get("代碼描述").toString().indexOf("計日") < 0 && code.get("代碼描述").toString().indexOf("暢遊") < 0) {
                                            if (code.get("代碼描述").toString().indexOf("計量") >= 0) {
                                                if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                    daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, da.get("DA剩餘量").toString());
                                                }
                                            } else {
                                                // Otherwise the DA's own description and type
                                                // decide: one description and type pair adds to the
                                                // first total, one type to the second, and another
                                                // type to the third; any other combination adds
                                                // nothing.
                                                if (da.get("DA描述").toString().contains("語音") && da.get("DA類型").toString().equals("新台幣")) {
                                                    if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                        daBalance = ServiceClient.getInstance().addToTotal(daBalance, da.get("DA剩餘量").toString());
                                                    }
                                                } else {
                                                    if (da.get("DA類型").toString().equals("則數")) {
                                                        if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                            daBalance2 = ServiceClient.getInstance().addToTotal(daBalance2, da.get("DA剩餘量").toString());
                                                        }
                                                    } else if (da.get("DA類型").toString().equals("位元組")) {
                                                        if (da.get("DA剩餘量") != null && !TextUtils.isEmpty(da.get("DA剩餘量").toString())) {
                                                            daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, da.get("DA剩餘量").toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The top-level DA list uses its own key names but the same id ranges as the offer
            // loop, adding into the same three totals.
            if (rawSubscriber.containsKey("DA資訊清單")) {
                if (((JSONArray) rawSubscriber.get("DA資訊清單")).size() > 0) {

                    JSONArray da = (JSONArray) rawSubscriber.get("DA資訊清單");

                    for (int i = 0; i < da.size(); i++) {
                        JSONObject daitem = (JSONObject) da.get(i);
                        if (daitem.containsKey("預付卡DA識別碼")) {
                            int daId = Integer.parseInt(daitem.get("預付卡DA識別碼").toString());

                            if ((daId >= 11 && daId <= 19) || (daId >= 70 && daId <= 71) || daId == 86) {

                                if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                    daBalance = ServiceClient.getInstance().addToTotal(daBalance, daitem.get("預付卡DA的剩餘量").toString());
                                }
                            } else if (daId >= 20 && daId <= 32) {
                                if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                    daBalance2 = ServiceClient.getInstance().addToTotal(daBalance2, daitem.get("預付卡DA的剩餘量").toString());
                                }
                            } else if ((daId >= 40 && daId <= 41) || (daId >= 44 && daId <= 45) || daId == 87) {
                                if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                    daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, daitem.get("預付卡DA的剩餘量").toString());
                                }
                            } else if (daId >= 50 && daId <= 58) {
                                // ids 50-58 are not counted
                            } else if (daId >= 60 && daId <= 65) {
                                if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                    daBalance = ServiceClient.getInstance().addToTotal(daBalance, daitem.get("預付卡DA的剩餘量").toString());
                                }
                            } else if (daId >= 66 && daId <= 68) {
                                if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                    daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, daitem.get("預付卡DA的剩餘量").toString());
                                }
                            } else if (daitem.get("預付卡DA描述").toString().indexOf("計日") < 0 && daitem.get("預付卡DA描述").toString().indexOf("暢遊") < 0) {
                                if (daitem.get("預付卡DA描述").toString().indexOf("計量") >= 0) {
                                    if (daitem.get("預付卡DA的剩餘量") != null && !TextUtils.isEmpty(daitem.get("預付卡DA的剩餘量").toString())) {
                                        daBalance3 = ServiceClient.getInstance().addToTotal(daBalance3, daitem.get("預付卡DA的剩餘量").toString());
                                    }
                                }
                            }

                        }

                    }
                }
            }


            // The totals rows are added even when a total is 0, so a logged-in subscriber with a
            // stored response always gets these three rows.
            drawerItems.add(new MenuItem2(
                    getResources().getString(R.string.s_menu_quota),
                    ServiceClient.getInstance().formatQuotaText(String.valueOf(daBalance),this), "titlevalue", R.drawable.i_info, textSize));

            drawerItems.add(new MenuItem2(
                    getResources().getString(R.string.s_menu_count),
                    ServiceClient.getInstance().formatCountText(String.valueOf(daBalance2),this), "titlevalue", R.drawable.i_info, textSize));


            // The third total uses formatDataSize, which takes no context, unlike the two
            // formatters above.
            drawerItems.add(new MenuItem2(
                    getResources().getString(R.string.s_menu_flow),
                    ServiceClient.getInstance().formatDataSize(String.valueOf(daBalance3)), "titlevalue", R.drawable.i_info, textSize));
        }
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself. When no
     * dialer exists, the exception is ignored and nothing happens.
     */
    private void dialPhone(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(number));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }

    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false. Any
     * reflection failure is swallowed and leaves the setting unchanged.
     */
    private void disableMenuKey() {
        try {

            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {

                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception e) {

        }

    }

    // Obtain the FirebaseAnalytics instance.
    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        // Records the device's default language as a user property.
        analytics.setUserProperty("Language", Locale.getDefault().getLanguage());
        // initAnalytics runs before any account is loaded in onCreate, so this uses whatever
        // custNo PushRegistrar already holds.
        analytics.setUserId(PushRegistrar.getInstance().custNo);
    }


    /**
     * Looks up the drawer views on each call and replaces drawerItems with a new list of exactly
     * two rows, so any balance rows must be added again afterwards.
     */
    private void initDrawerItems() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        drawerItems = new ArrayList();

        Configuration configuration = getResources().getConfiguration();
        // For example, a font scale of 1.25 gives 11.2, and a scale of 1.0 gives 14.
        textSize = 14f / configuration.fontScale;

        // When logged in the account row shows the customer number and a different icon from the
        // logged-out row.
        if (isLogin) {
            drawerItems.add(new MenuItem2(

                    this.custNo,
                    "account", R.drawable.i_account2, textSize));
        } else {
            drawerItems.add(new MenuItem2(

                    getResources().getString(R.string.s_menu_notlogged),
                    "account", R.drawable.i_account, textSize));
        }

        // Refresh row with an empty title; SubscriberOfferTask sets and clears its label around
        // each refresh.
        drawerItems.add(new MenuItem2(
                "",
                "", "refresh", R.drawable.item_sync, textSize));
    }

    /**
     * Pads the root container by all system bar insets and consumes them, so the content is not
     * drawn under the status or navigation bar.
     */
    private static WindowInsetsCompat applyInsetsPadding(final View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Changes only the top padding, to the status bar height, and keeps the other three sides as
     * they were.
     */
    private static WindowInsetsCompat applyStatusBarInset(final View v, final WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        v.setPadding(
                v.getPaddingLeft(),
                bars.top,   // top inset
                v.getPaddingRight(),
                v.getPaddingBottom()
        );
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Must run after initDrawerItems, since it binds the current drawerItems and uses drawerLayout
     * and drawerList from that call. It creates a new adapter, toggle and arrow on every call.
     */
    private void setupDrawer() {
        ViewCompat.setOnApplyWindowInsetsListener(drawerList, (v, insets) -> applyStatusBarInset(v, insets));

        // A new adapter is needed each time because drawerItems may have been replaced with a new
        // list object.
        drawerAdapter = new MenuAdapter(this, drawerItems);
        drawerLayout.setDrawerShadow(2131165322, Gravity.START);

        drawerList.setOnItemClickListener(null);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The arrow drawable reports left-to-right layout regardless of the device locale.
        drawerArrow = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };
        drawerArrow.setColor(2131034172);

        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, drawerArrow, 2131624452, 2131624451) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Top-level pages 100 and 900 show the drawer indicator; every other page shows the arrow
        // at progress 1.0 instead. navigateToPage, onBackPressed and the home button repeat this
        // rule.
        if (currentPage == 100 || currentPage == 900) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerArrow.setProgress(1.0f);
        }
    }

    /**
     * The order matters: context must be set before the account code and tasks use it, and
     * refreshSubscriberData must build the drawer toggle before onPostCreate syncs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_activity_main);

        FrameLayout rootLayout = (FrameLayout) findViewById(R.id.container);
        // Root padding follows the system bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyInsetsPadding(v, insets));

        initAnalytics();
        context = this;
        // Stores the route code from the launching intent; onStart runs it through
        // handlePendingRoute after the home page is loaded.
        if (getIntent().getStringExtra("redirCMD") != null) pendingRoute = getIntent().getStringExtra("redirCMD");

        final android.app.FragmentManager fragmentManager = getFragmentManager();
        // With more than one stored account, a non-cancelable dialog lets the user pick one;
        // loading that account waits until OK is pressed.
        if (PushRegistrar.getInstance().countAccounts(this.context) > 1) {

            Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.galvonex.prepaidcard.auth");

            ArrayList<String> accountNames = new ArrayList<String>();

            accountNames.clear();

            for (Account account : accounts) {
                accountNames.add(account.name);
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogView = inflater.inflate(R.layout.ac_dlg_accounts, null);

            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);

            final Button ok = (Button) dialogView.findViewById(R.id.dlg_ok);
            final Spinner spinner = (Spinner) dialogView.findViewById(R.id.drop);


            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.hide();
                    // Loads the selected account, then copies its login state, customer number and
                    // registration id into the activity before rebuilding the drawer.
                    PushRegistrar.getInstance().loadAccount(MainActivity.this.context, selectedAccountIndex);

                    MainActivity.this.isLogin = PushRegistrar.getInstance().loggedIn;
                    MainActivity.this.custNo = PushRegistrar.getInstance().custNo;
                    MainActivity.this.accountName = PushRegistrar.getInstance().getRegId(MainActivity.this);

                    // Rebuilds the drawer for the chosen account; the call at the end of onCreate
                    // has already built it once with the earlier state.
                    refreshSubscriberData(true);

                    lastSelectedItem = -1;

                    // Asks an existing home fragment, if one is found by its "index" tag, to
                    // recheck the subscriber for the new account.
                    PrepaidCardFragment fragment = (PrepaidCardFragment) fragmentManager
                            .findFragmentByTag("index");
                    if (fragment != null)
                        fragment.checkSubscriber();
                }
            });

            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.ac_spinner_layout, android.R.id.text1, accountNames);

            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id) {
                    selectedAccountIndex = position;

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });

            dialog.setView(dialogView);
            dialog.show();
        } else {
            // With one account or none, index 0 is loaded directly and no dialog appears.
            PushRegistrar.getInstance().loadAccount(MainActivity.this.context, selectedAccountIndex);

            this.isLogin = PushRegistrar.getInstance().loggedIn;
            this.custNo = PushRegistrar.getInstance().custNo;
            this.accountName = PushRegistrar.getInstance().getRegId(MainActivity.this);

            lastSelectedItem = -1;

            PrepaidCardFragment fragment = (PrepaidCardFragment) fragmentManager
                    .findFragmentByTag("index");
            if (fragment != null)
                fragment.checkSubscriber();
        }

        // Lifts all StrictMode thread-policy checks for the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // currentPage is static and may hold a value from an earlier instance; resetting it to 0
        // keeps onStart's navigateToPage(100) from being treated as the same page and skipped.
        currentPage = 0;

        refreshSubscriberData(true);

        addBackStackListener();


        // Runs on the thread pool, so it does not wait behind the other tasks.
        SpaVersionTask spaVersionTask = new SpaVersionTask();
        spaVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final View findViewByResId(int id) {
        return findViewById(id);
    }

    /**
     * Ignored while a redirect to the same service is flagged; otherwise it sets the service name
     * and title that page 1013 passes to its fragment.
     */
    public void navigatePrepaid45() {
        if (isRedirect && serviceName.equals("Prepaid45")) {
            return;
        }

        isRedirect = false;
        serviceName = "Prepaid45";
        fragmentTitle = "預付卡升級5G";
        navigateToPage(1013);
    }

    public void navigateRoamingHistory() {
        if (isRedirect && serviceName.equals("PrepaidRoamingHistory")) {
            return;
        }

        isRedirect = false;
        serviceName = "PrepaidRoamingHistory";
        fragmentTitle = "預付卡國際漫遊申請紀錄";
        navigateToPage(1013);
    }

    public void navigateTopUp() {
        if (isRedirect && serviceName.equals("PrepaidTopUp")) {
            return;
        }

        isRedirect = false;
        serviceName = "PrepaidTopUp";
        fragmentTitle = "預付卡儲值";
        navigateToPage(1013);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void hideActionBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActionBar().hide();
            }
        });
    }

    public boolean isActionBarShowing() {
        return getActionBar().isShowing();
    }

    /**
     * Maps three route codes to service pages; other codes do nothing. pendingRoute is still set
     * during the navigation call, so page 1013 builds a fresh fragment, and it is cleared only
     * afterwards.
     */
    public void handlePendingRoute() {
        if (pendingRoute == null || TextUtils.isEmpty(pendingRoute)) {

            return;
        }

        switch (pendingRoute) {
            case ("110001"):
                pendingAction = "";
                navigateTopUp();
                break;
            case ("110002"):
                pendingAction = "";
                navigatePrepaid45();
                break;
            case ("110008"):
                pendingAction = "";
                navigateRoamingHistory();
                break;
            default:
                break;
        }
        pendingRoute = "";
    }

    /**
     * Dispatches a page code. Codes 0, 99, 100, 110, 900, 901 and 1013 show or reuse fragments;
     * 101, 105, 112, 113, 114, 115 and 116 set a service and call this method again with 1013; 1
     * refreshes the drawer; 109 opens the dialer; any other code keeps the current page. Drawer
     * taps pass the row index here directly.
     */
    public void navigateToPage(int position) {
        isLogin = PushRegistrar.getInstance().loggedIn;

        // A repeat request for the page on screen, with no route pending, only closes the drawer.
        if (currentPage == position && pendingRoute.equals("")) {
            // Same page requested: only close the drawer
            drawerList.setItemChecked(position, false);
            drawerLayout.closeDrawer(drawerList);
            return;
        }

        drawerToggle.setAnimateEnabled(false);
        FragmentManager fragmentManager = getFragmentManager();

        // Any navigation restarts the back-press exit sequence in onBackPressed.
        lastBackPressTime = 0;
        Bundle arguments = new Bundle();

        boolean isShowDrawerButton = false;

        switch (position) {

            case 0: {

                AccountFragment accountFragment = (AccountFragment) fragmentManager
                        .findFragmentByTag("A1");
                // An existing fragment with this tag is reused by popping back to its entry; flag
                // 0 keeps that entry on the stack.
                if (accountFragment != null) {
                    fragmentManager.popBackStack("A1", 0);
                } else {
                    accountFragment = new AccountFragment();
                    arguments = new Bundle();

                    arguments.putBoolean("isLogin", this.isLogin);
                    arguments.putString("CustNO", this.custNo);

                    accountFragment.setArguments(arguments);
                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .replace(R.id.container, accountFragment, "A1").addToBackStack("A1")
                            .commit();
                }
                // Passes this page's labels to ServiceClient.initialize; the other pages do the
                // same with their own labels.
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "登入");

            }
            break;
            // Row 1 of the drawer is the refresh row. The page stays as it is, and
            // isShowDrawerButton keeps the drawer open and the indicator unchanged.
            case 1: {
                if (!isRefreshing) {
                    isRefreshing = true;
                    position = currentPage;

                    boolean isFirstTime = false;
                    refreshSubscriberData(isFirstTime);
                    isShowDrawerButton = true;
                    break;
                } else
                    return;
            }

            case 900: {

                // When not already on page 100, it pops back to the home fragment if one is tagged
                // "index".
                if (currentPage != 100) {

                    PrepaidCardFragment prepaidCardFragment = (PrepaidCardFragment) getFragmentManager()
                            .findFragmentByTag("index");
                    if (prepaidCardFragment != null)

                        try {
                            fragmentManager.popBackStack("index", 0);
                        } catch (Exception e) {

                        }
                }
                drawerToggle.setAnimateEnabled(true);
                setTitle(R.string.app_name);

            }
            break;

            case 901: {
                // Without a network connection it shows a toast and returns before currentPage or
                // the drawer change.
                if (!ServiceClient.getInstance().isNetworkAvailable(this)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.s_toast_check_network),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                WebFragment webFragment = (WebFragment) getFragmentManager().findFragmentByTag("C901");
                if (webFragment != null) {
                    fragmentManager.popBackStack("C901", 0);
                } else {
                    webFragment = new WebFragment();
                    arguments = new Bundle();
                    // currentUrl and fragmentTitle are static and must be set before this code is
                    // requested.
                    arguments.putString("FragmentURL", currentUrl);
                    arguments.putString("FragmentTitle", fragmentTitle);
                    webFragment.setArguments(arguments);
                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, webFragment, "C901").addToBackStack("C901")
                            .commitAllowingStateLoss();
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "內嵌頁面", fragmentTitle);
            }

            break;

            case 1013: {
                // When not logged in it opens the account page instead and returns, so the nested
                // call sets currentPage.
                if (isLogin) {
                    ServiceFragment serviceFragment = (ServiceFragment) getFragmentManager().findFragmentByTag("C1013");
                    // An existing service fragment is reused only when no route is pending; a
                    // pending route always builds a new one from the current serviceName and
                    // fragmentTitle.
                    if (serviceFragment != null && pendingRoute.equals("")) {
                        fragmentManager.popBackStack("C1013", 0);
                    } else {
                        serviceFragment = new ServiceFragment();
                        arguments = new Bundle();
                        arguments.putString("FragmentServiceName", serviceName);
                        arguments.putString("FragmentTitle", fragmentTitle);
                        serviceFragment.setArguments(arguments);
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(R.id.container, serviceFragment, "C1013").addToBackStack("C1013")
                                .commitAllowingStateLoss();
                    }
                } else {
                    navigateToPage(0);
                    return;
                }

            }
            break;

            case 100: {

                // Page 100 always builds a new home fragment with the screen metrics from
                // updateScreenMetrics.
                PrepaidCardFragment prepaidCardFragment = new PrepaidCardFragment();
                arguments = new Bundle();

                // Pass screen dimensions into the home fragment
                arguments.putFloat("density", density);
                arguments.putFloat("screenHeight", screenHeight);
                arguments.putFloat("screenWidth", screenWidth);

                prepaidCardFragment.setArguments(arguments);


                // Clears the whole back stack before adding home, so home becomes the single entry
                // and onBackPressed's exit sequence applies.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, prepaidCardFragment, "index")
                        .addToBackStack("index").commit();

                drawerToggle.setAnimateEnabled(true);
                setTitle(R.string.app_name);

                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "首頁");

            }

            break;

            case 112: {

                // After the nested call returns, execution continues below and sets currentPage to
                // 112, not 1013; the service codes below behave the same way.
                if (isLogin) {

                    isRedirect = false;
                    serviceName = "PrepaidTopUp";
                    fragmentTitle = "儲值";

                    this.navigateToPage(1013);
                } else {
                    navigateToPage(0);
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "儲值");
            }

            break;

            case 114: {

                // The network check comes first, so without a connection serviceName and
                // fragmentTitle stay unchanged.
                if (!ServiceClient.getInstance().isNetworkAvailable(this)) {
                    Toast.makeText(getApplicationContext(), "請檢查網路狀態",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                isRedirect = false;
                serviceName = "Prepaid45";
                fragmentTitle = "預付卡升級5G";

                this.navigateToPage(1013);
            }
            break;

            case 115: {

                if (!ServiceClient.getInstance().isNetworkAvailable(this)) {
                    Toast.makeText(getApplicationContext(), "請檢查網路狀態",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                isRedirect = false;
                serviceName = "VoLTEApply";
                fragmentTitle = "VoLTE(高清通話)申請";

                this.navigateToPage(1013);
            }
            break;

            case 101: {

                if (isLogin) {

                    isRedirect = false;
                    serviceName = "PrepaidSubscriber";
                    fragmentTitle = "門號資訊";

                    this.navigateToPage(1013);
                } else {
                    navigateToPage(0);
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "門號資訊");
            }

            break;

            case 105: {

                if (isLogin) {
                    isRedirect = false;
                    serviceName = "PrepaidPurchase";
                    fragmentTitle = "主帳購買";

                    this.navigateToPage(1013);
                } else {
                    navigateToPage(0);
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "主帳購買");
            }

            break;

            case 113: {

                if (isLogin) {
                    isRedirect = false;
                    serviceName = "PrepaidNotify";
                    fragmentTitle = "通知設定";

                    this.navigateToPage(1013);
                } else {
                    navigateToPage(0);
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "通知設定", "通知設定");
            }

            break;


            case 110: {
                if (isLogin) {
                    // Reuses the message fragment by tag when it exists; otherwise it builds one
                    // with no arguments.
                    PushMessageFragment pushMessageFragment = (PushMessageFragment) fragmentManager.findFragmentByTag("PushMSG");

                    if (pushMessageFragment != null) {
                        fragmentManager.popBackStack("PushMSG", 0);
                    } else {
                        pushMessageFragment = new PushMessageFragment();
                        arguments = new Bundle();
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, pushMessageFragment, "PushMSG").addToBackStack("PushMSG").commit();
                    }
                } else {
                    navigateToPage(0);
                }
                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "推播訊息");
            }
            break;

            case 116: {

                if (!ServiceClient.getInstance().isNetworkAvailable(this)) {
                    Toast.makeText(getApplicationContext(), "請檢查網路狀態",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                isRedirect = false;
                serviceName = "Roaming";
                fragmentTitle = "國際漫遊";

                this.navigateToPage(1013);
            }
            break;


            case 109: {

                // Dialing keeps the current page, but the drawer still closes below.
                position = currentPage;
                dialPhone("tel:0800000000");

                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "客服專線");
            }
            break;

            case 99: {

                AboutFragment aboutFragment = (AboutFragment) fragmentManager.findFragmentByTag("About");

                if (aboutFragment != null) {
                    fragmentManager.popBackStack("About", 0);
                } else {
                    aboutFragment = new AboutFragment();
                    arguments = new Bundle();
                    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, aboutFragment, "About").addToBackStack("About").commit();
                }

                ServiceClient.getInstance().initialize(getApplication(), "瀏覽頁面", "主畫面", "關於");

            }

            break;

            // Unknown codes keep the page and leave the drawer open. For example, tapping drawer
            // row 3, a balance row, lands here because no case matches 3.
            default: {
                position = currentPage;
                isShowDrawerButton = true;
            }

        }
        // Records the page; for the refresh and default cases this is the unchanged currentPage.
        currentPage = position;

        if (!isShowDrawerButton) {
            if (currentPage == 100 || currentPage == 900) {
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.syncState();
            } else {

                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerArrow.setProgress(1.0f);
            }
        }
        // Unchecks the list row at this index, so no drawer row stays highlighted.
        drawerList.setItemChecked(position, false);

        if (!isShowDrawerButton)
            drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Converts the default display's pixel size to dp, subtracts a fixed 24 and the action bar
     * height from the height, and stores the results here and in ServiceClient.
     */
    public void updateScreenMetrics() {
        Configuration configuration = getResources().getConfiguration();
        final float screenDensity = getResources().getDisplayMetrics().density;

        //Obtain the Screen Dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // Despite the names, these hold pixels until the conversion below.
        float dpWidth = displayMetrics.widthPixels;
        float dpHeight = displayMetrics.heightPixels;

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // When the theme has no actionBarSize attribute, the action bar height stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue
                    .complexToDimensionPixelSize(tv.data, getResources()
                            .getDisplayMetrics());
        }

        //Convert to density-independent pixels
        dpHeight = (dpHeight / screenDensity) - 24 - (int) (actionBarHeight / screenDensity);
        // For example, 1080 by 2340 pixels at density 2.75 with a 154-pixel action bar gives a
        // width of about 392.7 dp and a height of 850.9 minus 24 minus 56, about 770.9 dp.
        dpWidth = dpWidth / screenDensity;

        screenWidth = dpWidth;
        screenHeight = dpHeight;
        density = screenDensity;

        ServiceClient.getInstance().setScreenMetrics(screenDensity, dpHeight, dpWidth, configuration.fontScale);
    }

    /**
     * Posts to the UI thread and also turns the drawer indicator back on.
     */
    public void showActionBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActionBar().show();
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * With one back-stack entry or fewer, the toggle is reset and the exit sequence applies on
     * top-level pages. Otherwise the top entry is popped, unless currentPage is 100 or 900, in
     * which case nothing is popped.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager.getBackStackEntryCount() <= 1) {

            drawerToggle.setAnimateEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
            setTitle(getResources().getString(R.string.app_name_with_blank));

            if (currentPage == 100 || currentPage == 900) {
                // Trace from 0, which navigateToPage sets: the first press only increments to 1.
                // The second press finds 1 + 2000 below the clock, shows the toast and stores the
                // current time plus 1. A third press within 2 seconds finishes the activity.
                if (lastBackPressTime > 0) {
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        finish();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.s_toast_double_push),
                                Toast.LENGTH_LONG).show();
                    }
                    lastBackPressTime = System.currentTimeMillis();
                }

                lastBackPressTime++;
            }
        } else {
            if (currentPage != 100 && currentPage != 900) {
                // Pops only the top entry; a null name with flag 0 removes just the most recent
                // transaction.
                fragmentManager.popBackStackImmediate(null, 0);
            }

            drawerToggle.setAnimateEnabled(false);
        }

        // For Up Menu
        if (currentPage == 100 || currentPage == 900) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerArrow.setProgress(1.0f);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle already exists here because onCreate built the drawer through
        // refreshSubscriberData(true).
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update itself after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title and shows it on the action bar, which must exist.
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    @Override
    protected void onRestart() {
        shouldReloadHome = false;
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Metrics are measured before the home page is built, so it receives the current sizes.
        updateScreenMetrics();

        if (shouldReloadHome) {
            // The route is handled after home is loaded, so a routed service page is stacked above
            // home.
            navigateToPage(100);
        }
        handlePendingRoute();

        disableMenuKey();

        // Set before the new poller starts, so its loop runs until the next onStop.
        threadRunning = true;
        RobotsCheckTask robotsCheckTask = new RobotsCheckTask();
        robotsCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        VersionCheckTask vt = new VersionCheckTask();
        vt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if(!dialogShown) {
            showNotificationPrompt();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared even when the task has not started the poller yet, so a poller
        // started after this stop exits at its first check. The interrupt is applied only to a
        // live thread; a finished one stays referenced until the next start replaces it.
        threadRunning = false;
        if (robotsThread != null) {
            if (robotsThread.isAlive()) {
                robotsThread.interrupt();
                robotsThread = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu itemMenu) {
        // Keeps the latest menu so that other code can reach the menu items.
        optionsMenu = itemMenu;
        return super.onPrepareOptionsMenu(itemMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fragmentManager = getFragmentManager();

        // Settings opens the about page (99), logout finishes the activity, and share opens the
        // account page (0).
        switch (item.getItemId()) {

            case R.id.menu_setting:
                navigateToPage(99);
                break;
            case R.id.menu_logout:
                finish();
                break;

            case R.id.menu_share:
                navigateToPage(0);
                break;
            case android.R.id.home:
                // With the drawer indicator shown, the home button toggles the drawer; otherwise
                // it acts as back, popping the top entry except on pages 100 and 900 and then
                // reapplying the indicator rule.
                if (drawerToggle.isDrawerIndicatorEnabled()) {
                    if (drawerLayout.isDrawerOpen(drawerList)) {
                        drawerLayout.closeDrawer(drawerList);
                    } else {
                        drawerLayout.openDrawer(drawerList);
                    }
                } else {
                    if (currentPage != 100 && currentPage != 900) {
                        fragmentManager.popBackStackImmediate(null, 0);
                    }

                    // For Up Menu
                    if (currentPage == 100 || currentPage == 900) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        drawerToggle.syncState();
                    } else {
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        drawerArrow.setProgress(1.0f);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The tapped row index is used directly as the page code: row 0 opens the account page, row 1
     * refreshes, and rows from 2 onward fall to the default case.
     */
    private class DrawerItemClickListener implements

            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view,

                                int position, long id) {
            navigateToPage(position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        // Only request code 0, from showNotificationPrompt, is handled. When a request is
        // interrupted, the arrays are empty and no toast appears.
        switch (requestCode) {
            case 0:
                String deniedMessage = "";

                // grantResults is read at the same index as permissions, so each result matches
                // the permission at that position.
                for(int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    switch (permission) {

                        case (Manifest.permission.POST_NOTIFICATIONS): {

                            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                                deniedMessage += "訊息推播通知, ";
                            break;
                        }
                        default:
                            break;
                    }
                }

                // The toast appears only when at least one listed permission was denied; the
                // denied names are joined before the fixed suffix.
                if (!deniedMessage.equals(""))
                    Toast.makeText(this, "由於您的權限設定，APP中 " + deniedMessage + "功能將無法使用。", Toast.LENGTH_LONG).show();
        }
    }
}
