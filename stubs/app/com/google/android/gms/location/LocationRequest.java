/*
 * Stand-in for Google Play services' LocationRequest, which no registry serves: how often and how
 * precisely the LocationServices stand-in should hand on locations.
 */
package com.google.android.gms.location;

public class LocationRequest {

    /** Uses satellite and network positions, not only the network's. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private int priority;

    /** Milliseconds wanted between locations. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Locations closer together in time than this many milliseconds are dropped. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
