// Stand-in for the map annotation plugin's line (the map SDK is not served here): a line on the
// map through its points.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Line {
    private final List<LatLng> latLngs;
    private final String color;

    Line(LineOptions options) {
        latLngs = new ArrayList<>(options.latLngs);
        color = options.color;
    }

    public Geometry getGeometry() {
        List<Point> points = new ArrayList<>();
        for (LatLng latLng : latLngs) {
            points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        }
        return LineString.fromLngLats(points);
    }
}
