// Stand-in for Play services' location entry point (Play services cannot run here): hands out the
// location client, which gets its fixes from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
