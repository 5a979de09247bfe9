// Stand-in for the map library's map view (the map SDK needs its native renderer, which cannot run
// here): a plain, empty view that owns one MapboxMap and hands it to the callbacks on the main
// thread, as the real view does once its map is ready. It draws nothing, so the lifecycle calls
// only record whether the view was destroyed.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
