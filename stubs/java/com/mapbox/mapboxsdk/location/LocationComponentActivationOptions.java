// Stand-in for the map library's location component activation options (the map SDK is not served
// here): the style the component draws in and its options.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    final Style style;
    final LocationComponentOptions options;

    LocationComponentActivationOptions(Style style, LocationComponentOptions options) {
        this.style = style;
        this.options = options;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(style);
    }

    public static class Builder {
        private final Style style;
        private LocationComponentOptions options;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.options = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(style, options);
        }
    }
}
