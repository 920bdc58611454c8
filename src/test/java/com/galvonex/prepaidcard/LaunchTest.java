/*
 * Tests that SplashScreen forwards a view link to MainActivity, and that backing out of the splash
 * starts nothing. The first test feeds the splash a link and advances the main looper past its
 * delay. It checks that MainActivity is started with the link's query values copied into extras.
 * It then builds MainActivity from that intent and checks the logged analytics event, the title
 * and the eight home buttons. The second test presses back, tears the splash down and checks that
 * no activity is started once the same time has passed.
 */
package com.galvonex.prepaidcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void splashOpensHomePageWithItsEightButtons() {
        // The query parameters cmd, custno and code should reappear below as the extras redirCMD,
        // redirCustNO and qrcode; md is not checked.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/app?cmd=110001&custno=0912345678&md=m&code=q"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, link).setup().get();
        // Advances the main looper clock by 2300 ms so that any runnable posted with a delay due
        // by then runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("110001", next.getStringExtra("redirCMD"));
        assertEquals("0912345678", next.getStringExtra("redirCustNO"));
        assertEquals("q", next.getStringExtra("qrcode"));

        // Clears the events logged during the splash, so the contains check below can only match
        // an event logged by MainActivity.
        FirebaseAnalytics.getInstance(splash).loggedEvents.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Polls until the first home button exists before anything on the home page is read.
        waitFor(() -> main.findViewById(R.id.prepaidcard) != null);
        assertTrue(FirebaseAnalytics.getInstance(main).loggedEvents.contains("瀏覽頁面_主畫面_首頁"));
        assertEquals("範例通訊預付卡", main.getActionBar().getTitle().toString());
        // buttons and titles are parallel arrays: index i pairs a view id with the text its
        // tv_title must show, e.g. R.id.intro with 儲值.
        int[] buttons = {R.id.prepaidcard, R.id.intro, R.id.smart, R.id.settings, R.id.data_bonus,
                R.id.phone_credit, R.id.recharge_list, R.id.use};
        String[] titles = {"門號資訊", "儲值", "主帳購買", "客服專線", "推播訊息", "通知設定", "預付卡升級5G", "國際漫遊"};
        for (int i = 0; i < buttons.length; i++) {
            View button = main.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(titles[i], ((TextView) button.findViewById(R.id.tv_title)).getText().toString());
        }
    }

    @Test
    public void backDuringTheSplashDelayOpensNoHomePage() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        splash.get().onBackPressed();
        // The looper is idled again after destroy, so any start still queued by the splash gets
        // its chance to run before the null check.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
