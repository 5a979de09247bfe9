package zones;

import java.util.List;

import points.GeoPoint;

/**
 * A named zone: its outline (closed, the first vertex repeated last) and the stops where a pickup
 * inside it takes place.
 */
public class Polygon {
    private final String name;
    private final List<GeoPoint> outline;
    private final List<Stop> stops;

    public Polygon(String name, List<GeoPoint> outline, List<Stop> stops) {
        this.name = name;
        this.outline = outline;
        this.stops = stops;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * Whether the point lies inside the outline (even-odd rule over its edges).
     */
    public boolean contains(double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            GeoPoint a = outline.get(i);
            GeoPoint b = outline.get(j);
            if ((a.latitude > latitude) != (b.latitude > latitude)
                    && longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
