// Stand-in for the map library's location component (the map SDK is not served here): the
// stand-in map draws no location puck, so it only keeps the activation options and the values set.
package com.mapbox.mapboxsdk.location;

public class LocationComponent {
    private LocationComponentActivationOptions options;
    private boolean enabled;
    private int renderMode;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.options = options;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The render mode, one of RenderMode's.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }
}
