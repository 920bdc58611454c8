/*
 * Exercises ServiceClient's standalone helpers on a directly built instance: reply decryption,
 * number and size formatting, masking, date math, preferences, text scaling, endpoint lookup and
 * JSON checks. AppTest resets the singleton, the device id and the carrier server before each
 * test.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.prepaidcard.AppTest;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceClient client = new ServiceClient();

    @Test
    public void decryptResponseOpensAnAesReplyKeyedByPackageAndDevice() throws Exception {
        // Builds a reply the way decryptResponse expects it: AES/CBC with PKCS5 padding, a 32-byte
        // key that begins with a package name's UTF-8 bytes, an IV equal to the ANDROID_ID that
        // AppTest stores, and the result encoded in Base64 without line wraps.
        byte[] key = new byte[32];
        byte[] name = "com.galvonex.customerService".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, key, 0, name.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)));
        String data = Base64.encodeToString(cipher.doFinal("{\"result\":1}".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        assertEquals("{\"result\":1}", client.decryptResponse("{\"Encrypted\":\"true\",\"Data\":\"" + data + "\"}", app));
        // A reply without the Encrypted marker is returned as it is.
        assertEquals("{\"result\":2}", client.decryptResponse("{\"result\":2}", app));
    }

    @Test
    public void quotaCountAndSizeTexts() {
        // Quota values are divided by a million: 7500000 gives 7.5, 12345678 gives 12.3456 (cut at
        // four places, not rounded), 150000000 gives 150 with no decimals, and null reads as 0.
        assertTrue(client.formatQuotaText("7500000", app).contains(">7.5</font></bold></big1> <small>元</small>"));
        assertTrue(client.formatQuotaText("12345678", app).contains(">12.3456<"));
        assertTrue(client.formatQuotaText("150000000", app).contains(">150<"));
        assertTrue(client.formatQuotaText(null, app).contains(">0<"));
        assertTrue(client.formatCountText("30", app).contains(">30</font></bold></big1> <small>則</small>"));
        assertTrue(client.formatCountText("", app).contains(">0<"));
        // Sizes are bytes in binary units: 2147483648 is 2 × 1024³ and shows as 2 GB, 524288000 is
        // 500 × 1024² and shows as 500 MB, and null falls to 0 MB.
        assertTrue(client.formatDataSize("2147483648").endsWith(">2</font></bold></big1> <small>GB</small>"));
        assertTrue(client.formatDataSize("524288000").endsWith(">500</font></bold></big1> <small>MB</small>"));
        assertTrue(client.formatDataSize(null).endsWith(">0</font></bold></big1> <small>MB</small>"));
    }

    @Test
    public void maskingDatesAndTheUpdateWindow() {
        // Masking keeps a leading part and stars every other digit after it: ten digits keep four,
        // six digits keep two.
        assertEquals("0912*4*6*8", client.maskString("0912345678"));
        assertEquals("12*4*6", client.maskString("123456"));
        // The result is the first date minus the second in days; an unparseable date gives 0.
        assertEquals(4, client.daysBetween("2026/12/20 00:00:00", "2026/12/16 00:00:00"));
        assertEquals(0, client.daysBetween("not a date", "2026/12/16 00:00:00"));
        assertFalse(client.isRecentlyUpdated());
        client.setSessionKey("{}");
        // A new client reports no recent update until a session key is set.
        assertTrue(client.isRecentlyUpdated());
    }

    @Test
    public void preferencesAreStoredAndMissingOnesAreEmpty() {
        client.savePreference(app, "SPAVERSION", "9");
        assertEquals("9", client.getPreference(app, "SPAVERSION"));
        assertEquals("", client.getPreference(app, "missing"));
    }

    @Test
    public void scaleTextSizesScalesNestedTextsAndStopsAtAWheel() {
        // With these metrics, each 32px text is halved to 16px.
        client.setScreenMetrics(2f, 400, 700, 1f);
        LinearLayout root = new LinearLayout(app);
        LinearLayout inner = new LinearLayout(app);
        TextView text = new TextView(app);
        EditText edit = new EditText(app);
        Button button = new Button(app);
        TextView afterWheel = new TextView(app);
        for (TextView view : new TextView[]{text, edit, button, afterWheel}) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32);
        inner.addView(edit);
        root.addView(text);
        root.addView(inner);
        root.addView(button);
        root.addView(new WheelView(app));
        root.addView(afterWheel);
        // The walk reaches texts nested in child layouts and subclasses such as EditText and
        // Button, but stops at the WheelView, so later siblings stay unscaled.
        client.scaleTextSizes(root);
        assertEquals(16f, text.getTextSize(), 0.01);
        assertEquals(16f, edit.getTextSize(), 0.01);
        assertEquals(16f, button.getTextSize(), 0.01);
        assertEquals(32f, afterWheel.getTextSize(), 0.01);
    }

    @Test
    public void endpointUrls() {
        assertEquals("https://csapp.carrier.example/CSAPP/apis/", client.getEndpointUrl(0, app));
        assertEquals("https://csapp.carrier.example/CSAPP/SSO/", client.getEndpointUrl(100, app));
        assertEquals("https://service.carrier.example/", client.getEndpointUrl(101, app));
        assertEquals("https://my.carrier.example/", client.getEndpointUrl(102, app));
        // Ids 0 and 100 to 102 map to fixed bases; 1 and 5 have none and give an empty string,
        // while 10 resolves to a non-empty value.
        assertEquals("", client.getEndpointUrl(1, app));
        assertEquals("", client.getEndpointUrl(5, app));
        assertFalse(client.getEndpointUrl(10, app).isEmpty());
    }

    @Test
    public void aCleanHostIsNotCompromised() {
        assertFalse(ServiceClient.isDeviceCompromised());
    }

    @Test
    public void jsonChecksAndTheOfflineReply() {
        assertTrue(client.isValidJson("{\"result\":1}"));
        assertFalse(client.isValidJson("<html>busy</html>"));
        // Only a JSON object counts: both HTML and a top-level array are rejected.
        assertFalse(client.isValidJson("[1]"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the request is not sent, and a fixed reply with result -1 and a
        // connection message comes back instead.
        assertEquals("{\"result\":-1, \"msg\":\"網路連線異常，請檢查網路狀態...\"}",
                client.requestGetJson("https://service.carrier.example/Prepaid/LoginAuth", null, app));
    }
}
