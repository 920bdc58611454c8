/*
 * Runs the account screen: it logs a customer in through a web request, logs out locally, offers a
 * password change, and mirrors the login state into the shared PushRegistrar singleton, the
 * MainActivity drawer and the Android AccountManager. Button handlers wired in setupClickListeners
 * check input and start one of three AsyncTasks. Each task's onPreExecute replaces the shared
 * progressDialog, doInBackground does the request or state change, and onPostExecute reads the
 * JSON reply and updates the screen. updateLayout and showLoginForm choose which of three panels
 * is visible, and updateLayout keys on the loggedIn field. onCreateView must run before onStart,
 * because it loads custNumber, regId and loggedIn from PushRegistrar, and the layout chosen in
 * onStart depends on them.
 */
package app.push;

import app.common.MenuAdapter;
import app.common.PrepaidDbHelper;
import app.common.PushRegistrar;
import app.common.ServiceClient;
import app.common.StringResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;
import com.galvonex.prepaidcard.utils.CHTSwitch;

import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class AccountFragment extends BaseFragment {

    private AccountManager accountManager;
    private ProgressDialog progressDialog;
    private PrepaidDbHelper accountInfo = null;
    /**
     * Login password typed by the user. It is copied into PushRegistrar, and addAccount stores it
     * both as the AccountManager password and in the account's user data.
     */
    private String password = "";
    /**
     * Customer number. It is loaded from PushRegistrar in onCreateView, overwritten from the login
     * field on each login attempt, and used as the AccountManager account name.
     */
    private String custNumber = "";
    /**
     * Registration id from PushRegistrar. It is refreshed when the view is created and on login
     * success, and is saved with the account.
     */
    private String regId = "";
    /**
     * Chooses the panel updateLayout shows. It is set true only by onLoginSuccess or copied from
     * PushRegistrar in onCreateView, and both the password change and logout tasks clear it.
     */
    private boolean loggedIn = false;
    /**
     * Makes the text scaling in onStart happen once per fragment instance instead of on every
     * start.
     */
    private boolean menuInitialized = false;

    /**
     * Used by removeAccounts(true): addAccount runs only once a removal has completed, so the
     * account with the current credentials is added after the old one under the same name is gone.
     */
    AccountManagerCallback removeAccountCallback = new AccountManagerCallback() {
        public void run(AccountManagerFuture future) {
            addAccount();
        }
    };

    /**
     * Gets the message posted 800 ms after a successful login and navigates to page 900 and then
     * to page 1, in that order.
     */
    private final Handler restartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fragment may have been detached during the 800 ms wait, and there would then be
            // no activity to navigate with.
            if (AccountFragment.this.getActivity() == null)
                return;

            MainActivity activity = (MainActivity) AccountFragment.this.getActivity();
            activity.navigateToPage(900);
            activity.navigateToPage(1);
        }
    };

    /**
     * Exactly one of loginPanel and loginStatusPanel is shown, chosen by loggedIn. The password
     * change panel is hidden in both cases, and only showLoginForm reveals it. The activity's
     * views must exist, so this runs from onStart or later.
     */
    private void updateLayout() {
        if (loggedIn) {
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginPanel)).setVisibility(View.GONE);
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginStatusPanel)).setVisibility(View.VISIBLE);
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.passwordChangePanel)).setVisibility(View.GONE);

            ((TextView) AccountFragment.this.getActivity().findViewById(R.id.loginStatusNotice2)).setText(custNumber);
        } else {
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginPanel)).setVisibility(View.VISIBLE);
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginStatusPanel)).setVisibility(View.GONE);
            ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.passwordChangePanel)).setVisibility(View.GONE);
        }
    }

    /**
     * Puts drawer item 0 back to the logged-out icon and title, then rebuilds the adapter so the
     * drawer list redraws with the changed item. It also clears the activity's isLogin flag and
     * navigates to page 1. Called after a successful password change and on logout.
     */
    private void resetMenu() {
        //reset menu template
        MainActivity activity = (MainActivity) getActivity();

        activity.drawerItems.get(0).setIconRes(R.drawable.login);
        activity.drawerItems.get(0).setTitle(getResources().getString(R.string.menu_login));
        activity.drawerList.setAdapter(new MenuAdapter(getActivity(), activity.drawerItems));

        activity.isLogin = false;

        activity.navigateToPage(1);
    }

    /**
     * Publishes a new login. PushRegistrar gets the credentials first, then getRegId and
     * updateProfile run. Next, the activity fields and drawer item 0 switch to the logged-in icon,
     * with the customer number as the title, and the panels flip to the status view.
     */
    private void onLoginSuccess() {
        MainActivity activity = (MainActivity) getActivity();
        PushRegistrar.getInstance().custNo = custNumber;
        PushRegistrar.getInstance().custPw = password;
        regId = PushRegistrar.getInstance().getRegId(mainActivity);
        PushRegistrar.getInstance().updateProfile(regId);
        PushRegistrar.getInstance().loggedIn = true;
        activity.custNo = custNumber;
        activity.isLogin = true;

        activity.drawerItems.get(0).setIconRes(R.drawable.loged_in);
        activity.drawerItems.get(0).setTitle(custNumber);
        activity.drawerList.setAdapter(new MenuAdapter(getActivity(), activity.drawerItems));

        loggedIn = true;
        updateLayout();

        // With the switch checked, a login as customer number N removes any stored account named N
        // and adds it back with the new password and regId. With it unchecked, AccountManager is
        // left untouched.
        CHTSwitch storeSwitch = (CHTSwitch) mainActivity.findViewByResId(R.id.loginStatusStore);
        if (storeSwitch.isChecked()) removeLoggedInAccount();
    }

    /**
     * Wires the buttons on this screen. It is called from every onStart, and setOnClickListener
     * replaces any earlier listener, so repeated calls do not stack handlers.
     */
    private void setupClickListeners() {

        ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.keyboardHider)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the background area hides the soft keyboard, using the tapped view's
                // window token.
                InputMethodManager imm = (InputMethodManager) AccountFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

        });


        ((Button) AccountFragment.this.getActivity().findViewById(R.id.buttonLogin)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The connectivity check comes first, so while offline no field is read and no
                // task starts.
                if (!ServiceClient.getInstance().isNetworkAvailable(getActivity())) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_internet_unavailable), Toast.LENGTH_LONG).show();
                    return;
                }

                EditText loginName = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputLoginName);
                EditText loginPassword = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputLoginPassword);

                // Both fields are required. If either is blank, only a toast is shown and no
                // request is sent.
                if (loginName.getText().toString().equals("") || loginPassword.getText().toString().equals(""))
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_incomplete_request), Toast.LENGTH_LONG).show();
                else {

                    // The values are copied into fields before the task starts, because LoginTask
                    // reads custNumber and password on its background thread.
                    custNumber = loginName.getText().toString();
                    password = loginPassword.getText().toString();
                    new LoginTask().execute();

                    InputMethodManager imm = (InputMethodManager) AccountFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }

        });

        ((Button) AccountFragment.this.getActivity().findViewById(R.id.buttonLogout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Logout runs only after the user confirms with the positive button. Dismissing
                // the dialog starts nothing.
                new AlertDialog.Builder(AccountFragment.this.mainActivity)
                        .setMessage(R.string.text_dialog_logout)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new AccountFragment.LogoutTask().execute();
                            }
                        }).show();

            }

        });

        ((TextView) AccountFragment.this.getActivity().findViewById(R.id.goToAmountSetting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a not-supported toast, opens the system add-account settings screen and
                // then finishes MainActivity.
                Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_sys_not_support), Toast.LENGTH_LONG).show();
                mainActivity.startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"));
                mainActivity.finish();
            }
        });

        // Only this view is null-checked. If it is absent, no listener is set and the rest of the
        // wiring still runs.
        TextView loginStatusChange = (TextView) mainActivity.findViewByResId(R.id.loginStatusChange);
        if (loginStatusChange != null) {
            loginStatusChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the password change panel through showLoginForm.
                    showLoginForm();
                }
            });
        }

        ((Button) AccountFragment.this.getActivity().findViewById(R.id.buttonSubmitPasswordChange)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                EditText deviceNumber = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangeDeviceNumber);
                EditText cellNumber = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangeCellNumber);
                EditText password = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePassword);
                EditText passwordConfirm = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePasswordAgain);
                EditText persID = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePersID);

                // Checks run in order and stop at the first failure. A device number under 10
                // characters, for example 9 digits, fails first. The new password is compared with
                // its confirmation before it is tested for empty or 0000, so two blank fields pass
                // the match check and are then rejected as invalid.
                if (deviceNumber.getText().toString().equals("") || deviceNumber.getText().toString().length() < 10) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_device_number), Toast.LENGTH_LONG).show();
                    return;
                } else if (cellNumber.getText().toString().equals("")) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_cell_number), Toast.LENGTH_LONG).show();
                    return;
                } else if (persID.getText().toString().equals("")) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_perscust_id), Toast.LENGTH_LONG).show();
                    return;
                } else if (!password.getText().toString().equals(passwordConfirm.getText().toString())) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_diff_passowrd), Toast.LENGTH_LONG).show();
                    return;
                } else if (password.getText().toString().equals("") || password.getText().toString().equals("0000")) {
                    Toast.makeText(AccountFragment.this.getActivity(), getResources().getString(R.string.error_invalid_password), Toast.LENGTH_LONG).show();
                    return;
                } else {


                    // A new map replaces any earlier deviceParams. Device and cell numbers go
                    // through Jsoup.clean with the basic whitelist, which strips markup outside
                    // that list, before they are sent.
                    PushRegistrar.getInstance().deviceParams = new HashMap<>();
                    PushRegistrar.getInstance().deviceParams.put("DeviceNo", Jsoup.clean(deviceNumber.getText().toString(), Whitelist.basic()));
                    PushRegistrar.getInstance().deviceParams.put("IVRNo", Jsoup.clean(cellNumber.getText().toString(), Whitelist.basic()) );
                    // The task gets the raw new password as its first argument and the
                    // upper-cased, cleaned personal ID as its second. Locale.US keeps the
                    // upper-casing independent of the device language.
                    new PasswordChangeTask().execute(password.getText().toString(), Jsoup.clean(persID.getText().toString().toUpperCase(Locale.US), Whitelist.basic()));
                }

            }

        });


        ((Button) AccountFragment.this.getActivity().findViewById(R.id.buttonAmountSettings)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the recharge page outside the app, and FLAG_ACTIVITY_NEW_TASK starts it in
                // its own task.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("https://www.prepaid-carrier.example/Prepaid/Recharge/BuyList?" +
                        "utm_source=PrepaidcardApp" +
                        "&utm_medium=referral" +
                        "&utm_term=2016" +
                        "&utm_content=icon" +
                        "&utm_campaign=prepaidcard_recharge"));
                startActivity(i);
            }

        });

    }

    /**
     * Shows only the password change panel and resets its inputs. The device number is pre-filled,
     * after Jsoup cleaning, from whatever is in the login name field. Used by the change link and
     * after a wrong-password login.
     */
    private void showLoginForm() {
        ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginPanel)).setVisibility(View.GONE);
        ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.loginStatusPanel)).setVisibility(View.GONE);
        ((LinearLayout) AccountFragment.this.getActivity().findViewById(R.id.passwordChangePanel)).setVisibility(View.VISIBLE);


        EditText loginName = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputLoginName);
        EditText loginPassword = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputLoginPassword);

        EditText deviceNumber = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangeDeviceNumber);
        EditText cellNumber = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangeCellNumber);
        EditText password = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePassword);
        EditText passwordConfirm = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePasswordAgain);
        EditText persID = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputPasswordChangePersID);

        deviceNumber.setText(Jsoup.clean(loginName.getText().toString(),Whitelist.basic()));
        cellNumber.setText("");
        password.setText("");
        passwordConfirm.setText("");
        persID.setText("");

        // analytics event
        ServiceClient.getInstance().initialize(mainActivity.getApplication(), "瀏覽頁面", "登入登出", "修改密碼");

    }

    /**
     * Adds an AccountManager account named by the customer number. The password becomes the
     * account password, and the customer number, password and regId go into the user data. It uses
     * the accountManager field set in onStart. addAccountExplicitly returns false and adds nothing
     * if an account with this name and type already exists, which is why removeAccounts deletes
     * the old one first.
     */
    private void addAccount(){
        Account account = new Account(custNumber, "com.galvonex.prepaidcard.auth");
        Bundle userdata = new Bundle();
        userdata.putString("CustNO", custNumber);
        userdata.putString("CustPW", password);
        userdata.putString("regId", regId);
        accountManager.addAccountExplicitly(account, password, userdata);

        final Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, custNumber);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.galvonex.prepaidcard.auth");
        res.putExtra(AccountManager.KEY_PASSWORD, password);
    }

    /**
     * Removes each account of this app's type whose name equals PushRegistrar's customer number,
     * not the custNumber field. With toCallback, each removal is followed by addAccount through
     * removeAccountCallback. Without it, accounts are only removed, as on logout.
     */
    private void removeAccounts(boolean toCallback){
        AccountManager accountManager=AccountManager.get(mainActivity);
        Account accounts[]=accountManager.getAccountsByType("com.galvonex.prepaidcard.auth");
        boolean found = false;

        if (accounts.length>0){
            for (int i=0;i<accounts.length;i++){
                Account account = accounts[i];
                // The registrar's number was set to custNumber by onLoginSuccess just before. For
                // example, with stored accounts A and B and custNo B, only B is removed.
                if (PushRegistrar.getInstance().custNo.equals(account.name)){
                    found = true;
                    new StringBuilder().append("removefromAccountManager ").append(account.name);
                    if (toCallback){
                        // The callback fires once for each removed account, so addAccount can run
                        // once per match.
                        accountManager.removeAccount(account,removeAccountCallback,null);
                    }else{
                        accountManager.removeAccount(account,null,null);
                    }

                }
            }
        }
        // With no account of this number to remove first, the account is added at once.
        if (!found) {
            if (toCallback)addAccount();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as menuInitialized and the credentials across
        // configuration changes, instead of rebuilding the fragment.
        setRetainInstance(true);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated with no parent. Views are looked up later through the activity, not through v.
        View v = inflater.inflate(R.layout.fragment_user, null);

        // State comes from the PushRegistrar singleton, so a recreated view shows the login status
        // held there, not this fragment's last values.
        loggedIn = PushRegistrar.getInstance().loggedIn;
        custNumber = PushRegistrar.getInstance().custNo;
        regId = PushRegistrar.getInstance().getRegId(mainActivity);

        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the activity's pendingUrl is not equal to the current language code, the screen goes
        // to page 100 and returns before any listener or layout setup.
        if (!mainActivity.pendingUrl.equals(Locale.getDefault().getLanguage())) {
            mainActivity.navigateToPage(100);
            return;
        }

        // accountManager has to be set before any listener can reach addAccount.
        accountManager = AccountManager.get(mainActivity);
        // Initialize UI
        getActivity().setTitle(R.string.title_account);
        MainActivity activity = (MainActivity) getActivity();
        MainActivity.currentPage = 0;
        setupClickListeners();
        this.updateLayout();

        // The offline and compromised-device checks only show warnings, and the screen still
        // loads.
        if (!ServiceClient.getInstance().isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_internet_unavailable), Toast.LENGTH_LONG).show();
        }
        if (ServiceClient.getInstance().isDeviceCompromised()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_device_compromised), Toast.LENGTH_LONG).show();
        }

        // Guarded so scaleTextSizes is applied to the container only on this instance's first
        // start.
        if (!menuInitialized) {
            LinearLayout accountContainer = (LinearLayout) mainActivity.findViewByResId(R.id.accountContainer);
            ServiceClient.getInstance().scaleTextSizes(accountContainer);
            menuInitialized = true;
        }

        // For any language other than Chinese, the amount button's text is set to 12 scaled
        // pixels, which is the unit setTextSize(float) uses.
        if (!Locale.getDefault().getLanguage().equals("zh")){
            Button amountSettingsButton = (Button)mainActivity.findViewByResId(R.id.buttonAmountSettings);
            if (amountSettingsButton!=null) amountSettingsButton.setTextSize(12);
        }
    }

    /**
     * Skips all AccountManager work when no customer number is known. Otherwise the account is
     * rewritten by removing it and then adding it.
     */
    protected void removeLoggedInAccount() {
        if(TextUtils.isEmpty(custNumber)) return;
        removeAccounts(true);
    }

    /**
     * Sends the password change request. Its params are the new password and then the personal ID,
     * as passed by the submit handler.
     */
    private class PasswordChangeTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            //show progress dialog right on
            progressDialog = new ProgressDialog(getActivity());
            // Cancelling only hides the dialog. The task keeps running, and its onPostExecute
            // still updates the screen.
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The custom layout is set after show(), and the message TextView is then found inside
            // that layout.
            progressDialog.setContentView(R.layout.progress_dialog_with_text);
            TextView loadingMessage = (TextView) progressDialog.findViewById(R.id.textViewLoadingMessage);
            loadingMessage.setText(getResources().getString(R.string.progress_text_changing_password));
        }

        @Override
        protected String doInBackground(String... params) {
            // Cleared before the request, so after this task the fragment counts as logged out,
            // whatever the reply.
            loggedIn = false;
            String endpoint = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, mainActivity);
            String url = endpoint + "Prepaid/UpdatePassword";

            // params[0] holds the new password and is sent as IVRNo. params[1] is the personal ID,
            // sent as CustID.
            String deviceNo = params[0];
            String CustID = params[1];

            HashMap<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("CustID", CustID);
            urlParams.put("IVRNo", deviceNo);
            // Both maps go to requestPutJson: deviceParams, holding the device and cell numbers
            // set by the submit handler, and urlParams built here.
            String content = ServiceClient.getInstance().requestPutJson(url, PushRegistrar.getInstance().deviceParams, urlParams, getActivity());
            return content;

        }

        /**
         * Every path closes the progress dialog, including the catch for any exception thrown
         * while reading the reply.
         */
        @Override
        protected void onPostExecute(String content) {
            try {
                if (!ServiceClient.getInstance().isValidJson(content)) {
                    Toast.makeText(getActivity(), R.string.error_function_not_responding, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    return;
                }
                JSONObject parsed = (JSONObject) JSONValue.parse(content);
                // make sure this is valid json
                if (!parsed.containsKey("result")) {
                    try {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_incomplete_reply), Toast.LENGTH_LONG).show();
                        Thread.sleep(500);
                        progressDialog.dismiss();
                    } catch (InterruptedException e) { }
                    return;
                }

                // Only result 1 counts as success. Any other value shows the server's msg text
                // after StringResolver maps it.
                String result = parsed.get("result").toString();
                if (result.equals("1")) {
                    // On success the drawer is reset to logged-out and the user is sent to page 1.
                    // The password field is cleared and updateLayout shows the login panel, so the
                    // user must log in again.
                    resetMenu();

                    EditText loginPassword = (EditText) AccountFragment.this.getActivity().findViewById(R.id.inputLoginPassword);
                    loginPassword.setText("");
                    updateLayout();
                    Toast.makeText(getActivity(), getResources().getString(R.string.text_alert_password_changed), Toast.LENGTH_LONG).show();
                    // analytics event
                    ServiceClient.getInstance().initialize(mainActivity.getApplication(), "內部功能", "登入登出", "修改密碼成功" );

                } else {
                    // analytics event
                    ServiceClient.getInstance().initialize(mainActivity.getApplication(), "內部功能", "登入登出", "修改密碼失敗" );
                    // If the reply has no msg key, get returns null and toString throws, so the
                    // outer catch shows the not-responding toast instead.
                    Toast.makeText(getActivity(), StringResolver.resolveMessage(parsed.get("msg").toString(), mainActivity), Toast.LENGTH_LONG).show();
                    Thread.sleep(500);
                }
                progressDialog.dismiss();

            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_function_not_responding, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Logs in with custNumber and password, which the login button sets before starting the task.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            //show progress dialog right on
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog_with_text);
            TextView loadingMessage = (TextView) progressDialog.findViewById(R.id.textViewLoadingMessage);
            loadingMessage.setText(R.string.progress_text_loggin_in);
        }

        @Override
        protected String doInBackground(String... params) {
            String endpoint = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, mainActivity);
            String url = endpoint + "Prepaid/LoginAuth";

            // Reuses PushRegistrar.deviceParams, putting the customer number under DeviceNo and
            // the password under IVRNo, and sends them with a GET.
            PushRegistrar.getInstance().deviceParams = new HashMap<>();
            PushRegistrar.getInstance().deviceParams.put("DeviceNo", custNumber);
            PushRegistrar.getInstance().deviceParams.put("IVRNo", password);
            String content = ServiceClient.getInstance().requestGetJson(url, PushRegistrar.getInstance().deviceParams, getActivity());

            return content;
        }

        /**
         * Checks JSON validity and the result key, then branches on the result string. Each branch
         * closes the progress dialog.
         */
        @Override
        protected void onPostExecute(String content) {


            if (!ServiceClient.getInstance().isValidJson(content)) {
                Toast.makeText(getActivity(), R.string.error_function_not_responding, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }
            JSONObject parsed = (JSONObject) JSONValue.parse(content);
            // make sure this is valid json
            if (!parsed.containsKey("result")) {
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_incomplete_reply), Toast.LENGTH_LONG).show();
                    Thread.sleep(500);
                    progressDialog.dismiss();
                } catch (InterruptedException e) { }
                return;
            }

            // Result 0 means a wrong password. The entered credentials are still kept in
            // PushRegistrar, marked as not logged in, and the password change panel opens with the
            // number pre-filled.
            String result = parsed.get("result").toString();
            if (result.equals("0")) {
                PushRegistrar.getInstance().custNo = custNumber;
                PushRegistrar.getInstance().custPw = password;
                PushRegistrar.getInstance().loggedIn = false;

                progressDialog.dismiss();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_login_incorrect_password), Toast.LENGTH_LONG).show();
                showLoginForm();
            } else if (result.equals("1")) {
                onLoginSuccess();
                Toast.makeText(getActivity(), getResources().getString(R.string.text_alert_login_success), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {Thread.sleep(800);} catch(Exception e) { }
                        restartHandler.sendEmptyMessage(0);
                    }
                });
                t.start();
                // analytics event
                ServiceClient.getInstance().initialize(mainActivity.getApplication(), "內部功能", "登入登出", "登入成功" );
            } else {
                // Any other result shows the server message, mapped through StringResolver.
                try {
                    Toast.makeText(getActivity(), StringResolver.resolveMessage(parsed.get("msg").toString(), mainActivity), Toast.LENGTH_LONG).show();
                    Thread.sleep(500);
                    progressDialog.dismiss();
                    // analytics event
                    ServiceClient.getInstance().initialize(mainActivity.getApplication(), "內部功能", "登入登出", "登入失敗" );
                } catch (InterruptedException e) { }
            }

        }

    }
    /**
     * Logs out locally with no request. doInBackground only clears the login flags and the stored
     * password.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            //show progress dialog right on
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog_with_text);
            TextView loadingMessage = (TextView) progressDialog.findViewById(R.id.textViewLoadingMessage);
            loadingMessage.setText(getResources().getString(R.string.progress_text_loggin_out));

        }

        @Override
        protected Void doInBackground(Void... params) {

            loggedIn = false;
            // The customer number stays in PushRegistrar, because removeAccounts needs it to find
            // the account to delete.
            PushRegistrar.getInstance().custPw = "";
            PushRegistrar.getInstance().loggedIn = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            mainActivity.lastSelectedItem = -1;
            resetMenu();
            // Called without the callback, so the account is removed and not added back.
            removeAccounts(false);

            // The account count is taken one second later, and deleteProfile is called only when
            // that count is zero.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    new StringBuilder().append("CHTUser.getInstance().getCHTUserCount(parentActivity)=").append(PushRegistrar.getInstance().countAccounts(mainActivity));
                    if (PushRegistrar.getInstance().countAccounts(mainActivity)==0){
                        PushRegistrar.getInstance().deleteProfile(mainActivity);
                    }
                }
            },1000);

            // loggedIn is already false here, so this shows the login panel.
            updateLayout();
            progressDialog.dismiss();
            Toast.makeText(getActivity(), getResources().getString(R.string.text_alert_logout_success), Toast.LENGTH_LONG).show();

        }
    }

}
