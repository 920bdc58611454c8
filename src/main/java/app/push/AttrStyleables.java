package app.push;

import com.galvonex.prepaidcard.R;

/**
 * Attribute arrays of the custom views, read by index in their constructors.
 */
public final class AttrStyleables {

    // CHTButton: height, have_arrow, icon, title, caption, visible
    public static final int[] attrIdsGroup24 = {R.attr.height, R.attr.have_arrow, R.attr.icon,
            R.attr.title, R.attr.caption, R.attr.visible};

    // CHTSwitch: isChecked, text, textColor, textSize
    public static final int[] attrIdsGroup25 = {R.attr.isChecked, R.attr.text, R.attr.textColor,
            R.attr.textSize};
}
