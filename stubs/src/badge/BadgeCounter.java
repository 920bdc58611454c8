// Plain stand-in for a launcher badge library (ShortcutBadger): the launcher is the device's; the
// count is kept where the host can read it.
package badge;

import android.content.Context;

public final class BadgeCounter {
    private static int count;

    public static void setCount(Context context, int badgeCount) {
        count = badgeCount;
    }

    public static int getCount() {
        return count;
    }
}
