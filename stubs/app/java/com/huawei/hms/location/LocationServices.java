/*
 * Stand-in for Huawei Mobile Services location (com.huawei.hms:location), which no Maven registry
 * serves. Written for this project from its caller
 * (trackingService/locationProviders/HuaweiLocationProvider.kt); it holds only the members used there.
 * Hands out the location client.
 */
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
