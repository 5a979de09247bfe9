// Stand-in for the map annotation plugin's line options (the map SDK is not served here).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LineOptions {
    List<LatLng> latLngs = new ArrayList<>();
    Float opacity;
    Float width;
    String color;

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = latLngs;
        return this;
    }

    public LineOptions withLineOpacity(Float opacity) {
        this.opacity = opacity;
        return this;
    }

    public LineOptions withLineWidth(Float width) {
        this.width = width;
        return this;
    }

    /**
     * Takes the line's colour as "rgba(...)" text.
     */
    public LineOptions withLineColor(String color) {
        this.color = color;
        return this;
    }
}
