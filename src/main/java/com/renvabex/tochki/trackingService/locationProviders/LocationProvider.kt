/*
 * Provides the shared base for the location providers and the common filtering of fixes. The
 * companion factory picks an implementation by service availability. It also keeps process-wide
 * state: the last accepted fix, the last rejected fix and a debug flag. A subclass starts tracking
 * through requestPointInternal, which stores the listener and tells the cancel callback whether
 * the request was refused. Its platform callbacks then feed processLocation, which sorts each fix
 * into good or bad, records it, offers its time to RTimeGPS and sends good fixes to the listener
 * as TrackItems.
 */
package com.renvabex.tochki.trackingService.locationProviders

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.trackingService.OnLocationReceivedListener
import com.renvabex.tochki.trackingService.TrackingParams
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTimeGPS
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.geo.isMockExt
import com.renvabex.tochki.util.isGoogleServicesAvailable
import com.renvabex.tochki.util.isHmsAvailable
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.round
import java.util.UUID

/**
 * Навигационный поставщик.
 * @property mContext Контекст.
 * @property mTrackingParams Парамертры отслеживания (Интервалы между выдачей и отправкой точек).
 * @property mOnCancel (Boolean) -> Unit
 * @property mListener OnLocationReceivedListener Прослушиватель выданных провайдером точек.
 * @property mLocationManager LocationManager Системный менеджер местоположения.
 */
