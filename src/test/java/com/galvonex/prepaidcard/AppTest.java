/*
 * Shared base of the Robolectric tests. Before each test it starts the carrier server, swaps fresh
 * PushRegistrar and ServiceClient objects into their static instance fields and fixes the device's
 * ANDROID_ID. Its helpers launch MainActivity, type, click and check visibility, each running the
 * paused main looper so that posted work completes, and waitFor repeats that until a condition
 * holds. Every activity started through start is remembered and torn down after the test.
 */
package com.galvonex.prepaidcard;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import app.common.PushRegistrar;
import app.common.ServiceClient;

import carrier.CarrierServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up: the carrier stand-in with fresh data, fresh app singletons, a device id. */
public abstract class AppTest {
    /** The password-change form's five field checks: number, sequence no, new PIN twice, ID number, and the toast. */
    protected static final String[][] PASSWORD_FIELD_CHECKS = {
            {"091234", "1", "5555", "5555", "A123456789", "請輸入十碼門號"},
            {"0912345678", "", "5555", "5555", "A123456789", "請輸入序號"},
            {"0912345678", "1", "5555", "5555", "", "請輸入證號"},
            {"0912345678", "1", "5555", "5556", "A123456789", "兩次輸入的密碼不同"},
            {"0912345678", "1", "0000", "0000", "A123456789", "請輸入新密碼（不可為0000）"},
    };

    /**
     * Static so that the static helpers can add to it; it is emptied after each test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    protected CarrierServer server;

    @Before
    public void setUpHost() throws Exception {
        server = CarrierServer.start();
        // Reflection resets the singletons, so state such as loggedIn or pushToken left by an
        // earlier test cannot leak in.
        replaceInstance(PushRegistrar.class, new PushRegistrar());
        replaceInstance(ServiceClient.class, new ServiceClient());
        // The same string serves as the AES IV in ServiceClientTest's decryption check.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Stops what the test started, so that no poller of MainActivity's outlives it. */
    @After
    public void stopActivities() {
        // lets the test's background work answer within the test
        long end = System.currentTimeMillis() + 400;
        // waitFor keeps idling the looper, so replies that arrive in this window are still
        // handled.
        waitFor(() -> System.currentTimeMillis() > end);
        for (ActivityController<?> controller : started) {
            try {
                // A controller that is already torn down, or that fails in a lifecycle step,
                // throws; that is ignored so the remaining controllers are still stopped.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
    }

    protected static <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        // setup runs create, start, post-create, resume and visible in turn.
        return controller.setup().get();
    }

    /** Stores an account as AuthLogin and the account page do. */
    protected static Account storeAccount(String number, String pin) {
        Account account = new Account(number, "com.galvonex.prepaidcard.auth");
        Bundle userdata = new Bundle();
        userdata.putString("CustNO", number);
        userdata.putString("CustPW", pin);
        userdata.putString("regId", "");
        // The PIN is both the account password and the CustPW user data; regId starts empty until
        // push registration fills it.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, pin, userdata);
        return account;
    }

    /** Starts MainActivity as the splash screen does and waits for its home page. */
    protected static MainActivity launchMain() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // The existence of the home page's prepaidcard button marks the layout as ready.
        waitFor(() -> main.findViewById(R.id.prepaidcard) != null);
        return main;
    }

    protected static void clickDrawerRow(MainActivity main, int row) {
        // Clicks through the adapter's own row view for that position, then idles the looper.
        main.drawerList.performItemClick(main.drawerList.getAdapter().getView(row, null, main.drawerList), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as not shown rather than failing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static void replaceInstance(Class<?> type, Object value) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        // The null target means a static field is set.
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (background work answers on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Posted main-thread work runs on each pass, and background threads answer in between
            // during the 20ms sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Gives up after 15 seconds with an AssertionError, which fails the test.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
