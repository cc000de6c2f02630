/*
 * Merges a run of consecutive TrackItem points into one point: set opens a run with its item,
 * update adds later items, and addToList writes the merged values into the first item and appends
 * it to a list. Each item counts with weight one plus its numberOfPoints, so points that were
 * already merged pull harder. addToList zeroes count, so callers check count to choose between set
 * and update.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

data class AvgPointAccumulator(
    var count : Int = 0,
    private var point: TrackItem? = null,
    private var aLat : Double = 0.0,
    private var aLon : Double = 0.0,
    private var timeLast : Long = 0,
    private var timeFirst : Long = 0,
    private var averageNumberSum : Int = 0,
    private var focusLat: Double = 0.0,
    private var focusLon: Double = 0.0,
    var maxAvCount : Int = 0,
    ) {

    fun set(p: TrackItem) {
        point = p
        aLat = p.lat ; aLon = p.lon
        timeFirst = p.time - p.duration ; timeLast = p.time
        count = 1
        averageNumberSum = p.numberOfPoints
        focusLat = p.lat * averageNumberSum
        focusLon = p.lon * averageNumberSum
    }
    fun update(p: TrackItem) {
        aLat += p.lat ; aLon += p.lon
        timeLast = p.time
        count++
        averageNumberSum += p.numberOfPoints
        if (p.numberOfPoints == 0) return
        focusLat += p.lat * p.numberOfPoints
        focusLon += p.lon * p.numberOfPoints
    }

    fun addToList(toList: MutableList<TrackItem>) {
        // Add the averaged point, if any
        point?.also {
            // The item given to set is changed in place, so the caller's list sees these new
            // values too.
            it.time = timeLast
            // Each item weighs 1 + numberOfPoints: lat 10 with 0 points, then lat 20 with 3
            // points, gives (60 + 30) / (3 + 2) = 18.
            it.lat = (focusLat + aLat) / (averageNumberSum + count)
            it.lon = (focusLon + aLon) / (averageNumberSum + count)
            it.acc = 0f
            // point is not averaged if one not averaged point and number of points = 0
            it.numberOfPoints = if (count == 1 && averageNumberSum == 0) 0 else count + averageNumberSum - if (averageNumberSum != 0) 1 else 0
            it.duration = timeLast - timeFirst
            toList.add(it)
        }
        if (count > maxAvCount) maxAvCount = count
        // reset counters
        count = 0
        averageNumberSum = 0
    }

}
