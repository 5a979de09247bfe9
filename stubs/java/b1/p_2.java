// Stand-in for the Play services Preconditions (null checks).
package b1;

import java.util.Objects;

public final class p_2 {
    private p_2() {
    }

    public static <T> T j(T reference) {
        return Objects.requireNonNull(reference, "null reference");
    }

    public static <T> T k(T reference, Object message) {
        return Objects.requireNonNull(reference, String.valueOf(message));
    }
}
