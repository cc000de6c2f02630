/*
 * Stand-in for Huawei Mobile Services location (com.huawei.hms:location), which no Maven registry
 * serves. Written for this project from its caller
 * (trackingService/locationProviders/HuaweiLocationProvider.kt); it holds only the members used there.
 * The parameters of a location request: update interval in ms, priority and the number of updates
 * after which the request ends by itself (Integer.MAX_VALUE: no limit).
 */
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public void setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
    }
}
