package unnamed

import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.log.Logs
import kotlin.math.sqrt
import com.renvabex.tochki.util.RTime.toRFCWithoutMillisFast

/**
 * Kalman filter for location data with changing accuracy
 */
class KalmanFilter {

    private var mEndDateOfTrackItem: Long = 0
    private var mLat = 0.0
    private var mLon = 0.0
    private var mVariance: Float = 0f // P matrix. NB: units irrelevant, as long as same units used throughout
    /**
     * @return state's timestamp in ms
     */
    var time: Long = 0
        private set

    val lat: Double
        get() = mLat

    val lon: Double
        get() = mLon

    val accuracy: Float
        get() = sqrt(mVariance.toDouble()).toFloat()

    private fun initState(lat: Double, lon: Double, accuracy: Float, timeStampMillis: Long) {
        // This only logs; the state is still replaced.
        if (timeStampMillis < time) {
            Logs.e(LOG_TAG, "initState(): initialization with less timestamp! Old mTime = "
                    + time + ", new = " + timeStampMillis)
        }
        mLat = lat
        mLon = lon
        mVariance = accuracy * accuracy
        time = timeStampMillis
        mEndDateOfTrackItem = RTime.getEndOfDay(time)
        Logs.i(LOG_TAG, "initState(): latlon = (" + lat + ", " + lon
                + "), accuracy = " + accuracy + " time = " + time
            + " (" + time.toRFCWithoutMillisFast + ")")
    }


    /**
     * Applies Kalman filter to process new measurement.
     * The state is re-initialised if the timestamp is earlier than the state's one
     * or lies after the end of the state's day.
     *
     * @param lat                  Latitude
     * @param lon                  Longitude
     * @param accuracy             Measurement accuracy (standard deviation of error, metres)
     * @param speedMetresPerSec    Receiver's speed, metres/sec (raised to MIN_SPEED if lower)
     * @param time                 Timestamp (UTC, milliseconds since 1.1.1970)
     */
    fun process(
        lat: Double,
        lon: Double,
        accuracy: Float,
        speedMetresPerSec: Float,
        time: Long
    ) {
        var usedAccuracy = accuracy
        // The floor of 1 keeps the divisor for k above zero even when the variance is 0.
        if (usedAccuracy < 1) {
            usedAccuracy = 1f
        }

        // While this is 0, any positive timestamp skips the update and initialises the state, as
        // does a time before the state's or past its day.
        if (time <= mEndDateOfTrackItem) {
            if (time >= this.time) {
                val timeDeltaMillis = time - this.time
                if (timeDeltaMillis > 3600000L) {
                    Logs.i(LOG_TAG, "process(): long duration = " + timeDeltaMillis + ", latlon = (" + lat + ", " + lon
                            + "), accuracy = " + accuracy + " time = " + this.time
                            + " (" + this.time.toRFCWithoutMillisFast + ")")
                }

                var speedUsed = speedMetresPerSec

                if (speedUsed < MIN_SPEED) {
                    speedUsed = MIN_SPEED
                }

                //Variance added into filter grows linearly with dT.
                //T is in milliseconds, speed is in m/s, so we'll convert them.
                val varianceUpdate = timeDeltaMillis * speedUsed * speedUsed / 1000
                // Growth is speed squared per second, so 1000 ms at MIN_SPEED adds 1000 * 144 /
                // 1000 = 144, i.e. 12 m of accuracy.
                mVariance += varianceUpdate
                this.time = time

                //Now get Kalman coefficient from current variance and accuracy of measurement
                val k = mVariance / (mVariance + usedAccuracy * usedAccuracy) //from 0 to 1
                // With variance 144 and accuracy 12, k = 144 / (144 + 144) = 0.5, so the state
                // moves halfway to the measurement.
                mLat += k * (lat - mLat)
                mLon += k * (lon - mLon)
                // With k between 0 and 1, this never makes the variance negative; 144 becomes 72
                // in the example above.
                mVariance *= 1 - k
                return
            }
        }
        initState(lat, lon, usedAccuracy, time)
    }


    companion object {
        //Some private constants and variables
        private const val LOG_TAG = "KalmanFilter"
        private const val MIN_SPEED = 12.0f // speed in m/s. Used if the provided speed is less than this.
    }
}
