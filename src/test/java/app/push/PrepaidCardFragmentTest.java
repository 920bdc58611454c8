/*
 * Starts MainActivity with a stored account and checks how the home page reacts to each number's
 * status on the carrier server: which dialog appears, which item is selected, the push token
 * prefix and which buttons are blocked.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import app.common.PushRegistrar;

import com.galvonex.prepaidcard.AppTest;
import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;
import com.galvonex.prepaidcard.utils.CHTButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrepaidCardFragmentTest extends AppTest {

    /**
     * The account is stored before launch so MainActivity starts with it; the wait ends when
     * lastSelectedItem leaves -1, and each test then reads that value as the chosen status.
     */
    private MainActivity launchAs(String number, String pin) {
        storeAccount(number, pin);
        MainActivity main = launchMain();
        waitFor(() -> main.lastSelectedItem != -1);
        return main;
    }

    private static void press(MainActivity main, int button) {
        ((CHTButton) main.findViewById(button)).getLinearLayout().performClick();
    }

    @Test
    public void expiringSoonShowsTheExpiryDialogWhoseButtonOpensRecharge() {
        MainActivity main = launchAs("0987654321", "5678");
        assertEquals(1, main.lastSelectedItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的預付卡門號將過效期，建議立即儲值", shadowOf(dialog).getMessage().toString());
        // the foreign-worker flag sets the push token prefix
        assertEquals("FW,", PushRegistrar.getInstance().pushToken);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that holds at once still idles the main looper one time, which lets the
        // click's work run.
        waitFor(() -> true);
        Intent recharge = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recharge.getAction());
        assertTrue(recharge.getDataString().contains("PrepaidNumber=0987654321"));
    }

    @Test
    public void anExpiredNumberShowsTheExpiredDialog() {
        MainActivity main = launchAs("0911000111", "1111");
        assertEquals(2, main.lastSelectedItem);
        assertEquals("您的預付卡門號已過效期，敬請立刻儲值",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anActiveNumberShowsNoDialog() {
        MainActivity main = launchAs("0912345678", "1234");
        assertEquals(0, main.lastSelectedItem);
        // The latest dialog is still the progress dialog, so no status alert followed it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals("", PushRegistrar.getInstance().pushToken);
    }

    @Test
    public void aDeletedNumberBlocksThreeButtonsWithAToast() {
        MainActivity main = launchAs("0922000222", "2222");
        assertEquals(4, main.lastSelectedItem);
        for (int button : new int[]{R.id.prepaidcard, R.id.intro, R.id.smart}) {
            ShadowToast.reset();
            press(main, button);
            assertEquals("您的預付卡門號已失效且由系統自動退租，謝謝您的愛用。", ShadowToast.getTextOfLatestToast());
            // currentPage stays at 100 for each blocked button, while the data bonus button still
            // opens and moves it to 110.
            assertEquals(100, MainActivity.currentPage);
        }
        press(main, R.id.data_bonus);
        assertEquals(110, MainActivity.currentPage);
    }
}
