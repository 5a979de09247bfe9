// Stand-in for the map annotation plugin's symbol (the map SDK is not served here): an icon on the
// map at a point, with its image name, size, opacity, rotation and sort key.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {
    private LatLng latLng;
    private final String iconImage;
    private final float iconSize;
    private float iconOpacity;
    private Float iconRotate;
    private final float sortKey;

    Symbol(SymbolOptions options) {
        latLng = options.latLng;
        iconImage = options.iconImage;
        iconSize = options.iconSize;
        iconOpacity = options.iconOpacity;
        iconRotate = options.iconRotate;
        sortKey = options.sortKey;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setIconOpacity(float opacity) {
        iconOpacity = opacity;
    }

    public float getIconOpacity() {
        return iconOpacity;
    }

    /**
     * Takes the icon's rotation in degrees.
     */
    public void setIconRotate(Float rotate) {
        iconRotate = rotate;
    }

    public String getIconImage() {
        return iconImage;
    }

    public Geometry getGeometry() {
        return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }
}
