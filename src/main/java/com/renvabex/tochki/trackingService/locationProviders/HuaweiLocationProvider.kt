/*
 * Supplies location points through the HMS fused location client as one concrete LocationProvider.
 * Continuous tracking starts in requestPoints, which goes through the base class's permission and
 * GPS check before registering one shared callback with a request built from the receiving
 * interval. That callback passes each batch's last location to processLocation, or calls stop()
 * once the mIsStopped flag is set. requestSinglePoint uses its own one-shot callback and request
 * and builds the TrackItem itself. Background location is enabled on construction and on each
 * requestPoints, and disabled in stop().
 */
package com.renvabex.tochki.trackingService.locationProviders

import android.content.Context
import android.os.Looper
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.OnLocationReceivedListener
import com.renvabex.tochki.trackingService.TrackingParams
import com.renvabex.tochki.util.geo.isMockExt
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.round
import java.util.UUID

class HuaweiLocationProvider(context: Context, trackingParams: TrackingParams, onCancel: ((Boolean) -> Unit)?)
    : LocationProvider(context, trackingParams, onCancel) {

    override val name: String get() = LOG_TAG

    internal val mFusedLocationProviderClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Runs after setTrackingParams has copied the new intervals. The rebuilt request is only used
     * by the next requestLocationUpdates call in requestPoints, not by updates already registered.
     */
    override fun onChangeTrackingParams() {
        mLocationRequest = newLocationRequest()
        Logs.i(LOG_TAG, "onChangeTrackingParams(): $mTrackingParams")
    }

    override fun requestPoints(listener: OnLocationReceivedListener) {
        Logs.i(LOG_TAG, "requestPoints()")
        // Set before the check, so the flag stays true if requestPointInternal refuses for missing
        // permission or disabled GPS. Any callback still arriving from an earlier registration
        // then ends in stop().
        mIsStopped = true
        enableBackgroundLocation()
        requestPointInternal(listener) {
            with(mFusedLocationProviderClient) {
                // Cleared only after permission and GPS were confirmed, right before registering.
                mIsStopped = false
                Logs.i(LOG_TAG, "called mFusedLocationProviderClient.requestLocationUpdates()")
                // Results are delivered on the main looper, so the callback's flag check and
                // processLocation run on the main thread.
                requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper())
            }
        }
    }

    /**
     * When true, results arriving on mLocationCallback end the updates instead of being processed.
     * It is written by requestPoints and stop().
     */
    private var mIsStopped = false
    /**
     * Success or failure is only logged; nothing waits on the result before requesting updates.
     */
    private fun enableBackgroundLocation() {
        mFusedLocationProviderClient.enableBackgroundLocation(
            10342,
            NotificationUtil.getNotification(mContext))
            .addOnSuccessListener { Logs.i(LOG_TAG, "enableBackgroundLocation onSuccess") }
            .addOnFailureListener { it -> Logs.e(LOG_TAG, "enableBackgroundLocation onFailure:" + it.message) }
    }

    /**
     * Independent of requestPoints: it uses a fresh callback and a single high-accuracy update. It
     * skips processLocation's accuracy and age filter and does not touch mIsStopped or the stored
     * listener.
     */
    override fun requestSinglePoint(listener: OnLocationReceivedListener) {
        val locationCallback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result with no last location is ignored, and the callback stays registered.
                val location = locationResult.lastLocation ?: return

                var time = MainApplication.getServerTime()
                // A server time of 0 counts as missing, so the fix's own timestamp is used.
                if (time == 0L) time = location.time

                // Same mapping as processLocation. The third field is 0 only for the disabling
                // provider. The source is 4 when the fix is flagged mock, else the code matched
                // from the provider name (for example "network" gives 2, an unknown name 0), else
                // 1 when the provider is null.
                listener.onLocationReceived(TrackItem(
                        UUID.randomUUID(),
                        location.accuracy.round(2),
                        if (location.provider != LocationSource.DISABLING_PROVIDER.provider) 1 else 0,
                        location.latitude,
                        location.longitude,
                        location.speed.round(2),
                        if (location.isMockExt()) LocationSource.MOCK_PROVIDER.get()
                        else if (location.provider != null) LocationSource.getByProvider(location.provider!!).get()
                        else 1,
                        time
                ))
                // The callback removes itself after its first delivered point. isSuccessful is
                // read at once, so the log shows the task's state at that instant.
                Logs.i(LOG_TAG, "requestSinglePoint.onLocationResult(): mFusedLocationProviderClient.removeLocationUpdates(): ${mFusedLocationProviderClient.removeLocationUpdates(this).isSuccessful}")
            }
        }
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Limits this request to one delivered update.
        locationRequest.run { numUpdates = 1 }
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    /**
     * Initialised from the constructor's params and replaced by onChangeTrackingParams.
     */
    private var mLocationRequest: LocationRequest = newLocationRequest()
    /**
     * Shared by requestPoints and stop(): removeLocationUpdates must get this same instance to
     * remove the registration.
     */
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (mIsStopped) {
                Logs.i(LOG_TAG, "onLocationResult: mIsStopped=true!")
                stop()
            } else {
                super.onLocationResult(locationResult)
                // In debug fake mode real fixes are dropped, so none reach processLocation or the
                // listener.
                if (!Settings.GPS.debugFakeMode) {
                    processLocation(locationResult.lastLocation)
                }
            }
        }
    }

    /**
     * The flag is set first, so a result already queued on the main looper is not processed and
     * ends in another stop().
     */
    override fun stop() {
        mIsStopped = true
        mFusedLocationProviderClient.disableBackgroundLocation()
        Logs.i(LOG_TAG, "stop(): mFusedLocationProviderClient.removeLocationUpdates(): ${mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback).isSuccessful}")
    }

    private fun newLocationRequest(): LocationRequest {
        Logs.i(LOG_TAG, "newLocationRequest()")
        return LocationRequest.create().apply {
            // Both intervals use receivingInterval, so updates come at that rate and never faster.
            // The factory default TrackingParams(0L, 0L) gives 0.
            interval = mTrackingParams.receivingInterval
            fastestInterval = mTrackingParams.receivingInterval
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    /**
     * Runs after the property initialisers declared above it, so the client and the request
     * already exist when background location is enabled.
     */
    init {
        Logs.i(LOG_TAG, "init!")
        enableBackgroundLocation()
    }

    companion object {
        private const val LOG_TAG = "HuaweiHMS"
    }
}
