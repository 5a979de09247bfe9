// Stand-in for Play services' fused location client (Play services cannot run here):
// requestLocationUpdates starts delivering the fixes of Android's own LocationManager (every
// provider it has enabled) to the callback, at the request's interval, on the given looper or the
// main one; removeLocationUpdates stops them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @throws SecurityException without a location permission
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, request.getIntervalMs(),
                        0.0f, listener, looper != null ? looper : Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
