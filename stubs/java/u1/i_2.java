// Stand-in for the Play services Task (a pending result); no member is used.
package u1;

public abstract class i_2<T> {
}
