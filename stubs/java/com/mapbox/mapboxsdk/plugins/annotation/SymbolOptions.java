// Stand-in for the map annotation plugin's symbol options (the map SDK is not served here).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    /**
     * Unset, a symbol sits at 0,0 here; the plugin instead throws when no geometry is given.
     */
    LatLng latLng = new LatLng(0.0, 0.0);
    String iconImage;
    float iconSize = 1.0f;
    float iconOpacity = 1.0f;
    Float iconRotate;
    float sortKey;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconSize(float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public SymbolOptions withIconOpacity(float iconOpacity) {
        this.iconOpacity = iconOpacity;
        return this;
    }

    public SymbolOptions withIconRotate(Float iconRotate) {
        this.iconRotate = iconRotate;
        return this;
    }

    public SymbolOptions withSymbolSortKey(float sortKey) {
        this.sortKey = sortKey;
        return this;
    }
}
