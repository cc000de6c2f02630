/*
 * Holds one recorded location fix with accuracy, speed, source code and time, and offers helpers
 * to flag mock-provider fixes and to measure the distance between two fixes.
 */
package com.renvabex.tochki.data

import com.renvabex.tochki.trackingService.locationProviders.LocationSource
import com.renvabex.tochki.util.geo.distanceBetweenGeoPointsInMetersFast
import java.util.UUID

data class TrackItem (
    var id: UUID = UUID(0L, 0L),
    var acc: Float = 0.0f,    //Accuracy in meters
    var gps: Int = 1,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var spd: Float = 0.0f,    //Speed in Meters/Second
    var src: Int = 1,
    var time: Long = 0L
) {
    override fun toString(): String {
        return "{[$lat, $lon], acc: $acc, spd: $spd m/s}"
    }

    companion object {
        /**
         * True only when the source code equals the code that LocationSource gives for the mock
         * provider.
         */
        fun isMock(src: Int): Boolean {
            return (src == LocationSource.MOCK_PROVIDER.get())
        }

        fun distance(p1: TrackItem, p2: TrackItem): Double = distanceBetweenGeoPointsInMetersFast(p1.lat, p1.lon, p2.lat, p2.lon)
    }
}
