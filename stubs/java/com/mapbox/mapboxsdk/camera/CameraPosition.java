// Stand-in for the map library's camera position (the map SDK is not served here): where the map
// looks and at what zoom.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target = new LatLng(0.0, 0.0);
        private double zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /**
         * Takes the zoom level.
         */
        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * The screens always pass 0 here; the stand-in map draws nothing that it would change.
         */
        public Builder a(double value) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
