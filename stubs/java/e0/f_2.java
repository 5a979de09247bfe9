// Stand-in for the transport library's transport (sends events of one payload type).
package e0;

public interface f_2<T> {
    void a(c_2<T> event);
}
