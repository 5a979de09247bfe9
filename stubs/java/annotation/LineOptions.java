// Stand-in for the map annotation plugin's line options (the map SDK is not served here).
package annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LineOptions {
    List<LatLng> latLngs = new ArrayList<>();
    float width;
    float f;
    String color;

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = latLngs;
        return this;
    }

    /**
     * The screen passes its line width here.
     */
    public LineOptions e(float width) {
        this.width = width;
        return this;
    }

    public LineOptions f(float value) {
        f = value;
        return this;
    }

    /**
     * Takes the line's colour as "rgba(...)" text.
     */
    public LineOptions d(String color) {
        this.color = color;
        return this;
    }
}
