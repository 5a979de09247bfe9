// Stand-in for the map library's map-ready callback (the map SDK is not served here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap map);
}
