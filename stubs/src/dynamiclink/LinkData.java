// Stand-in for a dynamic link's data: the deep link it carries.
package dynamiclink;

import android.net.Uri;

public final class LinkData {
    private final Uri link;

    LinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
