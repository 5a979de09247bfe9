// Stand-in for the transport library's event priority.
package e0;

public enum d_2 {
    DEFAULT
}
