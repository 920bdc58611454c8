// Stand-in for the request queue library's (Volley's) Response listeners.
package Q;

public final class o_2 {
    /** Answer listener. */
    public interface b_2 {
        void a(Object response);
    }

    /** Error listener. */
    public interface a_2 {
        void a(t_2 error);
    }
}
