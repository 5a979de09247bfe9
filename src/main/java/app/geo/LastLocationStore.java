package app.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import listener.ResultListener;

/**
 * The last location fix that GpsService received, for every screen of the app.
 */
public class LastLocationStore {

    private static final LastLocationStore instance = new LastLocationStore();

    private volatile Location lastLocation;

    public static LastLocationStore getInstance() {
        return instance;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Hands the last fix (null when there is none yet) to the listener on the UI thread.
     */
    public void requestLocation(final ResultListener<Location> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(lastLocation);
            }
        });
    }
}
