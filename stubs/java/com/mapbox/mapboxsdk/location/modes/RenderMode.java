// Stand-in for the map library's location render modes (the map SDK is not served here); only the
// compass mode is used.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
