// Stand-in for the map library's location component (the map SDK is not served here): the
// stand-in map draws no location puck, so it only keeps the activation options and the values set.
package com.mapbox.mapboxsdk.location;

public class LocationComponent {
    private LocationComponentActivationOptions options;
    private boolean n;
    private int q;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.options = options;
    }

    public void N(boolean value) {
        n = value;
    }

    /**
     * The render mode (the screens say so where they pass 4).
     */
    public void Q(int renderMode) {
        q = renderMode;
    }
}
