/*
 * Process-wide singleton that loads customer credentials and the push registration id from the
 * device's account manager. It obtains a Firebase Cloud Messaging token when none is stored and
 * reports it to the server's UpdateProfile and DeleteProfile endpoints through ServiceClient.
 * loadAccount must run first, because it stores the Context that token fetching, saving and
 * profile updates use. Token retrieval is asynchronous, so the new id reaches regId, the server
 * and the accounts only inside the completion callback.
 */
package app.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class PushRegistrar {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PushRegistrar instance = new PushRegistrar();

    public String custNo = "";
    public String custPw = "";

    private Context appContext;

    public String regId = "";
    public String deviceId = "";
    /**
     * Raw map built in loadAccount with DeviceNo and IVRNo entries. It is passed as the first map
     * of every requestPostJson call and stays null until an account has been loaded.
     */
    public Map deviceParams;

    public String pushToken = "";
    public boolean loggedIn = false;

    public static PushRegistrar getInstance() {
        return instance;
    }

    public int countAccounts(Context context) {

        AccountManager am = AccountManager.get(context);
        // Counts accounts of the app's own account type only.
        Account[] accounts = am.getAccountsByType("com.galvonex.prepaidcard.auth");
        return accounts.length;
    }

    /**
     * Returns an empty string when no customer number is loaded. It otherwise returns the cached
     * id, or starts a token fetch and returns regId at once, which is still the old empty value
     * until the callback completes.
     */
    public String getRegId(final Activity activity) {
        String resultRegId = "";
        if (TextUtils.isEmpty(this.custNo))
            return "";

        if(!TextUtils.isEmpty(this.regId)) {
            resultRegId = this.regId;
        } else {
            fetchRegId();
            resultRegId = this.regId;
        }
        return resultRegId;
    }

    public void loadAccount(Context context, int index) {
        this.appContext = context;

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.galvonex.prepaidcard.auth");
        if (accounts.length > 0) {

            // index must be below accounts.length, or this throws ArrayIndexOutOfBoundsException.
            Account account = accounts[index];

            // The three values come from the account's user data and are null if the key was never
            // set.
            custNo = am.getUserData(account, "CustNO");
            custPw = am.getUserData(account, "CustPW");
            regId = am.getUserData(account, "regId");

            // Rebuilt on each successful load. When no account exists, the previous map and
            // credentials remain but loggedIn becomes false.
            deviceParams = new HashMap();
            deviceParams.put("DeviceNo", custNo);
            deviceParams.put("IVRNo", custPw);
            loggedIn = true;
        } else {
            loggedIn = false;
        }

        // ANDROID_ID is read only while deviceId is still empty, so it is cached for the process
        // lifetime.
        try {
            if (deviceId.equals(""))
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
    }

    /**
     * Copies regId into the user data of every account of the app's type. It does nothing before
     * loadAccount or while regId is empty. loggedIn becomes true only if at least one account
     * exists.
     */
    public void saveRegIdToAccounts() {
        if (this.appContext == null)
            return;
        if (TextUtils.isEmpty(regId))
            return;
        AccountManager am = AccountManager.get(this.appContext);
        Account[] accounts = am.getAccountsByType("com.galvonex.prepaidcard.auth");

        for (Account oneAccount : accounts) {
            loggedIn = true;
            am.setUserData(oneAccount, "regId", regId);
        }

    }

    /**
     * Initialisation errors are swallowed so the token request below still runs.
     */
    private void fetchRegId() {
        try {
            FirebaseApp.initializeApp(this.appContext);
        } catch (Exception itEx) {
        }
        try {
            FirebaseMessaging fcm = FirebaseMessaging.getInstance();
            Task<String> tokenTask = fcm.getToken();

            // Runs later on completion. A failed task leaves regId unchanged.
            tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // Get new FCM registration token
                    regId = task.getResult();
                    if(!regId.equals("")){
                        PushRegistrar currentRegistrar = PushRegistrar.getInstance();
                        // getInstance returns this same singleton, so this assignment rewrites the
                        // field just set.
                        currentRegistrar.regId=regId;

                        if(!TextUtils.isEmpty(regId)){
                            updateProfile(regId);
                            saveRegIdToAccounts();
                        }
                    }
                }
            });

        } catch (Exception exception) {
        }
    }

    /**
     * Sends the push id, platform, OS release, app version and an advertising or device id to the
     * UpdateProfile endpoint. Every failure is swallowed, so callers get no signal.
     */
    public void updateProfile(String pushId) {
        try {
            if (getInstance() == null || getInstance().custNo == null)
                return;

            String devType = "Android";
            String devVer = Build.VERSION.RELEASE;
            String appVer = "";
            String appCode = "";

            // On lookup failure both strings stay empty and AppVer becomes a single space.
            try {
                appVer = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                appCode = String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
            } catch(Exception e) {
            }

            Map params = new HashMap();
            params.put("PushId", pushId);
            params.put("DeviceType", devType);
            params.put("DeviceVer", devVer);
            // Joins versionName and versionCode with a space into one field.
            params.put("AppVer", appVer + " " + appCode);
            // Any failure to get the advertising id, including the library's refusal to run on the
            // main thread, falls back to ANDROID_ID.
            try {
                String adId = AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext()).getId();
                params.put("AdID",adId);
            } catch (Exception ee) {
                params.remove("AdID");
                params.put("AdID",Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            String baseUrl = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, appContext);
            String requestUrl = baseUrl + "Prepaid/UpdateProfile";

            ServiceClient.getInstance().requestPostJson(requestUrl, getInstance().deviceParams, params, appContext);

        } catch (Exception e) {
        }
    }

    /**
     * Sends the current regId, which may be empty, to the DeleteProfile endpoint, using the
     * activity as the Context. Errors are swallowed.
     */
    public void deleteProfile(final Activity mainView) {
        try {
            Map params = new HashMap();
            params.put("PushId", regId);

            String baseUrl = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, mainView);
            String requestUrl = baseUrl + "Prepaid/DeleteProfile";

            ServiceClient.getInstance().requestPostJson(requestUrl, getInstance().deviceParams, params, mainView);
        } catch (Exception e) {
        }
    }
}
