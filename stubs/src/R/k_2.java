// Stand-in for the request queue library's (Volley's) string request: method, address and listeners.
package R;

import Q.o_2;

public class k_2 {
    public final int method;
    public final String url;
    public final o_2.b_2 listener;
    public final o_2.a_2 errorListener;

    public k_2(int method, String url, o_2.b_2 listener, o_2.a_2 errorListener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }
}
