/*
 * Each test sets values on the inherited server and launches MainActivity. It then polls with
 * waitFor for the effect: a version dialog, spaVersion, ServiceClient.allowOffline or the drawer's
 * detail rows. Tests that launch twice call stopActivities in between, and the second launch is
 * checked against the changed server state.
 */
package com.galvonex.prepaidcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.common.MenuItem2;
import app.common.ServiceClient;

import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What MainActivity fetches at start: the version check, the SPA cache version, robots.txt, the drawer's balances. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest extends AppTest {

    /** Starts with the server offering a version, and gives the check time to answer. */
    private MainActivity launchWithVersion(String version, String enforceUpdate, String enforceHint) {
        // Tests pass "1" or "0" for ENFORCEUPDATE and "true" or "false" for ENFORCEHINT, with
        // version "6".
        server.settings().put("VERSION", version);
        server.settings().put("ENFORCEUPDATE", enforceUpdate);
        server.settings().put("ENFORCEHINT", enforceHint);
        // Clears earlier dialogs so that a non-null getLatestAlertDialog can only come from this
        // launch.
        ShadowAlertDialog.reset();
        MainActivity main = launchMain();
        // The wait ends at the first dialog or after 1500 ms, so a launch that shows no dialog
        // still returns, as the optional-update test needs.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > end);
        return main;
    }

    @Test
    public void aForcedUpdateShowsADialogThatCannotBeCancelledAndOpensTheStore() {
        // ENFORCEUPDATE 1 gives a dialog that cannot be cancelled, and its positive button opens
        // the market page for this package.
        MainActivity main = launchWithVersion("6", "1", "false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("market://details?id=com.galvonex.prepaidcard", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void anOptionalUpdateShowsOnlyWithTheHint() {
        // With ENFORCEUPDATE 0, ENFORCEHINT decides: "false" gives no dialog, "true" gives one
        // that can be cancelled.
        launchWithVersion("6", "0", "false");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        stopActivities();
        launchWithVersion("6", "0", "true");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    @Test
    public void theSpaCacheVersionFallsBackToTheStoredPreference() {
        MainActivity main = launchMain();
        waitFor(() -> "20261201".equals(main.spaVersion));
        stopActivities();

        // A broken reply on the second launch must leave spaVersion at the 20261201 stored by the
        // first launch; the key leaving brokenReplies is taken as the sign that it was served.
        server.brokenReplies.put("/Settings/SpaCacheVersion", "<html>busy</html>");
        MainActivity second = launchMain();
        waitFor(() -> !server.brokenReplies.containsKey("/Settings/SpaCacheVersion"));
        stopActivities();
        assertEquals("20261201", second.spaVersion);
    }

    @Test
    public void robotsTxtSetsAllowOffline() {
        launchMain();
        waitFor(() -> ServiceClient.getInstance().allowOffline);
        stopActivities();

        server.settings().put("robots", "Disallow: /\n");
        launchMain();
        // Polls up to 20 times while allowOffline still holds the first launch's true, then waits
        // for it to turn false under Disallow: /.
        for (int i = 0; i < 20 && ServiceClient.getInstance().allowOffline; i++) waitFor(() -> true);
        waitFor(() -> !ServiceClient.getInstance().allowOffline);
    }

    @Test
    public void theRefreshRowListsTheBalancesSummedByDaBucket() {
        storeAccount("0912345678", "1234");
        MainActivity main = launchMain();
        // Returns the detail text of a drawer row; the balance rows hold markup with the number
        // between > and <.
        Function<Integer, String> detail = row -> ((MenuItem2) main.drawerList.getAdapter().getItem(row)).getDetail();
        waitFor(() -> main.drawerList.getAdapter().getCount() == 8);
        // Row 4 shows 15 at first; after mainBalance is set to 30000000 and the drawer is
        // refreshed, it must show 30.
        assertTrue(detail.apply(4).contains(">15<"));
        server.subscriber("0912345678").put("mainBalance", "30000000");
        clickDrawerRow(main, 1);
        waitFor(() -> main.drawerList.getAdapter().getCount() == 8 && detail.apply(4).contains(">30<"));
        assertEquals("0912345678", main.drawerItems.get(0).getTitle());
        assertEquals("4G語音&數據預付卡", detail.apply(2));
        // Row 3 must be a date in yyyy/MM/dd form ending at 23:59:59.
        assertTrue(detail.apply(3).matches("\\d{4}/\\d\\d/\\d\\d 23:59:59"));
        assertTrue(detail.apply(5).contains(">7.5<"));
        assertTrue(detail.apply(6).contains(">30<"));
        assertTrue(detail.apply(7).contains(">2<") && detail.apply(7).contains("GB"));
    }
}
