// Stand-in for Play services' analytics HitBuilders: ScreenViewBuilder builds the parameters of
// one screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
