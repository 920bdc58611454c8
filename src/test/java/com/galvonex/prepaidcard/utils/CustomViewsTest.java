/*
 * Tests that CHTButton and CHTSwitch apply their XML attributes, and that the switch flips when
 * tapped. Each view is built from a Robolectric attribute set with the application context, and
 * its inner row from getLinearLayout is inspected. For the button the checks cover texts, icon,
 * row height, arrow and visibility. For the switch they cover text, color, size and the on or off
 * image. The switch test also taps the image and the title and calls setChecked, checking that the
 * state and image follow each time.
 */
package com.galvonex.prepaidcard.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.prepaidcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chtButtonTakesItsXmlAttributes() {
        // Every attribute is set, so icon and caption are expected VISIBLE, while have_arrow false
        // makes the arrow wrapper INVISIBLE rather than GONE.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "門號資訊").addAttribute(R.attr.caption, "查詢門號")
                .addAttribute(R.attr.icon, "@drawable/i_info").addAttribute(R.attr.height, "120")
                .addAttribute(R.attr.have_arrow, "false").build();
        CHTButton button = new CHTButton(app, attrs);
        View row = button.getLinearLayout();
        assertEquals("門號資訊", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        TextView caption = row.findViewById(R.id.tv_caption);
        assertEquals("查詢門號", caption.getText().toString());
        assertEquals(View.VISIBLE, caption.getVisibility());
        ImageView icon = row.findViewById(R.id.iv_image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.i_info, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The height attribute "120" is expected on the row's layout params as 120.
        assertEquals(120, row.getLayoutParams().height);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ll_arrow_wrap).getVisibility());
        assertEquals(View.VISIBLE, row.getVisibility());

        // Only visible=false is set: the row is GONE, icon and caption without attributes are
        // GONE, and the arrow keeps VISIBLE.
        CHTButton plain = new CHTButton(app, Robolectric.buildAttributeSet().addAttribute(R.attr.visible, "false").build());
        assertEquals(View.GONE, plain.getLinearLayout().getVisibility());
        assertEquals(View.GONE, plain.getLinearLayout().findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.GONE, plain.getLinearLayout().findViewById(R.id.tv_caption).getVisibility());
        assertEquals(View.VISIBLE, plain.getLinearLayout().findViewById(R.id.ll_arrow_wrap).getVisibility());
    }

    @Test
    public void chtSwitchTakesItsXmlAttributesAndFlipsOnATap() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "記住帳號").addAttribute(R.attr.isChecked, "true")
                .addAttribute(R.attr.textColor, "#FF0000FF").addAttribute(R.attr.textSize, "20").build();
        CHTSwitch sw = new CHTSwitch(app, attrs);
        TextView title = sw.getLinearLayout().findViewById(R.id.tv_title);
        ImageView image = sw.getLinearLayout().findViewById(R.id.iv_image);
        assertEquals("記住帳號", title.getText().toString());
        assertEquals(0xFF0000FF, title.getCurrentTextColor());
        // Size 20 is compared after multiplying by scaledDensity, so it is treated as sp; 0.01
        // absorbs float rounding.
        assertEquals(20f * app.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
        assertEquals(true, sw.isChecked());
        assertEquals(R.drawable.switch_on, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Tapping either the image or the title toggles the state, and each toggle swaps the
        // drawable.
        image.performClick();
        assertEquals(false, sw.isChecked());
        assertEquals(R.drawable.switch_off, shadowOf(image.getDrawable()).getCreatedFromResId());
        title.performClick();
        assertEquals(true, sw.isChecked());
        // setChecked also updates the image, not only the state.
        sw.setChecked(false);
        assertEquals(R.drawable.switch_off, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
