package app.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A point given by latitude and longitude.
 */
public class Coordinates {
    public double latitude;
    public double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The same point as the map's type.
     */
    public LatLng toMapLatLng() {
        return new LatLng(latitude, longitude);
    }
}
