/*
 * Removes short out-and-back spikes ("thorns") from a track, where the path leaves an anchor
 * point, travels out and returns near it. apply walks the items and, for each point, has isSkip
 * test up to ten later points; isSkip uses isSkipThorn for the geometry. On a hit, isSkip folds
 * the dropped points' counts and time into the landing point and moves skipEnd to it. The three
 * Ref.IntRef values are the state apply and isSkip share. Items of the input list are changed in
 * place, and the list must not be empty because list[0] is read at once.
 */
package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.bearing360
import com.renvabex.tochki.util.geo.deltaDirection
import com.renvabex.tochki.util.log.Logs
import kotlin.jvm.internal.Ref

object FilterByThornFinal {
    fun apply(list: List<TrackItem>): List<TrackItem> {
        // Largest number of points removed by any single cut; it stays 0 only when nothing was
        // cut.
        val maxNumberOfCutPoints = Ref.IntRef()

        val anchorIndex = Ref.IntRef()
        val skipEnd = Ref.IntRef()
        // The first item is always kept; the loop starts at index 1.
        val result = ArrayList<TrackItem>().apply { add(list[0]) }
        
        for (i in list.indices) {
            if (i < 1) continue
            
            val current = list[i]
            // Points before skipEnd were already dropped and folded into list[skipEnd].
            if (i < skipEnd.element) continue
            
            // The anchor moves to i - 1 only when that point was not dropped. At i == skipEnd it
            // keeps the anchor from before the cut, so the landing point is measured from there.
            anchorIndex.takeIf { i - 1 >= skipEnd.element }?.let { it.element = i - 1 }
            // Anchors holding two or fewer points, or lasting ten minutes or less (the duration
            // appears to be in milliseconds), never start a thorn.
            if (list[anchorIndex.element].numberOfPoints <= 2
                || list[anchorIndex.element].duration <= 10L * 60_000L) {
                result.add(current); 
                continue
            }
            
            // Look ahead up to 10 points; a null result (past the end) stops further checks
            val next_1 = isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 1)

            if (next_1 == true) continue
            
            // A null result from an earlier step is carried through unchanged, so no lookup runs
            // past the end of the list.
            val next_2 = if (next_1 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 2) else next_1
            if (next_2 == true) continue
            val next_3 = if (next_2 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 3) else next_2
            if (next_3 == true) continue
            val next_4 = if (next_3 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 4) else next_3
            if (next_4 == true) continue
            val next_5 = if (next_4 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 5) else next_4
            if (next_5 == true) continue
            val next_6 = if (next_5 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 6) else next_5
            if (next_6 == true) continue
            val next_7 = if (next_6 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 7) else next_6
            if (next_7 == true) continue
            val next_8 = if (next_7 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 8) else next_7
            if (next_8 == true) continue
            val next_9 = if (next_8 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 9) else next_8
            if (next_9 == true) continue
            val next_10 = if (next_9 == false) isSkip(list, anchorIndex, skipEnd, maxNumberOfCutPoints, i + 10) else next_9
            if (next_10 == true) continue

            // Reached only when no candidate within ten points closes a thorn.
            result.add(current)
        }
        
        var filtered = list
        // When nothing was cut, the original list is returned and result is discarded.
        if (maxNumberOfCutPoints.element != 0) {
            Logs.i("FilterByThornFinal", "apply: maxNumberOfCutPoints = ${maxNumberOfCutPoints.element}, removed: ${list.size - result.size}")
            TrackItem.setMetrics(result)
            filtered = FilterByMergingStars.apply(result)
        } else {
            Logs.i("FilterByThornFinal", "apply: no effect")
        }
        
        return filtered
    }
    
    /**
     * A thorn closes at j when j lies within a third of the farthest distance from the anchor (for
     * example 900 m out, so under 300 m). The far points (at least half that distance away) must
     * also look the same way from both ends, within 10 by deltaDirection.
     */
    private fun isSkipThorn(list: List<TrackItem>, anchorIndex: Ref.IntRef, j: Int): Boolean {
        val iAnchor = list[anchorIndex.element]
        val jSkip = list[j]
        
        var maxLengthOfAll = 0.0
        for (i in anchorIndex.element..j) {
            val l = iAnchor.distance(list[i])
            if (l > maxLengthOfAll) {
                maxLengthOfAll = l
            }
        }
        
        if (iAnchor.distance(jSkip) >= maxLengthOfAll / 3) return false
        
        var maxBearingFromAnchor = 0
        for (i in anchorIndex.element + 1..j) {
            val point = list[i]
            if (iAnchor.distance(point) < maxLengthOfAll / 2) continue
            val bearing = point.bearingFrom(iAnchor).bearing360
            if (bearing > maxBearingFromAnchor) {
                maxBearingFromAnchor = bearing
            }
        }
        
        // The start value of 1000 is above any bearing360 value; it stays there only if no point
        // is far enough from j.
        var minBearingFromSkip = 1000
        for (i in (j - 1) downTo anchorIndex.element) {
            val point = list[i]
            if (jSkip.distance(point) < maxLengthOfAll / 2) continue
            val bearing = point.bearingFrom(jSkip).bearing360
            if (bearing < minBearingFromSkip) {
                minBearingFromSkip = bearing
            }
        }
        
        return deltaDirection(minBearingFromSkip, maxBearingFromAnchor) <= 10
    }

    private inline fun isSkip(
        list: List<TrackItem>,
        anchor: Ref.IntRef,
        skip: Ref.IntRef,
        moveCount: Ref.IntRef,
        other: Int
    ): Boolean? {
        if (other > list.lastIndex) return null
        // A candidate lasting ten minutes or less cannot be a landing point, but the look-ahead
        // continues past it.
        if (list[other].duration <= 10L * 60_000L) return false
        if (isSkipThorn(list, anchor, other)) {

            TrackItem.setMetrics(list, anchor.element, other)
            // For example, anchor 4 and other 8 give 3 dropped points (5, 6 and 7).
            val number = other - anchor.element - 1
            if (number > moveCount.element) {
                moveCount.element = number
            }
            // Starts at skip.element when a cut has already happened, so points folded in earlier
            // are not counted twice. A point with a count of zero or less adds 1.
            for (i in maxOf(anchor.element + 1, skip.element) until other) {
                val point = list[i]
                list[other].numberOfPoints += point.numberOfPoints.takeIf { it > 0 } ?: 1
            }
            // The landing point's duration now spans from the first dropped point to its own time.
            list[other].duration = list[other].time - list[anchor.element + 1].time
            skip.element = other
            return true

        } else return false
    }
}
