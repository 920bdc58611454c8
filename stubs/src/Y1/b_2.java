// Stand-in for an outside library's default strategy.
package Y1;

public class b_2 implements c_2 {
}
