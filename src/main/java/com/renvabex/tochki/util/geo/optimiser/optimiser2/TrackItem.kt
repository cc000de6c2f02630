/*
 * TrackItem holds one track point plus distance, speed and acceleration measured from the point
 * before it. The list form of setMetrics fills those metrics by walking a list front to back, and
 * toJson renders one point, its metrics and an optional bearing as a JSON object string. Bearings
 * go through a companion cache shared by every instance, which keeps the five most recently
 * computed from/to pairs, newest first. compare returns the first index at which two lists of
 * points differ.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.fr1
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.geo.arrow
import com.renvabex.tochki.util.geo.bearing
import com.renvabex.tochki.util.geo.distanceInMetersFast
import com.renvabex.tochki.util.log.Logs
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max

data class TrackItem(
    var time: Long = 0L,
    var acc: Float = 0F,
    var spd: Float = 0F,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var numberOfPoints: Int = 0,
    var duration: Long = 0L,
    var mtrDistance: Double = 0.0,
    var mtrSpeed: Double = 0.0,
    var mtrAcceleration: Double = 0.0
) {
    /**
     * Flags a point when accuracy is exactly 20 with speed at most 0.5, when accuracy is exactly
     * 4.9, or when both coordinates lie within 4 degrees of zero.
     */
    fun isWiFiPoint(): Boolean = (acc == 20f && spd <= 0.5f) || acc == 4.9f || (lat.absoluteValue <= 4 && lon.absoluteValue <= 4)

    fun distance(p: TrackItem) = distanceInMetersFast(lat, lon, p.lat, p.lon)
    fun bearingFrom(p: TrackItem) = bearing(p.lat, p.lon, lat, lon)


    fun bearingFastFrom(p: TrackItem): Int {
        return bearingWithCache(p, this)
    }

    /**
     * Compares the bearing from prev1 to this point with the bearing from prev2 to prev1; both
     * lookups use the shared cache.
     */
    fun deltaDirection(prev1: TrackItem, prev2: TrackItem): Int {
        val bCur2Prev1 = bearingFastFrom(prev1)
        val bPrev1Prev2 = prev1.bearingFastFrom(prev2)
        return com.renvabex.tochki.util.geo.deltaDirection(bCur2Prev1, bPrev1Prev2)
    }

    /**
     * A point whose computed metrics all came out exactly zero counts as empty and is rendered
     * like one without metrics.
     */
    private fun metricsIsEmpty() = mtrDistance == 0.0 && mtrSpeed == 0.0 && mtrAcceleration == 0.0

    fun clearMetrics() {
        mtrDistance = 0.0
        mtrSpeed = 0.0
        mtrAcceleration = 0.0
    }

    fun toJson(comment: String? = null, prevPointForBearing: TrackItem? = null, skipDVA: Boolean = false): String {
        var warn = ""
        // A single point with no duration leaves out "num"; any other combination, including zero
        // points with a duration, includes it.
        val num = if (numberOfPoints <= 1 && duration == 0L) "" else ", \"num\": ${numberOfPoints}"
        val drt = if (duration > 0) ", \"drt\": ${duration}" else ""
        val t = RTime.toRFCWithoutMillis(time).removeSuffix("Z")
        val tT = if (time != 0L) ", \"t\": ${time}" else ""

        // With time in milliseconds, setMetrics gives metres per hour, so 180,000 is 180 km/h.
        if (mtrSpeed >= 180_000 ) warn = "Abnormal speed!!!"
        if (numberOfPoints == 0 && duration != 0L) warn += (if (warn != "") " " else "") + "Empty num and not empty drt!!!"
        // Warnings follow the caller's comment, separated by a space.
        val cmt = if (warn !="") (comment?.let { "$it " } ?: "") +  warn.warn else comment
        val comm = cmt?.let { ", \"comment\": \"${it}\"" } ?: ""

        // Without a previous point the bearing stays 0.
        val b = if (prevPointForBearing == null) 0 else bearingFastFrom(prevPointForBearing)
        val dva = if (!skipDVA && !metricsIsEmpty()) {
            val dist = mtrDistance.fr1
            val spd = mtrSpeed.fr1
            // Non-negative values get an explicit "+" so the sign is always shown.
            val acc = mtrAcceleration.let { if (it < 0) "" else "+" } + mtrAcceleration.fr1
            val arrow = arrow(b)
            ", \"dva\": \"$dist $spd${acc}\", \"b\": \"$arrow $b\", \"a\": ${this.acc}"
        } else {
            // Without metrics, only the accuracy is written, and only when it is nonzero.
            if (acc == 0f) "" else ", \"a\": ${acc}"
        }

        return """{ "latlon": [${lat.fr6}, ${lon.fr6}], "time": "$t"$dva$drt$num$tT$comm}"""
    }

    companion object {
        private const val BEARING_CACHE_SIZE = 5
        private val bearingCache = mutableListOf<BearingCacheItem>()

        data class BearingCacheItem(val fromLat: Double, val fromLon: Double, val toLat: Double, val toLon: Double, val bearing: Int)

        fun bearingWithCache(from: TrackItem, to: TrackItem): Int {
            try {
                val max = bearingCache.lastIndex
                // Matching needs exact equality on all four coordinates, and direction matters:
                // swapping from and to misses.
                if (max >= 0) for (i in 0..max) {
                    val cache = bearingCache[i]
                    if (cache.fromLat == from.lat &&
                        cache.toLat == to.lat &&
                        cache.fromLon == from.lon &&
                        cache.toLon == to.lon
                    ) return cache.bearing
                }
            } catch (e: Exception) {
                Logs.e("TrackItem", "for(): Exception: $e")
            }

            val ch = BearingCacheItem(
                from.lat, from.lon,
                to.lat, to.lon,
                to.bearingFrom(from)
            )

            // Misses go in at the front and the oldest entry is dropped past five; hits do not
            // move their entry.
            bearingCache.add(0, ch)
            if (bearingCache.size > BEARING_CACHE_SIZE) {
                try {
                    bearingCache.removeAt(bearingCache.lastIndex)
                } catch (e: Exception) {
                    Logs.e("TrackItem", "removeAt: Exception: $e")
                }
            }
            return ch.bearing
        }

        /**
         * Returns null when newList is empty or both lists match, and 0 when oldList is empty.
         * Otherwise the result is the first differing index: new [a, b, c] against old [a, b]
         * gives 2.
         */
        fun compare(newList: List<TrackItem>, oldList: List<TrackItem>): Int? {
            if (newList.isEmpty()) return null
            if (oldList.isEmpty()) return 0

            val max = max(newList.lastIndex, oldList.lastIndex)
            for (i in 0..max) {
                // one list ended before the other: they differ from here on
                if (i > newList.lastIndex || i > oldList.lastIndex) return i
                val new = newList[i]
                val old = oldList[i]

                // Only position, time and point count are compared; speed, accuracy, duration and
                // metrics are ignored.
                if (new.lat == old.lat && new.lon == old.lon && new.time == old.time && new.numberOfPoints == old.numberOfPoints)
                    continue
                else
                    return i
            }
            return null
        }

        private fun accelerate(p1: TrackItem, p2: TrackItem): Double {
            // m/с/с
            return (p2.mtrSpeed - p1.mtrSpeed) * 1000 / 3600 / (abs(p2.time - p1.time))
        }
        fun setMetrics(list: List<TrackItem>, from: Int, to: Int) {
            val p1 = list[from]
            val p2 = list[to]
            p2.mtrDistance = distanceInMetersFast(p1.lat, p1.lon, p2.lat, p2.lon)
            // Example: 100 m over 10,000 time units gives 100 × 3,600,000 / 10,000 = 36,000.
            p2.mtrSpeed = p2.mtrDistance * (1_000.0 * 3_600.0) / (p2.time - p1.time)
            // Acceleration reads p1.mtrSpeed, so p1 must already have its metrics. Index 1 gets
            // zero because point 0 has no speed.
            p2.mtrAcceleration = if (to == 1) 0.0 else accelerate(p1, p2)

        }
        /**
         * Walks forward so each predecessor's speed is ready before it is used. Point 0 has its
         * metrics cleared.
         */
        fun setMetrics(list: List<TrackItem>) {
            if (list.isEmpty()) return
            list[0].clearMetrics()
            val max = list.lastIndex
            if (max < 1) return
            for (i in 1..max)
                setMetrics(list, i - 1, i)
        }
    }
}
