package com.renvabex.tochki.trackingService.locationProviders

import android.content.Context
import android.os.Looper
import androidx.annotation.RequiresPermission
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.OnLocationReceivedListener
import com.renvabex.tochki.trackingService.TrackingParams
import com.renvabex.tochki.util.geo.isMockExt
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.round
import java.util.UUID

class GoogleLocationProvider(
    context: Context,
    trackingParams: TrackingParams,
    onCancel: ((Boolean) -> Unit)?,
) : LocationProvider(context, trackingParams, onCancel) {
    override val name
        get() = LOG_TAG

    /**
     * Checked by the continuous callback. The single-point path ignores it.
     */
    private var mIsStopped = false
    internal val mFusedLocationProviderClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    private var mLocationRequest: LocationRequest

    /**
     * This one callback instance serves every requestPoints call, so stop() can remove it by
     * reference.
     */
    private val mLocationCallback =
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (mIsStopped) {
                    Logs.i(LOG_TAG, "onLocationResult: mIsStopped=true!")
                    stop()
                } else {
                    super.onLocationResult(locationResult)
                    // In debug fake mode, real fixes are dropped.
                    if (!Settings.GPS.debugFakeMode) {
                        processLocation(locationResult.lastLocation)
                    }
                }
            }
        }

    init {
        mLocationRequest = newLocationRequest()
        Logs.i(LOG_TAG, "init!")
    }

    private fun newLocationRequest(): LocationRequest {
        Logs.i(LOG_TAG, "newLocationRequest()")
        val locationRequest = LocationRequest.create()
        // Equal interval and fastestInterval keep updates from arriving more often than
        // receivingInterval.
        locationRequest.interval = mTrackingParams.receivingInterval
        locationRequest.fastestInterval = mTrackingParams.receivingInterval
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The first fix is delivered even if it is not yet accurate.
        locationRequest.isWaitForAccurateLocation = false
        return locationRequest
    }

    override fun onChangeTrackingParams() {
        // An active registration keeps the old request. The new one applies from the next
        // requestPoints.
        mLocationRequest = newLocationRequest()
        Logs.i(LOG_TAG, "onChangeTrackingParams(): $mTrackingParams")
    }

    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    override fun requestPoints(listener: OnLocationReceivedListener) {
        Logs.i(LOG_TAG, "requestPoints()")

        // Set before registering and cleared only inside the block passed to requestPointInternal,
        // so a fix that arrives in between causes a stop.
        mIsStopped = true
        requestPointInternal(listener) {
            mIsStopped = false
            Logs.i(LOG_TAG, "called mFusedLocationProviderClient.requestLocationUpdates()")
            mFusedLocationProviderClient.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.getMainLooper(),
            )
        }
    }

    @RequiresPermission(anyOf = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
    override fun requestSinglePoint(listener: OnLocationReceivedListener) {
        // A separate callback per call, so a single-point request neither touches nor is stopped
        // by the continuous tracking callback.
        val itemLocationCallback =
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // An empty result is ignored, and the callback stays registered until a fix
                    // arrives.
                    val geoPointLocation = locationResult.lastLocation ?: return

                    // A server time of 0 is treated as unavailable, and the fix's own time is used
                    // instead.
                    val pointTimestamp =
                        MainApplication.getServerTime().let { serverTime ->
                            if (serverTime == 0L) {
                                geoPointLocation.time
                            } else {
                                serverTime
                            }
                        }
                    val track =
                        TrackItem(
                            id = UUID.randomUUID(),
                            acc = geoPointLocation.accuracy.round(2),
                            gps = if (geoPointLocation.provider != LocationSource.DISABLING_PROVIDER.provider) 1 else 0,
                            lat = geoPointLocation.latitude,
                            lon = geoPointLocation.longitude,
                            spd = geoPointLocation.speed.round(2),
                            src =
                                if (geoPointLocation.isMockExt()) {
                                    LocationSource.MOCK_PROVIDER.get()
                                } else {
                                    geoPointLocation.provider?.let { LocationSource.getByProvider(it).get() }
                                        ?: 1
                                },
                            time = pointTimestamp,
                        )

                    listener.onLocationReceived(track)

                    // Removal also runs after a fix, alongside numUpdates = 1.
                    val status =
                        mFusedLocationProviderClient
                            .removeLocationUpdates(this)
                            .isSuccessful
                    Logs.i(LOG_TAG, "requestSinglePoint.onLocationResult(): mFusedLocationProviderClient.removeLocationUpdates(): $status")
                }
            }
        mFusedLocationProviderClient.requestLocationUpdates(
            LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                numUpdates = 1
            },
            itemLocationCallback,
            Looper.getMainLooper(),
        )
    }

    override fun stop() {
        // Set first so results already queued on the main looper are dropped.
        mIsStopped = true
        val status =
            mFusedLocationProviderClient
                .removeLocationUpdates(mLocationCallback)
                .isSuccessful
        Logs.i(LOG_TAG, "stop(): mFusedLocationProviderClient.removeLocationUpdates(): $status")
    }

    companion object {
        private const val LOG_TAG = "GoogleGMS"
    }
}
