// Stand-in for the transport library's transformer (turns a payload into another form).
package e0;

public interface e_2<T, U> {
    U apply(T input);
}
