/*
 * Stand-in for Huawei Mobile Services location (com.huawei.hms:location), which no Maven registry
 * serves. Written for this project from its caller
 * (trackingService/locationProviders/HuaweiLocationProvider.kt); it holds only the members used there.
 * Without HMS Core it hands every request on to Android's LocationManager: the best enabled provider
 * for fine accuracy (GPS when none matches) delivers the fixes at the requested interval, on the
 * given looper. enableBackgroundLocation shows the given notification (HMS Core would hold it in its
 * own foreground service) and disableBackgroundLocation removes it.
 */
package com.huawei.hms.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private int backgroundNotificationId = 0;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The stub never reads request.getFastestInterval(). In HMS, the fastest interval bounds how
     * often fixes may arrive; here only the interval is passed to LocationManager, with a minimum
     * distance of 0.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeListener(callback);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) provider = LocationManager.GPS_PROVIDER;

        final int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            private int delivered = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (listeners.get(callback) != this) return;
                delivered++;
                if (delivered >= numUpdates) removeListener(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return Task.failed(e);
        }
        listeners.put(callback, listener);
        return Task.succeeded(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (!removeListener(callback)) {
            return Task.failed(new IllegalArgumentException("callback is not registered"));
        }
        return Task.succeeded(null);
    }

    /**
     * In HMS, the notification is held by HMS Core's own foreground service. Here it is only
     * posted through NotificationManager, and a different id first cancels the previous one.
     */
    public Task<Void> enableBackgroundLocation(int notificationId, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return Task.failed(new IllegalStateException("no NotificationManager"));
        if (backgroundNotificationId != 0 && backgroundNotificationId != notificationId) {
            manager.cancel(backgroundNotificationId);
        }
        manager.notify(notificationId, notification);
        backgroundNotificationId = notificationId;
        return Task.succeeded(null);
    }

    public Task<Void> disableBackgroundLocation() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && backgroundNotificationId != 0) manager.cancel(backgroundNotificationId);
        backgroundNotificationId = 0;
        return Task.succeeded(null);
    }

    private boolean removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener == null) return false;
        locationManager.removeUpdates(listener);
        return true;
    }
}
