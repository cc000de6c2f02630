/*
 * Stand-in for Huawei Mobile Services location (com.huawei.hms:location), which no Maven registry
 * serves. Written for this project from its caller
 * (trackingService/locationProviders/HuaweiLocationProvider.kt); it holds only the members used there.
 * The fixes delivered to a LocationCallback in one call, oldest first.
 */
package com.huawei.hms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations == null ? Collections.<Location>emptyList() : locations;
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