abstract class LocationProvider(protected val mContext: Context, protected val mTrackingParams: TrackingParams, private val mOnCancel:((Boolean) -> Unit)?) {
    companion object {
        const val LOG_TAG = "LocationProvider"
        /**
         * Set when a fix with accuracy of exactly 20 m arrives, and cleared at the next fix of 15
         * m or better. It only drives the Wi-Fi log lines in processLocation.
         */
        private var sDebugWaitGoodAccuracy = false

        /** Создать экземпляр навигационного поставщика. */
        fun new(context: Context, trackingParams: TrackingParams? = null, onCancel:((Boolean) -> Unit)? = null): LocationProvider =
            (if (context.isGoogleServicesAvailable) GoogleLocationProvider(context, trackingParams ?: TrackingParams(0L, 0L), onCancel)
            else if (context.isHmsAvailable) HuaweiLocationProvider(context, trackingParams ?: TrackingParams(0L, 0L), onCancel)
            else AndroidBaseLocationProvider(context, trackingParams ?: TrackingParams(0L, 0L), onCancel))
                .also{ Logs.i(LOG_TAG, "new: ${className(it)}")}

        /** Конвертирует координату из формата nmea в формат wgs84. */
        fun convertNmeaToWgs84(value: Double): Double {
            // Splits NMEA ddmm.mmmm into degrees and minutes. For 5545.5, x is 55.455 and y drops
            // the fraction to 55, so the result is 55 + 45.5 / 60 = 55.758333. Negative values
            // truncate toward zero the same way, giving -55.758333 for -5545.5.
            val x = value / 100
            val y = x - x % 1
            return (y + (value - 100 * y) / 60).toFloat().round(6).toDouble()
        }

        /** Проверить включено ли на устройстве получение координат gps. */
        fun isGPSSwitchOn(): Boolean {
            // Checks only the GPS provider, through the application context. The instance check
            // isGpsEnabled also accepts the network provider.
            val locationManager: LocationManager = MainApplication.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        /**
         * Shared by all provider instances and changed in place, so callers of lastLocation() hold
         * the same object and see later updates.
         */
        private val sLastLocation = LastLocation(0, null)
        fun lastLocation() = sLastLocation
        private val sLastBadLocation = LastLocation(0, null)
        fun lastBadLocation() = sLastBadLocation
        /**
         * A sysElapsedRealtime of 0 marks an entry that has never been written.
         */
        data class LastLocation(var sysElapsedRealtime: Long, var location: Location?) {
            /**
             * Moves the stored elapsed-realtime stamp onto RTime.exact's clock by subtracting how
             * long ago it was taken. With RTime.exact 1,000,000, elapsed now 50,000 and a stamp of
             * 45,000, time is 995,000.
             */
            val time: Long? get() = if (sysElapsedRealtime == 0L) null else RTime.exact - SystemClock.elapsedRealtime() + sysElapsedRealtime
            fun isEmpty() = sysElapsedRealtime == 0L && location == null
        }
        var GPSisEnabled = false
    }

    protected var mLocationManager: LocationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Copies the values into the existing params object rather than replacing it, so subclasses
     * see them through the same mTrackingParams reference. onChangeTrackingParams must run after
     * the copy.
     */
    fun setTrackingParams(tp: TrackingParams) {
        with(mTrackingParams) {
            receivingInterval = tp.receivingInterval
            sendingInterval = tp.sendingInterval
        }
        onChangeTrackingParams()
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private fun isGpsEnabled(): Boolean =
        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /** Внутренний запрос точки от канала навигационных данных.*/
    protected fun requestPointInternal(listener: OnLocationReceivedListener, requestCaller: () -> Unit) {
        // Stored before the checks. processLocation reads this lateinit field, so
        // requestPointInternal must have run at least once before any fix is processed.
        mListener = listener
        // Refused only when neither fine nor coarse location is granted; either one is enough.
        if (ActivityCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logs.e(LOG_TAG, "requestPointInternal() - no permission!")
            // true reports a cancelled request, and requestCaller is not invoked.
            mOnCancel?.invoke(true)
        }
        else if (isGpsEnabled()) {
            // false is reported before requestCaller registers for updates.
            mOnCancel?.invoke(false)
            requestCaller()
        } else {
            Logs.e(LOG_TAG,"requestPointInternal() - GPS is disabled!")
            mOnCancel?.invoke(true)
        }
    }
    private lateinit var mListener: OnLocationReceivedListener

    /** Обработать полученную точку. */
    protected fun processLocation(location: Location?) {
        when {
            location == null -> Logs.e(LOG_TAG, "Null location!")
            // A fix counts as bad when its accuracy is not positive, worse than 50 m, or its age
            // exceeds 60 s. Accuracy 35 with an age of 70,000 ms is bad; accuracy 50 with an age
            // of 2,000 ms is good.
            location.accuracy <= 0 || location.accuracy > 50 || getLocationAge(location) > 60000 -> {

                // Bad fixes are recorded for lastBadLocation() only. They are not sent to the
                // listener and do not change sLastLocation.
                sLastBadLocation.location = location
                sLastBadLocation.sysElapsedRealtime = SystemClock.elapsedRealtime()

                Logs.i(LOG_TAG, "Bad location! (${location.latitude}, ${location.longitude}) age = ${getLocationAge(location)}, accuracy = ${location.accuracy}, provider: ${location.provider}")
            }
            else -> {
                // An accuracy of exactly 20 m is logged as a likely Wi-Fi fix. These branches only
                // log and set the debug flag; they do not change what is sent.
                if (location.accuracy == 20.0f) {
                    Logs.w(LOG_TAG, "Wi-Fi point location: $location")
                    Logs.w(LOG_TAG, "Wi-Fi point extras: ${extrasText(location)}")
                    sDebugWaitGoodAccuracy = true
                }
                if (sDebugWaitGoodAccuracy && location.accuracy <= 15.0f) {
                    sDebugWaitGoodAccuracy = false
                    Logs.w(LOG_TAG, "No Wi-Fi point location: $location")
                    Logs.w(LOG_TAG, "No Wi-Fi point extras: ${extrasText(location)}")
                }

                sLastLocation.location = location
                sLastLocation.sysElapsedRealtime = SystemClock.elapsedRealtime()

                RTimeGPS.trySyncTime(location.time)

                // For example, a non-mock fix from provider "gps" gets source 1. The time is the
                // server time unless that is 0, in which case the fix's time is used.
                mListener.onLocationReceived(TrackItem(
                    UUID.randomUUID(),
                    location.accuracy.round(2),
                    if (location.provider != LocationSource.DISABLING_PROVIDER.provider) 1 else 0,
                    location.latitude,
                    location.longitude,
                    location.speed.round(2),
                    if (location.isMockExt()) LocationSource.MOCK_PROVIDER.get()
                    else if (location.provider != null) LocationSource.getByProvider(location.provider!!).get()
                    else 1,
                    MainApplication.getServerTime().let{ if (it == 0L) location.time else it }
                ))
            }
        }
    }

    /**
     * Age in ms taken from two elapsed-realtime stamps, so wall-clock changes do not affect it. A
     * fix stamped at 5,000,000,000 ns, read at 7,500,000,000 ns, gives 2,500 ms.
     */
    private fun getLocationAge(location: Location): Long = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1000000
    private fun extrasText(location: Location): String {
        val bundle = location.extras
        // Gives the key count followed by each key and value, such as "[2], a = 1, b = 2", or
        // "null" when the fix has no extras.
        return bundle?.run { "[${keySet().size}]".let { s -> keySet().fold(s){ acc, key ->  "$acc, $key = ${get(key)}" }}} ?: "null"
    }

    /** Метод запроса нескольких точек. */
    abstract fun requestPoints(listener: OnLocationReceivedListener)

    /** Метод запроса одной точки. */
    abstract fun requestSinglePoint(listener: OnLocationReceivedListener)

    /** Метод остановки запроса точек. */
    abstract fun stop()

    abstract val name: String
    /**
     * Called by setTrackingParams after the new intervals are stored.
     */
    abstract fun onChangeTrackingParams()
}
