// Stand-in for the map library's point type (the map SDK itself is not served here): a latitude
// and a longitude in degrees.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
