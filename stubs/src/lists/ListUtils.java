// Stand-in for Kotlin's optimizeReadOnlyList: no element and one element get the compact lists.
package lists;

import java.util.Collections;
import java.util.List;

public final class ListUtils {
    public static List optimize(List list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }
}
