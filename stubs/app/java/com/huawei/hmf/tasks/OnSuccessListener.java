/*
 * Stand-in for Huawei Mobile Services (com.huawei.hmf:tasks), which no Maven registry serves.
 * Written for this project from its caller (trackingService/locationProviders/HuaweiLocationProvider.kt).
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
