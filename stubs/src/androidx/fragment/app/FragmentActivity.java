// Stand-in for androidx.fragment's FragmentActivity: the app uses only framework fragments, so a
// plain Activity serves.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
