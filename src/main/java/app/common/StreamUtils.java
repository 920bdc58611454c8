/*
 * Closes input and output streams while ignoring null and any exception from close, both public
 * methods passing through one private helper that accepts any Closeable.
 */
package app.common;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams, ignoring null and any failure to close.
 */
public final class StreamUtils {

    public static void closeQuietly(InputStream input) {
        close(input);
    }

    public static void closeOutputQuietly(OutputStream output) {
        close(output);
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }
}
