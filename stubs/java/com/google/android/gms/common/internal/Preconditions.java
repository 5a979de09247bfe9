// Stand-in for Play services' Preconditions (null checks).
package com.google.android.gms.common.internal;

import java.util.Objects;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return Objects.requireNonNull(reference, "null reference");
    }

    public static <T> T checkNotNull(T reference, Object message) {
        return Objects.requireNonNull(reference, String.valueOf(message));
    }
}
