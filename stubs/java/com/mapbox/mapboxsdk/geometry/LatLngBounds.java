// Stand-in for the map library's bounding box (the map SDK is not served here): a box given by its
// north, east, south and west edges in degrees.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double latitudeNorth, longitudeEast, latitudeSouth, longitudeWest;

    private LatLngBounds(double latitudeNorth, double longitudeEast, double latitudeSouth, double longitudeWest) {
        this.latitudeNorth = latitudeNorth;
        this.longitudeEast = longitudeEast;
        this.latitudeSouth = latitudeSouth;
        this.longitudeWest = longitudeWest;
    }

    public static LatLngBounds from(double latitudeNorth, double longitudeEast, double latitudeSouth, double longitudeWest) {
        return new LatLngBounds(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest);
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }
}
