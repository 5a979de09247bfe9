// Stand-in for Play services' location callback (Play services cannot run here):
// onLocationResult receives each delivery of fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
