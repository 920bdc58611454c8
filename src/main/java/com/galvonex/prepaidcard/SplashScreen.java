/*
 * Shows a full-screen splash, works out a deep link, then after a 2200 ms delay opens MainActivity
 * and closes itself. The intent's data URI is taken first in onCreate; if Firebase Dynamic Links
 * yields a pending link, its URI replaces that, and the link's query parameters go to MainActivity
 * as extras. A failed lookup still launches MainActivity, but with no extras. The delayed launch
 * sits on the shared handler, which onDestroy empties so nothing starts after the splash is gone.
 */
package com.galvonex.prepaidcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.Locale;

public class SplashScreen extends Activity {
   private Uri deepLinkUri;
   public FirebaseAnalytics analytics;
   /**
    * Created during field setup on the main thread, so the delayed launches run on the main
    * looper.
    */
   private final Handler handler = new Handler();

   private void handleDynamicLink() {
      FirebaseDynamicLinks.getInstance().getDynamicLink(this.getIntent()).addOnSuccessListener(this, new OnSuccessListener() {
         @Override
         public void onSuccess(Object result) {
            handleLinkData((PendingDynamicLinkData)result);
         }

         public void handleLinkData(PendingDynamicLinkData pendingDynamicLinkData) {
            Uri deepLink = null;
            // A null result or null link leaves deepLinkUri as the intent data set in onCreate.
            if (pendingDynamicLinkData != null) {
               deepLink = pendingDynamicLinkData.getLink();
               if (deepLink != null) {
                  SplashScreen.this.deepLinkUri = deepLink;
               }
            }

            SplashScreen.this.handler.postDelayed(new Runnable() {
               public void run() {
                  Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                  if (SplashScreen.this.deepLinkUri != null) {
                     // Absent query parameters become null extras; for example a URI whose query
                     // is cmd=pay&custno=7 gives redirCMD "pay", redirCustNO "7", and null md and
                     // qrcode.
                     intent.putExtra("redirCMD", SplashScreen.this.deepLinkUri.getQueryParameter("cmd"));
                     intent.putExtra("redirCustNO", SplashScreen.this.deepLinkUri.getQueryParameter("custno"));
                     intent.putExtra("md", SplashScreen.this.deepLinkUri.getQueryParameter("md"));
                     intent.putExtra("qrcode", SplashScreen.this.deepLinkUri.getQueryParameter("code"));
                  }

                  SplashScreen.this.startActivity(intent);
                  SplashScreen.this.finish();
                  // Called straight after startActivity and finish so the switch uses these enter
                  // and exit animation resources.
                  SplashScreen.this.overridePendingTransition(2130771996, 2130771997);
               }
            }, 2200L);
         }
      }).addOnFailureListener(this, new OnFailureListener() {
         @Override
         public void onFailure(Exception e) {
            SplashScreen.this.handler.postDelayed(new Runnable() {
               public void run() {
                  Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                  SplashScreen.this.startActivity(intent);
                  SplashScreen.this.finish();
                  SplashScreen.this.overridePendingTransition(2130771996, 2130771997);
               }
            }, 2200L);
         }
      });
   }

   private void initAnalytics() {
      this.analytics = FirebaseAnalytics.getInstance(this);
      this.analytics.setUserProperty("Language", Locale.getDefault().getLanguage());
   }

   @SuppressLint({"NewApi"})
   public static void hideSystemUI(View view) {
      view.setSystemUiVisibility(5894);
   }

   @SuppressLint({"NewApi"})
   public static void showSystemUI(View view) {
      view.setSystemUiVisibility(1792);
   }

   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   protected void onDestroy() {
      // A null token removes every pending runnable, so a queued launch cannot open MainActivity
      // after this screen is destroyed.
      this.handler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(2131427419);
      hideSystemUI(this.getWindow().getDecorView());
      this.deepLinkUri = this.getIntent().getData();
      // deepLinkUri is set before the lookup starts, so a dynamic link found later takes priority
      // over the intent data.
      this.handleDynamicLink();
      this.initAnalytics();
   }
}
