/*
 * Holds one route's planned track for a single day as an ordered list of coordinates plus its
 * total length, and can also write sample planned tracks into the TrackPlanned table. dbGetForDay
 * clears the instance, reads that day's rows in time order and adds up the distance between each
 * pair of neighbouring points. The map and bounding-box helpers then read that same list. The
 * companion object deletes a time range and then, for each day, inserts one of three built-in
 * coordinate sets.
 */
package com.renvabex.tochki.entities.routes.plannedTrack

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.bindTimeX
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.geo.GeoBoundingBox
import com.renvabex.tochki.util.geo.LatLon
import org.osmdroid.views.overlay.Polyline
import java.util.UUID

class PlannedTrack {
    /**
     * Points in ascending time order as loaded by dbGetForDay; clear and dbGetForDay are the only
     * members that change it.
     */
    private val mList: MutableList<LatLon> = mutableListOf()
    /**
     * Sum of distanceToFast between neighbouring points in mList; reset together with the list so
     * the two never go out of step.
     */
    private var mLength: Double = 0.0
    val length: Double get() = mLength

    fun clear() {
        mList.clear()
        mLength = 0.0
    }

    fun isEmpty(): Boolean = mList.isEmpty()
    fun isNotEmpty(): Boolean = mList.isNotEmpty()
    /**
     * Kotlin's first() and last() throw NoSuchElementException on an empty list, so callers should
     * check isNotEmpty before calling either.
     */
    fun first(): LatLon = mList.first()
    fun last(): LatLon = mList.last()

    /**
     * Builds a new Polyline on every call, colored from the planned-track color resource, with its
     * points in the same time order as the list.
     */
    fun toOSMPolyline(): Polyline {
        val polyline = Polyline()
        polyline.outlinePaint.color = MainApplication.context.colorFromRes(R.color.map_planned_track)
        mList.forEach { polyline.addPoint(it.toGeoPoint) }
        return polyline
    }

    /**
     * Widens the given box in place so it covers every point. A bound that is exactly 0.0 is
     * treated as unset and replaced by the first point's value. For example, with north at 0.0 and
     * points at lat 55.74 and 55.75, north becomes 55.74 and then 55.75.
     */
    fun expandBox(boundingBox: GeoBoundingBox) {
        mList.forEach { p ->
            val lat = p.lat
            val lon = p.lon
            if (boundingBox.north == 0.0 || lat > boundingBox.north) boundingBox.north = lat
            if (boundingBox.south == 0.0 || lat < boundingBox.south) boundingBox.south = lat
            if (boundingBox.east == 0.0 || lon > boundingBox.east) boundingBox.east = lon
            if (boundingBox.west == 0.0 || lon < boundingBox.west) boundingBox.west = lon
        }
    }

    /**
     * Replaces the contents with one route's points whose time falls between startOfDay and the
     * end of that day, both ends included. It returns true if at least one row was found.
     */
    fun dbGetForDay(routeId: UUID, startOfDay: TimeX): Boolean {
        // Clearing first stops a second call from adding a new day's points and length on top of
        // the previous ones.
        clear()
        var prevPoint: LatLon? = null
        val db = RDatabase.getInstance(MainApplication.context)
        val s = "SELECT lat, lon FROM TrackPlanned WHERE routeId = ${routeId.toSQLiteString()} AND time >= ${startOfDay.time} AND time <= ${startOfDay.endOfDay.time} ORDER BY time"
        db.use {
            val c = rawQuery(s, null)
            while (c.moveToNext()) {
                val p = LatLon(c.getDouble(0), c.getDouble(1))
                mList.add(p)
                // No distance is added for the first row. With three rows A, B, C the length is
                // dist(B,A) + dist(C,B).
                prevPoint?.let { mLength += p.distanceToFast(it) }
                prevPoint = p
            }
            // The cursor is closed only after the loop has read every row.
            c.close()
        }
        return mList.isNotEmpty()
    }

    companion object {
        /**
         * Writes sample tracks for dayForward + 1 days, because the loop below runs from 0 to
         * dayForward inclusive. With the default of 7 that is 8 days. The delete clears rows from
         * startTime up to, but not including, the end of the last day.
         */
        fun dbSaveTestData(startTime: TimeX, dayForward: Int = 7, routes: List<UUID>) {
            val endOfDay = startTime.addDay(dayForward).endOfDay
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("DELETE FROM TrackPlanned WHERE time >= ${startTime.time} AND time < ${endOfDay.time}")
            }
            for (dayIndex in 0..dayForward) {
                // Routes are matched to days by index. Days beyond the end of routes get a UUID
                // built from two zero longs.
                val routeId = routes.getOrNull(dayIndex) ?: UUID(0L, 0L)
                // Each day's points start at startTime shifted by addDHMS(dayIndex, 8).
                val start = startTime.addDHMS(dayIndex, 8)
                if (routeId.isNotEmpty) {
                    save(dayIndex, start, routeId)
                    // A second set of points with the zero-long UUID is written at the same start
                    // time, using the shape for dayIndex + 2. For day 0 that is the shape with
                    // index 2.
                    save(dayIndex + 2, start, UUID(0L, 0L))
                } else {
                    save(dayIndex, start, UUID(0L, 0L))
                }
            }
        }

