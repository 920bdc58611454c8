/*
 * Tests that AuthLogin logs in, handles a wrong PIN with a password change panel, and logs out.
 * Each test starts AuthLogin from the intent that AuthenticationService's authenticator returns
 * from addAccount. It then drives the fields and buttons through the inherited type, click and
 * shown helpers, using numeric ids. A successful login must store the number, the PIN and the
 * messaging token in the system account. Logout must empty the Profile and PushInfo tables.
 */
package com.galvonex.prepaidcard.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.common.PrepaidDbHelper;
import app.common.PushRegistrar;

import com.galvonex.prepaidcard.AppTest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthLoginTest extends AppTest {
    /**
     * The account type used both when asking for addAccount and when looking up the stored
     * account.
     */
    private static final String TYPE = "com.galvonex.prepaidcard.auth";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts AuthLogin with the intent that the system account's authenticator hands out. */
    private AuthLogin startFromAuthenticator() throws Exception {
        AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
        // The authenticator is a private field, so it is read through reflection to call
        // addAccount directly.
        Field field = AuthenticationService.class.getDeclaredField("authenticator");
        field.setAccessible(true);
        // addAccount returns a Bundle whose "intent" entry is checked to target AuthLogin before
        // it is used to start the activity.
        Bundle reply = ((AuthenticationService.AccountAuthenticator) field.get(service)).addAccount(null, TYPE, null, null, null);
        Intent intent = reply.getParcelable("intent");
        assertEquals(AuthLogin.class.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(AuthLogin.class, intent));
    }

    private static void login(AuthLogin auth, String number, String pin) {
        type(auth, 2131230845, number);
        type(auth, 2131230846, pin);
        click(auth, 2131230809);
    }

    private void fillPasswordChange(AuthLogin auth, String... values) {
        // Types into consecutive ids starting at 2131230847, one value per id, so the arguments
        // must follow the field order.
        for (int i = 0; i < values.length; i++) type(auth, 2131230847 + i, values[i]);
    }

    @Test
    public void loginStoresTheAccountWithNumberPinAndTokenAndFinishes() throws Exception {
        PushRegistrar.getInstance().loadAccount(app, 0);
        AuthLogin auth = startFromAuthenticator();
        login(auth, "0912345678", "1234");
        waitFor(auth::isFinishing);
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals("0912345678", accounts.getUserData(account, "CustNO"));
        assertEquals("1234", accounts.getUserData(account, "CustPW"));
        // regId is polled until it equals the messaging token rather than checked once.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> token.equals(accounts.getUserData(account, "regId")));
    }

    @Test
    public void aWrongPinShowsTheChangePasswordPanelThatChangesThePassword() throws Exception {
        AuthLogin auth = startFromAuthenticator();
        login(auth, "0912345678", "9999");
        waitFor(() -> shown(auth, 2131230722));
        assertEquals("密碼錯誤，請修改密碼", ShadowToast.getTextOfLatestToast());

        // Each row of PASSWORD_FIELD_CHECKS holds five field values and, at index 5, the toast
        // expected when they are submitted.
        for (String[] check : PASSWORD_FIELD_CHECKS) {
            fillPasswordChange(auth, check[0], check[1], check[2], check[3], check[4]);
            click(auth, 2131230810);
            assertEquals(check[5], ShadowToast.getTextOfLatestToast());
        }
        // Fields that pass the form checks, but whose last value Z999999999 the server refuses,
        // give the ID error toast; A123456789 below succeeds.
        fillPasswordChange(auth, "0912345678", "1", "5555", "5555", "Z999999999");
        click(auth, 2131230810);
        waitFor(() -> "證號\\統編輸入錯誤".equals(ShadowToast.getTextOfLatestToast()));

        // The new password 5&55 contains &, and the server and the stored account must both end up
        // with exactly that string.
        fillPasswordChange(auth, "0912345678", "1", "5&55", "5&55", "A123456789");
        click(auth, 2131230810);
        waitFor(() -> "密碼修改成功，請重新登入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5&55", server.subscriber("0912345678").get("password"));
        assertTrue(shown(auth, 2131230724));
        AccountManager accounts = AccountManager.get(app);
        assertEquals("5&55", accounts.getUserData(accounts.getAccountsByType(TYPE)[0], "CustPW"));
    }

    @Test
    public void logoutClearsTheProfileAndThePushMessages() throws Exception {
        // Seeds one PushInfo row so that logout's clearing of the table can be seen.
        SQLiteDatabase db = new PrepaidDbHelper(app).getWritableDatabase();
        ContentValues message = new ContentValues();
        message.put("MSGkey", "k1");
        message.put("content", "訊息");
        db.insert("PushInfo", null, message);
        db.close();

        AuthLogin auth = startFromAuthenticator();
        click(auth, 2131230811);
        waitFor(() -> "登出成功".equals(ShadowToast.getTextOfLatestToast()));
        db = new PrepaidDbHelper(app).getReadableDatabase();
        for (String table : new String[]{"Profile", "PushInfo"}) {
            Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
            c.moveToFirst();
            assertEquals(table, 0, c.getInt(0));
            c.close();
        }
        db.close();
    }
}
