// Stand-in for the kankan wheel widget: only its type is named (text scaling stops at it).
package kankan.wheel.widget;

import android.content.Context;
import android.view.View;

public class WheelView extends View {
    public WheelView(Context context) {
        super(context);
    }
}
