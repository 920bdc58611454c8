/*
 * Drives MainActivity's account page end to end against the carrier server that AppTest starts:
 * login, account storage, push registration, logout, password change and failing replies. Each
 * test opens the page from drawer row 0, types into the form and clicks. It then uses waitFor to
 * run the main looper until the background request has answered, and checks toasts, visible
 * panels, AccountManager accounts and the server's subscriber record.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.common.PushRegistrar;
import app.common.ServiceClient;

import com.galvonex.prepaidcard.AppTest;
import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;
import com.galvonex.prepaidcard.utils.CHTSwitch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest extends AppTest {
    /**
     * The token the login flow is expected to register, read once so that every test compares
     * against the same value.
     */
    private static final String TOKEN = FirebaseMessaging.getInstance().getToken().getResult();
    /** The password-change form's five fields, in PASSWORD_FIELD_CHECKS' order. */
    private static final int[] PASSWORD_FIELDS = {R.id.inputPasswordChangeDeviceNumber, R.id.inputPasswordChangeCellNumber,
            R.id.inputPasswordChangePassword, R.id.inputPasswordChangePasswordAgain, R.id.inputPasswordChangePersID};

    /**
     * Row 0 of the drawer leads to the account page; the wait ends once its login panel is
     * visible.
     */
    private MainActivity openAccountPage() {
        MainActivity main = launchMain();
        clickDrawerRow(main, 0);
        waitFor(() -> shown(main, R.id.loginPanel));
        return main;
    }

    /**
     * click idles the main looper, so any check done before sending has finished by the time this
     * returns.
     */
    private void login(MainActivity main, String number, String pin) {
        type(main, R.id.inputLoginName, number);
        type(main, R.id.inputLoginPassword, pin);
        click(main, R.id.buttonLogin);
    }

    private AccountManager accounts(MainActivity main) {
        return AccountManager.get(main);
    }

    @Test
    public void loginWithAnEmptyFieldShowsAToast() {
        MainActivity main = openAccountPage();
        login(main, "0912345678", "");
        // Read without waiting: an empty field is rejected before any request is made.
        assertEquals("請輸入門號及密碼", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresTheAccountShowsTheNumberAndRegistersForPush() {
        MainActivity main = openAccountPage();
        ((CHTSwitch) main.findViewById(R.id.loginStatusStore)).setChecked(true);
        login(main, "0912345678", "1234");
        // Waits for PushRegistrar to report the login before the results are read.
        waitFor(() -> PushRegistrar.getInstance().loggedIn);
        assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.loginStatusPanel));
        assertEquals("0912345678", ((TextView) main.findViewById(R.id.loginStatusNotice2)).getText().toString());
        assertEquals("0912345678", main.drawerItems.get(0).getTitle());
        // With the store switch on, the account is saved under the number, and the pushed token is
        // later kept as its regId user data.
        assertEquals("0912345678", accounts(main).getAccountsByType("com.galvonex.prepaidcard.auth")[0].name);
        // PushRegistrar: the token is fetched, sent with UpdateProfile and saved to the account
        JSONArray pushIds = (JSONArray) server.subscriber("0912345678").get("pushIds");
        // The token reaches the server asynchronously after login, so this waits until the
        // subscriber's pushIds list holds it.
        waitFor(() -> pushIds.contains(TOKEN));
        assertEquals(TOKEN, accounts(main).getUserData(accounts(main).getAccountsByType("com.galvonex.prepaidcard.auth")[0], "regId"));
    }

    @Test
    public void loginWithTheStoreSwitchOffStoresNoAccount() {
        MainActivity main = openAccountPage();
        ((CHTSwitch) main.findViewById(R.id.loginStatusStore)).setChecked(false);
        login(main, "0912345678", "1234");
        waitFor(() -> PushRegistrar.getInstance().loggedIn);
        // The login still completes, but nothing is added to AccountManager.
        assertEquals(0, accounts(main).getAccountsByType("com.galvonex.prepaidcard.auth").length);
    }

    @Test
    public void aWrongPinOpensThePasswordChangeForm() {
        MainActivity main = openAccountPage();
        login(main, "0912345678", "9999");
        waitFor(() -> shown(main, R.id.passwordChangePanel));
        assertEquals("密碼錯誤，請修改密碼", ShadowToast.getTextOfLatestToast());
        // The number typed at login is carried into the form's first field.
        assertEquals("0912345678", ((EditText) main.findViewById(R.id.inputPasswordChangeDeviceNumber)).getText().toString());
        assertFalse(PushRegistrar.getInstance().loggedIn);
    }

    @Test
    public void anUnknownNumberShowsTheServersMessage() {
        MainActivity main = openAccountPage();
        login(main, "0900000000", "1234");
        // The toast text comes from the server's reply rather than from a fixed app string.
        waitFor(() -> "門號或密碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main, R.id.loginPanel));
    }

    @Test
    public void logoutRemovesTheAccountAndDeletesThePushProfile() {
        MainActivity main = openAccountPage();
        login(main, "0912345678", "1234");
        JSONArray pushIds = (JSONArray) server.subscriber("0912345678").get("pushIds");
        waitFor(() -> pushIds.contains(TOKEN));

        click(main, R.id.buttonLogout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "登出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main, R.id.loginPanel));
        assertFalse(PushRegistrar.getInstance().loggedIn);
        assertEquals(0, accounts(main).getAccountsByType("com.galvonex.prepaidcard.auth").length);
        // Moves the paused main looper's clock on by 1.1 seconds, so work posted with a delay can
        // run before the server is checked for the token's removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> !pushIds.contains(TOKEN));
    }

    @Test
    public void passwordChangeChecksEachFieldThenUpdatesThePassword() {
        MainActivity main = openAccountPage();
        type(main, R.id.inputLoginName, "0912345678");
        click(main, R.id.loginStatusChange);
        assertTrue(shown(main, R.id.passwordChangePanel));

        // The shared field checks are followed by two server-side cases: an ID number the server
        // rejects, whose message is resolved to text, and a valid change.
        List<String[]> cases = new ArrayList<>(Arrays.asList(PASSWORD_FIELD_CHECKS));
        cases.add(new String[]{"0912345678", "1", "5555", "5555", "Z999999999", "證號\\統編輸入錯誤"});
        cases.add(new String[]{"0912345678", "1", "5555", "5555", "a123456789", "密碼修改成功，請重新登入"});
        for (String[] c : cases) {
            // Resetting first makes the wait depend on a toast from this submission, not one left
            // over from an earlier case.
            ShadowToast.reset();
            // Fields are filled in PASSWORD_FIELDS order from columns 0 to 4; column 5 is the
            // toast that must appear.
            for (int i = 0; i < PASSWORD_FIELDS.length; i++) type(main, PASSWORD_FIELDS[i], c[i]);
            click(main, R.id.buttonSubmitPasswordChange);
            waitFor(() -> c[5].equals(ShadowToast.getTextOfLatestToast()));
        }
        // The successful change is stored on the server, and the page returns to the login form.
        assertEquals("5555", server.subscriber("0912345678").get("password"));
        assertTrue(shown(main, R.id.loginPanel));
    }

    @Test
    public void aPasswordChangeWhoseReplyFailsIsSentOnce() {
        MainActivity main = openAccountPage();
        click(main, R.id.loginStatusChange);
        String[] values = {"0912345678", "1", "5555", "5555", "A123456789"};
        for (int i = 0; i < PASSWORD_FIELDS.length; i++) type(main, PASSWORD_FIELDS[i], values[i]);
        // Makes the server fail its reply for this endpoint.
        server.failedReplies.add("/Prepaid/UpdatePassword");
        ShadowToast.reset();
        click(main, R.id.buttonSubmitPasswordChange);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed reply is not retried: the server counted exactly one request.
        assertEquals(1, (int) server.requestCounts.get("/Prepaid/UpdatePassword"));
    }

    @Test
    public void loginWithoutANetworkShowsAToast() {
        MainActivity main = openAccountPage();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With offline use disallowed, the missing network is reported at once, so the toast is
        // read without waiting.
        ServiceClient.getInstance().allowOffline = false;
        login(main, "0912345678", "1234");
        assertEquals("目前無法連上網路", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyThatIsNotJsonOrHasNoResultShowsAToast() {
        MainActivity main = openAccountPage();
        server.brokenReplies.put("/Prepaid/LoginAuth", "<html>busy</html>");
        login(main, "0912345678", "1234");
        // A body that is not JSON gets one toast; the next case reuses the still-filled fields and
        // only clicks again.
        waitFor(() -> "服務沒有回應，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));

        server.brokenReplies.put("/Prepaid/LoginAuth", "{\"msg\":\"ok\"}");
        click(main, R.id.buttonLogin);
        // Valid JSON without a result field gets a different toast, and the login never completes.
        waitFor(() -> "服務回覆不完整，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PushRegistrar.getInstance().loggedIn);
    }
}
