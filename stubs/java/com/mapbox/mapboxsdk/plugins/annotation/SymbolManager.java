// Stand-in for the map annotation plugin's symbol manager (the map SDK is not served here): it
// puts its symbols on the map and takes them off again.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
    private final MapboxMap map;
    private boolean iconAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap map, Style style, String belowLayerId, GeoJsonOptions options) {
        this.map = map;
    }

    public void setIconAllowOverlap(boolean allow) {
        iconAllowOverlap = allow;
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(options);
        map.getSymbols().add(symbol);
        return symbol;
    }

    public List<Symbol> create(List<SymbolOptions> options) {
        List<Symbol> created = new ArrayList<>();
        for (SymbolOptions option : options) {
            created.add(create(option));
        }
        return created;
    }

    public void delete(List<Symbol> symbols) {
        map.getSymbols().removeAll(symbols);
    }

    /**
     * The stand-in map shows a symbol as it is, so a changed symbol needs nothing more here.
     */
    public void update(Symbol symbol) {
    }
}
