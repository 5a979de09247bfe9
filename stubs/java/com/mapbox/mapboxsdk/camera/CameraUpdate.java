// Stand-in for the map library's camera update (the map SDK is not served here): the position a
// camera move goes to.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getPosition() {
        return position;
    }
}
