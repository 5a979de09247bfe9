/*
 * Holds a single compile-time int constant named iconResId.
 */
package res.ids;

public final class ResourceIds {
    public static final int iconResId = 2131231264;
}
