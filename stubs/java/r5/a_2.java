// Stand-in for javax.inject's Provider.
package r5;

public interface a_2<T> {
    T get();
}
