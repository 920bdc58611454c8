// Plain stand-in for the launcher badge library ShortcutBadger: the launcher is the device's; the
// count is kept where the host can read it.
package me.leolin.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    private static int count;

    public static boolean applyCount(Context context, int badgeCount) {
        count = badgeCount;
        return true;
    }

    public static int getCount() {
        return count;
    }
}
