// Stand-in for Play services' location result (Play services cannot run here): the fixes of one
// delivery, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
