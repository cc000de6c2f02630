/*
 * Stand-in for Huawei Mobile Services location (com.huawei.hms:location), which no Maven registry
 * serves. Written for this project from its caller
 * (trackingService/locationProviders/HuaweiLocationProvider.kt); it holds only the members used there.
 * Receives the fixes of a request made with FusedLocationProviderClient.requestLocationUpdates.
 */
package com.huawei.hms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
