// Stand-in for Play services' location request (Play services cannot run here): how often the
// location client asks for fixes.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long intervalMs = 5000;
    private long shortestIntervalMs = 5000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * GpsService passes its update interval in ms to setInterval and setFastestInterval.
     */
    public LocationRequest setInterval(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public LocationRequest setFastestInterval(long intervalMs) {
        this.shortestIntervalMs = intervalMs;
        return this;
    }

    /**
     * The priority (GpsService asks for balanced power accuracy); the stand-in client takes every provider's fixes.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getIntervalMs() {
        return Math.min(intervalMs, shortestIntervalMs);
    }
}
