// Stand-in for androidx.core's ViewCompat: hands window insets to a listener.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    public interface OnApplyWindowInsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        // A null listener is not checked here: androidx then removes the view's listener, but this
        // stub installs a lambda that throws NullPointerException once insets arrive.
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).insets);
    }
}
