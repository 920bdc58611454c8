/*
 * Attaches suppressed exceptions through reflection, calling Throwable.addSuppressed only when the
 * runtime exposes it. The reflected Method objects are looked up once, when the nested holder
 * class is first initialised. Reflection failures are rethrown unchecked via sneakyThrow.
 */
package app.suppress;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

public class SuppressHelper {

    /**
     * Adds {@code exception} as a suppressed exception to {@code cause}, if the runtime
     * provides {@code Throwable.addSuppressed}.
     *
     * @param cause The cause exception
     * @param exception The suppressed exception
     * */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            // First access triggers the holder's static initialiser. A null here means no
            // single-Throwable addSuppressed exists, and the call becomes a no-op.
            Method addSuppressedMethod = SuppressMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // An exception thrown inside addSuppressed, such as for self-suppression, arrives
            // wrapped in InvocationTargetException and is rethrown as that wrapper.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a newly created object on each call.
     */
    public Y1.c_2 newStrategy() {
        return new Y1.b_2();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure turns the cast into a no-op, so checked throwables escape undeclared.
        // The RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Lazy holder: its static fields are resolved once, when the class is first touched.
     */
    private static final class SuppressMethods {
        public static final SuppressMethods INSTANCE = new SuppressMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // getMethods lists only public methods, including inherited ones.
            Method[] throwableMethods = Throwable.class.getMethods();

            Method foundAddSuppressed = null;
            for (Method currentMethod : throwableMethods) {
                if ("addSuppressed".equals(currentMethod.getName())) {
                    // singleOrNull yields null unless the array has exactly one element, so only
                    // the one-parameter Throwable overload matches.
                    Class[] parameterTypes = currentMethod.getParameterTypes();
                    // only the overload whose single parameter is a Throwable
                    if (Throwable.class.equals(ArraysKt.singleOrNull(parameterTypes))) {
                        foundAddSuppressed = currentMethod;
                        break;
                    }
                }
            }
            addSuppressedMethod = foundAddSuppressed;

            Method foundGetSuppressed = null;
            // Takes the first public method named getSuppressed, with no parameter check. It is
            // null if absent.
            for (Method currentMethod : throwableMethods) {
                if ("getSuppressed".equals(currentMethod.getName())) {
                    foundGetSuppressed = currentMethod;
                    break;
                }
            }
            getSuppressedMethod = foundGetSuppressed;
        }
    }
}
