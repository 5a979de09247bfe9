// Stand-in for the dependency-injection library's Factory (a Provider that builds its value).
package j0;

public interface b_2<T> extends r5.a_2<T> {
}
