// Stand-in for the map library's map (the map SDK needs its native renderer, which cannot run
// here). It keeps what the real map would draw: the camera, the style, the symbols and lines of
// the annotation managers, and the tap listeners; click and longClick stand for the user's
// gestures on the map at a point.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

public class MapboxMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<Symbol> symbols = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private Style style;

    MapboxMap(MapView view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    /**
     * Loads the style (the stand-in fetches nothing for its URI) and reports it on the main thread.
     */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style loaded = new Style();
        style = loaded;
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onStyleLoaded(loaded);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /**
     * A tap at the point: the listeners in turn until one consumes it.
     */
    public void click(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    public void longClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            if (listener.onMapLongClick(point)) {
                return;
            }
        }
    }

    /**
     * An animated move; the stand-in has no frames to animate, so it arrives at once.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getPosition();
    }

    public void setCameraPosition(CameraPosition position) {
        cameraPosition = position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The camera that shows all points of the geometry: their bounding box's centre, at the
     * largest zoom that still holds the box; null for a geometry without points.
     */
    public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double a, double b) {
        List<Point> points = geometry instanceof LineString ? ((LineString) geometry).coordinates()
                : geometry instanceof Point ? Collections.singletonList((Point) geometry) : Collections.<Point>emptyList();
        if (points.isEmpty()) {
            return null;
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (Point point : points) {
            south = Math.min(south, point.latitude());
            north = Math.max(north, point.latitude());
            west = Math.min(west, point.longitude());
            east = Math.max(east, point.longitude());
        }
        double span = Math.max(Math.max(north - south, east - west), 1e-6);
        double zoom = Math.min(Math.log(360 / span) / Math.log(2), 17.0);
        return new CameraPosition.Builder().target(new LatLng((south + north) / 2, (west + east) / 2)).zoom(zoom).build();
    }

    /**
     * The symbols on the map, kept by the symbol managers.
     */
    public List<Symbol> getSymbols() {
        return symbols;
    }

    /**
     * The lines on the map, kept by the line managers.
     */
    public List<Line> getLines() {
        return lines;
    }
}
