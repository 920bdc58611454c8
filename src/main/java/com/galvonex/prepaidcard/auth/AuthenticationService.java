/*
 * Bound service that exposes an account authenticator to the Android account system: onCreate
 * builds the authenticator and onBind hands out its binder. Only adding an account does real work,
 * by returning an intent that opens AuthLogin with the caller's response attached;
 * confirmCredentials returns null and the other operations throw UnsupportedOperationException.
 */
package com.galvonex.prepaidcard.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AuthenticationService extends Service {
   private AccountAuthenticator authenticator;

   public IBinder onBind(Intent intent) {
      // This relies on onCreate having already run, which the service lifecycle ensures before
      // onBind.
      return this.authenticator.getIBinder();
   }

   public void onCreate() {
      this.authenticator = new AccountAuthenticator(this);
   }

   public void onDestroy() {
   }

   public class AccountAuthenticator extends AbstractAccountAuthenticator {
      private final Context context;

      public AccountAuthenticator(Context context) {
         super(context);
         this.context = context;
      }

      public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] feature, Bundle options) {
         Intent i = new Intent(this.context, AuthLogin.class);
         // The response travels with the intent so that AuthLogin, as an
         // AccountAuthenticatorActivity, can send its result back to the waiting AccountManager
         // caller.
         i.putExtra("accountAuthenticatorResponse", response);
         Bundle reply = new Bundle();
         // Returning the intent under the "intent" key asks AccountManager to launch AuthLogin,
         // rather than receive an account at once.
         reply.putParcelable("intent", i);
         return reply;
      }

      public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
         throw new UnsupportedOperationException();
      }

      public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
         return null;
      }

      public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
         throw new UnsupportedOperationException();
      }

      public String getAuthTokenLabel(String authTokenType) {
         throw new UnsupportedOperationException();
      }

      public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
         throw new UnsupportedOperationException();
      }

      public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
         throw new UnsupportedOperationException();
      }
   }
}
