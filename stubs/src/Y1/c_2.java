// Stand-in for an outside library's strategy type; nothing calls its members.
package Y1;

public interface c_2 {
}
