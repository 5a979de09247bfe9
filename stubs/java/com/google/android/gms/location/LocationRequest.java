// Stand-in for Play services' location request (Play services cannot run here): how often the
// location client asks for fixes.
package com.google.android.gms.location;

public class LocationRequest {
    private long intervalMs = 5000;
    private long shortestIntervalMs = 5000;
    private int priority = 102;

    /**
     * GpsService passes its update interval in ms to d and c.
     */
    public LocationRequest d(int intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public LocationRequest c(int intervalMs) {
        this.shortestIntervalMs = intervalMs;
        return this;
    }

    /**
     * The priority (GpsService asks for 102); the stand-in client takes every provider's fixes.
     */
    public LocationRequest f(int priority) {
        this.priority = priority;
        return this;
    }

    public long getIntervalMs() {
        return Math.min(intervalMs, shortestIntervalMs);
    }
}
