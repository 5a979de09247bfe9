// Stand-in for the map library's GeoJSON source options (the map SDK is not served here): the
// simplification tolerance of an annotation source.
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {
    private float tolerance;

    public GeoJsonOptions withTolerance(float tolerance) {
        this.tolerance = tolerance;
        return this;
    }
}