        /**
         * Writes one coordinate set in a single transaction, reusing one compiled statement and
         * rebinding all five parameters for each row.
         */
        private fun save(dayIndex: Int, start: TimeX, routeId: UUID) {
            val data = getTestData(dayIndex)
            RDatabase.getInstance(MainApplication.context).transaction {
                // With INSERT OR REPLACE, a row that breaks a uniqueness constraint on the table
                // replaces the existing row instead of making the insert fail.
                val s = compileStatement("INSERT OR REPLACE INTO TrackPlanned (routeId, time, timeStr, lat, lon) VALUES (?, ?, ?, ?, ?)")
                // points are spaced 30 seconds apart
                for (i in 0 until data.size) {
                    val p = data[i]
                    // Point i is stored at start + i*30000; for example, point 10 lands 300000
                    // after start.
                    val t = start.plus(i*30000L)
                    s.bindUUID(1, routeId)
                    s.bindTimeX(2, t)
                    // A readable copy of the timestamp is stored next to the numeric time that is
                    // bound at index 2.
                    s.bindString(3, t.dtz)
                    s.bindDouble(4, p.lat)
                    s.bindDouble(5, p.lon)
                    s.executeInsert()
                }
            }
        }

        private fun getTestData(dayIndex: Int): List<LatLon> {
            // Picks one of three fixed shapes by dayIndex % 3. For example, dayIndex 4 gives 1 and
            // so the second set, and dayIndex 5 gives 2 and so the third set.
            val s = when (dayIndex % 3) {
                0 -> """
                            55.739983, 37.680960
                            55.740270, 37.679968
                            55.740003, 37.679712
                            55.739870, 37.679252
                            55.739882, 37.679255
                            55.738519, 37.678806
                            55.739131, 37.673819
                            55.739551, 37.673594
                            55.746356, 37.680106
                            55.746545, 37.680226
                            55.746666, 37.680097
                            55.747020, 37.675731
                            55.746987, 37.674102
                            55.746999, 37.674306
                            55.746733, 37.670166
                            55.747062, 37.669114
                            55.748443, 37.667766
                            55.750496, 37.665875
                            55.751342, 37.665315
                            55.751539, 37.665119
                            55.753924, 37.663325
                            55.754236, 37.662521
                            55.754867, 37.657603
                            55.754895, 37.657470
                            55.755000, 37.657336
                            55.755170, 37.657268
                            55.756433, 37.657664
                            55.758391, 37.657842
                            55.761075, 37.657667
                            55.762008, 37.657433
                            55.762802, 37.657111
                            55.763879, 37.656545
                            55.764062, 37.656412
                            55.766842, 37.664234
                            55.769493, 37.669504
                            55.772132, 37.674282
                            """
                1 -> """
                            55.781268, 37.613167
                            55.781438, 37.614979
                            55.781385, 37.615216
                            55.780697, 37.616308
                            55.780736, 37.616680
                            55.780885, 37.616988
                            55.781088, 37.617050
                            55.782222, 37.615561
                            55.783308, 37.615232
                            55.783605, 37.615287
                            55.786084, 37.616675
                            55.786652, 37.616811
                            55.788419, 37.616653
                            55.792881, 37.616317
                            55.793504, 37.616333
                            55.794183, 37.616290
                            55.794432, 37.616242
                            55.806367, 37.615623
                            55.807079, 37.615771
                            55.807248, 37.615888
                            55.809660, 37.617662
                            55.811344, 37.618932
                            55.812930, 37.619895
                            55.821404, 37.620711
                            """
                else -> """
                            55.753775, 37.622871
                            55.753636, 37.622550
                            55.753574, 37.622528
                            55.753131, 37.623113
                            55.752647, 37.623805
                            55.752214, 37.624129
                            55.751588, 37.624148
                            55.748437, 37.624431
                            55.748433, 37.624953
                            55.748573, 37.625667
                            55.748698, 37.627799
                            55.748665, 37.628628
                            55.748586, 37.629523
                            55.748242, 37.632057
                            55.746789, 37.637109
                            55.745518, 37.639330
                            55.742014, 37.642754
                            55.741716, 37.643033
                            55.740529, 37.643750
                            55.736772, 37.645596
                            55.730782, 37.649157
                            55.730236, 37.649917
                            55.728953, 37.652173
                            55.727557, 37.654209
                            55.725412, 37.655854
                            55.723532, 37.656277
                            55.722077, 37.655523
                            55.720889, 37.653746
                            55.719261, 37.649741
                            55.718603, 37.648545
                            55.717698, 37.647589
                            55.716721, 37.647036
                            55.715533, 37.646829
                            55.713800, 37.647105
                            55.712671, 37.647679
                            55.710943, 37.648496
                            55.710178, 37.648401
                            55.709131, 37.647351
                            55.708368, 37.645720
                            55.708000, 37.643984
                            55.707823, 37.641965
                            55.707852, 37.641015
                            55.708021, 37.639880
                            55.708632, 37.636732
                            55.708829, 37.634349
                            55.708745, 37.632263
                            55.708212, 37.629903
                            55.707563, 37.628455
                            55.706834, 37.627574
                            55.706193, 37.627201
                            55.704754, 37.626747
                            """
            }
            val list: MutableList<LatLon> = mutableListOf()
            // The raw strings have indented lines and blank first and last lines. Trimming and
            // dropping blank lines leaves one "lat, lon" entry per point for LatLon.fromString,
            // kept in source order.
            s.split("\n")
                .map { x -> x.trim() }
                .filter { x -> x.isNotBlank() }
                .forEach { x -> list.add(LatLon.fromString(x)) }
            return list
        }
    }
}
