// Stand-in for the map annotation plugin's line manager (the map SDK is not served here): it puts
// its lines on the map and takes them off again.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class LineManager {
    private final MapboxMap map;

    public LineManager(MapView mapView, MapboxMap map, Style style) {
        this.map = map;
    }

    public Line create(LineOptions options) {
        Line line = new Line(options);
        map.getLines().add(line);
        return line;
    }

    /**
     * Takes the line off the map.
     */
    public void delete(Line line) {
        map.getLines().remove(line);
    }
}
