// Stand-in for the request queue library's (Volley's) error.
package Q;

public class t_2 extends Exception {
    public t_2(Throwable cause) {
        super(cause);
    }
}
