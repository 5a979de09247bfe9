// Stand-in for the map library's style (the map SDK is not served here): the images registered
// under their names, which symbols name as their icons.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Style {
    private final Map<String, Bitmap> images = new HashMap<>();

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
