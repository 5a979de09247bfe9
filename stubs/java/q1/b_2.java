// Stand-in for Play services' fused location client (Play services cannot run here): s starts
// delivering the fixes of Android's own LocationManager (every provider it has enabled) to the
// callback, at the request's interval, on the given looper or the main one; q stops them.
package q1;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private final LocationManager locationManager;
    private final Map<e_2, LocationListener> listeners = new HashMap<>();

    public b_2(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @throws SecurityException without a location permission
     */
    public void s(LocationRequest request, final e_2 callback, Looper looper) {
        q(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.b(new LocationResult(Collections.singletonList(location)));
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

    public void q(e_2 callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
