// Stand-in for the transport library's clock (milliseconds).
package r0;

public interface a_2 {
    long a();
}
