// Stand-in for the map library's location component options (the map SDK is not served here).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
