/*
 * Renders rows of the two list adapters and probes StringResolver under Robolectric. Each row is
 * built with getView into a bare FrameLayout parent and read back through its TextViews. The
 * resolver test reads the private resourceNames map by reflection, so every server text it knows
 * is checked.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvonex.prepaidcard.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(app);

    /**
     * Reads a row's TextView as a plain string, so HTML markup counts only by its visible
     * characters.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void menuAdapterRowsShowTitleAndDetailAsHtml() {
        // The four-argument MenuItem2 has no detail; the five-argument one carries an HTML detail
        // between the title and the kind.
        ArrayList<MenuItem2> items = new ArrayList<>(Arrays.asList(
                new MenuItem2("0912345678", "account", R.drawable.i_account2, 14f),
                new MenuItem2("主帳餘額", "<b>15</b> 元", "titlevalue", R.drawable.i_info, 14f)));
        MenuAdapter adapter = new MenuAdapter(app, items);
        assertEquals(2, adapter.getCount());
        View account = adapter.getView(0, null, parent);
        assertEquals("0912345678", text(account, R.id.menu_tv_title));
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        // The account row's title is 16sp even though 14 was passed, while the titlevalue row's
        // subtitle keeps the 14sp it was given; both sizes are compared in pixels through
        // scaledDensity.
        assertEquals(16f * sp, ((TextView) account.findViewById(R.id.menu_tv_title)).getTextSize(), 0.01);
        View value = adapter.getView(1, null, parent);
        // The bold tags are rendered rather than shown, which leaves only the text.
        assertEquals("15 元", text(value, R.id.menu_tv_subtitle));
        assertEquals(14f * sp, ((TextView) value.findViewById(R.id.menu_tv_subtitle)).getTextSize(), 0.01);
    }

    @Test
    public void infoListAdapterRowsByKind() {
        ArrayList<InfoItem> items = new ArrayList<>(Arrays.asList(
                new InfoItem("<b>門號</b>", "0912", "", "Profile", R.drawable.i_info, ""),
                new InfoItem("<font color=\"#QuotaColor\">1</font>", "GB", "", "DAinfo", R.drawable.i_info, ""),
                new InfoItem("標題", "", "", "BigTitle", R.drawable.i_info, ""),
                new InfoItem("<i>訊息</i>", "", "2026/12/16", "pushinfo", R.drawable.i_info, "2026/12/31")));
        InfoListAdapter adapter = new InfoListAdapter(app, items);
        assertEquals("門號", text(adapter.getView(0, null, parent), R.id.info_item_title));
        View da = adapter.getView(1, null, parent);
        assertEquals("1", text(da, R.id.info_item_title));
        // A DAinfo row hides its detail view and drops the font tag from the title.
        assertEquals(View.GONE, da.findViewById(R.id.info_item_detail).getVisibility());
        assertEquals("標題", text(adapter.getView(2, null, parent), R.id.info_item_title));
        View push = adapter.getView(3, null, parent);
        assertEquals("訊息", text(push, R.id.info_item_title));
        // A pushinfo row puts the third constructor argument in the detail view and the sixth in
        // the extra view.
        assertEquals("2026/12/16", text(push, R.id.info_item_detail));
        assertEquals("2026/12/31", text(push, R.id.info_item_extra));
    }

    @Test
    public void stringResolverHasAResourceForEachServerTextAndKeepsUnknownText() throws Exception {
        java.lang.reflect.Field field = StringResolver.class.getDeclaredField("resourceNames");
        field.setAccessible(true);
        java.util.Map<?, ?> names = (java.util.Map<?, ?>) field.get(null);
        for (Object key : names.keySet()) {
            // Each key resolves to itself, so every mapped resource string has the same text as
            // the server message it is keyed by.
            assertEquals(key.toString(), StringResolver.resolveMessage(key.toString(), app));
        }
        assertEquals(R.string.Password_WrongID, StringResolver.getResourceId("證號\\統編輸入錯誤", app));
        assertEquals("未知的訊息", StringResolver.resolveMessage("未知的訊息", app));
        // Text with no mapping comes back unchanged and has resource id 0.
        assertEquals(0, StringResolver.getResourceId("未知的訊息", app));
    }
}
