/*
 * While bound, this service asks the fused location provider for a fix every 5 seconds at balanced
 * power accuracy. Each batch's newest location is compared with the one in LastLocationStore. Only
 * a fix with nonzero coordinates that differs from a usable previous one is stored and possibly
 * uploaded. Binding starts updates and destruction stops them; onCreate must run first because it
 * creates the client that both methods use.
 */
package com.quanenor.tma.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.geo.LastLocationStore;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.quanenor.tma.application.App;

import task.LocationUploadTask;

import java.util.List;

public class GpsService extends Service {
    private FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;
    private final int intervalMs = 5000;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        GpsService getService() {
            return GpsService.this;
        }
    }

    public GpsService() {
        super();
        // Built once in the constructor, so the same callback instance reaches both
        // requestLocationUpdates and removeLocationUpdates, which is what lets stopping find it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult == null) return;

                List<Location> locations = locationResult.getLocations();
                if(locations.size() > 0) {
                    // Only the last, most recent location of a batch is considered; earlier ones
                    // are dropped.
                    Location location = locations.get(locations.size() - 1);

                    if(isNewLocation(location, LastLocationStore.getInstance().getLastLocation())) {
                        handleLocation(location);
                    }
                }
            }
        };
    }

    /**
     * A zero latitude or longitude counts as no fix. A new location with a zero is rejected, and a
     * previous one with a zero lets any valid fix through. Example: previous (10, 20) with new
     * (10, 20) gives false, while new (10, 21) gives true.
     */
    private boolean isNewLocation(Location location, Location previous) {
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0
                && (previous == null || previous.getLatitude() == 0 || previous.getLongitude() == 0
                || previous.getLatitude() != location.getLatitude()
                || previous.getLongitude() != location.getLongitude());
    }

    private void handleLocation(Location location) {
        LastLocationStore.getInstance().setLastLocation(location);
        // The fix is stored every time, but it is uploaded only when update_user_location is on.
        if(App.getInstance().isUpdateUserLocation()) {
            LocationUploadTask uploadTask = new LocationUploadTask(location.getLatitude(), location.getLongitude());
            uploadTask.execute();
        }
    }

    public void startLocationUpdates() {
        Log.d("GpsService", "start");
        LocationRequest request = new LocationRequest();
        request.setInterval(intervalMs);
        request.setFastestInterval(intervalMs);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        try {
            locationClient.requestLocationUpdates(request, locationCallback, null);
        }catch(SecurityException ex) {
            // location permission not granted
        }
    }

    public void stopLocationUpdates() {
        Log.d("GpsService", "stop");
        locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d("GpsService", "onBind");
        startLocationUpdates();
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d("GpsService", "onCreate");
        locationClient = LocationServices.getFusedLocationProviderClient(App.getInstance().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.d("GpsService", "onDestroy");
        stopLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed while started.
        return START_STICKY;
    }
}
