// Stand-in for the map library's entry point (the map SDK is not served here): it keeps the access
// token that the screens give it; the stand-in map loads nothing over the network.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !instance.accessToken.equals(accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
