/*
 * Tests that MainActivity's buttons, deep link, options menu, drawer, back key, account chooser,
 * web page and notification prompt each lead to the expected screen or state. Each test checks
 * which fragment ends up in R.id.container, the address loaded into the canvas WebView, or
 * MainActivity.currentPage. Pages are switched with navigateToPage, using 100 for the page that
 * back returns to, 99 for the about page and 901 for a web page. Three helpers read the current
 * fragment, read the last loaded address and tap a CHTButton. Tests that need the logged-in paths
 * store an account before launching.
 */
package com.galvonex.prepaidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PushRegistrar;
import app.push.AboutFragment;
import app.push.AccountFragment;
import app.push.PushMessageFragment;
import app.push.ServiceFragment;
import app.push.WebFragment;

import com.galvonex.prepaidcard.utils.CHTButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {
    /**
     * Prefix of every service page address; each expected address is this plus a service name and
     * ?ver= with the SPA cache version.
     */
    private static final String SSO = "https://csapp.carrier.example/CSAPP/SSO/";

    private static Fragment page(MainActivity main) {
        // waitFor is called with an always-true condition before the lookup so that a fragment
        // change started by the last action has a chance to be applied.
        waitFor(() -> true);
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String webAddress(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.canvasWebView)).getLastLoadedUrl();
    }

    /**
     * The click is sent to the inner row from getLinearLayout, not to the CHTButton view itself.
     */
    private static void press(MainActivity main, int button) {
        ((CHTButton) main.findViewById(button)).getLinearLayout().performClick();
    }

    @Test
    public void eachHomeButtonOpensItsPage() {
        // A stored account makes the service buttons open their pages; without one they lead to
        // the account page, as the next test shows.
        storeAccount("0912345678", "1234");
        MainActivity main = launchMain();
        // Waits for the SPA version 20261201, because every expected address ends in ?ver= with
        // it.
        waitFor(() -> "20261201".equals(main.spaVersion));
        // Each row pairs a home button id with its service name, e.g. R.id.smart must load SSO +
        // PrepaidPurchase?ver=20261201.
        Object[][] services = {{R.id.prepaidcard, "PrepaidSubscriber"}, {R.id.intro, "PrepaidTopUp"},
                {R.id.smart, "PrepaidPurchase"}, {R.id.phone_credit, "PrepaidNotify"},
                {R.id.recharge_list, "Prepaid45"}, {R.id.use, "Roaming"}};
        for (Object[] service : services) {
            // Goes back to page 100 before each press, because the previous press left the home
            // page and its buttons.
            main.navigateToPage(100);
            waitFor(() -> main.findViewById(R.id.prepaidcard) != null);
            press(main, (Integer) service[0]);
            assertTrue(page(main) instanceof ServiceFragment);
            assertEquals(SSO + service[1] + "?ver=20261201", webAddress(main));
            // 1013 is the value currentPage holds after any of these six service buttons.
            assertEquals(1013, MainActivity.currentPage);
        }
        main.navigateToPage(100);
        waitFor(() -> main.findViewById(R.id.prepaidcard) != null);
        // data_bonus opens the push message list rather than a web service page.
        press(main, R.id.data_bonus);
        assertTrue(page(main) instanceof PushMessageFragment);

        main.navigateToPage(100);
        waitFor(() -> main.findViewById(R.id.settings) != null);
        // settings starts an ACTION_DIAL intent for the service number instead of switching
        // fragments.
        press(main, R.id.settings);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800000000", dial.getDataString());
    }

    @Test
    public void aButtonSendsAUserWhoIsNotLoggedInToTheAccountPage() {
        MainActivity main = launchMain();
        // With no stored account, this service button shows AccountFragment titled 帳號管理.
        press(main, R.id.intro);
        assertTrue(page(main) instanceof AccountFragment);
        assertEquals("帳號管理", main.getActionBar().getTitle().toString());
    }

    @Test
    public void theDeepLinksRouteOpensItsServicePage() {
        storeAccount("0912345678", "1234");
        // redirCMD is the extra that SplashScreen fills from a link's cmd; 110008 selects the
        // roaming history service page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("redirCMD", "110008");
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class, intent));
        assertTrue(page(main) instanceof ServiceFragment);
        // Only the prefix is checked; this test does not wait for the ?ver= value.
        assertTrue(webAddress(main).startsWith(SSO + "PrepaidRoamingHistory?ver="));
        assertEquals("預付卡國際漫遊申請紀錄", main.getActionBar().getTitle().toString());
    }

    @Test
    public void theOptionsMenuOpensAboutAccountOrLeaves() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        assertTrue(page(main) instanceof AboutFragment);
        assertEquals("版本 1.5", ((TextView) main.findViewById(R.id.about_version)).getText().toString());
        assertEquals("範例通訊預付卡", ((TextView) main.findViewById(R.id.about_app_name)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_share);
        // menu_share opens the account page; the home press below returns to the about page
        // beneath it.
        assertTrue(page(main) instanceof AccountFragment);

        // home on a page other than the home page goes up
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page(main) instanceof AboutFragment);

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeOnTheHomePageOpensAndClosesTheDrawer() {
        MainActivity main = launchMain();
        // On the home page the home item toggles the drawer: the first press shows drawerList and
        // the second hides it.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(main.drawerList.isShown());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(main.drawerList.isShown());
    }

    @Test
    public void anInfoRowOfTheDrawerKeepsThePageAndTheDrawerOpen() {
        storeAccount("0912345678", "1234");
        MainActivity main = launchMain();
        // Waits until ServiceClient holds a non-empty session key before the drawer is used.
        waitFor(() -> !app.common.ServiceClient.getInstance().getSessionKey().isEmpty());
        // Row 1 refreshes the drawer; the wait for eight rows lets the refreshed list arrive.
        clickDrawerRow(main, 1);
        waitFor(() -> main.drawerList.getAdapter().getCount() == 8);
        // Home reopens the drawer; clicking row 4 then leaves currentPage at 100 with the drawer
        // still shown.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        clickDrawerRow(main, 4);
        assertEquals(100, MainActivity.currentPage);
        assertTrue(main.drawerList.isShown());
    }

    @Test
    public void backPopsThePageAndOnTheHomePageLeavesOnTheNextQuickPress() {
        MainActivity main = launchMain();
        // 99 opens AboutFragment; one back press pops it and returns to page 100.
        main.navigateToPage(99);
        assertTrue(page(main) instanceof AboutFragment);
        main.onBackPressed();
        assertEquals(100, MainActivity.currentPage);

        // Two presses on page 100 leave the activity running with the press-again toast shown;
        // only the third press, made right after, finishes it.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals("再按一次返回鍵離開", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theAccountChooserLoadsTheChosenAccount() {
        storeAccount("0912345678", "1234");
        storeAccount("0987654321", "5678");
        // With two stored accounts, launching shows a chooser dialog whose R.id.drop spinner lists
        // both.
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        Spinner accounts = chooser.findViewById(R.id.drop);
        assertEquals(2, accounts.getCount());
        // Index 1 is the second stored account; after OK it is loaded into both PushRegistrar and
        // the activity, and isLogin becomes true.
        accounts.setSelection(1);
        waitFor(() -> true);
        chooser.findViewById(R.id.dlg_ok).performClick();
        assertEquals("0987654321", PushRegistrar.getInstance().custNo);
        assertEquals("0987654321", main.custNo);
        assertTrue(main.isLogin);
    }

    @Test
    public void theWebPagesProgressDialogClosesWhenLoadingEnds() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = start(controller);
        // The static currentUrl and fragmentTitle are set before page 901 opens, and the WebView
        // is then expected to load currentUrl.
        MainActivity.currentUrl = "https://my.carrier.example/";
        MainActivity.fragmentTitle = "網頁";
        main.navigateToPage(901);
        assertTrue(page(main) instanceof WebFragment);
        WebView view = main.findViewById(R.id.canvasWebView);
        assertEquals("https://my.carrier.example/", shadowOf(view).getLastLoadedUrl());
        // The dialog shown while the page loads; it must still be up before the lifecycle cycle
        // below.
        Dialog first = ShadowAlertDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // back from the background while the page still loads: the stop's dialog goes, a new one shows
        controller.pause().stop().restart().start().resume();
        assertFalse(first.isShowing());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Reports 100 percent progress through the WebView's chrome client; the sleep and the wait
        // allow the dismissal to happen after a delay.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        Thread.sleep(300);
        waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theNotificationPromptAsksForThePermissionAndOpensTheAppsNotificationSettings() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled, launching must request POST_NOTIFICATIONS with request code
        // 0.
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity main = launchMain();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // A denied result shows the toast, then a prompt whose positive button opens this
        // package's notification settings.
        main.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("由於您的權限設定，APP中 訊息推播通知, 功能將無法使用。", ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.galvonex.prepaidcard", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
