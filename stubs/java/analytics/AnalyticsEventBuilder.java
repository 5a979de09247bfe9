// Stand-in for the analytics hit builder: builds the parameters of one screen-view hit.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public AnalyticsEventBuilder() {
        hit.put("type", "screenview");
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
