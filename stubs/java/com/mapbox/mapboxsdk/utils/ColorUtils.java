// Stand-in for the map library's colour helper (the map SDK is not served here): a colour as the
// style's "rgba(r, g, b, a)" text.
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtils {
    public static String colorToRgbaString(int color) {
        return String.format(Locale.ROOT, "rgba(%d, %d, %d, %.3f)", Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color) / 255.0f);
    }
}
