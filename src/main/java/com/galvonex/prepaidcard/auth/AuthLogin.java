/*
 * Runs the sign-in screen that the account authenticator opens, switching between a login panel
 * and a change-password panel inside one layout. The login button runs LoginTask, which sends the
 * customer number and password and acts on the returned "result": "1" stores the credentials in
 * PushRegistrar, saves an Android account and finishes; "0" opens the change-password panel; any
 * other code shows the server's message. UpdatePasswordTask sends the new password and, on "1",
 * clears the local Profile and PushInfo tables and saves the account again. LogoutTask clears
 * PushRegistrar's session and the same tables. All three tasks share one progress dialog field and
 * use the context set in onStart.
 */
package com.galvonex.prepaidcard.auth;

import app.common.PushRegistrar;
import app.common.PrepaidDbHelper;
import app.common.StringResolver;
import app.common.ServiceClient;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class AuthLogin extends AccountAuthenticatorActivity {
   /**
    * Null until initDatabase; logout builds a fresh helper each time, and closeDatabase allows for
    * null.
    */
   private PrepaidDbHelper database = null;
   private Context context;
   /**
    * password and custNo are filled from the login fields when the login button is pressed and are
    * later written into the saved account.
    */
   private String password = "";
   private String custNo = "";
   /**
    * Set by loginSuccess from PushRegistrar and then stored as account user data by saveAccount.
    */
   private String regId = "";
   private boolean loginInProgress = false;
   /**
    * Lets onStart scale text sizes only on its first run, since onStart repeats each time the
    * screen comes back.
    */
   private boolean layoutShown = false;
   /**
    * Shared by all three tasks: each onPreExecute replaces it with a new dialog, and the result
    * handlers dismiss whichever one is current.
    */
   private ProgressDialog progressDialog;
   private AccountManager accountManager;
   /**
    * Calls saveAccount whenever AccountManager calls back, without reading the future's result.
    */
   AccountManagerCallback accountCallback = new AccountManagerCallback() {
      public void run(AccountManagerFuture future) {
         AuthLogin.this.saveAccount();
      }
   };

   /**
    * Shows the login container and hides the other two; onStart, loginSuccess, logout completion
    * and a successful password update all come back here.
    */
   private void showLoginPanel() {
      ((LinearLayout)this.findViewById(2131230724)).setVisibility(View.VISIBLE);
      ((LinearLayout)this.findViewById(2131230726)).setVisibility(View.GONE);
      ((LinearLayout)this.findViewById(2131230722)).setVisibility(View.GONE);
   }

   private void clearProfile() {
      try {
         SQLiteDatabase db = this.database.getWritableDatabase();
         // A null where clause deletes every row; any failure, such as a missing table, is
         // swallowed so that logout can carry on.
         db.delete("Profile", null, null);
         db.close();
      } catch (Exception e) {
      }

   }

   private void clearPushInfo() {
      try {
         SQLiteDatabase db = this.database.getWritableDatabase();
         db.delete("PushInfo", null, null);
         db.close();
      } catch (Exception e) {
      }

   }

   private void logout() {
      // initDatabase has to run first because database is null until then; Profile is cleared
      // before PushInfo, and the helper is closed after both.
      this.initDatabase();
      this.clearProfile();
      this.clearPushInfo();
      this.closeDatabase();
   }

   private void loginSuccess() {
      // PushRegistrar gets the credentials before autoSaveAccount runs, and regId is fetched first
      // so that saveAccount can store it; saveAccount then finishes the activity.
      PushRegistrar.getInstance().custNo = this.custNo;
      PushRegistrar.getInstance().custPw = this.password;
      this.regId = PushRegistrar.getInstance().getRegId(this);
      PushRegistrar.getInstance().loggedIn = true;
      this.autoSaveAccount();
      this.loginInProgress = true;
      this.showLoginPanel();
   }

   private void setupListeners() {
      ((LinearLayout)this.findViewById(2131230867)).setOnClickListener(new View.OnClickListener() {
         // Tapping the background container hides the soft keyboard.
         public void onClick(View v) {
            ((InputMethodManager)AuthLogin.this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
         }
      });
      ((Button)this.findViewById(2131230809)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // When offline, only a toast is shown and no task starts.
            if (!ServiceClient.getInstance().isNetworkAvailable(AuthLogin.this.context)) {
               Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623951), Toast.LENGTH_LONG).show();
            } else {
               EditText edtCustNo = (EditText)AuthLogin.this.findViewById(2131230845);
               EditText edtPassword = (EditText)AuthLogin.this.findViewById(2131230846);
               // Both fields must be non-empty; otherwise a prompt toast is shown and no request
               // is sent.
               if (!edtCustNo.getText().toString().equals("") && !edtPassword.getText().toString().equals("")) {
                  AuthLogin.this.custNo = edtCustNo.getText().toString();
                  AuthLogin.this.password = edtPassword.getText().toString();
                  AuthLogin.LoginTask login = new AuthLogin.LoginTask();
                  // LoginTask reads custNo and password, which are set just above, so they must be
                  // assigned before execute.
                  login.execute(new String[0]);
                  ((InputMethodManager)AuthLogin.this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
               } else {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623991), Toast.LENGTH_LONG).show();
               }
            }

         }
      });
      ((Button)this.findViewById(2131230811)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            AuthLogin.LogoutTask logout = new AuthLogin.LogoutTask();
            logout.execute(new Void[0]);
         }
      });
      ((Button)this.findViewById(2131230810)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            EditText edtNewCustNo = (EditText)AuthLogin.this.findViewById(2131230847);
            EditText edtNewSeqNo = (EditText)AuthLogin.this.findViewById(2131230848);
            EditText edtNewPassword = (EditText)AuthLogin.this.findViewById(2131230849);
            EditText edtConfirmPassword = (EditText)AuthLogin.this.findViewById(2131230850);
            EditText edtNewIVRNo = (EditText)AuthLogin.this.findViewById(2131230851);
            // Checks run in order and the first one that fails shows its own toast: customer
            // number present with at least 10 characters, sequence number present, IVR number
            // present, new and confirm passwords equal, and new password neither empty nor "0000".
            // For example, "0000" typed in both fields passes the equality check and is then
            // refused.
            if (!edtNewCustNo.getText().toString().equals("") && edtNewCustNo.getText().toString().length() >= 10) {
               if (edtNewSeqNo.getText().toString().equals("")) {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624034), Toast.LENGTH_LONG).show();
               } else if (edtNewIVRNo.getText().toString().equals("")) {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624032), Toast.LENGTH_LONG).show();
               } else if (!edtNewPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624025), Toast.LENGTH_LONG).show();
               } else if (!edtNewPassword.getText().toString().equals("") && !edtNewPassword.getText().toString().equals("0000")) {
                  // The IVR entry goes through Jsoup.clean with the basic whitelist, which strips
                  // any HTML outside that list before the value is sent.
                  String[] sParams = new String[]{edtNewPassword.getText().toString(), Jsoup.clean(edtNewIVRNo.getText().toString(), Whitelist.basic())};
                  AuthLogin.UpdatePasswordTask up = new AuthLogin.UpdatePasswordTask();
                  up.execute(sParams);
               } else {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624033), Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624035), Toast.LENGTH_LONG).show();
            }

         }
      });
   }

   /**
    * Reached when login returns "0": shows the third container, copies the typed customer number
    * (HTML-cleaned) into the new-customer field and blanks the other change-password fields so no
    * earlier input remains.
    */
   private void showChangePasswordPanel() {
      ((LinearLayout)this.findViewById(2131230724)).setVisibility(View.GONE);
      ((LinearLayout)this.findViewById(2131230726)).setVisibility(View.GONE);
      ((LinearLayout)this.findViewById(2131230722)).setVisibility(View.VISIBLE);
      EditText edtCustNo = (EditText)this.findViewById(2131230845);
      EditText edtPassword = (EditText)this.findViewById(2131230846);
      EditText edtNewCustNo = (EditText)this.findViewById(2131230847);
      EditText edtNewSeqNo = (EditText)this.findViewById(2131230848);
      EditText edtNewPassword = (EditText)this.findViewById(2131230849);
      EditText edtConfirmPassword = (EditText)this.findViewById(2131230850);
      EditText edtNewIVRNo = (EditText)this.findViewById(2131230851);
      String custNo = edtCustNo.getText().toString();
      edtNewCustNo.setText(Jsoup.clean(custNo, Whitelist.basic()));
      edtNewSeqNo.setText("");
      edtNewPassword.setText("");
      edtConfirmPassword.setText("");
      edtNewIVRNo.setText("");
      ServiceClient.getInstance().initialize(this.getApplication(), "瀏覽頁面", "登入登出", "修改密碼");
   }

   private void closeDatabase() {
      if (this.database != null) {
         this.database.close();
      }

   }

   private void saveAccount() {
      // The account is keyed by customer number under the app's account type, so a later save for
      // the same number takes the existing-account branch below.
      Account newAccount = new Account(this.custNo, "com.galvonex.prepaidcard.auth");
      Bundle userdata = new Bundle();
      userdata.putString("CustNO", this.custNo);
      userdata.putString("CustPW", this.password);
      userdata.putString("regId", this.regId);
      boolean result = this.accountManager.addAccountExplicitly(newAccount, this.password, userdata);
      if (!result) {
         // The account exists already: its stored password is brought up to date.
         this.accountManager.setPassword(newAccount, this.password);
         this.accountManager.setUserData(newAccount, "CustPW", this.password);
      }
      Intent res = new Intent();
      res.putExtra("authAccount", this.custNo);
      res.putExtra("accountType", "com.galvonex.prepaidcard.auth");
      res.putExtra("password", this.password);
      // These extras go back through setAccountAuthenticatorResult to the AccountManager caller
      // that opened this screen; finish then ends the screen, and its onDestroy closes the
      // database.
      this.setAccountAuthenticatorResult(res.getExtras());
      this.setResult(RESULT_OK, res);
      this.finish();
   }

   private void initDatabase() {
      this.database = new PrepaidDbHelper(this);
   }

   /**
    * Both autoSaveAccount after login and a successful password update save through here.
    */
   private void saveAccountDirect(boolean doCallback) {
      this.saveAccount();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
      StrictMode.setThreadPolicy(policy);
      // accountManager is set here, before any task can reach saveAccount.
      this.accountManager = AccountManager.get(this);
      this.setContentView(2131427358);
   }

   protected void onDestroy() {
      super.onDestroy();
      this.closeDatabase();
   }

   public void onStart() {
      super.onStart();
      // context is first assigned here, so the listeners and tasks, which all use it, need onStart
      // to have run; setupListeners runs on every start, and setOnClickListener replaces the
      // earlier listener rather than adding another.
      this.context = this;
      this.setTitle(this.getResources().getString(2131623942));
      this.setupListeners();
      this.showLoginPanel();
      if (!ServiceClient.getInstance().isNetworkAvailable(this)) {
         Toast.makeText(this, this.getResources().getString(2131623951), Toast.LENGTH_LONG).show();
      }
      // A compromised device only triggers a warning toast; login stays available.
      if (ServiceClient.isDeviceCompromised()) {
         Toast.makeText(this, this.getResources().getString(2131624450), Toast.LENGTH_LONG).show();
      }

      if (!this.layoutShown) {
         LinearLayout lRoot = (LinearLayout)this.findViewById(2131230919);
         ServiceClient.getInstance().scaleTextSizes(lRoot);
         this.layoutShown = true;
      }

   }

   protected void autoSaveAccount() {
      // No save happens while the customer number is empty.
      if (!TextUtils.isEmpty(this.custNo)) {
         this.saveAccountDirect(true);
      }
   }

   private class UpdatePasswordTask extends AsyncTask<String, Void, String> {
      private UpdatePasswordTask() {
      }

      /**
       * Runs on the worker thread and sends to the UpdatePassword path with the deviceParams map
       * built by LoginTask, so a login attempt must have run first to fill that map.
       */
      protected String requestPasswordUpdate(String... params) {
         AuthLogin.this.loginInProgress = false;
         String url = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, AuthLogin.this.context) + "Prepaid/UpdatePassword";
         String iVRNo = params[0];
         String custID = params[1];
         HashMap<String, String> paramList = new HashMap();
         paramList.put("CustID", custID);
         paramList.put("IVRNo", String.valueOf(iVRNo));
         String resultStr = ServiceClient.getInstance().requestPutJson(url, PushRegistrar.getInstance().deviceParams, paramList, AuthLogin.this.context);
         return resultStr;
      }

      protected void handleUpdateResult(String result) {
         try {
            // Invalid JSON gets the generic error toast and is not parsed any further.
            if (!ServiceClient.getInstance().isValidJson(result)) {
               Toast.makeText(AuthLogin.this.context, 2131623950, Toast.LENGTH_LONG).show();
               AuthLogin.this.progressDialog.dismiss();
               return;
            }

            JSONObject jsonObject = (JSONObject)JSONValue.parse(result);
            if (!jsonObject.containsKey("result")) {
               try {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623952), Toast.LENGTH_LONG).show();
                  // The 500 ms sleep comes before dismiss, so the dialog stays up briefly while
                  // the toast shows.
                  Thread.sleep(500L);
                  AuthLogin.this.progressDialog.dismiss();
               } catch (InterruptedException e) {
               }

               return;
            }

            // json-simple parses a number as a Long, so both {"result":1} and {"result":"1"} give
            // "1" here.
            String resultCode = jsonObject.get("result").toString();
            if (!resultCode.equals("1")) {
               ServiceClient.getInstance().initialize(AuthLogin.this.getApplication(), "內部功能", "登入登出", "修改密碼失敗");
               // If "msg" is missing, get returns null and toString throws; the outer catch then
               // shows the generic error.
               Toast.makeText(AuthLogin.this.context, StringResolver.resolveMessage(jsonObject.get("msg").toString(), AuthLogin.this.context), Toast.LENGTH_LONG).show();
               Thread.sleep(500L);
            } else {
               // On success, logout clears the local tables first, then the new password is read
               // from its field so that saveAccount stores it; saveAccount also finishes the
               // activity, and the remaining steps reset the login panel.
               AuthLogin.this.logout();
               AuthLogin.this.password = ((EditText)AuthLogin.this.findViewById(2131230849)).getText().toString();
               AuthLogin.this.saveAccountDirect(false);
               EditText edtPassword = (EditText)AuthLogin.this.findViewById(2131230846);
               edtPassword.setText("");
               AuthLogin.this.showLoginPanel();
               Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131624023), Toast.LENGTH_LONG).show();
               ServiceClient.getInstance().initialize(AuthLogin.this.getApplication(), "內部功能", "登入登出", "修改密碼成功");
            }

            AuthLogin.this.progressDialog.dismiss();
         } catch (Exception e) {
            Toast.makeText(AuthLogin.this.context, 2131623950, Toast.LENGTH_LONG).show();
            AuthLogin.this.progressDialog.dismiss();
         }
      }

      @Override
      protected String doInBackground(String... params) {
         return this.requestPasswordUpdate(params);
      }

      @Override
      protected void onPostExecute(String result) {
         this.handleUpdateResult(result);
      }

      protected void onPreExecute() {
         // The dialog is cancelable, so the user can close it with back while the request runs;
         // its layout is swapped in after show and then given the task's message.
         AuthLogin.this.progressDialog = new ProgressDialog(AuthLogin.this.context);
         AuthLogin.this.progressDialog.setCancelable(true);
         AuthLogin.this.progressDialog.show();
         AuthLogin.this.progressDialog.setContentView(2131427412);
         TextView tv = (TextView)AuthLogin.this.progressDialog.findViewById(2131231047);
         tv.setText(AuthLogin.this.getResources().getString(2131624335));
      }
   }

   private class LogoutTask extends AsyncTask<Void, Void, Void> {
      private LogoutTask() {
      }

      protected Void clearSession(Void... params) {
         // Runs off the main thread and only resets PushRegistrar's session fields; the database
         // clearing follows in finishLogout on the main thread.
         AuthLogin.this.loginInProgress = false;
         PushRegistrar.getInstance().custPw = "";
         PushRegistrar.getInstance().loggedIn = false;
         return null;
      }

      protected void finishLogout(Void result) {
         // Clears the local tables and returns to the login panel before dismissing the dialog and
         // confirming with a toast.
         AuthLogin.this.logout();
         AuthLogin.this.showLoginPanel();
         super.onPostExecute(result);
         AuthLogin.this.progressDialog.dismiss();
         Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623986), Toast.LENGTH_LONG).show();
      }

      @Override
      protected Void doInBackground(Void... params) {
         return this.clearSession(params);
      }

      @Override
      protected void onPostExecute(Void result) {
         this.finishLogout(result);
      }

      protected void onPreExecute() {
         AuthLogin.this.progressDialog = new ProgressDialog(AuthLogin.this.context);
         AuthLogin.this.progressDialog.setCancelable(true);
         AuthLogin.this.progressDialog.show();
         AuthLogin.this.progressDialog.setContentView(2131427412);
         TextView tv = (TextView)AuthLogin.this.progressDialog.findViewById(2131231047);
         tv.setText(AuthLogin.this.getResources().getString(2131623988));
      }
   }

   private class LoginTask extends AsyncTask<String, Void, String> {
      private LoginTask() {
      }

      protected String requestLogin(String... params) {
         String url = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, AuthLogin.this.context) + "Prepaid/LoginAuth";
         // A new map replaces deviceParams on every login attempt, holding custNo under DeviceNo
         // and password under IVRNo; the later password update sends this same map.
         PushRegistrar.getInstance().deviceParams = new HashMap();
         PushRegistrar.getInstance().deviceParams.put("DeviceNo", AuthLogin.this.custNo);
         PushRegistrar.getInstance().deviceParams.put("IVRNo", AuthLogin.this.password);
         String resultStr = ServiceClient.getInstance().requestGetJson(url, PushRegistrar.getInstance().deviceParams, AuthLogin.this.context);
         return resultStr;
      }

      protected void handleLoginResult(String result) {
         try {
            if (!ServiceClient.getInstance().isValidJson(result)) {
               Toast.makeText(AuthLogin.this.context, 2131623950, Toast.LENGTH_LONG).show();
               AuthLogin.this.progressDialog.dismiss();
               return;
            }

            JSONObject jsonObject = (JSONObject)JSONValue.parse(result);
            if (!jsonObject.containsKey("result")) {
               try {
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623952), Toast.LENGTH_LONG).show();
                  Thread.sleep(500L);
                  AuthLogin.this.progressDialog.dismiss();
               } catch (InterruptedException e) {
               }

            } else {
               String resultCode = jsonObject.get("result").toString();
               // Code "0" stores the credentials but keeps loggedIn false and opens the
               // change-password panel instead of finishing.
               if (resultCode.equals("0")) {
                  PushRegistrar.getInstance().custNo = AuthLogin.this.custNo;
                  PushRegistrar.getInstance().custPw = AuthLogin.this.password;
                  PushRegistrar.getInstance().loggedIn = false;
                  AuthLogin.this.progressDialog.dismiss();
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623976), Toast.LENGTH_LONG).show();
                  AuthLogin.this.showChangePasswordPanel();
               } else if (resultCode.equals("1")) {
                  // Code "1" goes through loginSuccess, which saves the account before the dialog
                  // is closed.
                  AuthLogin.this.loginSuccess();
                  Toast.makeText(AuthLogin.this.context, AuthLogin.this.getResources().getString(2131623990), Toast.LENGTH_LONG).show();
                  AuthLogin.this.progressDialog.dismiss();
                  ServiceClient.getInstance().initialize(AuthLogin.this.getApplication(), "內部功能", "登入登出", "登入成功");
                  AuthLogin.this.finish();
               } else {
                  try {
                     // Any other code shows the server's msg exactly as sent, without
                     // StringResolver; a missing msg falls through to the outer catch.
                     Toast.makeText(AuthLogin.this.context, jsonObject.get("msg").toString(), Toast.LENGTH_LONG).show();
                     Thread.sleep(500L);
                     AuthLogin.this.progressDialog.dismiss();
                     ServiceClient.getInstance().initialize(AuthLogin.this.getApplication(), "內部功能", "登入登出", "登入失敗");
                  } catch (InterruptedException e) {
                  }

               }
            }
         } catch (Exception e) {
            // Any other failure, such as a JSON array failing the cast to JSONObject, shows the
            // generic error and closes the dialog.
            Toast.makeText(AuthLogin.this.context, 2131623950, Toast.LENGTH_LONG).show();
            AuthLogin.this.progressDialog.dismiss();
         }
      }

      @Override
      protected String doInBackground(String... params) {
         return this.requestLogin(params);
      }

      @Override
      protected void onPostExecute(String result) {
         this.handleLoginResult(result);
      }

      protected void onPreExecute() {
         AuthLogin.this.progressDialog = new ProgressDialog(AuthLogin.this.context);
         AuthLogin.this.progressDialog.setCancelable(true);
         AuthLogin.this.progressDialog.show();
         AuthLogin.this.progressDialog.setContentView(2131427412);
         TextView tv = (TextView)AuthLogin.this.progressDialog.findViewById(2131231047);
         tv.setText(AuthLogin.this.getResources().getString(2131623987));
      }
   }
}
