package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.distanceInMetersFast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class TrackFiltersTest {
    private val lat0 = 55.75
    private val lon0 = 37.62
    private val t0 = 1_715_670_000_000L

    /** A point [east] and [north] metres from (lat0, lon0). */
    private fun point(seconds: Int, east: Double, north: Double, duration: Long = 0L, number: Int = 0) =
        TrackItem(
            time = t0 + seconds * 1000L,
            lat = lat0 + north / 111_195.0,
            lon = lon0 + east / (111_195.0 * Math.cos(Math.toRadians(lat0))),
            numberOfPoints = number,
            duration = duration
        )

    private fun TrackItem.metresFromCentre() = distanceInMetersFast(lat0, lon0, lat, lon)

    @Test
    fun averagingFoldsAStayAndDropsAJump() {
        val track = listOf(
            point(0, 0.0, 0.0),
            point(10, 2.0, 1.0),
            point(20, -1.0, 2.0),
            point(30, 5000.0, 0.0), // 5 km in 10 s: a bad fix
            point(40, 1.0, -2.0),
            point(50, 0.0, 1.0)
        )
        TrackItem.setMetrics(track)

        val result = FilterByAveraging.apply(track)

        assertEquals(1, result.list.size)
        assertEquals(5, result.maxAvCount)
        val stay = result.list[0]
        assertEquals(5, stay.numberOfPoints)
        assertEquals(50_000L, stay.duration)
        assertEquals(t0 + 50_000L, stay.time)
        assertTrue(stay.metresFromCentre() < 3.0)
    }

    @Test
    fun mergingStarsFoldsAJitteringStay() {
        val d = 40_000L
        val track = listOf(
            point(0, -300.0, -300.0),
            point(60, -150.0, -150.0),
            // six averaged points jumping around one spot for four minutes
            point(120, 0.0, 0.0, d, 3),
            point(160, 0.0, 20.0, d, 3),
            point(200, 15.0, 5.0, d, 3),
            point(240, -10.0, 5.0, d, 3),
            point(280, 5.0, 15.0, d, 3),
            point(320, 0.0, 2.0, d, 3),
            point(380, 150.0, 150.0),
            point(440, 300.0, 300.0)
        )
        TrackItem.setMetrics(track)
        val star = track.subList(2, 8).map { it.copy() }

        val result = FilterByMergingStars.apply(track)

        assertEquals(5, result.size)
        val merged = result[2]
        assertEquals(star.last().time, merged.time)
        assertEquals(star.size * d, merged.duration)
        assertEquals(star.size + star.sumOf { it.numberOfPoints } - 1, merged.numberOfPoints)
        assertTrue(merged.metresFromCentre() < 15.0)
        assertEquals(listOf(t0, t0 + 60_000L, t0 + 380_000L, t0 + 440_000L),
            listOf(result[0].time, result[1].time, result[3].time, result[4].time))
    }

    @Test
    fun thornCutForwardKeepsThePointBetweenTwoSpikes() {
        // A walk east, 12 m every 10 s, with two GPS spikes 70 m to the north, one point apart
        val track = mutableListOf(
            point(0, 0.0, 0.0),
            point(10, 12.0, 70.0), // spike
            point(20, 24.0, 0.0),
            point(30, 36.0, 70.0), // spike
            point(40, 48.0, 0.0),
            point(50, 60.0, 0.0)
        )
        TrackItem.setMetrics(track)

        val result = FilterByThornCutForward.apply(track, 1)

        assertEquals(1, result.maxNumberOfCutPoints)
        // Both spikes are gone, and every genuine point (or its copy) is still there.
        assertEquals(listOf(0L, 20L, 40L, 50L).map { t0 + it * 1000L }, result.list.map { it.time })
        // The points that were cut are counted into the copies of the end points.
        assertEquals(track.size, result.list.sumOf { it.numberOfPoints.coerceAtLeast(1) })
    }
}
