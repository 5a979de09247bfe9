// Stand-in for the map library's camera update factory (the map SDK is not served here).
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
