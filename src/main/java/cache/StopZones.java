package cache;

import java.util.ArrayList;
import java.util.List;

import app.model.Place;
import zones.Polygon;
import zones.Stop;

/**
 * The zones where a pickup is taken only at fixed stops. A place inside such a zone is refused,
 * and getStops then gives that zone's stops to choose from.
 */
public class StopZones {

    private List<Polygon> zones = new ArrayList<>();
    private List<Stop> stops;

    public void setData(List<Polygon> zones) {
        this.zones = zones != null ? zones : new ArrayList<Polygon>();
    }

    public boolean accepts(Place place) {
        for (Polygon zone : zones) {
            if (!zone.getStops().isEmpty() && zone.contains(place.latitude, place.longitude)) {
                stops = zone.getStops();
                return false;
            }
        }
        stops = null;
        return true;
    }

    /**
     * The stops of the zone that refused the last place, or null.
     */
    public List<Stop> getStops() {
        return stops;
    }
}
