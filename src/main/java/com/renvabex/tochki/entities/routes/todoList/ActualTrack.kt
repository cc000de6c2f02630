/*
 * Holds one day's track as an ordered list of points, with a latitude/longitude bounding box that
 * is widened as points are added. Points come from the TrackFromServer table and, if asked, from
 * raw tracking points recorded after the last stored one. The points are drawn as osmdroid
 * polylines, one per run of equal segment numbers, with dashed lines between runs. The companion
 * reads stored day lengths and limits network track requests per day through a small time cache.
 * It also compares server track info with the stored day using a hash of the point count and the
 * first and last points.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.graphics.DashPathEffect
import android.util.Log
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.fromRFC3339
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.geo.GeoBoundingBox
import com.renvabex.tochki.util.log.Logs
import org.osmdroid.views.overlay.Polyline
import kotlin.math.abs

class ActualTrack {
	/**
	 * Consecutive points with the same segment number are drawn as one polyline.
	 */
	data class Point(val lat: Double, val lon: Double, val time: Long, val segment: Int) {
		val toGeoPoint get() = org.osmdroid.util.GeoPoint(lat, lon)
	}

	private val mList: MutableList<Point> = mutableListOf()
	private val mBoundingBox: GeoBoundingBox = GeoBoundingBox()

	val boundingBox: GeoBoundingBox
		get() = mBoundingBox.copy()

	/**
	 * Widens the given box to take in every point. A side equal to 0.0 counts as unset, so the
	 * first point sets it: with north 0.0 and a point at lat 55.7, north becomes 55.7.
	 */
	fun expandBox(boundingBox: GeoBoundingBox) {
		for (point in mList) {
			val lat = point.lat
			val lon = point.lon
			if (boundingBox.north == 0.0 || lat > boundingBox.north)
				boundingBox.north = lat
			if (boundingBox.south == 0.0 || lat < boundingBox.south)
				boundingBox.south = lat
			if (boundingBox.east == 0.0 || lon > boundingBox.east)
				boundingBox.east = lon
			if (boundingBox.west == 0.0 || lon < boundingBox.west)
				boundingBox.west = lon
		}
	}

	/**
	 * The fingerprint covers only the count and the two end points, so a change in the middle of
	 * the list with the same ends is not seen.
	 */
	private fun hash(): String =
		hash(mList.size, mList.firstOrNull(), mList.lastOrNull())

	/**
	 * Clears the list and box, then reloads them. Returns true when the hash differs from before
	 * the reload, so callers can skip work when nothing changed.
	 */
	fun dbLoadForDay(startOfDay: Long, andAddTailFromRawTrack: Boolean): Boolean {
		val hashBefore = hash()
		mList.clear()
		mBoundingBox.clear()
		RDatabase.getInstance(MainApplication.context).use {
			val sql =
				"SELECT time, segment, lat, lon FROM TrackFromServer " +
				"WHERE time >= $startOfDay AND time < ${startOfDay + 86_400_000L}"
			val cursor = rawQuery(sql, null)
			while (cursor.moveToNext()) {
				// Column indexes follow the SELECT order: time 0, segment 1, lat 2, lon 3.
				val point = Point(
					cursor.getDouble(2),
					cursor.getDouble(3),
					cursor.getLong(0),
					cursor.getInt(1),
				)
				mList.add(point)
				val lat = point.lat
				val lon = point.lon
				if (mBoundingBox.north == 0.0 || lat > mBoundingBox.north)
					mBoundingBox.north = lat
				if (mBoundingBox.south == 0.0 || lat < mBoundingBox.south)
					mBoundingBox.south = lat
				if (mBoundingBox.east == 0.0 || lon > mBoundingBox.east)
					mBoundingBox.east = lon
				if (mBoundingBox.west == 0.0 || lon < mBoundingBox.west)
					mBoundingBox.west = lon
			}
			cursor.close()
		}

		if (andAddTailFromRawTrack) {
			// Add raw points from DB
			val timeX = TimeX.getAsTimeX(mList.lastOrNull()?.run { time + 1 } ?: startOfDay)
			val endTimeX = TimeX.getAsTimeX(startOfDay).endOfDay
			val rawTrack = RawTrack.dbLoad(timeX, endTimeX)
			// Raw points take the last stored segment number, or 0, so they continue the final
			// polyline.
			val segment = mList.lastOrNull()?.segment ?: 0

			Logs.i(LOG_TAG,
				"dbLoadForDay(${startOfDay.dtz}): " +
				"rawTrackSize = ${rawTrack.size}, " +
				"rawTrackFirstTime = ${rawTrack.firstOrNull()?.time?.let { it.dtz }}")

			for (rawPoint in rawTrack) {
				val point = Point(rawPoint.lat, rawPoint.lon, rawPoint.time, segment)
				mList.add(point)

				val lat = point.lat
				val lon = point.lon
				if (mBoundingBox.north == 0.0 || lat > mBoundingBox.north)
					mBoundingBox.north = lat
				if (mBoundingBox.south == 0.0 || lat < mBoundingBox.south)
					mBoundingBox.south = lat
				if (mBoundingBox.east == 0.0 || lon > mBoundingBox.east)
					mBoundingBox.east = lon
				if (mBoundingBox.west == 0.0 || lon < mBoundingBox.west)
					mBoundingBox.west = lon
			}
		}

		return hashBefore != hash()
	}

	/**
	 * Because i starts at -1, the first point opens a polyline unless its segment is -1.
	 */
	fun toOSMPolyLines(): List<Polyline> {
		var i = -1
		val list: MutableList<Polyline> = mutableListOf()
		val color = MainApplication.context.colorFromRes(R.color.map_track)
		var polyline: Polyline? = null
		mList.forEach { point ->
			if (i != point.segment) {
				polyline?.also { polylineLast ->
					list.add(polylineLast)

					// Dash line to mark transitions
					val lineTransit = Polyline()
					// The previous polyline always has at least one point, because a point is
					// added right after each polyline is created.
					lineTransit.addPoint(polylineLast.actualPoints.last())
					lineTransit.addPoint(org.osmdroid.util.GeoPoint(point.lat, point.lon))
					val lineTransitPaint = lineTransit.outlinePaint
					// Dashes are 20 units drawn, then 20 units skipped.
					lineTransitPaint.pathEffect = DashPathEffect(floatArrayOf(20f, 20f), 0f)
					lineTransitPaint.color = color
					list.add(lineTransit)
				}
				i = point.segment
				polyline = Polyline().also {
					it.outlinePaint.color = color
				}
			}

			polyline?.addPoint(org.osmdroid.util.GeoPoint(point.lat, point.lon))
		}

		// The last polyline is added only after the loop. An empty list gives an empty result.
		polyline?.also { polylineLast ->
			list.add(polylineLast)
		}

		return list
	}

	fun isEmpty(): Boolean = mList.isEmpty()
	fun isNotEmpty(): Boolean = mList.isNotEmpty()
	/**
	 * first() and last() throw on an empty list, so check isNotEmpty before calling them.
	 */
	fun firstPoint(): Point = mList.first()
	fun lastPoint(): Point = mList.last()

	companion object {
		private const val LOG_TAG = "TrackForDay"

		// Returns the stored length for exactly startOfDay, or 0 when none is stored. A network
		// refresh runs only when a handler is given and the throttle allows it. The refreshed
		// value reaches netHandler, not the return value.
		fun getLengthForDay(
			startOfDay: Long,
			netHandler: ((time: Long, length: Int?, isChanged: Boolean) -> Unit)?
		): Int {
			// Get data from DB
			val length: Int = RDatabase
				.getInstance(MainApplication.context)
				.useSelectDef(
					element = 0,
					sql = "SELECT length FROM TrackLength WHERE time = $startOfDay"
				) { cursor -> cursor.getInt(0) }

			if (netHandler != null && canRunNetRequestForDay(startOfDay)) {
				Log.d(LOG_TAG,
					"Request new length for day: $startOfDay (${RTime.dateTimeInRFC3339WithMillisAndTimezone(startOfDay)})")
				// Recording the time before the request makes repeat calls within 10 s skip the
				// network.
				setDayInCache(startOfDay)
				Net.getTrack(startOfDay, true, netHandler)
			}
			return length
		}

		// The handler runs only when the response has a length and is marked as changed.
		fun netGetTrackForDay(startOfDay: Long, handler: () -> Unit) {
			Net.getTrack(startOfDay, false, netCallHandler@ { _, length, isChanged ->
				Log.d(LOG_TAG, "Response: length = $length, isChanged = $isChanged")
				if (length == null)
					return@netCallHandler
				if (isChanged)
					handler()
			})
		}

		private const val TIME_BETWEEN_REQUESTS = 10_000L
		private const val MAX_DAYS_NUMBER_IN_CACHE = 8
		// Maps a start of day to the time its length was last requested.
		private val sNetCallTimeCache: MutableMap<Long, Long> = mutableMapOf()

		private fun canRunNetRequestForDay(startOfDay: Long): Boolean {
			val timeLastCall: Long = sNetCallTimeCache[startOfDay] ?: return true
			// abs makes the 10 000 ms gap hold even if the current time is earlier than the stored
			// one.
			return abs(RTime.exact - timeLastCall) >= TIME_BETWEEN_REQUESTS
		}

		private fun setDayInCache(startOfDay: Long) {
			sNetCallTimeCache[startOfDay] = RTime.exact
			// Over the limit: drop the day requested longest ago
			if (sNetCallTimeCache.size > MAX_DAYS_NUMBER_IN_CACHE) {
				// The search starts from the current time, so the entry found is the one with the
				// oldest request time.
				var timePointMin: Long = RTime.exact
				var startOfDayMin: Long = 0
				sNetCallTimeCache.forEach { (startOfDayFromMap, timePointFromMap) ->
					if (timePointFromMap < timePointMin) {
						timePointMin = timePointFromMap
						startOfDayMin = startOfDayFromMap
					}
				}
				sNetCallTimeCache.remove(startOfDayMin)
			}
		}

		// Gives an empty string for size 0, otherwise for example
		// "3:1000_55.0_37.0_0:9000_55.1_37.2_1".
		private fun hash(size: Int, first: Point?, last: Point?): String =
			if (size == 0) ""
			else {
				val firstStr =
					if (first == null) ""
					else "${first.time}_${first.lat}_${first.lon}_${first.segment}"
				val lastStr =
					if (last == null) ""
					else "${last.time}_${last.lat}_${last.lon}_${last.segment}"
				"$size:$firstStr:$lastStr"
			}

		// Builds the server-side hash from the sum of all segment point counts, a first point
		// timed at the first segment's timeStart with segment 0, and an estimated last point. It
		// compares this with the hash of the stored points, loaded without the raw tail.
		fun dbIsChanged(startOfDay: Long, info: RestControl.TrackInfo): Boolean {
			val actualTrack = ActualTrack().also { it.dbLoadForDay(startOfDay, false) }
			var sizeFromServer = 0
			info.list?.forEach { segment -> sizeFromServer += segment.points.size }
			val firstFromServer: Point? =
				info.list
					?.firstOrNull()
					?.points
					?.firstOrNull()
					?.let { floats -> Point(floats[0], floats[1], info.list!!.first().timeStart.fromRFC3339, 0) }
			val lastFromServer: Point? =
				info.list
					?.lastOrNull()
					?.let { segment ->
						segment.points
							?.lastOrNull()
							?.let { floats ->
								val timeFirstInSegment = segment.timeStart.fromRFC3339
								val timeLastInSegment = segment.timeEnd.fromRFC3339
								// A segment spanning 10 000 ms with 5 points gives a step of 2000
								// ms, so the last point is timed at timeStart + 8000.
								val timeStep = (timeLastInSegment - timeFirstInSegment) / segment.points.size
								Point(
									floats[0],
									floats[1],
									timeFirstInSegment + timeStep * (segment.points.size - 1),
									info.list!!.lastIndex,
								)
							}
					}

			return hash(sizeFromServer, firstFromServer, lastFromServer) !=
				   actualTrack.hash()
		}
	}
}
