/*
 * Stand-in for Huawei Mobile Services (com.huawei.hms:base), which no Maven registry serves.
 * Written for this project from its caller (util/ExtKt.2.kt, isHmsAvailable); it holds only the
 * members used there. Result codes of HuaweiApiAvailability.isHuaweiMobileServicesAvailable.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
