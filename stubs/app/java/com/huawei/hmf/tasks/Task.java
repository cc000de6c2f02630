/*
 * Stand-in for Huawei Mobile Services (com.huawei.hmf:tasks), which no Maven registry serves.
 * Written for this project from its caller (trackingService/locationProviders/HuaweiLocationProvider.kt);
 * it holds only the members used there. The stand-in location client does its work at once, so a
 * Task is always complete: listeners added to it are called straight away.
 */
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
