/*
 * Tests how MyFirebaseMessagingService stores, notifies and counts push messages, and how it
 * handles a new token. Payloads are fed straight into onMessageReceived and onNewToken. The
 * results are read from the PushInfo table, the notification manager, the ShortcutBadger count and
 * badge broadcast, the stored accounts and the server's subscriber record. Messages arrive either
 * as a data map or as a JSON notification body with the same keys. Their start and end times are
 * formatted relative to now, so the offsets passed decide whether a message falls inside its
 * window. The last test opens the push page in MainActivity to check the order and that viewing
 * marks everything read.
 */
package com.galvonex.prepaidcard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import app.common.InfoItem;
import app.common.PrepaidDbHelper;
import app.common.PushRegistrar;
import app.push.PushMessageFragment;

import me.leolin.shortcutbadger.ShortcutBadger;

import com.galvonex.prepaidcard.AppTest;
import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * Formats now plus the offset as yyyy/MM/dd HH:mm:ss, e.g. time(-DAY) is this moment
     * yesterday.
     */
    private static String time(long offset) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TRADITIONAL_CHINESE)
                .format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * deviceno and isall are fixed; start and end are offsets from now, passed through time.
     */
    private static Map<String, String> message(String key, String type, String content, long start, long end) {
        Map<String, String> data = new HashMap<>();
        data.put("msgkey", key);
        data.put("pushtypecode", type);
        data.put("pushcontent", content);
        data.put("deviceno", "0912345678");
        data.put("starttime", time(start));
        data.put("endtime", time(end));
        data.put("isall", "N");
        return data;
    }

    /**
     * Counts PushInfo rows, opening and closing its own database on each call.
     */
    private int storedMessages() {
        SQLiteDatabase db = new PrepaidDbHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM PushInfo", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void aListedMessageInsideItsWindowIsStoredOnceNotifiedAndCounted() {
        // A PPmsg whose window runs from a day ago to a day ahead is stored, notified and counted;
        // its double quotes must reach the notification text unchanged.
        service.onMessageReceived(new RemoteMessage(message("k1", "PPmsg", "本月優惠 \"加量\"", -DAY, DAY), null));
        assertEquals(1, storedMessages());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("本月優惠 \"加量\"", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        assertEquals(1, ShortcutBadger.getCount());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        // The same msgkey sent again after clearing notifications adds no row and no new
        // notification.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(message("k1", "PPmsg", "本月優惠 \"加量\"", -DAY, DAY), null));
        assertEquals(1, storedMessages());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aNotificationBodyHoldingJsonIsStoredAndNotified() {
        // The same fields as a JSON string, sent as the notification body with no data map.
        String body = "{\"msgkey\":\"n1\",\"pushtypecode\":\"bm\",\"pushcontent\":\"帳單通知\",\"deviceno\":\"0912345678\","
                + "\"starttime\":\"" + time(-DAY) + "\",\"endtime\":\"" + time(DAY) + "\",\"isall\":\"N\"}";
        service.onMessageReceived(new RemoteMessage(null, body));
        assertEquals(1, storedMessages());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void unlistedOrOutOfWindowMessagesAreOnlyStoredAndAnEmptyKeyIsDropped() {
        // Type "other", and a PPmsg whose window ended yesterday, are both stored but neither is
        // notified.
        service.onMessageReceived(new RemoteMessage(message("k2", "other", "其他", -DAY, DAY), null));
        service.onMessageReceived(new RemoteMessage(message("k3", "PPmsg", "已過期", -3 * DAY, -2 * DAY), null));
        assertEquals(2, storedMessages());
        assertEquals(0, shadowOf(notifications).size());

        // An empty msgkey and a body that is not JSON both leave the count at 2.
        service.onMessageReceived(new RemoteMessage(message("", "PPmsg", "沒有鍵", -DAY, DAY), null));
        service.onMessageReceived(new RemoteMessage(null, "not json"));
        assertEquals(2, storedMessages());
    }

    @Test
    public void aNewTokenIsSavedToEveryAccountAndSentWithUpdateProfile() {
        // Two accounts are stored so the test can check that onNewToken writes regId to every
        // stored account, not only the one loaded at index 0.
        Account first = storeAccount("0912345678", "1234");
        Account second = storeAccount("0987654321", "5678");
        PushRegistrar.getInstance().loadAccount(app, 0);
        service.onNewToken("token-2");
        AccountManager accounts = AccountManager.get(app);
        assertEquals("token-2", accounts.getUserData(first, "regId"));
        assertEquals("token-2", accounts.getUserData(second, "regId"));
        assertTrue(((JSONArray) server.subscriber("0912345678").get("pushIds")).contains("token-2"));
    }

    @Test
    public void anUpdateProfileWhoseReplyFailsIsSentOnce() {
        storeAccount("0912345678", "1234");
        PushRegistrar.getInstance().loadAccount(app, 0);
        // With UpdateProfile replies marked failed, exactly one more request must reach the
        // server, and the server must still record the token.
        server.failedReplies.add("/Prepaid/UpdateProfile");
        int before = server.requestCounts.getOrDefault("/Prepaid/UpdateProfile", 0);
        service.onNewToken("token-3");
        assertEquals(before + 1, (int) server.requestCounts.get("/Prepaid/UpdateProfile"));
        assertTrue(((JSONArray) server.subscriber("0912345678").get("pushIds")).contains("token-3"));
    }

    @Test
    public void thePushPageListsTheMessagesNewestFirstAndMarksThemRead() throws Exception {
        service.onMessageReceived(new RemoteMessage(message("a", "PPmsg", "較早的訊息", -DAY, DAY), null));
        // Sleeps 1100 ms so the second message arrives more than a second after the first.
        Thread.sleep(1100);
        service.onMessageReceived(new RemoteMessage(message("b", "PPmsg", "最新的訊息", -DAY, DAY), null));
        assertEquals(2, ShortcutBadger.getCount());

        storeAccount("0912345678", "1234");
        MainActivity main = launchMain();
        main.navigateToPage(110);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PushMessageFragment);
        ListView list = main.findViewById(R.id.push_message_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("最新的訊息", ((InfoItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("較早的訊息", ((InfoItem) list.getAdapter().getItem(1)).getTitle());
        // Showing the list resets the badge to 0 and leaves no PushInfo row with isread "false".
        assertEquals(0, ShortcutBadger.getCount());
        SQLiteDatabase db = new PrepaidDbHelper(app).getReadableDatabase();
        Cursor unread = db.rawQuery("SELECT count(*) FROM PushInfo WHERE isread=?", new String[]{"false"});
        unread.moveToFirst();
        assertEquals(0, unread.getInt(0));
        unread.close();
        db.close();
    }
}
