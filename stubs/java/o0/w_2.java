// Stand-in for the transport library's work initializer (reschedules stored uploads at start).
package o0;

public interface w_2 {
    void c();
}
