// Stand-in for Kotlin's ArraysKt.singleOrNull: the only element, or null.
package O1;

public final class e_2 {
    public static Object h(Object[] array) {
        return array.length == 1 ? array[0] : null;
    }
}
