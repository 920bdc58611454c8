// Stand-in for a logging library: errors go to the Android log.
package logging;

import android.util.Log;

public final class Logger {
    public static void error(Throwable throwable) {
        Log.e("App", String.valueOf(throwable.getMessage()), throwable);
    }
}
