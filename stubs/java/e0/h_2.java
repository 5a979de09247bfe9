// Stand-in for the transport library's schedule callback; the exception is null on success.
package e0;

public interface h_2 {
    void a(Exception error);
}
